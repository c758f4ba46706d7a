/*
 * Launches the app and checks that the first screen is the login form. Pressing Log in with the
 * form empty opens a dialog whose message is the no-email tip.
 */
package com.pelralia.silvercrestsws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pelralia.silvercrestsws.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsLoginFormAndAsksForEmail() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.current() instanceof LoginActivity);
        host.click(R.id.btn_login);
        TextView message = AppHost.dialog().findViewById(android.R.id.message);
        assertEquals(host.app.getString(R.string.tip_no_email), message.getText().toString());
    }
}
