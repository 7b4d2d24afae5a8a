/*
 * Downloads an APK from a URL on its own thread into a temporary file in the public downloads
 * folder, shows progress in a status-bar notification and, once done, renames the file and
 * launches the package installer. The constructor prepares the file paths, starts the thread and
 * builds the notification. run() streams the response and posts message codes to the handler. The
 * handler applies each code to the notification and files: progress, failure, retry exhaustion or
 * completion.
 */
package com.ralvatix.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ralvatix.chat.hx.R;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Downloader extends Thread {
    private String downloadUrl;
    private Context activity;
    private final static int DOWNLOAD_FAIL = 0x1001;
    private final static int UPDATE_PROGRESS = 0x1100;

    private NotificationManager mNm;
    private Notification mNotification;
    private int start;
    private File saveFile, tempSaveFile;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the Downloader; messages posted from run() are handled there, not on the download
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case UPDATE_PROGRESS:
                // arg1 holds a whole percent computed in run(); with the bar's maximum at 100,
                // arg1 of 50 fills half of it.
                mNotification.contentView.setProgressBar(R.id.notify_progress, 100, message.arg1, false);
                mNotification.contentView.setTextViewText(R.id.notify_percent, message.arg1 + "%");
                // Using R.id.notify_progress as the notification id makes every call replace the
                // same notification rather than add another.
                mNm.notify(R.id.notify_progress, mNotification);
                Logger.d("update progress =" + message.arg1);
                break;

                case DOWNLOAD_FAIL:
                    // Discards the partial download so no stale bytes remain under the temporary
                    // name.
                    tempSaveFile.delete();
                    mNotification.contentView.setViewVisibility(R.id.notify_progress, View.GONE);
                    mNotification.contentView.setTextViewText(R.id.notify_percent, "过足瘾下载失败！");
                    mNm.notify(R.id.notify_progress, mNotification);
                    break;
                // Code 22 is posted by run() once more than 20 attempts have started.
                case 22:
                    Toast.makeText(activity, "更新失败!", Toast.LENGTH_LONG).show();
                    break;
                case 33:
                    // Code 33 arrives after run() read the stream to its end; a temporary file of
                    // 10000 bytes or less is still handled as a failed download.
                    if (tempSaveFile.length() > 10000) {
                        tempSaveFile.renameTo(saveFile);
                        installUpdate(activity, saveFile.getPath());

                        mNotification.contentView.setViewVisibility(R.id.notify_progress, View.GONE);
                        mNotification.contentView.setTextViewText(R.id.notify_percent, "过足瘾下载完成！");
                        mNotification.contentView.setViewVisibility(R.id.notify_text, View.GONE);
                        Intent intent = new Intent();
                        intent.setClass(activity, InstallUpdateActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("file_path", saveFile.getAbsolutePath());
                        // A tap on the finished notification opens InstallUpdateActivity with the
                        // saved path, which starts the installer again.
                        PendingIntent pindingIntent = PendingIntent.getActivity(activity, 11, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                        mNotification.contentIntent = pindingIntent;
                        mNm.notify(R.id.notify_progress, mNotification);
                    } else {
                        // Posts to this same handler so the failure case deletes the temporary
                        // file and updates the notification.
                        this.sendEmptyMessage(DOWNLOAD_FAIL);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @SuppressLint("NewApi")
    public Downloader(Context context, String downloadUrl) {
        activity = context;
        this.downloadUrl = downloadUrl;
        File apkDir;
        // Devices below API level 8 use a Download folder at the external storage root instead of
        // the public downloads directory.
        if (android.os.Build.VERSION.SDK_INT >= 8) {
            apkDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } else {
            apkDir = new File(Environment.getExternalStorageDirectory(), "Download");
        }
        if (!apkDir.exists()) {
            apkDir.mkdir();
        }
        saveFile = new File(apkDir, "chat_update.apk");
        // Old APK and temporary files are removed first so the size check and rename in code 33
        // see only this download's bytes.
        if (saveFile.exists()) {
            saveFile.delete();
        }
        tempSaveFile = new File(saveFile.getParentFile(), "chat_update.temp");
        if (tempSaveFile.exists()) {
            tempSaveFile.delete();
        }

        Logger.d("downloader save path = " + saveFile.getPath());
        // Starts run() on the new thread; the notification below is built afterwards, while the
        // download may already be running.
        this.start();

        mNm = (NotificationManager) activity.getApplicationContext().getSystemService(
                android.content.Context.NOTIFICATION_SERVICE);
        mNotification = new Notification();
        RemoteViews view = new RemoteViews(activity.getPackageName(), R.layout.notification_view);
        mNotification.contentView = view;
        mNotification.icon = R.drawable.icon;
        mNotification.tickerText = "正在下载过足瘾！";
        mNm.notify(R.id.notify_progress, mNotification);

    }

    public static void installUpdate(Context context, String savePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file URI and package-archive MIME type route the intent to the installer; NEW_TASK
        // lets a non-Activity context start it.
        intent.setDataAndType(Uri.parse("file://" + savePath), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void run() {
        // tryTimes counts every attempt, fail counts only connection-level exceptions; the third
        // such failure ends with DOWNLOAD_FAIL.
        int tryTimes = 0;
        int fail = 0;
        while (true) {
            tryTimes ++;
            // Progress restarts at zero each attempt, matching the RandomAccessFile, which writes
            // again from offset 0.
            start = 0;
            if (tryTimes > 20) {
                handler.sendEmptyMessage(22);// 更新失败;
                return;
            }
            Logger.d("download begin ....");
            try {
                HttpURLConnection httpConnection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                httpConnection.setReadTimeout(5000);
                httpConnection.setRequestMethod("GET");
                httpConnection.setRequestProperty("Connection", "Keep-Alive");
                httpConnection.connect();
                final int length = httpConnection.getContentLength();
                // Mode rws writes content and metadata to storage synchronously on every write.
                RandomAccessFile threadFile = new RandomAccessFile(tempSaveFile, "rws");

                InputStream inputStream;
                byte[] buffer = new byte[8192];
                int offset;
                int index = 0;
                inputStream = httpConnection.getInputStream();
                try {
                    while ((offset = inputStream.read(buffer)) != -1) {
                        threadFile.write(buffer, 0, offset);
                        start += offset;
                        ++index;
                        // A progress message goes out every 100 reads, at most 100 × 8192 bytes
                        // apart; for example, start 409600 of length 819200 gives arg1 (int)(0.5 ×
                        // 100) = 50.
                        if (index == 100) {
                            index = 0;
                            Message mess = handler.obtainMessage();
                            mess.what = UPDATE_PROGRESS;
                            mess.arg1 = (int) (((float) start / length) * 100);
                            mess.sendToTarget();
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    inputStream.close();
                    threadFile.close();
                    httpConnection.disconnect();
                    handler.sendEmptyMessage(DOWNLOAD_FAIL);
                    return;
                }
                inputStream.close();
                threadFile.close();
                httpConnection.disconnect();
                // Reading to end of stream is the only way out of the loop that reaches the
                // completion message below.
                break;
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                fail++;
                if (fail > 2) {
                    handler.sendEmptyMessage(DOWNLOAD_FAIL);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                fail++;
                if (fail > 2) {
                    handler.sendEmptyMessage(DOWNLOAD_FAIL);
                    return;
                }
            }
        }
        handler.sendEmptyMessage(33);
    }

}
