/*
 * Runs as a started Service that downloads an update APK from the URL passed in the "path" extra,
 * shows progress in a notification, then opens the system installer. onStartCommand prepares the
 * target file through FileUtil, builds the notification, and starts a background thread; the
 * thread streams the file and posts DOWN_OK or DOWN_ERROR to a Handler. The Handler then launches
 * the install intent or reports failure, and stops the service. The notification, its RemoteViews
 * and updateCount are shared between the worker thread and the Handler, so createNotification must
 * run before the thread starts.
 */
package com.ixnozo.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ixnozo.Activity.R;
import com.ixnozo.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadAPKUtils extends Service {
    /**
     * Static and overwritten on every start command, so a second start changes the URL seen by any
     * thread that has not yet read it.
     */
    private static String down_url;

    private NotificationManager notificationManager;
    private Notification notification;
    private RemoteViews contentView;

    private PendingIntent pendingIntent;

    /**
     * Progress step in percent; the notification is refreshed about once per 10% rather than once
     * per buffer.
     */
    private static final int down_step_custom = 10;

    /**
     * Message.what values passed from DownLoadThread to handler.
     */
    private static final int DOWN_ERROR = 0;
    private static final int DOWN_OK = 1;

    /**
     * Last percentage shown in the notification; it is reset to 0 per download and always a
     * multiple of down_step_custom.
     */
    private int updateCount;
    private String channelID = "DownLoadChannelID";
    private String channelName = "DownLoadChannelName";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts the service without redelivering, so
        // there is no URL; the service stops and asks not to be restarted.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        down_url = intent.getStringExtra("path");
        // The old directory or file is deleted, then recreated, and the success of the creation is
        // read from FileUtil's static flag right after the call. The delete flag is read but not
        // used in any branch.
        FileUtil.deleteFile("tianyoujiajiao");

        boolean isDeleteFileSucess = FileUtil.isDeleteFileSucess;

        FileUtil.createFile("tianyoujiajiao");

        boolean isCreateFileSucess = FileUtil.isCreateFileSucess; // 判断是否创建文件成功

        // The notification must exist before the thread starts, because the first read loop
        // iteration calls notification(), which uses contentView and notificationManager.
        if (isCreateFileSucess) {
            createNotification();
            createThread();
        } else {
            Toast.makeText(this, R.string.sdcannotuse, Toast.LENGTH_SHORT).show();
            stopSelf();
        }
        // Returns the Service default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Performs the download off the main thread and reports only through handler, so UI and
     * notification work on completion happens in handleMessage.
     */
    private class DownLoadThread extends Thread {
        @Override
        public void run() {
            Message message = new Message();
            try {
                long downloadSize = downloadUpdateFile(down_url, FileUtil.updateFile.toString());
                // A zero-byte result counts as failure, just like an exception, so an empty
                // response never reaches the installer.
                if (downloadSize > 0) {
                    // 下载成功
                    message.what = DOWN_OK;
                    handler.sendMessage(message);
                } else {
                    message.what = DOWN_ERROR;
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                message.what = DOWN_ERROR;
                handler.sendMessage(message);
            }
        }
    }

    public void createThread() {
        new DownLoadThread().start();
    }

    public void createNotification() {
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel; creating the same channel ID again is
        // harmless, so repeated starts can reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
           contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
            notification = new Notification.Builder(this)
                    .setContent(contentView)
                    .setContentTitle(getResources().getString(R.string.startdownload))
                    .setSmallIcon(R.drawable.icon)
                    .setChannelId(channelID)
                    .build();
            notificationManager.notify(R.layout.notification_item, notification);
        } else {
            // The pre-26 path fills the title and a 0-of-100 progress bar before the first notify;
            // FLAG_ONGOING_EVENT keeps the user from swiping it away while the download runs.
            notification = new Notification(R.drawable.icon, getResources().getString(R.string.startdownload), 100);
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
            contentView.setTextViewText(R.id.notificationTitle, getResources().getString(R.string.startdownload));
            contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
            notification.contentView = contentView;
            notificationManager.notify(R.layout.notification_item, notification);
        }
    }


    /**
     * Streams the URL into file in 1 KB chunks, overwriting any previous content, and returns the
     * byte count as a long from an int total. Exceptions propagate to DownLoadThread after the
     * finally block releases the connection and streams.
     */
    public long downloadUpdateFile(String down_url, String file) throws Exception {
        int length = 0;
        updateCount = 0;
        int totalDownloadSize = 0;
        URL url = new URL(down_url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            // Five-second connect and read timeouts; a stall longer than that throws a
            // SocketTimeoutException, which becomes DOWN_ERROR.
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            // getContentLength returns -1 when the server sends no length, in which case only the
            // first-chunk notification is shown.
            int updateTotalSize = conn.getContentLength();
            is = conn.getInputStream();
            fos = new FileOutputStream(file, false);
            byte buffer[] = new byte[1024];
            while ((length = is.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
                totalDownloadSize += length;
                // 每多下载一个步长的百分比才刷新一次通知
                if (updateCount == 0 || (updateTotalSize > 0 && (totalDownloadSize * 100L / updateTotalSize - down_step_custom) >= updateCount)) {
                    updateCount += down_step_custom;
                    Log.e("downloader", "updateCount==" + updateCount);
                    notification(getString(R.string.apkdownloading));
                }
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (is != null) {
                    is.close();
                }
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }
        return totalDownloadSize;
    }

    /**
     * Appends updateCount and "%" to text, so the success and failure messages also end with the
     * last percentage shown. Each notify uses the same ID, replacing the notification rather than
     * adding one.
     */
    private void notification(String text) {
        contentView.setTextViewText(R.id.notificationTitle, text + updateCount + "%");
        contentView.setProgressBar(R.id.notificationProgress, 100, updateCount, false);
        notification.contentView = contentView;
        notificationManager.notify(R.layout.notification_item, notification);
    }

    /**
     * Created while the service is constructed on the main thread, so it binds to the main looper
     * and handleMessage runs there.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_OK:
                    // 下载完成，点击安装
                    if (Env.isLowVersion()){
                        Uri uri = Uri.fromFile(FileUtil.updateFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        getApplication().startActivity(intent);
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        notification(getString(R.string.downloadsucc));
                        notificationManager.notify(R.layout.notification_item, notification);
                        stopSelf();// 停掉服务自身
                    }else {
                        File apkFile = FileUtil.updateFile;
                        String packageName = DownLoadAPKUtils.this.getApplicationContext().getPackageName();
                        // The authority is the package name plus ".fileprovider" and must match a
                        // provider declared for this app; otherwise getUriForFile throws
                        // IllegalArgumentException.
                        String authority = new StringBuilder(packageName).append(".fileprovider").toString();

                        //下面是安装代码
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri;
                        //7.0 以上兼容
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
                            uri = FileProvider.getUriForFile(DownLoadAPKUtils.this.getApplicationContext(), authority, apkFile);
                        } else {
                            uri = Uri.fromFile(apkFile);
                        }
                        //添加这一句表示对目标应用临时授权该Uri所代表的文件
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        getApplication().startActivity(intent);

                        // Replacing flags with FLAG_AUTO_CANCEL clears the ongoing flag, so the
                        // finished notification can be dismissed and goes away when tapped.
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        notification(getString(R.string.downloadsucc));
                        notificationManager.notify(R.layout.notification_item, notification);
                        stopSelf();// 停掉服务自身

                    }


                    break;
                case DOWN_ERROR:
                    // 下载失败
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification(getString(R.string.downloadfail));
                    stopSelf();// 停掉服务自身
                    break;
                default:
                    break;
            }
        }
    };
}
