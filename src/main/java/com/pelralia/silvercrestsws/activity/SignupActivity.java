/*
 * Sign-up screen that validates the typed email and password and then runs SignupTask on a new
 * thread, passing the handler, the email and StringUtils.encode of the password. A progress dialog
 * stays up while the task runs. Results come back through SignupActivityHandler, and the helper
 * listener and handler classes act on the screen through the package-visible methods. A checkbox
 * switches the password field between hidden and plain text.
 */
package com.pelralia.silvercrestsws.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelralia.droid.ui.AlertHelper;
import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.network.SignupTask;

/**
 * 注册界面.
 */
public class SignupActivity extends Activity {
	
	private ProgressDialog progressDialog;
	private EditText emailView;
	private EditText passwordView;
	private CheckBox showPasswordBox;
	private Button signupButton;
	
	/**
	 * Created while the activity is built on the main thread, so messages SignupTask posts from
	 * its worker thread are handled on the UI thread.
	 */
	private final Handler handler = new SignupActivityHandler(this);
	
	
	private void initViews(){
		emailView = (EditText)findViewById(R.id.et_email);
		passwordView = (EditText)findViewById(R.id.et_password);
		// A password input type can make Android switch the field to a monospace font, so the
		// default typeface is restored here and again on every toggle.
		passwordView.setTypeface(Typeface.DEFAULT);
		showPasswordBox = (CheckBox)findViewById(R.id.cb_show_password);
		showPasswordBox.setOnCheckedChangeListener(new SignupActivityCheckedListener(this));
		signupButton = (Button)findViewById(R.id.btn_signup);
		signupButton.setOnClickListener(new SignupActivityButtonClickListener(this));
	}
	
	final void setPasswordVisible(boolean visible){
		if(visible){
			passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		else{
			passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		//keep the default typeface and move the cursor to the end
		passwordView.setTypeface(Typeface.DEFAULT);
		Editable etable = passwordView.getText();
		Selection.setSelection(etable, etable.length());
	}
	
	final void attemptSignup(){
		Resources res = getResources();
		// Both fields are trimmed, so a password made only of spaces counts as empty, and leading
		// or trailing spaces never reach SignupTask.
		String email = emailView.getText().toString().trim();
		String password = passwordView.getText().toString().trim();
		
		// The checks run in order and only the first failure is shown: missing email, malformed
		// email, missing password, then a password under 6 characters. For example, "abc12" (5
		// characters) is rejected and "abc123" passes.
		if(StringUtils.isEmpty(email)){
			new AlertHelper(this).show(res.getString(R.string.tip_no_email));
		}
		else if(!StringUtils.isEmail(email)){
			new AlertHelper(this).show(res.getString(R.string.tip_invalid_email));
		}
		else if(StringUtils.isEmpty(password)){
			new AlertHelper(this).show(res.getString(R.string.tip_no_password));
		}
		else if(password.length() < 6){
			new AlertHelper(this).show(res.getString(R.string.tip_password_too_short));
		}
		else{
			showProgress();
			
			// The task receives the encoded password, not the typed text.
			Runnable task = new SignupTask(handler, email, StringUtils.encode(password));
			Thread thread = new Thread(task);
			thread.start();
		}
	}
	
	private void showProgress(){
		progressDialog = new ProgressDialog(this);
		// Touching outside does not close it; it stays until dismissProgress is called.
		progressDialog.setMessage(getResources().getString(R.string.tip_signup_wait));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
	
	
	final void dismissProgress(){
		// Does nothing if no signup has started yet or the dialog is already closed.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	final void showSignupSuccess(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.tip_signup_success));
		// The OK button is handled by SignupActivityDialogClickListener.
		builder.setPositiveButton("OK", new SignupActivityDialogClickListener(this));
		builder.create().show();
	}
	
	
	public void goBack(View view){
		finish();
	}
	
	
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		setContentView(R.layout.signup);
		initViews();
	}

}
