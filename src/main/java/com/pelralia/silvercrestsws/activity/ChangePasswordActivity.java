/*
 * Checks an old password, a new password and a confirmation entered on screen, and when all three
 * pass, runs ChangePasswordTask on a new thread. The checks stop at the first problem and show a
 * tip built from a string resource. The old password is checked on the device: it is encrypted
 * with StringUtil.encrypt and compared with the value stored in UserPrefs. A progress dialog stays
 * up while the task runs. The task is given handler. hideProgress and showSuccessDialog are
 * package-visible, alongside the handler and listener classes that receive this activity.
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

import com.pelralia.droid.ui.TipUtil;
import com.pelralia.droid.util.StringUtil;
import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.network.ChangePasswordTask;
import com.pelralia.silvercrestsws.preference.UserPrefs;

public class ChangePasswordActivity extends Activity {

	private EditText oldPasswordInput;
	EditText passwordInput;
	private EditText confirmInput;
	private CheckBox showPasswordCheck;
	private Button confirmButton;
	
	private ProgressDialog progressDialog;
	
	private final Handler handler = new ChangePasswordActivityHandler(this);
	
	/**
	 * 初始化View
	 */
	private void initViews(){
		oldPasswordInput = (EditText)this.findViewById(R.id.et_old_password);
		passwordInput = (EditText)this.findViewById(R.id.et_password);
		confirmInput = (EditText)this.findViewById(R.id.et_password2);
		//设置默认的字体
		oldPasswordInput.setTypeface(Typeface.DEFAULT);
		passwordInput.setTypeface(Typeface.DEFAULT);
		confirmInput.setTypeface(Typeface.DEFAULT);
		
		showPasswordCheck = (CheckBox)this.findViewById(R.id.cb_show_password);
		showPasswordCheck.setOnCheckedChangeListener(new ChangePasswordActivityCheckedListener(this));
		confirmButton = (Button)this.findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(new ChangePasswordActivityClickListener(this));
	}
	
	/**
	 * 设置密码是否可见
	 * @param isShow
	 */
	final void setPasswordVisible(boolean isShow) {
		if (isShow) {
			// Both cases combine TYPE_CLASS_TEXT with the password variation.
			oldPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
			passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
			confirmInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
		}
        else {
        	oldPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_CLASS_TEXT);
        	passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_CLASS_TEXT);
        	confirmInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_CLASS_TEXT);
        }
		// Changing the input type can switch a field to a monospace password font, so the default
		// typeface is set again after every change.
		oldPasswordInput.setTypeface(Typeface.DEFAULT);
		passwordInput.setTypeface(Typeface.DEFAULT);
		confirmInput.setTypeface(Typeface.DEFAULT);
		
		// Changing the input type can move the cursor, so each field's selection is put back at
		// the end of its text.
		Editable oldSpannable = oldPasswordInput.getText();
		Selection.setSelection(oldSpannable, oldSpannable.length());//保持光标的位置
		Editable spannable = passwordInput.getText();
		Selection.setSelection(spannable, spannable.length());
		Editable spannable2 = confirmInput.getText();
		Selection.setSelection(spannable2, spannable2.length());
	}
	
	/**
	 * 设置新密码，并与服务器进行密码的验证操作
	 */
	final void changePassword(){
		Resources resources = getResources();
		
		// All three values are trimmed first, so spaces around a password neither count toward its
		// length nor reach the task. For example, "  abcdef " becomes "abcdef" and passes the
		// length check.
		String oldPassword = oldPasswordInput.getText().toString().trim();
		String password = passwordInput.getText().toString().trim();
		String confirm = confirmInput.getText().toString().trim();
		
		// The checks run in field order, with the empty check before the length check, and only
		// the first failure shows a tip. With an old password of "abc12" (five characters), the
		// user sees the too-short tip and the other fields are not examined.
		if(StringUtil.isEmpty(oldPassword)){
			TipUtil tipUtil = new TipUtil(this);
			tipUtil.showTip(resources.getString(R.string.tip_no_password));
		}
		else if(oldPassword.length() < 6){
			TipUtil tipUtil = new TipUtil(this);
			tipUtil.showTip(resources.getString(R.string.tip_password_too_short));
		}
		else if(StringUtil.isEmpty(password)){
			TipUtil tipUtil = new TipUtil(this);
			tipUtil.showTip(resources.getString(R.string.tip_no_password));
		}
		else if(password.length() < 6){
			TipUtil tipUtil = new TipUtil(this);
			tipUtil.showTip(resources.getString(R.string.tip_password_too_short));
		}
		else if(StringUtil.isEmpty(confirm)){
			TipUtil tipUtil = new TipUtil(this);
			tipUtil.showTip(resources.getString(R.string.tip_no_password));
		}
		else if(confirm.length() < 6){
			TipUtil tipUtil = new TipUtil(this);
			tipUtil.showTip(resources.getString(R.string.tip_password_too_short));
		}
		else{
			// The typed old password is encrypted the same way as the stored one and compared as a
			// string. A mismatch shows the wrong-old-password tip before the two new entries are
			// compared.
			UserPrefs up = new UserPrefs(this);
			String oldsp = up.getPassword();
			String encryptOldEncryptPassword = StringUtil.encrypt(oldPassword);
			if(encryptOldEncryptPassword.equals(oldsp)){
				if(password.equals(confirm)){
					// The dialog is created before the thread starts, so progressDialog is already
					// set by the time any result leads to hideProgress.
					showProgress();
					// The task receives the new password as trimmed plain text, not encrypted.
					ChangePasswordTask task = new ChangePasswordTask(this, handler, password);
					new Thread(task).start();
				}
				else{
					TipUtil tipUtil = new TipUtil(this);
					tipUtil.showTip(resources.getString(R.string.tip_new_password_unmatch));
				}
			}
			else{
				TipUtil tipUtil = new TipUtil(this);
				tipUtil.showTip(resources.getString(R.string.tip_old_password_wrong));
			}
		}
	}
	
	/**
	 * 其他任务执行时显示进度对话框
	 */
	private void showProgress(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.tip_change_password_wait));
		// Taps outside the dialog do not close it while the task is running.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
	
	/**
	 * 隐藏进度对话框
	 */
	final void hideProgress(){
		// Does nothing if no dialog was ever shown or if it has already closed.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	/**
	 * 显示密码修改成功对话框
	 */
	final void showSuccessDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(getResources().getString(R.string.tip_change_password_success));
		dialog.setPositiveButton("OK", new ChangePasswordActivityDialogClickListener(this));
		dialog.create().show();
	}
	
	public void goBack(View view){
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		
		initViews();
	}
}
