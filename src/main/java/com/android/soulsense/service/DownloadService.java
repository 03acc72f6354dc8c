/*
 * Downloads the file at the "url" extra into the "file_path" extra's path and reports progress
 * both in notification 0 and as local "message_progress" broadcasts carrying a Download object.
 * onHandleIntent builds the notification, then startDownload subscribes to the Retrofit download;
 * doOnNext writes the body on a computation thread and calls updateProgress once per chunk read.
 * The worker thread waits on a CountDownLatch until onError or onCompleted releases it, which
 * keeps the IntentService running until the outcome is known. On failure the notification gets a
 * tap target that restarts this service with the same extras. On success its tap target is an
 * install intent for the file.
 */
package com.android.soulsense.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import rx.Subscriber;
import okhttp3.ResponseBody;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.android.soulsense.R;
import com.android.soulsense.modle.Download;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.provider.VersionFileProvider;
import com.android.soulsense.util.ActivityCollector;
import com.android.soulsense.util.TextFormatUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

public class DownloadService extends IntentService {
    private NotificationManager notificationManager;
    /**
     * One builder is kept and changed by every update, so text and progress set earlier stay
     * unless overwritten; id 0 is used for every notify, so each call replaces the previous
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private String downloadUrl;
    private Handler mainHandler;
    /**
     * Set only when the extra is non-empty, so an intent without it keeps the file of an earlier
     * intent handled by this instance, or null if there was none.
     */
    private File downloadFile;

