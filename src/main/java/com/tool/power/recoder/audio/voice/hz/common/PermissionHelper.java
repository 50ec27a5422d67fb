/*
 * Checks and requests, as one group, the microphone and external storage permissions. Both public
 * calls derive their answer from the same scan of the fixed list.
 */
package com.tool.power.recoder.audio.voice.hz.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The run-time permissions that recording and storing the recordings need.
 */
public class PermissionHelper {
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean hasAllPermissions(Context context) {
        return missingPermissions(context).length == 0;
    }

    /**
     * Asks for the missing permissions; the answer comes to onRequestPermissionsResult with 9978.
     */
    public static void requestAllPermissions(Activity activity) {
        // Only the permissions that the scan found missing are requested, in the list's order.
        activity.requestPermissions(missingPermissions(activity), 9978);
    }

    private static String[] missingPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        // An empty array means everything is granted, which is exactly what hasAllPermissions
        // tests.
        return missing.toArray(new String[0]);
    }
}
