/*
 * Shows the installed version, opens the service agreement page, and checks for and installs app
 * updates. The update check runs on a background task, posts to a fixed endpoint, and compares the
 * returned version string with the installed versionName. On a mismatch it asks the user before
 * downloading. The download is written under a folder on external storage and is rejected if its
 * name resolves outside that folder. It is deleted unless its package name and signatures match
 * the installed app, and only then is it handed to the system installer on the UI thread.
 */
package valnedex.com.linklive.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import valnedex.com.linklive.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Endpoint of the JSON update description; checkAppUpdate posts an empty body here and reads
     * the version, filePath and fileName keys from the reply.
     */
    private static final String notification_release_url = "https://admin.linklive-server.example/apk" +
            "/update.json";
    private TextView mTitleTV;
    private ImageView mBackIV;
    private TextView mVersionTV;
    private RelativeLayout mCheckUpdateRL;
    private RelativeLayout mAgreementRL;

    @Override
    protected void initDataIgnoreUi() {

    }

    @Override
    protected void viewAffairs() {
        mTitleTV = fvb(R.id.toolbar_title);
        mBackIV = fvb(R.id.toolbar_back);
        mVersionTV = fvb(R.id.tv_version);
        mCheckUpdateRL = fvb(R.id.rl_check_update);
        mAgreementRL = fvb(R.id.rl_agreement);
    }

    @Override
    protected void assembleViewClickAffairs() {
        mBackIV.setOnClickListener(this);
        mCheckUpdateRL.setOnClickListener(this);
        mAgreementRL.setOnClickListener(this);
    }

    @Override
    protected void initDataAfterUiAffairs() {
        mTitleTV.setText(R.string.about_title);
        try {
            // If the package lookup fails, the exception is only printed and the version text
            // keeps whatever the layout gave it.
            String ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            mVersionTV.setText(getText(R.string.about_current_version)+ver);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void parseNonNullBundle(Bundle bundle) {

    }

    @Override
    public void onClick(View view) {
        // Each id here matches a view that was given this listener in assembleViewClickAffairs;
        // clicks from any other view fall through and do nothing.
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.rl_check_update:
                checkAppUpdate();
                break;
            case R.id.rl_agreement:
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("title", getResources().getString(R.string
                        .account_service_agreement));
                intent.putExtra("url", "https://admin.linklive-server.example/linklive/mobile/agreement.html");
                startActivity(intent);
                break;
        }
    }

    /**
     * Fetches the update description off the UI thread, then posts the result to the UI thread,
     * where it shows either a confirm dialog or a "latest version" toast.
     */
    private void checkAppUpdate() {
        mCoreContext.executeAsyncTask(() -> {
                try {
                    String localApkVersion =
                            mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
                                    0).versionName;
                    String result =
                            mHttpService.post(notification_release_url, "");
                    JSONObject obj = new JSONObject(result);
                    // getString throws JSONException when a key is missing; that is caught below,
                    // so a reply without version, filePath or fileName shows nothing to the user.
                    String lastApkVersion = obj.getString("version");
                    String downloadUrl = obj.getString("filePath"); // 下载地址
                    String fileName = obj.getString("fileName");

                    // 版本号不一致则提示更新
                    runOnUiThread(() -> {
                        // This is plain string inequality, not an ordering, so any difference
                        // prompts an update, including a server version older than the installed
                        // one, e.g. installed "2.0" and server "1.9".
                        if (!lastApkVersion.equals(localApkVersion)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
                            builder.setTitle(R.string.app_update_title);
                            builder.setMessage(R.string.app_update_message);
                            builder.setPositiveButton(R.string.app_update_confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The download runs on its own background task, so the
                                            // dialog is dismissed and the toast shown right away,
                                            // without waiting for the download.
                                            startDownloadApk(downloadUrl, fileName);
                                            dialog.dismiss();
                                            Toast.makeText(getApplicationContext(), "已经开始下载...", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            builder.setNegativeButton(R.string.app_update_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }else{
                            Toast.makeText(getApplicationContext(), R.string.about_latest_version, Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
        });

    }

    /**
     * Streams the file at downLoadUrl into the linklive folder on external storage, verifies it
     * against the installed package, and then starts installation on the UI thread.
     */
    final void startDownloadApk(String downLoadUrl, String fileName) {
        mCoreContext.executeAsyncBackgroundTask(
                () -> {
                    try {
                        URL url = new URL(downLoadUrl);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        // Only the connect timeout is set here, at 5 seconds; reading the body has
                        // no timeout set in this method.
                        connection.setConnectTimeout(5000);
                        InputStream is = connection.getInputStream();
                        String filePath = Environment.getExternalStorageDirectory() + "/linklive/";
                        File file = new File(filePath);
                        if (!file.exists()) {
                            // mkdirs creates any missing parent folders as well, so the folder
                            // exists before the file inside it is opened.
                            file.mkdirs();
                        }
                        File apkFile = new File(file, fileName);
                        // Canonical paths resolve ".." and links, so a fileName such as "../x.apk"
                        // ends up outside the folder and is rejected. The added separator stops a
                        // sibling such as "/linklive2/x.apk" from passing a bare "/linklive"
                        // prefix test, and it also rejects an empty name, which resolves to the
                        // folder itself.
                        if (!apkFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                            Log.d(TAG, "Invalid apk file name: " + fileName);
                            is.close();
                            return;
                        }
                        FileOutputStream output = new FileOutputStream(apkFile);
                        // 读取大文件
                        BufferedInputStream bis=new BufferedInputStream(is);
                        // The file is copied in 1 KB chunks. currentLength is the running byte
                        // count and is logged after every chunk, e.g. 1024, 2048, and so on.
                        byte[] buffer = new byte[1024];
                        int currentLength = 0;
                        int length = 0;
                        while ( (length = bis.read(buffer))!=-1 ) {
                            currentLength += length;
                            output.write(buffer, 0, length);
                            Log.d(TAG, "Downloading...Total size:" + currentLength);
                        }
                        bis.close();
                        output.close();
                        is.close();
                        // The check runs only after the output is closed, so the package manager
                        // parses the complete file; a mismatching file is deleted and never
                        // offered for install.
                        if (!matchesInstalledPackage(apkFile)) {
                            Log.d(TAG, "Downloaded apk does not match installed package signature");
                            apkFile.delete();
                            return;
                        }
                        // 下载完成 安装
                        runOnUiThread(() -> installApk(apkFile.getAbsolutePath())
                        );
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        );
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, carries at
     * least one signature, and its signature array equals the installed one element by element in
     * the same order.
     */
    private boolean matchesInstalledPackage(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)
                || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Arrays.equals also requires equal length, so an archive with an extra or missing
            // signature fails.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void installApk(String filePathname) {
        // A null path or one not ending in ".apk" does nothing at all.
        if (null != filePathname && filePathname.endsWith(".apk")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File newFile = new File(filePathname);
                Uri apkUri =
                        FileProvider.getUriForFile(getApplicationContext(),
                                "valnedex.com.linklive.provider", newFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Without this grant, the installer could not read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                startActivity(intent);
            } else {
                // Before N, a plain file URI is accepted by the installer, so no provider or
                // permission grant is needed.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(filePathname)),
                        "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    @LayoutRes
    @Override
    protected int getLayoutResourceId() {
        // Supplies the layout that the ids looked up in viewAffairs must come from.
        return R.layout.activity_about;
    }
}
