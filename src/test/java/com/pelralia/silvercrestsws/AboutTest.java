/*
 * End-to-end tests that drive the app through AppHost. Each test logs in with a fresh cloud
 * account and opens About from the side menu. It then checks either the update flow, against the
 * version file the update server publishes, or the privacy page in its WebView. A host is made for
 * each test instance and closed after each test, so activities and services do not leak into the
 * next test.
 */
package com.pelralia.silvercrestsws;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelralia.droid.net.UpdateDialogActivity;
import com.pelralia.silvercrestsws.activity.AboutUsActivity;
import com.pelralia.silvercrestsws.activity.PrivacyPolicyActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** About with its update check, and the privacy policy. */
@RunWith(AppRunner.class)
public class AboutTest {
    private final AppHost host;

    public AboutTest() throws Exception {
        // JUnit makes a new instance for each test method, so every test gets its own host.
        host = new AppHost();
    }

    @After
    public void end() {
        host.close();
    }

    private void openAbout() throws Exception {
        host.launch();
        // Every test starts from a new account, logged in through the real login screen.
        host.logIn(AppHost.newAccount("secret1"), "secret1");
        host.click(R.id.iv_menu);
        // Menu row 2 is About; it is tapped, not long-pressed.
        host.item(R.id.lv_menu, 2, false);
        assertTrue(host.current() instanceof AboutUsActivity);
    }

    /** The version file the cloud stand-in publishes. */
    private static JSONObject published() throws Exception {
        // Reads the same published file the app fetches, so the expectations follow whatever
        // version the server offers instead of a fixed number.
        try (InputStream in = new URL("http://updates.example/files/app-version.json").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aboutShowsTheVersionAndANewerOneIsDownloadedAndOfferedForInstall() throws Exception {
        openAbout();
        // The screen shows the version_format prefix followed by 1.0.
        assertEquals(host.app.getString(R.string.version_format) + "1.0", ((TextView) host.view(R.id.version)).getText().toString());
        host.click(R.id.btn_check_update);
        // The check finishes some time after the click, so the test polls for up to 10 s instead
        // of asserting at once.
        assertTrue(host.until(() -> host.current() instanceof UpdateDialogActivity, 10000));
        String name = published().getString("versionName");
        assertTrue(AppHost.dialogMessage().contains(name));
        host.press(BUTTON_POSITIVE);

        // The install request targets another app, so AppHost records it in elsewhere instead of
        // starting it.
        assertTrue(host.until(() -> !host.elsewhere.isEmpty(), 10000));
        Intent install = host.elsewhere.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The download lands under the app's external files directory, named after the published
        // versionName.
        assertEquals(new File(host.app.getExternalFilesDir(null), "SilverCrest/apk/SilverCrest-" + name + ".apk"), apk);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // An APK is a zip archive, so its first two bytes must match the zip signature; this shows
        // real content was saved.
        assertEquals("PK", new String(bytes, 0, 2, StandardCharsets.ISO_8859_1));
        // Offering the install does not finish About.
        assertTrue(host.current() instanceof AboutUsActivity);
    }

    @Test
    public void theInstalledPublishedVersionIsNotOfferedAgain() throws Exception {
        // Sets the installed version code to the published one before launch, so the check finds
        // nothing newer.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionCode =
                published().getInt("versionCode");
        openAbout();
        host.click(R.id.btn_check_update);
        assertTrue(host.until(() -> host.app.getString(R.string.bugu_version_no_new).equals(AppHost.toast()), 10000));
        // Half a second more gives any late screen change time to happen before the test asserts
        // that About is still on top.
        host.run(500);
        assertTrue(host.current() instanceof AboutUsActivity);
    }

    @Test
    public void privacyPolicyShowsTheShippedPageWithItsProgressBar() throws Exception {
        openAbout();
        host.click(R.id.privacy_policy_tv);
        assertTrue(host.current() instanceof PrivacyPolicyActivity);
        WebView web = host.view(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page is loaded from the app's bundled assets, not from the network.
        assertEquals("file:///android_asset/privacy_policy.html", url);
        // Strips the asset URL prefix to open the same file through AssetManager.
        try (InputStream page = host.app.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>Privacy Policy</h2>"));
        }
        ProgressBar bar = host.view(R.id.progress_bar);
        // The WebChromeClient is called by hand: progress 40 must appear on the bar, and progress
        // 100 must hide it.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        host.back();
        assertTrue(host.current() instanceof AboutUsActivity);
        // Back returns to About without finishing it, so the policy screen was stacked on top of
        // it.
        assertFalse(host.current().isFinishing());
    }
}
