package com.elrevia.ppa.utils;

import android.content.Context;

/**
 * 版本更新
 */
public class AppUpdater {

    /**
     * True when the server's version code is above the installed one; false when the package
     * info cannot be read.
     */
    public boolean isUpdateRequired(Context context, int versionCode) {
        try {
            return versionCode > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hands the apk to the system download manager, which shows its progress in the notification bar.
     */
    public void download(Context context, String url, int versionCode) {
        String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        DownloadHelper.getInstance(context).startDownload(url, title, "新版本 " + versionCode);
    }
}
