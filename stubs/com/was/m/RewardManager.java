// Stand-in for the outside reward-ad manager that the game shell starts; it shows no ads here.
package com.was.m;

import android.app.Activity;

public class RewardManager {

    public static void onCreate(Activity activity) {
    }
}
