/*
 * Checks an update server for a newer app version and leads the user either to install an archive
 * already downloaded or to download one. checkUpdate reads the server version on a new thread and
 * passes whetherUpdate's result to the listener from that thread. downloadApk, given the version
 * map, posts a runnable to the handler's thread; the runnable inspects any archive in the update
 * folder and sends DIRECT_UPDATE or DOWNLOAD_UPDATE through the handler. handleMessage forwards
 * that choice to listener.showDialog, and createTipDialog builds the matching dialog, whose
 * buttons either install the archive or start DownloadService.
 */
package zalvotia.net.cn.iMultimeter.utils;

import zalvotia.net.cn.iMultimeter.R;
import zalvotia.net.cn.iMultimeter.sevices.DownloadService;
import zalvotia.net.cn.iMultimeterLibrary.utils.L;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static zalvotia.net.cn.iMultimeter.utils.Config.APK_UPDATE_DIRECTORY;
import static zalvotia.net.cn.iMultimeter.utils.Config.APP_NAME;
import static zalvotia.net.cn.iMultimeter.utils.Config.DOWNLOAD_VER_NAME;
import static zalvotia.net.cn.iMultimeter.utils.Config.LOCAL_VER_NAME;
import static zalvotia.net.cn.iMultimeter.utils.Config.SERVER_URL;
import static zalvotia.net.cn.iMultimeter.utils.Config.SERVER_VER_NAME;
import static zalvotia.net.cn.iMultimeter.utils.Config.UPDATE_URL;

/*
 * @description 更新工具类
 */

public class UpdateUtils {

    /**
     * INDEX keys the chosen action in a message bundle; DIRECT_UPDATE installs the archive on disk
     * and DOWNLOAD_UPDATE starts a new download, as the switch in createTipDialog shows.
     */
    private static final String INDEX = "INDEX";
    private static final int DIRECT_UPDATE = 0;
    private static final int DOWNLOAD_UPDATE = 1;

    private static final String TAG = "UpdateUtils";
    private static UpdateUtils instance;
    private Context context;
    /**
     * Handler() binds to the Looper of the thread that creates this object, so the instance has to
     * be created on the main thread for showDialog and CheckVersionRunnable to run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int i = bundle.getInt(INDEX);
            String localVerName = bundle.getString(LOCAL_VER_NAME);
            String serverVerName = bundle.getString(SERVER_VER_NAME);
            listener.showDialog(i, localVerName, serverVerName);
        }
    };

    private OnUpdateListener listener;

    private UpdateUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    private UpdateUtils(Context context, OnUpdateListener listener) {
        // Only the application context is held, so the long-lived singleton keeps no activity
        // alive.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * The first call's context and listener are kept; later calls return that same instance and
     * their arguments are ignored.
     */
    public static synchronized UpdateUtils getUpdateUtils(Context context, OnUpdateListener listener) {
        if (instance == null) {
            instance = new UpdateUtils(context, listener);
        }
        return instance;
    }

   /**
    * Skips the check while DownloadService reports a download in progress; otherwise each call
    * starts its own thread, which keeps the network read off the handler's thread.
    */
   public void checkUpdate() {

        if (!DownloadService.isDownloading()) {
            new Thread(checkUpdateRunnable).start();
        }
    }

    /**
     * Returns both version names or an empty map. Nothing is added when offline, when
     * getServerVerName returns null, or when either name is empty.
     */
    private Map<String, String> checkVersion(final Context context) {
        Map<String, String> map = new HashMap<>();
        String localVerName = AppUtils.getVersionName(context);
        L.e(TAG, "checkVersion localVerName = " + localVerName);
        if (NetUtils.isConnected(context)) {
            String jsonUrl = SERVER_URL + UPDATE_URL;//json路径
            String serverVerName = getServerVerName(jsonUrl);
            L.e(TAG, "checkVersion jsonUrl = " + jsonUrl);
            L.e(TAG, "checkVersion serverVerName = " + serverVerName);
            if (!TextUtils.isEmpty(localVerName) && !TextUtils.isEmpty(serverVerName)) {
                map.put(SERVER_VER_NAME, serverVerName);
                map.put(LOCAL_VER_NAME, localVerName);
            }
        }
        return map;
    }

