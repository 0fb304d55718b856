// Stand-in for the ad helper library's dialogs and store links: the permission dialog leads to
// the app's details in the system settings; market links open the store page (web page when no
// store app is there); share sends the app's name and store link.
package com.bsoft.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class DialogHelper {
    public static void showPermissionDialog(Activity activity, int requestCode, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("Storage permission is needed. Please allow it in the app settings.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivityForResult(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)), requestCode))
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }

    public static void openMarket(Context context, String packageName) {
        try {
            context.startActivity(marketIntent("market://details?id=" + packageName));
        } catch (ActivityNotFoundException e) {
            context.startActivity(marketIntent("https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    public static void rateApp(Context context) {
        openMarket(context, context.getPackageName());
    }

    public static void openRatePage(Context context) {
        rateApp(context);
    }

    public static void rateApp(Context context, String packageName) {
        openMarket(context, packageName);
    }

    public static void shareApp(Context context, String appName) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, appName + " https://play.google.com/store/apps/details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(send, appName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static Intent marketIntent(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
