// Stand-in for the maker's library com.banana.lib, which can't be had here: it only lets the app run.
package com.banana.lib;

import android.content.Context;

public class CoreService {
    public static void initPackageName(Context context) {
    }

    public static void initCallRecorderPackageName(Context context) {
    }
}