    public DownloadService() {
        // IntentService uses this name for its worker thread.
        super("DownloadService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread; queued intents are handled one at a time, each
        // reaching here only after the previous call returns.
        downloadUrl = intent.getStringExtra("url");
        //1. 弹出通知
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(DownloadService.this)
                .setSmallIcon(R.mipmap.ic_launch)
                .setContentTitle("SoulSense")
                .setProgress(100, 0, false)
                .setContentText(TextFormatUtils.formatFileSize(0) + "/" + TextFormatUtils.formatFileSize(0))
                .setAutoCancel(true);
        // The first notice shows zero sizes and 0% before any byte arrives.
        notificationManager.notify(0, notificationBuilder.build());

        //主线程handler
        mainHandler = new Handler(Looper.getMainLooper());

        //创建下载好的文件
        String filePath = intent.getStringExtra("file_path");
        if (!TextUtils.isEmpty(filePath))
            downloadFile = new File(filePath);
        //2. 开始下载
        Log.e("DownloadService", "onHandleIntent mDownloadsub ");
        // startDownload blocks on its latch, so this method returns only once the download has
        // failed or completed.
        startDownload(downloadUrl);
    }


    private void startDownload(String url) {
        // The count of 1 is released once, by whichever of onError or onCompleted runs.
        final CountDownLatch latch = new CountDownLatch(1);

        ApiService apiService = ApiClient.getBackupRetrofit(this).create(ApiService.class);

        // The request runs on an IO thread, while the body is written and the subscriber's
        // callbacks run on a computation thread rather than on this worker thread.
        apiService.downloadFile(url)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .doOnNext(new Action1<ResponseBody>() {
                    @Override
                    public void call(ResponseBody responseBody) {
                        downloadToFile(responseBody);
                    }

                    // Copies the body to downloadFile in 2048-byte chunks, sending one progress
                    // update per chunk read.
                    public void downloadToFile(ResponseBody body) {
                        InputStream inputStream = null;
                        FileOutputStream fileOutputStream = null;
                        try {
                            byte[] fileReader = new byte[2048];
                            inputStream = body.byteStream();
                            // OkHttp gives -1 here when the length is unknown; the progress lines
                            // below check total > 0 for that case.
                            long total = body.contentLength();
                            // In both branches the output starts empty: an existing file is
                            // deleted, and FileOutputStream creates or truncates it anyway.
                            if (downloadFile.exists()) {
                                downloadFile.delete();
                            } else {
                                downloadFile.createNewFile();
                            }
                            fileOutputStream = new FileOutputStream(downloadFile);
                            long sum = 0;
                            int read;
                            while ((read = inputStream.read(fileReader)) != -1) {
                                fileOutputStream.write(fileReader, 0, read);
                                sum += read;
                                Download download = new Download();
                                download.setTotalFileSize(total > 0 ? total : sum);
                                download.setCurrentFileSize(sum);
                                // Example: sum 512000 of total 2048000 gives 0.25 * 100 = 25. With
                                // an unknown length, progress stays 0 and the shown total equals
                                // the bytes so far.
                                download.setProgress(total > 0 ? (int) ((double) sum / total * 100) : 0);
                                updateProgress(download);
                            }
                            fileOutputStream.flush();

                            Log.e("DownloadService", "onsuccess: sum " + sum + " total " + total);
                        } catch (Exception e) {
                            // A throw from doOnNext ends the stream, so onCompleted does not run
                            // after a failed write.
                            Log.e("DownloadService", "onError1: " + e.getMessage());
                            // onError shows the failure.
                            throw new RuntimeException(e);
                        } finally {
                            // Both streams are closed whether the copy succeeded or not; failures
                            // while closing are ignored.
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                }
                            }
                            if (fileOutputStream != null) {
                                try {
                                    fileOutputStream.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                })
                // Delivered on the computation thread, not posted to the main looper: the latch
                // below blocks the calling thread, which may be the main one, until they have run.
                .subscribe(new Subscriber() {

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        showDownloadFailed();
                        Log.e("DownloadService", "onError: " + throwable.getMessage());
                        // Counted down last, so the worker resumes only after the failure
                        // notification is posted.
                        latch.countDown();
                    }

                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onCompleted() {
                        // In finally, so a throw here cannot leave the worker waiting for ever.
                        try {
                            showDownloadComplete();
                        } finally {
                            latch.countDown();
                        }
                    }
                });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void showDownloadFailed() {
        // The retry intent carries the same url and file path, so tapping the failed notification
        // reruns this service on them.
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("url", downloadUrl);
        if (downloadFile != null)
            intent.putExtra("file_path", downloadFile.getPath());
        // FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent with request code
        // 0 for this service.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentText(getString(R.string.download_fail));
        notificationBuilder.setProgress(100, 0, false);
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void showDownloadComplete() {
        // Only progress is set on this Download, so listeners get a 100% broadcast with whatever
        // sizes Download holds by default.
        Download download = new Download();
        download.setProgress(100);
        broadcastProgress(download);
        //安装apk
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = VersionFileProvider.getUriForFile(DownloadService.this, getPackageName() + ".versionProvider", downloadFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(downloadFile);
        }

        intent.setDataAndType(uri, "application/vnd.android.package-archive");

        // Request code 0 and flag 0 reuse any matching PendingIntent without replacing its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationManager.cancel(0);
        notificationBuilder.setProgress(100, 100, false);
        notificationBuilder.setContentText(getString(R.string.download_finish_click));
        notificationManager.notify(0, notificationBuilder.build());
        // Besides the notification's tap target, the file is passed straight to
        // ActivityCollector.installApk.
        ActivityCollector.installApk(DownloadService.this, downloadFile);
    }

    /**
     * Called once per chunk on the computation thread; it broadcasts and reposts notification 0
     * with the new percentage and sizes.
     */
    private void updateProgress(Download download) {
        broadcastProgress(download);
        notificationBuilder.setProgress(100, download.getProgress(), false);
        notificationBuilder.setContentText(TextFormatUtils.formatFileSize(download.getCurrentFileSize()) + "/" +
                TextFormatUtils.formatFileSize(download.getTotalFileSize()));
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void broadcastProgress(Download download) {
        Intent intent = new Intent("message_progress");
        intent.putExtra("download", download);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removes the download notification when the app's task is removed.
        notificationManager.cancel(0);
    }

}