    /**
     * 获取版本号
     */
    private String getServerVerName(String verJson) {
        // Reads only the first line of the response and parses it as a JSON array; for
        // [{"verName":"2.1"}] the result is 2.1. Connect and read each time out after 1500 ms, and
        // any exception or an empty array gives null.
        try {
            URL url = new URL(verJson);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1500);
            conn.setReadTimeout(1500);
            conn.connect();
            InputStream in = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String serverVerJson = reader.readLine();
            reader.close();
            conn.disconnect();
            L.e(TAG, "verJson = " + serverVerJson);
            JSONArray jsonArray = new JSONArray(serverVerJson);
            if (jsonArray.length() > 0) {
                JSONObject obj = jsonArray.getJSONObject(0);
                return obj.getString("verName");
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            L.e(TAG, e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            L.e(TAG, e.toString());
        }

        return null;
    }


    /**
     * The result has exactly one key: true with the version map when the server version is newer,
     * otherwise false with the possibly empty map. Versions compare part by part, a longer run of
     * digits being the larger number, so "1.10" counts as newer than "1.9".
     */
    private Map<Boolean, Map<String, String>> whetherUpdate() {
        Map<Boolean, Map<String, String>> flagMap = new HashMap<>();
        Map<String, String> map = checkVersion(context);
        if (!map.isEmpty()) {
            String localVerName = map.get(LOCAL_VER_NAME);
            String serverVerName = map.get(SERVER_VER_NAME);
            if (compareVersion(serverVerName, localVerName) > 0) {
                L.i(TAG, "localVerName = " + localVerName);
                L.i(TAG, "serverVerName = " + serverVerName);
                flagMap.put(true, map);
                return flagMap;
            }
        }
        flagMap.put(false, map);
        return flagMap;
    }

    /**
     * Splits both versions on dots and compares them part by part. A part with more characters is
     * larger, and parts of equal length compare by character codes, so 12 against 13 gives a
     * negative result. When the shared parts tie, the version with more parts wins, so 1.2.0 is
     * newer than 1.2. Only the sign of the result matters, and leading zeros count toward a part's
     * length.
     */
    private static int compareVersion(String version, String other) {
        String[] parts = version.split("\\."), otherParts = other.split("\\.");
        for (int i = 0; i < Math.min(parts.length, otherParts.length); i++) {
            int result = parts[i].length() != otherParts[i].length()
                    ? parts[i].length() - otherParts[i].length() : parts[i].compareTo(otherParts[i]);
            if (result != 0) {
                return result;
            }
        }
        return parts.length - otherParts.length;
    }

    /**
     * Runs on the thread started by checkUpdate, so listener.whetherUpdate is called off the
     * handler's thread.
     */
    private Runnable checkUpdateRunnable = new Runnable() {
        @Override
        public void run() {

            L.i(TAG, "checkUpdateRunnable");

            listener.whetherUpdate(whetherUpdate());
        }
    };

    /**
     * Posts the decision to the handler's thread; the map should hold both LOCAL_VER_NAME and
     * SERVER_VER_NAME, and an empty map makes the runnable do nothing.
     */
    public void downloadApk(Map<String, String> map) {
        CheckVersionRunnable checkVersionRunnable = new CheckVersionRunnable();
        checkVersionRunnable.setMap(map);
        handler.post(checkVersionRunnable);
    }

    private class CheckVersionRunnable implements Runnable {

        private Map<String, String> map = new HashMap<>();

        public void setMap(Map<String, String> map) {
            this.map = map;
        }

        @Override
        public void run() {

            if (!map.isEmpty()) {

                String localVerName = map.get(LOCAL_VER_NAME);
                String serverVerName = map.get(SERVER_VER_NAME);

                String apkPath = APK_UPDATE_DIRECTORY + APP_NAME;

                // For an archive already on disk with readable info: if it has the same label and
                // is newer than the server version, DIRECT_UPDATE is sent. If it is older than the
                // server version, it is deleted and DOWNLOAD_UPDATE follows once the delete
                // succeeds. If it equals the server version, it is installed directly only when it
                // is newer than the running version; otherwise it is deleted and no message is
                // sent. An archive newer than the server version but with a different label
                // matches none of these branches and sends nothing.
                if (apkIsExists(apkPath)) {// 如果apk存在
                    L.i(TAG, "apk存在");
                    Map<String, String> infoMap = getDownloadedApkInfo(apkPath, context);
                    String appName = infoMap.get(APP_NAME);
                    String downloadVerName = infoMap.get(DOWNLOAD_VER_NAME);
                    if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(downloadVerName)) {
                        if (appName.equals(AppUtils.getAppName(context))

                                && compareVersion(downloadVerName, serverVerName) > 0) {// apk已经下载完成并可以进行升级
                            L.i(TAG, "立即升级");
                            sendMessage(DIRECT_UPDATE, localVerName, downloadVerName);

                        } else if (compareVersion(downloadVerName, serverVerName) < 0) {// apk版本比服务器老,先删除再提示下载升级
                            L.i(TAG, "删除apk并下载升级");
                            boolean flag = deleteDownloadedApk(apkPath);// 删除已下载文件
                            if (flag) {
                                sendMessage(DOWNLOAD_UPDATE, localVerName, serverVerName);
                            }
                        } else if (compareVersion(downloadVerName, serverVerName) == 0) {
                            if (compareVersion(downloadVerName, localVerName) > 0) {
                                //版本相同
                                L.i(TAG, "直接升级");
                                sendMessage(DIRECT_UPDATE, localVerName, downloadVerName);

                            } else {
                                L.i(TAG, "删除apk");
                                deleteDownloadedApk(apkPath);
                            }
                        }
                    } else {// apk出现因未下载完成导致的问题应该删除，重新下载升级
                        L.i(TAG, "apk未下载完成删除重新下载升级");
                        // Empty info also covers an archive from another package or signed with
                        // another key, since getDownloadedApkInfo returns nothing for those; no
                        // message is sent if the delete fails.
                        boolean flag = deleteDownloadedApk(apkPath);
                        if (flag) {
                            sendMessage(DOWNLOAD_UPDATE, localVerName, serverVerName);
                        }
                    }
                } else {// apk不存在，直接向用户提示下载升级
                    L.i(TAG, "apk不存在");
                    sendMessage(DOWNLOAD_UPDATE, localVerName, serverVerName);
                }
            }
        }
    }

