// Stand-in for the repacked game's entry activity, which the game shell launches; the game is not part of this project.
package com.game;

import android.app.Activity;

public class GameActivity extends Activity {
}
