/*
 * A single game-setup call that takes a Context and reports success.
 */
package com.dorrorix;

import android.content.Context;

public interface IGameStub {
    boolean initGame(Context context);
}
