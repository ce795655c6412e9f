// Stand-in for the outside ad blocker that the game shell starts; it blocks nothing here.
package com.adkiller;

import android.content.Context;

public class AdBlocker {

    public static void init(Context context) {
    }
}
