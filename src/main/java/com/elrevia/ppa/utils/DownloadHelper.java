/*
 * Wraps the system DownloadManager as a process-wide single instance. It enqueues a file download
 * into the app's external Downloads folder with a notification, and then looks up that download's
 * file Uri or status by the id enqueue returned.
 */
package com.elrevia.ppa.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

/**
 * 下载助手
 */
public class DownloadHelper {

    private DownloadManager downloadManager;
    /**
     * Created on the first getInstance call. The context passed to later calls is ignored.
     */
    private static DownloadHelper instance;
    private Context context;

    private DownloadHelper(Context context) {
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Only the application context is kept, so the shared instance does not hold on to the
        // caller's context.
        this.context = context.getApplicationContext();
    }

    public static DownloadHelper getInstance(Context context) {
        if (null == instance) {
            instance = new DownloadHelper(context);
        }
        return instance;
    }

    /**
     * 启动下载
     */
    public long startDownload(String url, String title, String desc) {

        // 指定下载地址
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // 下载中及下载完成后都在通知栏中显示
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // Every download uses this same fixed file name in the app-specific external Downloads
        // directory.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "示例应用.apk");
        // 设置通知栏的标题
        request.setTitle(title);
        // 设置通知栏的描述
        request.setDescription(desc);

        // The returned id is the key for getDownloadedUri and getDownloadStatus.
        return downloadManager.enqueue(request);
    }

    /**
     * 获取下载文件的Uri
     */
    public Uri getDownloadedUri(long id) {
        // DownloadManager returns null when the download has not completed successfully.
        return downloadManager.getUriForDownloadedFile(id);
    }

    /**
     * 获取下载管理者
     */
    public DownloadManager getDownloadManager() {
        return this.downloadManager;
    }

    /**
     * 下载状态
     *
     * @param downloadId id
     * @return Status
     */
    public int getDownloadStatus(long downloadId) {
        // Returns the matching row's STATUS_ value, or -1 when there is no cursor or no row. The
        // finally block closes the cursor even on the early return.
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                }
            } finally {
                c.close();
            }
        }
        return -1;
    }
}
