// Stand-in for the maker's library com.banana.lib, which can't be had here: it opens the store page
// and does nothing else.
package com.banana.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppSelfLib {
    /** Opens the app's store page. */
    public static void openGooglePlayNewApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The library's rating prompt; this stand-in shows none. */
    public static void showRateActivityNewStyleHighScore(Context context, int mode, String mail, String appName) {
    }
}
