/*
 * Downloads an app update APK in a started service, showing progress in one notification and
 * opening the installer at the end. onStartCommand reads the version name, builds the
 * notification, then starts an asynchronous FinalHttp download into Config.APK_UPDATE_DIRECTORY.
 * Its callbacks drive setNotificationContent. On success it points the notification tap at the
 * APK, starts the install screen through update() and stops the service; on failure it deletes the
 * partial file and stops. The static mHandler is shared with isDownloading and cleared in
 * onDestroy.
 */
package zalvotia.net.cn.iMultimeter.sevices;

import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.act.MainActivity;
import zalvotia.net.cn.iMultimeter.utils.Config;
import zalvotia.net.cn.iMultimeter.utils.FileProvider7;
import zalvotia.net.cn.iMultimeterLibrary.utils.L;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

public class DownloadService extends Service {

    private static final int DOWNLOAD_SUCCESS = 1;// 下载成功
    private static final int DOWNLOAD_FAILED = -1;// 下载失败
    private static final int IS_DOWNLOADING = 0;// 正在下载

    /**
     * Static so isDownloading works without an instance. It is set when the download starts and
     * cleared only in onDestroy.
     */
    private static HttpHandler<?> mHandler;

    //定义Notification Manager，Notification, Notifition id
    private NotificationManager notificationManager;
    private Notification notification;
    /**
     * A single id means each update replaces the same notification rather than adding a new one.
     */
    private int notification_id = 0;
    private PendingIntent pendingIntent;
    private NotificationCompat.Builder mBuilder;
    /**
     * Makes only the first update of a download set the ticker. It is reset when the download
     * finishes or fails.
     */
    private boolean isFirst = true;

