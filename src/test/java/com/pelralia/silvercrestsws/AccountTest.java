/*
 * Each test drives the real login, sign-up, password and logout screens through AppHost against
 * the cloud server. Each uses a fresh e-mail built from System.nanoTime, so it never collides with
 * an earlier account. Form errors are checked at once from the latest dialog, while server answers
 * are awaited with until. Most tests end by logging in, which proves the credentials the server
 * holds after the flow. Conscrypt is turned off for this class, so Robolectric uses the JVM's
 * standard security provider for network calls.
 */
package com.pelralia.silvercrestsws;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.activity.ChangePasswordActivity;
import com.pelralia.silvercrestsws.activity.ForgetPasswordActivity;
import com.pelralia.silvercrestsws.activity.LoginActivity;
import com.pelralia.silvercrestsws.activity.MainActivity;
import com.pelralia.silvercrestsws.activity.SettingActivity;
import com.pelralia.silvercrestsws.activity.SignupActivity;
import com.pelralia.silvercrestsws.device.DeviceInfo;
import com.pelralia.silvercrestsws.preference.UserPrefs;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;

/** The account screens against the cloud stand-in. */
@RunWith(AppRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountTest {
    private final AppHost host;

    public AccountTest() throws Exception {
        // A new host for each test method, closed in end after the test.
        host = new AppHost();
    }

    @After
    public void end() {
        host.close();
    }

    private String text(int res) {
        return host.app.getString(res);
    }

    private void form(int button, String email, String password) {
        host.type(R.id.et_email, email);
        host.type(R.id.et_password, password);
        host.click(button);
    }

    private void waitForDialog(int res) {
        // The dialog message shown at the time is the failure text, so a timeout reports what was
        // actually on screen.
        assertTrue(AppHost.dialogMessage(), host.until(() -> text(res).equals(AppHost.dialogMessage()), 10000));
    }

    /**
     * Like waitForDialog, but it matches the latest toast ever shown, so an earlier toast with the
     * same text also passes at once.
     */
    private void waitForToast(int res) {
        assertTrue(AppHost.toast(), host.until(() -> text(res).equals(AppHost.toast()), 10000));
    }

    @Test
    public void signUpChecksTheFormThenCreatesTheAccountOnceAndItsPasswordLogsIn() throws Exception {
        host.launch();
        host.click(R.id.btn_signup);
        assertTrue(host.current() instanceof SignupActivity);
        // A unique address for this run, so the later sign-up attempt is the only duplicate.
        String email = "new" + System.nanoTime() + "@example.org";
        // Each invalid form is answered at once, without waiting: empty e-mail, an address without
        // @, then a five-character password. Each dialog is dismissed before the next try.
        form(R.id.btn_signup, "", "secret1");
        assertEquals(text(R.string.tip_no_email), AppHost.dialogMessage());
        host.press(BUTTON_POSITIVE);
        form(R.id.btn_signup, "new.example.org", "secret1");
        assertEquals(text(R.string.tip_invalid_email), AppHost.dialogMessage());
        host.press(BUTTON_POSITIVE);
        form(R.id.btn_signup, email, "12345");
        assertEquals(text(R.string.tip_password_too_short), AppHost.dialogMessage());
        host.press(BUTTON_POSITIVE);

        // A valid form needs the server, so the test waits for the success dialog; dismissing it
        // returns to the login screen.
        form(R.id.btn_signup, email, "secret1");
        waitForDialog(R.string.tip_signup_success);
        host.press(BUTTON_POSITIVE);
        assertTrue(host.current() instanceof LoginActivity);

        // Signing up the same address again, even with another password, must fail, and the first
        // password must still log in.
        host.click(R.id.btn_signup);
        form(R.id.btn_signup, email, "other12");
        waitForToast(R.string.tip_signup_fail);
        host.back();
        host.logIn(email, "secret1");
    }

    @Test
    public void typedLogInRefusesAWrongPasswordAndOpensTheAccountsSockets() throws Exception {
        String email = AppHost.newAccount("secret1");
        // Saves one socket for the account directly on the server, as another phone would, before
        // the app ever logs in.
        AppHost.cloud("http://server.example/api/device/wifi/edit", "username", email, "password", StringUtils.encode("secret1"),
                "macAddress", "02CC00000011", "deviceName", "Hall lamp", "orderNumber", "0", "lastOperation", "1");
        host.launch();
        // A wrong password shows the failure toast and leaves the login screen on top.
        form(R.id.btn_login, email, "wrong12");
        waitForToast(R.string.tip_login_fail);
        assertTrue(host.current() instanceof LoginActivity);

        host.logIn(email, "secret1");
        ListView list = host.view(R.id.lv_device);
        // After log-in, the socket list holds exactly the one socket saved on the server, under
        // its saved name.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Hall lamp", ((DeviceInfo) list.getAdapter().getItem(0)).getDeviceName());
    }

    @Test
    public void savedCredentialsLogInWithoutTyping() throws Exception {
        String email = AppHost.newAccount("secret1");
        host.launch();
        host.logIn(email, "secret1");
        // close() ends the app as a process death does; the next launch must prefill the stored
        // e-mail and reach the main screen by itself.
        host.close();

        host.launch();
        assertEquals(email, ((TextView) host.view(R.id.et_email)).getText().toString());
        // No click is made here: the test only waits up to 20 s for the main screen.
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 20000));
    }

    @Test
    public void forgottenPasswordMailsANewOneThatLogsIn() throws Exception {
        String email = AppHost.newAccount("secret1");
        host.launch();
        host.click(R.id.tv_forget_password);
        assertTrue(host.current() instanceof ForgetPasswordActivity);
        // An unknown address is refused with a toast, and the screen stays open for another try.
        host.type(R.id.et_email, "nobody" + System.nanoTime() + "@example.org");
        host.click(R.id.btn_confirm);
        waitForToast(R.string.tip_forget_password_fail);

        // The real address gets the success dialog, and dismissing it returns to the login screen.
        host.type(R.id.et_email, email);
        host.click(R.id.btn_confirm);
        waitForDialog(R.string.tip_forget_password_success);
        host.press(BUTTON_POSITIVE);
        assertTrue(host.current() instanceof LoginActivity);

        // Reads outbox.txt in the stub run directory and takes the password from the line
        // addressed to this account.
        Matcher mail = Pattern.compile("MAIL to " + Pattern.quote(email) + ": new password (\\S+)")
                .matcher(Files.readString(AppHost.STUB_RUN.resolve("outbox.txt")));
        assertTrue(mail.find());
        // The mailed password must work as typed on the login screen.
        host.logIn(email, mail.group(1));
    }

    private void openSettings() {
        host.click(R.id.iv_menu);
        // Menu row 1 opens Settings.
        host.item(R.id.lv_menu, 1, false);
        assertTrue(host.current() instanceof SettingActivity);
    }

    @Test
    public void changePasswordChecksTheOldOneAndTheConfirmationThenTheNewOneLogsIn() throws Exception {
        String email = AppHost.newAccount("secret1");
        host.launch();
        host.logIn(email, "secret1");
        openSettings();
        host.click(R.id.btn_change_password);
        assertTrue(host.current() instanceof ChangePasswordActivity);
        // A wrong old password is rejected first, even though both new fields match.
        host.type(R.id.et_old_password, "wrong12");
        host.type(R.id.et_password, "secret2");
        host.type(R.id.et_password2, "secret2");
        host.click(R.id.btn_confirm);
        assertEquals(text(R.string.tip_old_password_wrong), AppHost.dialogMessage());
        host.press(BUTTON_POSITIVE);
        // The correct old password with a mismatched confirmation; the new password field keeps
        // the value typed before.
        host.type(R.id.et_old_password, "secret1");
        host.type(R.id.et_password2, "secret3");
        host.click(R.id.btn_confirm);
        assertEquals(text(R.string.tip_new_password_unmatch), AppHost.dialogMessage());
        host.press(BUTTON_POSITIVE);

        // The change goes through only when both checks pass. Afterwards the old password must
        // fail and the new one must log in.
        host.type(R.id.et_password2, "secret2");
        host.click(R.id.btn_confirm);
        waitForDialog(R.string.tip_change_password_success);
        host.press(BUTTON_POSITIVE);
        assertTrue(host.current() instanceof SettingActivity);
        // Logging out goes back to the login screen, where the form is then filled by hand.
        host.click(R.id.btn_logout);
        host.press(BUTTON_POSITIVE);
        form(R.id.btn_login, email, "secret1");
        waitForToast(R.string.tip_login_fail);
        host.logIn(email, "secret2");
    }

    @Test
    public void logOutReturnsToTheLoginScreenAndForgetsTheCredentials() throws Exception {
        String email = AppHost.newAccount("secret1");
        host.launch();
        host.logIn(email, "secret1");
        // Kept so the test can check that the main screen is destroyed, not just covered, after
        // logout.
        MainActivity list = (MainActivity) host.current();
        openSettings();
        assertEquals(email, ((TextView) host.view(R.id.tv_email)).getText().toString());
        host.click(R.id.btn_logout);
        assertEquals(text(R.string.tip_logout), AppHost.dialogMessage());
        host.press(BUTTON_POSITIVE);

        assertTrue(host.current() instanceof LoginActivity);
        assertTrue(list.isDestroyed());
        // The e-mail field is empty and the saved username and password are gone, so the next
        // launch has nothing to log in with.
        assertEquals("", ((TextView) host.view(R.id.et_email)).getText().toString());
        UserPrefs prefs = new UserPrefs(host.app);
        assertNull(prefs.getUsername());
        assertNull(prefs.getPassword());
    }
}
