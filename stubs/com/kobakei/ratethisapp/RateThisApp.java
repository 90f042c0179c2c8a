/*
 * Stand-in for the RateThisApp library: a small working replacement. It counts launches and keeps
 * the first launch's date in preferences of its own, and once both thresholds of the Config are
 * reached shows a dialog asking for a rating: yes opens the app's store page and stops asking, no
 * stops asking, later asks again at a later launch.
 */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {
    private static final String PREFS = "rate_this_app";
    private static final String INSTALL_DATE = "install_date";
    private static final String LAUNCH_TIMES = "launch_times";
    private static final String OPT_OUT = "opt_out";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Stays null until init is called, so showRateDialogIfNeeded throws before that, whereas the
     * real library starts with a default Config.
     */
    private static Config config;

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    public static void onCreate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(INSTALL_DATE)) editor.putLong(INSTALL_DATE, System.currentTimeMillis());
        editor.putInt(LAUNCH_TIMES, prefs.getInt(LAUNCH_TIMES, 0) + 1).apply();
    }

    public static boolean showRateDialogIfNeeded(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean due = !prefs.getBoolean(OPT_OUT, false)
                && prefs.getInt(LAUNCH_TIMES, 0) >= config.launchTimes
                && System.currentTimeMillis() - prefs.getLong(INSTALL_DATE, 0) >= config.installDays * DAY_MILLIS;
        if (!due) return false;
        // A title, message or button text left unset is passed on as resource 0, with no fallback
        // to default strings as in the real library.
        new AlertDialog.Builder(context)
                .setTitle(config.title)
                .setMessage(config.message)
                .setPositiveButton(config.yesButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                        prefs.edit().putBoolean(OPT_OUT, true).apply();
                    }
                })
                .setNegativeButton(config.noButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(OPT_OUT, true).apply();
                    }
                })
                .setNeutralButton(config.cancelButtonText, null)
                .show();
        return true;
    }

    public static class Config {
        private final int installDays;
        private final int launchTimes;
        private int title;
        private int message;
        private int yesButtonText;
        private int noButtonText;
        private int cancelButtonText;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }

        public void setTitle(int title) {
            this.title = title;
        }

        public void setMessage(int message) {
            this.message = message;
        }

        public void setYesButtonText(int yesButtonText) {
            this.yesButtonText = yesButtonText;
        }

        public void setNoButtonText(int noButtonText) {
            this.noButtonText = noButtonText;
        }

        public void setCancelButtonText(int cancelButtonText) {
            this.cancelButtonText = cancelButtonText;
        }
    }
}
