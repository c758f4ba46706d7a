/*
 * Signs the user in, from stored credentials when both are saved or from the form otherwise.
 * Either path shows a progress dialog and runs LoginTask on a new thread with LoginHandler.
 * hideProgress, syncAccount and onLoginSuccess are package-private so that callers in this package
 * can continue the flow. onLoginSuccess starts the background services on a first login, skips
 * them when the "reLogin" extra is set, and opens MainActivity with the same flag. Pressing back
 * twice within two seconds exits the app.
 */
package com.pelralia.silvercrestsws.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelralia.droid.dialog.TipDialog;
import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.db.DatabaseHelper;
import com.pelralia.silvercrestsws.network.DeviceManager;
import com.pelralia.silvercrestsws.network.LoginTask;
import com.pelralia.silvercrestsws.network.SynchDownDataTask;
import com.pelralia.silvercrestsws.preference.UserPrefs;
import com.pelralia.silvercrestsws.service.NetworkService;
import com.pelralia.silvercrestsws.service.SynchUpService;
import com.pelralia.silvercrestsws.util.NetworkUtils;

public class LoginActivity extends Activity implements View.OnClickListener{
    
    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private Button signupButton;
    private TextView forgetPasswordLink;
    private ProgressDialog progressDialog;
    
    /**
     * Zero means no earlier back press, so the first press always shows the exit tip.
     */
    private long lastBackPressTime = 0;
    
    private final Handler handler = new LoginHandler(this);
    
    private void bindViews(){
        emailField = (EditText) this.findViewById(R.id.et_email);
        passwordField = (EditText) this.findViewById(R.id.et_password);
        passwordField.setTypeface(Typeface.DEFAULT);
        loginButton = (Button) this.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        signupButton = (Button) this.findViewById(R.id.btn_signup);
        signupButton.setOnClickListener(this);
        forgetPasswordLink = (TextView) this.findViewById(R.id.tv_forget_password);
        forgetPasswordLink.setOnClickListener(this);
    }
    
    /**
     * Only the email is put back into the form. Login starts at once without the checks in
     * attemptLogin, and only when both a username and a password are stored.
     */
    private void autoFillCredentials(){
        UserPrefs userPrefs = new UserPrefs(this);
        String email = userPrefs.getUsername();
        String password = userPrefs.getPassword();
        if(!StringUtils.isEmpty(email) && !StringUtils.isEmpty(password)){
            emailField.setText(email);
            loginWithCredentials();
        }
    }
    
    /*
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), 
     * the errors are presented and no actual login attempt is made. 
     */
    private void attemptLogin(){
        Resources res = getResources();
        
        String emailString = emailField.getText().toString().trim();
        String passwordString = passwordField.getText().toString().trim();
        
        if(StringUtils.isEmpty(emailString)){
            TipDialog dialog = new TipDialog(this);
            dialog.show(res.getString(R.string.tip_no_email));
        }else if(!StringUtils.isEmail(emailString)){
            TipDialog dialog = new TipDialog(this);
            dialog.show(res.getString(R.string.tip_invalid_email));
        }else if(StringUtils.isEmpty(passwordString)){
            TipDialog dialog = new TipDialog(this);
            dialog.show(res.getString(R.string.tip_no_password));
        }else if(passwordString.length() < 6){
            TipDialog dialog = new TipDialog(this);
            dialog.show(res.getString(R.string.tip_password_too_short));
        }else{
            // Credentials are stored before the login task starts; autoFillCredentials reads them
            // back on the next launch.
            UserPrefs userPrefs = new UserPrefs(this);
            userPrefs.setUsername(emailString);
            userPrefs.setPassword(passwordString);
            loginWithCredentials();
        }
    }
    
    private void showProgress(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.tip_login_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
    
    final void hideProgress(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
    
    private void loginWithCredentials(){
        showProgress();
        LoginTask lt = new LoginTask(this, handler);
        new Thread(lt).start();
    }
    
    /**
     * Runs SynchDownDataTask on its own thread, reporting through the same handler as the login.
     */
    final void syncAccount() {
        SynchDownDataTask sddt = new SynchDownDataTask(this, handler);
        new Thread(sddt).start();
    }
    
    final void onLoginSuccess(){
        // Devices are loaded before MainActivity starts, since MainActivity reads its list from
        // DeviceManager on resume.
        DeviceManager.getInstance().loadDevices();
        
        Intent oldIntent = getIntent();
        boolean reLogin = oldIntent.getBooleanExtra("reLogin", false);
        
        // Services are started only on a first login; with "reLogin" set they are not started
        // again here.
        if(!reLogin){
            Intent serviceIntent = new Intent(this, NetworkService.class);
            startService(serviceIntent);
            
            Intent syncServiceIntent = new Intent(this, SynchUpService.class);
            startService(syncServiceIntent);
        }
        
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("reLogin", reLogin);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so back from MainActivity does
        // not return here.
        finish();
    }
    
    private void exitApp(){
        Intent oldIntent = getIntent();
        boolean reLogin = oldIntent.getBooleanExtra("reLogin", false);
        // Only a re-login screen stops the services and closes the database here; on a first
        // launch this screen has not started either service.
        if(reLogin){
            Intent serviceIntent = new Intent(this, SynchUpService.class);
            stopService(serviceIntent);
            Intent intent = new Intent(this, NetworkService.class);
            stopService(intent);
            
            DatabaseHelper.getInstance().closeDatabase();
        }
        Handler handler = new Handler();
        // ProcessKillRunnable is posted to run 1500 ms later, so it runs after onBackPressed in
        // onKeyDown has returned.
        handler.postDelayed(new ProcessKillRunnable(this), 1500);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.btn_login:
            attemptLogin();
            break;
        case R.id.tv_forget_password:
            Intent intent = new Intent(this, ForgetPasswordActivity.class);
            startActivity(intent);
            break;
        case R.id.btn_signup:
            Intent signupIntent = new Intent(this, SignupActivity.class);
            startActivity(signupIntent);
            break;
        }
    }

    /*
     * Activity life cycle methods.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.login);
        bindViews();
        // Without a network only the alert is shown, and no automatic login is attempted.
        if(!NetworkUtils.isNetworkAvailable(this)){
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getResources().getString(R.string.tip_enable_network));
            dialog.setPositiveButton("OK", new LoginDialogListener(this));
            dialog.create().show();
        }else{
            autoFillCredentials();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
        case KeyEvent.KEYCODE_BACK:
            // A press more than 2000 ms after the last one only shows the tip and restarts the
            // window. For example, presses at 0 ms and 1500 ms exit, while presses at 0 ms and
            // 2500 ms just show the tip twice.
            if(System.currentTimeMillis() - lastBackPressTime > 2000){
                Toast.makeText(this, getResources().getString(R.string.tip_exit), Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            }else{
                exitApp();
                onBackPressed();
            }
            // The back key is always consumed, so the default back handling runs only through the
            // explicit onBackPressed call.
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

}
