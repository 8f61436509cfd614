/* Stand-in for the Unity engine's native libraries (libmono.so, libexecdll.so): built by gcc
 * during the build so that com.dorrorix.Dll's loads succeed. It does nothing. */
void engine_stand_in(void) {}
