/*
 * Checks the upgrade prompt shown on some launches and the in-app store button: which launches
 * show the prompt, how its three buttons change later launches, and which store address each
 * button opens. The prompt's state lives in shared preferences, which persist across launches
 * within one test.
 */
package com.tool.power.recoder.audio.voice.hz;

import static com.tool.power.recoder.audio.voice.hz.RecorderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProPromptAndAdsTest {
    private static final String PRO_PAGE = "details?id=com.tool.power.recoder.audio.voice.hzpro";

    @Before
    public void setUp() {
        setUpDevice(true);
    }

    /** Launches the app and returns the upgrade prompt it shows, or null. */
    private AlertDialog launchForPrompt() {
        // Reset so that a dialog from an earlier launch is not mistaken for this launch's dialog.
        ShadowAlertDialog.reset();
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null)
            assertEquals(app().getString(R.string.msg_buy_pro), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promptOnFourthAndNinthLaunchUntilNo() {
        for (int launch = 1; launch <= 14; launch++) {
            AlertDialog prompt = launchForPrompt();
            // Only the 4th and 9th of 14 launches prompt: the neutral button at launch 4 lets the
            // prompt return, and the negative button at launch 9 stops it for good.
            assertEquals("launch " + launch, launch == 4 || launch == 9, prompt != null);
            if (launch == 4)
                press(prompt, DialogInterface.BUTTON_NEUTRAL);
            if (launch == 9)
                press(prompt, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @Test
    public void yesOpensTheProStorePageOrItsWebPage() {
        // Presets the stored launch count to 4 so that this launch shows the prompt.
        app().getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE).edit().putInt("PREF_PRO_COUNT_VALUE", 4).commit();
        // With activity checks on, starting an intent that nothing resolves fails; only the https
        // page has a resolver, so Yes falls back to it.
        shadowOf(app()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + PRO_PAGE)), browser);
        press(launchForPrompt(), DialogInterface.BUTTON_POSITIVE);
        Intent web = shadowOf(app()).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/" + PRO_PAGE), web.getData());

        shadowOf(app()).checkActivities(false);
        app().getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE).edit().putInt("PREF_PRO_COUNT_VALUE", 9).putBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", true).commit();
        press(launchForPrompt(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://" + PRO_PAGE), store.getData());
        assertNull(launchForPrompt());
    }

    @Test
    public void adButtonOpensTheStoreAtOnceAndBannerStaysHidden() {
        MainActivity activity = launch().get();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        click(activity, R.id.img_bar_xface);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
    }
}
