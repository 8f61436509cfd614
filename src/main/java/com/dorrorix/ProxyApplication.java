package com.dorrorix;

import android.content.Context;

public class ProxyApplication {
    /** Creates the game stub and runs it: loads the engine's libraries. */
    public boolean initGame(Context context) {
        // A new stub on every call; nothing is kept between calls.
        IGameStub stub = new Dll();
        return stub.initGame(context);
    }
}