    /**
     * handleMessage unpacks these same keys on the handler's thread; for DIRECT_UPDATE the
     * serverVerName slot carries the downloaded archive's version.
     */
    private void sendMessage(int index, String localVerName, String serverVerName) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt(INDEX, index);
        bundle.putString(LOCAL_VER_NAME, localVerName);
        bundle.putString(SERVER_VER_NAME, serverVerName);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Only DIRECT_UPDATE or DOWNLOAD_UPDATE adds a positive button; any other index leaves just
     * the not-now button. The dialog cannot be cancelled, so it closes only through a button, and
     * every button ends with listener.onDialogDismiss.
     */
    public AlertDialog createTipDialog(int index, final String localVerName, final String serverVerName, final Context context) {

        StringBuffer sb = new StringBuffer();
        sb.append(context.getResources().getString(R.string.current_version)).append(localVerName).
                append(context.getResources().getString(R.string.new_version)).append(serverVerName).
                append(context.getResources().getString(R.string.whether_update));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.update_title).setMessage(sb.toString()).setCancelable(false).setNegativeButton(R.string.update_not_now, new DialogInterface.OnClickListener() {//设置取消按钮
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                handler.removeCallbacks(checkUpdateRunnable);
                listener.onDialogDismiss();
            }
        });
        switch (index) {
            case DIRECT_UPDATE:// 直接升级
                builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doUpdate(context);
                        dialog.dismiss();
                        handler.removeCallbacks(checkUpdateRunnable);
                        listener.onDialogDismiss();
                    }
                });
                break;
            case DOWNLOAD_UPDATE:// 从网络下载升级
                builder.setPositiveButton(R.string.download_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The server version reaches DownloadService under the SERVER_VER_NAME
                        // key.
                        Intent intent = new Intent(context, DownloadService.class);
                        intent.putExtra(SERVER_VER_NAME, serverVerName);
                        context.startService(intent);// 开启下载任务,intent传参数时调用此方法
                        dialog.dismiss();
                        handler.removeCallbacks(checkUpdateRunnable);
                        listener.onDialogDismiss();
                    }
                });
                break;
            default:
                break;
        }
        return builder.create();
    }

    /**
     * True only when a file exists at the path; any exception from the check counts as absent.
     */
    private boolean apkIsExists(String apkPath) {
        boolean result;
        try {
            File f = new File(apkPath);
            if (!f.exists()) {
                result = false;
            } else {
                result = true;// 存在apk
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }


    /**
     * Fills APP_NAME and DOWNLOAD_VER_NAME only for an archive that PackageManager can parse and
     * that carries this app's package name and signatures; otherwise the map is empty, which
     * callers treat as an unusable archive.
     */
    private Map<String, String> getDownloadedApkInfo(String apkPath, Context context) {
        Map<String, String> map = new HashMap<>();
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
        if (packageInfo != null && isSignedBySameKey(packageInfo, context)) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;

            // The package info comes from an archive that is not installed, so the source path is
            // pointed at the archive for getApplicationLabel to read the label from there.
            applicationInfo.publicSourceDir = apkPath;

            String appName = pm.getApplicationLabel(applicationInfo).toString();

            String packageName = packageInfo.packageName;

            String verName = packageInfo.versionName;

            map.put(APP_NAME, appName);
            map.put(DOWNLOAD_VER_NAME, verName);

            L.i(TAG, "appName = " + appName);
            L.i(TAG, "packageName = " + packageName);
            L.i(TAG, "verName = " + verName);
        }
        return map;
    }

    /**
     * Requires the same package name, plus signature arrays equal element by element and in the
     * same order as the installed app's. Missing signatures or a failed package lookup give false.
     */
    private boolean isSignedBySameKey(PackageInfo archiveInfo, Context context) {
        try {
            if (!context.getPackageName().equals(archiveInfo.packageName) || archiveInfo.signatures == null) {
                return false;
            }
            PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True only when the file existed and was removed; false makes the callers skip sending
     * DOWNLOAD_UPDATE.
     */
    private boolean deleteDownloadedApk(String apkPath) {
        boolean flag = false;
        try {
            File f = new File(apkPath);
            if (f.exists()) {
                flag = f.delete();
                L.i(TAG, "删除成功：" + flag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }


    private void doUpdate(Context context) {
        //通过Intent安装APK文件
        if (getDownloadedApkInfo(APK_UPDATE_DIRECTORY + APP_NAME, context).isEmpty()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(FileProvider7.getUriForFile(context, new File(APK_UPDATE_DIRECTORY, APP_NAME)), "application/vnd.android.package-archive");
        // NEW_TASK is needed because context may be the application context rather than an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(i);
    }

    /**
     * whetherUpdate is called from the check thread with the one-key result map, showDialog on the
     * handler's thread with the action index, and onDialogDismiss after any dialog button.
     */
    public interface OnUpdateListener {
        void whetherUpdate(Map<Boolean, Map<String, String>> map);

        void showDialog(int index, String localVerName, String serverVerName);

        void onDialogDismiss();
    }

}
