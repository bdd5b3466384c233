package cn.soltavel.xx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;
    private ShadowWebView page;
    private JavaScriptInterface bridge;

    @Before
    public void start() throws Exception {
        // Port 8080 matches the base address the activity loads, so relative download paths reach
        // this server.
        server.start(8080);
        // setup() takes the activity through create, start and resume, so onCreate has already
        // loaded the page and registered the bridge.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        page = shadowOf((WebView) content.getChildAt(0));
        bridge = (JavaScriptInterface) page.getJavascriptInterface("Android");
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void startLoadsTheBaseAddressAndRegistersTheBridge() {
        assertEquals("http://localhost:8080/", page.getLastLoadedUrl());
        assertNotNull(bridge);
    }

    @Test
    public void downloadSavesTheTemplateUnderTheBaseAddress() throws Exception {
        server.enqueue(new MockResponse().setBody("template"));
        bridge.download("t/a.docx", "a.docx");
        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.docx");
        // The toast carries the full path of the saved file, so it also proves where the file
        // went: the app's external Downloads folder.
        waitFor(() -> ShadowToast.showedToast("下载成功：" + saved.getPath()));
        // The relative address t/a.docx is resolved against the base address, giving the request
        // path /t/a.docx.
        assertEquals("/t/a.docx", server.takeRequest().getPath());
        assertEquals("template", new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void downloadReportsAnEmptyAddressServerErrorsAndNamesOutsideTheFolder() {
        bridge.download("", "a.docx");
        waitFor(() -> ShadowToast.showedToast("模板地址不能为空"));
        server.enqueue(new MockResponse().setResponseCode(404));
        bridge.download("missing", "b.docx");
        waitFor(() -> ShadowToast.showedToast("下载失败：服务器返回404"));
        server.enqueue(new MockResponse().setBody("template"));
        // The name ../c.docx would leave the Downloads folder for its parent, the external files
        // root, which is why the check below looks for c.docx there.
        bridge.download("t/c.docx", "../c.docx");
        waitFor(() -> ShadowToast.showedToast("文件名无效"));
        assertFalse(new File(activity.getExternalFilesDir(null), "c.docx").exists());
    }

    @Test
    public void installApkInstallsOnceTheAppMayInstallPackages() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        server.enqueue(new MockResponse().setBody("apk 1"));
        bridge.installApk(server.url("/update.apk").toString());
        waitFor(() -> ShadowToast.showedToast("开始安装..."));
        assertInstallStarted();

        // Second pass without install permission: the new download overwrites update.apk, the
        // settings screen for this package is opened, and the install waits for onPageResume.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        server.enqueue(new MockResponse().setBody("apk 2"));
        bridge.installApk(server.url("/update.apk").toString());
        waitFor(() -> ShadowToast.showedToast("请开启安装权限，返回后自动安装"));
        // getNextStartedActivity returns started intents in order, so the settings intent comes
        // first here.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:cn.soltavel.xx", settings.getDataString());
        File apk = new File(activity.getExternalFilesDir("apk"), "update.apk");
        assertEquals("apk 2", new String(Files.readAllBytes(apk.toPath())));
        bridge.onPageResume();
        assertInstallStarted();
    }

    @Test
    public void startRecognitionWithoutMicrophoneAsksForIt() {
        bridge.startRecognition();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("请开启麦克风权限才能使用语音识别"));
        assertEquals(2001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("onError(-3,'需要权限')", page.getLastEvaluatedJavascript());
    }

    @Test
    public void startRecognitionSendsWhatIsSaidToThePage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The recognizer reads this property, and the quotes in the utterance test escaping in the
        // calls made to the page.
        System.setProperty("mlasr.utterance", "打开 'A' 模板");
        bridge.startRecognition();
        List<String> calls = pageCalls();
        assertTrue(calls.contains("onStartListening()"));
        // The final call carries the whole utterance with each single quote escaped as \' so it
        // stays inside the script's quoted argument.
        assertEquals("onResults('打开 \\'A\\' 模板')", calls.get(calls.size() - 1));
    }

    @Test
    public void destroyRecognitionStopsFurtherRecognition() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        System.setProperty("mlasr.utterance", "打开");
        bridge.destroyRecognition();
        bridge.startRecognition();
        assertTrue(pageCalls().isEmpty());
    }

    private void assertInstallStarted() {
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is offered through a content URI from the app's file provider, with read
        // permission granted to the installer.
        assertEquals("content://cn.soltavel.xx.fileprovider/apk/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // No further started activity means the install was launched exactly once.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Runs the main looper one task at a time and lists the scripts that the page was called with. */
    private List<String> pageCalls() {
        List<String> calls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = page.getLastEvaluatedJavascript();
            // Only the last evaluated script is visible, so it is sampled after every task and
            // consecutive repeats are dropped; identical calls in a row, or several within one
            // task, become one entry.
            if (script != null && (calls.isEmpty() || !calls.get(calls.size() - 1).equals(script))) {
                calls.add(script);
            }
        }
        return calls;
    }

    private static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 seconds of wall time; each round runs the queued main-looper tasks,
        // checks the condition and sleeps 20 ms so work off the main looper can post back.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
