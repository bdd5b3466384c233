/*
 * Bridges a WebView page to native services: downloading templates and update APKs, installing the
 * APK, and streaming speech recognition results back into the page. The page calls the annotated
 * methods. Network work runs one job at a time on a background executor. Toasts, recognizer calls
 * and JavaScript callbacks are posted to the main thread. State shared by the download, install
 * and resume steps lives in fields, so installApk, the settings screen and onPageResume work as
 * one sequence. The host must call initSpeechWebView before recognition and setHtmlUrl before
 * template downloads, and call release when done.
 */
package cn.soltavel.xx;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.huawei.hms.mlsdk.asr.MLAsrListener;
import com.huawei.hms.mlsdk.asr.MLAsrRecognizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class JavaScriptInterface {

    /**
     * Held weakly so this bridge does not keep the host alive; every use re-reads it and quietly
     * stops when it is null.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Shared by every instance and both download paths.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private File apkFile;

    /**
     * A single thread runs template and APK downloads strictly in submission order, so two
     * installApk calls never write update.apk at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every toast, recognizer call and evaluateJavascript call goes through this main-thread
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ================= 语音识别 =================
    private MLAsrRecognizer mAsrRecognizer;
    private WebView mWebView;

    /**
     * Set by the download worker and read by onPageResume, which reopens the installer once after
     * the user returns from the install-permission screen.
     */
    private boolean isApkDownloaded = false;
    private String htmlUrl;

    /**
     * Once true, recognition cannot restart and callJS drops all scripts; nothing resets it.
     */
    private boolean isDestroyed = false;

    public JavaScriptInterface(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Stores the WebView that callJS targets, then creates the recognizer; without this call
     * startRecognition returns early.
     */
    public void initSpeechWebView(WebView webView) {
        this.mWebView = webView;
        initAsr();
    }

    private void initAsr() {
        Context context = contextRef.get();
        if (context == null) return;
        try {
            mAsrRecognizer = MLAsrRecognizer.createAsrRecognizer(context.getApplicationContext());
            mAsrRecognizer.setAsrListener(new MyAsrListener());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefix for template paths; download concatenates it with the page-supplied path.
     */
    public void setHtmlUrl(String url) {
        this.htmlUrl = url;
    }

    /** 下载模板 */
    @JavascriptInterface
    public void download(String url, String fileName) {
        if (url == null || url.isEmpty()) {
            showToast("模板地址不能为空");
            return;
        }

        Context context = contextRef.get();
        if (context == null) return;

        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir == null) {
            showToast("无法获取下载目录");
            return;
        }

        if (!downloadDir.exists() && !downloadDir.mkdirs()) {
            showToast("创建下载目录失败");
            return;
        }

        // Any name containing a path separator or ".." resolves outside downloadDir. For example,
        // "a/b.doc" has parent downloadDir/a, which fails the equality check below.
        File targetFile = new File(downloadDir, fileName);
        if (!downloadDir.equals(targetFile.getParentFile())) {
            showToast("文件名无效");
            return;
        }
        // Queued behind any running download; the full URL is htmlUrl followed by url, with no
        // separator inserted.
        executor.execute(new DownloadRunnable(htmlUrl + url, targetFile));
    }

    /** 下载 APK 并安装 */
    @JavascriptInterface
    public void installApk(String url) {
        Context context = contextRef.get();
        if (context == null) return;

        showToast("开始下载更新...");
        File apkDir = context.getExternalFilesDir("apk");
        if (apkDir != null && !apkDir.exists()) apkDir.mkdirs();
        // The fixed name means each update overwrites the previous one, and onPageResume and
        // realInstall find it without any extra state.
        apkFile = new File(apkDir, "update.apk");

        executor.execute(() -> {
            try {
                // The old file is removed first so that a failed request does not leave a stale
                // APK to install.
                if (apkFile.exists()) apkFile.delete();
                Request request = new Request.Builder().url(url).build();
                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        showToast("下载失败：服务器返回" + response.code());
                        return;
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        showToast("下载失败：响应为空");
                        return;
                    }
                    try (InputStream is = body.byteStream(); FileOutputStream fos = new FileOutputStream(apkFile)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = is.read(buffer)) != -1) fos.write(buffer, 0, len);
                    }
                }

                // The flag is set before startInstall, so if the permission screen opens instead,
                // the next onPageResume can still install.
                isApkDownloaded = true;
                startInstall();
            } catch (IOException e) {
                e.printStackTrace();
                showToast("下载失败：" + e.getMessage());
            }
        });
    }

    private void startInstall() {
        Context context = contextRef.get();
        if (context == null || apkFile == null || !apkFile.exists()) return;

        // From Android O, installing needs the per-app unknown-sources grant. Without it, the
        // settings screen opens and the install waits for onPageResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName()));
                // Required because startActivity may be called with a non-Activity context from
                // the worker thread.
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(permissionIntent);
                showToast("请开启安装权限，返回后自动安装");
                return;
            }
        }
        realInstall();
    }

    private void realInstall() {
        Context context = contextRef.get();
        if (context == null || apkFile == null || !apkFile.exists()) return;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The authority must match a FileProvider declared as applicationId plus
            // ".fileprovider", or getUriForFile throws and the failure toast shows.
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            context.startActivity(intent);
            showToast("开始安装...");
        } catch (Exception e) {
            e.printStackTrace();
            showToast("安装失败：" + e.getMessage());
        }
    }

    /**
     * Meant to be called by the page when it becomes visible again; it installs at most once per
     * finished download, because the flag is cleared afterwards.
     */
    @JavascriptInterface
    public void onPageResume() {
        if (isApkDownloaded && apkFile != null && apkFile.exists()) {
            realInstall();
            isApkDownloaded = false;
        }
    }

    // ================= 语音识别 JS 接口 =================
    @JavascriptInterface
    public void startRecognition() {
        // Error codes sent to the page: -1 means the recognizer is missing or failed to start, -3
        // means microphone permission is missing.
        if (isDestroyed || mWebView == null) return;
        if (mAsrRecognizer == null) {
            callJS("onError(-1,'启动语音识别失败')");
            return;
        }

        Context context = contextRef.get();
        if (context == null) return;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            showToast("请开启麦克风权限才能使用语音识别");
            if (context instanceof Activity) {
                // Only an Activity can show the permission dialog. The result for request code
                // 2001 is not handled here, so the page must call startRecognition again.
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, 2001);
            }
            callJS("onError(-3,'需要权限')");
            return;
        }

        // The recognizer is driven from the main thread, and the language is passed as an intent
        // extra.
        mainHandler.post(() -> {
            try {
                Intent intent = new Intent();
                intent.putExtra("language", "zh-CN");
                mAsrRecognizer.startRecognizing(intent);
            } catch (Exception e) {
                callJS("onError(-1,'启动语音识别失败')");
            }
        });
    }

    @JavascriptInterface
    public void stopRecognition() {
        // 空实现
    }

    @JavascriptInterface
    public void destroyRecognition() {
        if (isDestroyed) return;
        isDestroyed = true;

        // Destruction is posted, so recognizer calls already queued on the main thread run before
        // it.
        mainHandler.post(() -> {
            try {
                if (mAsrRecognizer != null) {
                    mAsrRecognizer.destroy();
                    mAsrRecognizer = null;
                }
            } catch (Exception ignored) {}
        });
    }

    private void callJS(String script) {
        // Scripts reach the page only between initSpeechWebView and destroyRecognition;
        // evaluateJavascript is posted because WebView calls belong on the main thread.
        if (mWebView == null || isDestroyed) return;
        mainHandler.post(() -> {
            try {
                mWebView.evaluateJavascript(script, null);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Makes text fit inside a single-quoted JavaScript string literal: backslashes and quotes are
     * escaped, and line breaks are removed rather than escaped. For example, it's becomes it\'s,
     * and a null value becomes an empty literal.
     */
    private String escape(String str) {
        if (str == null) return "";
        return str.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "").replace("\r", "");
    }

    // =============== 语音识别回调 ===============
    private class MyAsrListener implements MLAsrListener {
        @Override public void onStartListening() { callJS("onStartListening()"); }
        @Override public void onStartingOfSpeech() { callJS("onStartingOfSpeech()"); }
        @Override public void onVoiceDataReceived(byte[] data, float energy, Bundle bundle) {}
        @Override
        public void onRecognizingResults(Bundle bundle) {
            // Partial text arrives repeatedly while the user speaks; the final text comes in
            // onResults under a different key.
            String text = bundle == null ? "" : bundle.getString("results_recognizing");
            callJS("onRecognizingResults('" + escape(text) + "')");
        }
        @Override
        public void onResults(Bundle bundle) {
            String text = bundle == null ? "" : bundle.getString("results_recognized");
            callJS("onResults('" + escape(text) + "')");
        }
        @Override
        public void onError(int error, String msg) {
            callJS("onError(" + error + ",'" + escape(msg) + "')");
        }
        @Override
        public void onState(int state, Bundle bundle) {
            callJS("onState(" + state + ")");
        }
    }

    /**
     * Streams one template to a file that download has already checked. A result toast is posted
     * after cleanup unless the early return below is taken.
     */
    private class DownloadRunnable implements Runnable {
        private final String templateUrl;
        private final File targetFile;

        public DownloadRunnable(String templateUrl, File targetFile) {
            this.templateUrl = templateUrl;
            this.targetFile = targetFile;
        }

        @Override
        public void run() {
            InputStream is = null;
            OutputStream os = null;
            Response response = null;
            ResponseBody body = null;
            boolean success = false;

            try {
                Request request = new Request.Builder().url(templateUrl).build();
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) {
                    showToast("下载失败：服务器返回" + response.code());
                } else {
                    body = response.body();
                    if (body == null) {
                        showToast("下载失败：响应体为空");
                        // Returning here still runs the finally block, but it skips the summary
                        // toast at the end, so only this message is shown.
                        return;
                    }

                    is = body.byteStream();

                    // Both branches create or truncate the target file; an existing file with the
                    // same name is overwritten.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        os = Files.newOutputStream(targetFile.toPath());
                    } else {
                        os = new FileOutputStream(targetFile);
                    }

                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = is.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                    success = true;
                }

            } catch (IOException e) {
                e.printStackTrace();
                showToast("下载失败：" + e.getMessage());
            } finally {
                try {
                    if (is != null) is.close();
                    if (os != null) os.close();
                    if (body != null) body.close();
                    if (response != null) response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // On a non-2xx status or an IOException, the specific toast is followed by this
            // generic one.
            final boolean ok = success;
            mainHandler.post(() -> {
                if (ok) showToast("下载成功：" + targetFile.getPath());
                else showToast("下载失败");
            });
        }
    }

    /**
     * Safe to call from any thread; it is a no-op if the context has already been collected when
     * the post runs.
     */
    private void showToast(String msg) {
        mainHandler.post(() -> {
            Context context = contextRef.get();
            if (context != null) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * shutdown lets queued downloads finish. Removing callbacks drops pending toasts and scripts,
     * and destroyRecognition is called last so its posted destroy is not removed.
     */
    public void release() {
        executor.shutdown();
        mainHandler.removeCallbacksAndMessages(null);
        destroyRecognition();
    }
}