    /* 保存下载的APK版本 */
    private String serverVerName = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.i(DownloadService.class, "onStartCommand");
        serverVerName = intent.getStringExtra(Config.SERVER_VER_NAME);
        L.i(DownloadService.class, "serverVerName = " + serverVerName);
        // The notification builder must exist before the download starts, because the download
        // callbacks use mBuilder.
        createNotification();// 创建Notification
        downloadApk(serverVerName);
        // START_NOT_STICKY means a download killed with the process is not restarted
        // automatically.
        return START_NOT_STICKY;
    }

    /**
     * 下载APK
     */
    private void downloadApk(String serverVerName) {
        FinalHttp fHttp = new FinalHttp();

        // 创建文件夹
        File file = new File(Config.APK_UPDATE_DIRECTORY);

        if (!file.exists()) {
            file.mkdirs();
        }

        // The parts are joined with no separators. A null serverVerName becomes the text "null"
        // inside the URL.
        String updateUrl = Config.SERVER_URL + Config.APP_UPDATE_NAME + serverVerName + Config.APP_FILE_TYPE;
        L.i(DownloadService.class, "fHttp updateUrl = " + updateUrl);

        mHandler = fHttp.download(updateUrl, Config.APK_UPDATE_DIRECTORY + Config.APP_NAME, true, new AjaxCallBack<File>() {
            // 进度改变
            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
                // For example, current 512 of count 2048 gives 25. If count is 0, Java gives NaN
                // for 0/0.0, which casts to 0, and Infinity otherwise, which casts to
                // Integer.MAX_VALUE.
                int percent = (int) (current / (double) count * 100);
                L.i(DownloadService.class, "count = " + count + " current = " + current + " 百分比：" + percent + "%");
                setNotificationContent(IS_DOWNLOADING, R.string.is_downloading, percent);
            }

            // 下载成功
            @Override
            public void onSuccess(File t) {
                super.onSuccess(t);

                String path;
                if (t == null) {
                    path = "null";
                } else {
                    path = t.getAbsoluteFile().toString();
                }
                L.i(DownloadService.class, path);
                setNotificationContent(DOWNLOAD_SUCCESS, R.string.download_success, 100);
            }

            // 下载失败
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // Removes the partial file so a leftover incomplete APK is not opened later.
                deleteDownloadedApk(Config.APK_UPDATE_DIRECTORY + Config.APP_NAME);
                setNotificationContent(DOWNLOAD_FAILED,R.string.download_failed, 0);
            }
        });
    }

    private void deleteDownloadedApk(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                boolean result = file.delete();
                L.i(DownloadService.class, "删除成功：" + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Stops an in-flight download when the service is destroyed, and clears the handler so
            // isDownloading turns false.
            mHandler.stop();
            mHandler = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 创建通知栏
     */
    private void createNotification() {
        //取得NotificationManager对象
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        //创建自定义Notification对象
        mBuilder = new NotificationCompat.Builder(DownloadService.this);
        // By default a tap opens MainActivity with SINGLE_TOP. Ongoing keeps the notification from
        // being swiped away while downloading.
        mBuilder.setContentIntent(getDefaultIntent()).setPriority(Notification.PRIORITY_DEFAULT).setOngoing(true);
        mBuilder.setSmallIcon(R.mipmap.icon);
        notification = mBuilder.build();
        // Progress -1 marks the starting state, in which the ticker uses the raw string without
        // formatting.
        setNotificationContent(IS_DOWNLOADING, R.string.downloading, -1);
    }

    private void setNotificationContent(int isFinished, int info, int progress) {
        switch (isFinished) {
            case IS_DOWNLOADING://正在下载
                // The resource string is used as a format pattern with the percent as its
                // argument, so it must accept one int placeholder.
                mBuilder.setContentTitle(String.format(getResources().getString(info), progress));
                if (isFirst) {
                    if (progress == -1) {
                        mBuilder.setTicker(getResources().getString(info));// 横幅显示内容
                    } else {
                        mBuilder.setTicker(String.format(getResources().getString(info), progress));// 横幅显示内容
                    }
                    isFirst = false;
                }
                break;
            case DOWNLOAD_SUCCESS://下载完毕
                mBuilder.setContentTitle(getString(info));
                // After success, tapping the notification opens the downloaded APK instead of
                // MainActivity.
                mBuilder.setContentIntent(getUpdateIntent());
                mBuilder.setTicker(String.format(getResources().getString(info), progress));// 横幅显示内容
                isFirst = true;
                // stopSelf only requests a stop, so the code after the switch still runs and posts
                // the final notification, then calls update().
                stopSelf();
                break;
            case DOWNLOAD_FAILED://下载失败
                // On failure ongoing is cleared so the user can dismiss the notification.
                mBuilder.setContentTitle(getString(info)).setOngoing(false);
                mBuilder.setTicker(String.format(getResources().getString(info), progress));// 横幅显示内容
                isFirst = true;
                stopSelf();
                break;
        }
        mBuilder.setProgress(100, progress, false);
        notification = mBuilder.build();
        // AUTO_CANCEL is set on every build, so tapping the notification dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(notification_id, notification);
        if (isFinished == DOWNLOAD_SUCCESS) {
            update();
        }

    }

    private PendingIntent getDefaultIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        return pendingIntent;
    }

    private PendingIntent getUpdateIntent() {
        Intent appIntent = new Intent(Intent.ACTION_VIEW);
        // The read-grant flag lets the installer open the URI, and NEW_TASK is needed when the
        // activity is started from outside an activity.
        appIntent.setDataAndType(FileProvider7.getUriForFile(this, new File(Config.APK_UPDATE_DIRECTORY, Config.APP_NAME)), "application/vnd.android.package-archive");// 打开apk文件
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pendingIntent = PendingIntent.getActivity(this, 0, appIntent, 0);
        return pendingIntent;
    }

    private void update() {
        L.i(DownloadService.class, "DownloadService.update");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider7.getUriForFile(this, new File(Config.APK_UPDATE_DIRECTORY, Config.APP_NAME)), "application/vnd.android.package-archive");// 打开apk文件
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Removes the progress notification before the installer screen appears.
        notificationManager.cancel(notification_id);
        startActivity(intent);
        stopSelf();
    }

    /**
     * 获取是否正在下载
     *
     * @return 返回 是否正在下载
     */
    public static boolean isDownloading() {
        // True from the start of the download until onDestroy, including the short span after
        // success or failure before the service is destroyed.
        return mHandler != null;
    }
}
