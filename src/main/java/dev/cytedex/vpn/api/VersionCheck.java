/*
 * Checks a remote endpoint for a newer build, asks the user to update, then downloads, verifies
 * and hands the package to the system installer. checkUpdate fetches JSON on a worker thread and
 * stores the remote version name and download link in static fields that show and
 * downloadNewVersion read later, so it must have reported true before either is used. The static
 * flag available gates new checks: it stays false from a found update until dismiss closes the
 * prompt. downloadNewVersion reuses or fetches update.apk in the external cache and accepts it
 * only when isSignedBySameKey passes, and then openAPK launches the installer.
 */
package dev.cytedex.vpn.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dev.cytedex.vpn.MainActivity;
import dev.cytedex.vpn.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheck {

    public static boolean available = true;
    /**
     * Remote values filled by the last successful checkUpdate; show uses versionName and
     * downloadNewVersion uses downloadLink.
     */
    private static int versionCode;
    private static String versionName;
    private static String downloadLink;
    /**
     * The single update dialog; null means none is open, which is how show avoids building a
     * second one.
     */
    private static AlertDialog dialog;
    /**
     * Non-null while a check is running; the worker sets it back to null when it ends.
     */
    private static Thread requestThread;
    private static final String updateInterface = "http://api.update-service.example/version/";

    //异步检查更新
    public static void checkUpdate(Context context, ValueCallback<Boolean> callback){
        // Both guards must pass: available blocks a new check while an update prompt is pending,
        // and requestThread blocks overlapping requests.
        if(available && requestThread == null){
            available = false;
            requestThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(updateInterface);
                        InputStream in = url.openStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buf;
                        int cnt;
                        // Reads the whole body into memory in 1024-byte chunks until read returns
                        // -1 at end of stream.
                        while (true){
                            buf = new byte[1024];
                            cnt = in.read(buf);
                            if(cnt == -1){
                                break;
                            }
                            baos.write(buf,0,cnt);
                        }
                        in.close();
                        // A missing versionCode, version or link key throws JSONException, which
                        // lands in the catch and reports null.
                        JSONObject response = new JSONObject(baos.toString());
                        versionCode = response.getInt("versionCode");
                        versionName = response.getString("version");
                        downloadLink = response.getString("link");
                        // Compares integer codes, not names: with remote 12 and installed 11 the
                        // callback gets true, with 12 and 12 it gets false. getVersionCode returns
                        // 0 when its lookup fails, so any positive remote code then counts as
                        // newer.
                        int currentVersion = getVersionCode(context);
                        if(currentVersion < versionCode){
                            // The callback runs on this worker thread, not the main thread.
                            // available stays false here until dismiss resets it after the prompt.
                            callback.onReceiveValue(true);
                        }else {
                            callback.onReceiveValue(false);
                            available = true;
                        }
                    } catch (IOException | JSONException e) {
                        // null tells the caller that the check itself failed, on network or JSON
                        // errors, as distinct from false for up to date.
                        callback.onReceiveValue(null);
                        available = true;
                    }
                    // Cleared on both the normal and the caught-exception path, letting the next
                    // checkUpdate start a thread.
                    requestThread = null;
                }
            });
            requestThread.start();
        }
    }

    /**
     * Call only after checkUpdate reported true, since the text shows versionName from that
     * response; a second call while the dialog is open does nothing.
     */
    public static void show(Context context){
        if(dialog == null){
            // The dialog is already visible when setContentView runs, so the custom layout
            // replaces the builder's default content.
            dialog = new MaterialAlertDialogBuilder(context).show();
            dialog.setContentView(R.layout.update_dialog);
            // Not cancelable, so the download and cancel buttons are the ways out; both go through
            // dismiss, which also re-enables checks.
            dialog.setCancelable(false);
            ((TextView)dialog.findViewById(R.id.version_detail)).setText("最新版本: " + versionName);
            dialog.findViewById(R.id.download_update).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts the download on its own thread and returns at once, so the message
                    // and dismiss happen before the download finishes.
                    downloadNewVersion(view.getContext());
                    MainActivity.snakeMsg("下载完成将自动打开安装程序");
                    dismiss();
                }
            });
            dialog.findViewById(R.id.cancel_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Also sets available back to true, so once the prompt closes a later checkUpdate may run
     * again.
     */
    public static void dismiss() {
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
            available = true;
        }
    }

    /**
     * Works on a new thread and needs downloadLink from a successful checkUpdate. The file path is
     * fixed, so each download overwrites the previous one.
     */
    public static void downloadNewVersion(Context context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String apkPath = context.getExternalCacheDir().getAbsolutePath() + "/update.apk";
                File apkFile = new File(apkPath);
                // A file left from an earlier run is installed directly only if it passes the
                // signature check; otherwise it is deleted and fetched again.
                if(apkFile.exists()){
                    if(isSignedBySameKey(context, apkPath)){
                        openAPK(context, apkPath);
                        return;
                    }
                    apkFile.delete();
                }
                try {
                    URL url = new URL(downloadLink);
                    InputStream in = url.openStream();
                    FileOutputStream fos = new FileOutputStream(apkPath);
                    byte[] buf;
                    int cnt;
                    // Streams the response to the file in 1024-byte chunks until end of stream.
                    while (true){
                        buf = new byte[1024];
                        cnt = in.read(buf);
                        if(cnt == -1){
                            break;
                        }
                        fos.write(buf,0,cnt);
                    }
                    in.close();
                    fos.close();
                } catch (IOException e) {
                    MainActivity.snakeMsg("下载失败，请检查网络。");
                    // 删除不完整的安装包，避免下次直接打开
                    apkFile.delete();
                    return;
                }
                // Verifies the freshly downloaded file before install; a mismatched package is
                // deleted so the next attempt downloads again.
                if(!isSignedBySameKey(context, apkPath)){
                    MainActivity.snakeMsg("安装包校验失败");
                    apkFile.delete();
                    return;
                }
                openAPK(context, apkPath);
            }
        }).start();
    }

    /**
     * Returns true only when the archive parses, carries at least one signature, has this app's
     * package name, and its signature array equals the installed app's element by element and in
     * order.
     */
    private static boolean isSignedBySameKey(Context context, String path){
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if(archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)){
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals also requires equal lengths, so an extra or missing signer yields
            // false.
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void openAPK(Context context, String path){
        //apk文件
        File apkFile = new File(Uri.parse(path).getPath());
        //apk路径名getAbsolutePath()
        String filePath = apkFile.getAbsolutePath();
        // The package-archive MIME type set below is what makes this view intent reach the
        // installer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        // 判断版本大于等于7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 生成文件的uri，提供给安装器
            data = FileProvider.getUriForFile(context, "dev.cytedex.vpn.fileprovider", new File(filePath));
            // 给目标应用一个临时授权
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }else {
            // 使用Uri.fromFile(...)得到该文件的Uri
            data = Uri.fromFile(apkFile);
        }
        // Data and type are set in one call because setData and setType each clear the other.
        intent.setDataAndType(data,
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Reads this app's own versionCode from PackageManager; 0 means the lookup failed.
     */
    public static int getVersionCode(Context ctx){
        int versionCode=0;
        try {
            versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns the installed version name, or an empty string when the lookup fails.
     */
    public static String getVerName(Context context){
        String verName="";
        try {
            verName = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }
}
