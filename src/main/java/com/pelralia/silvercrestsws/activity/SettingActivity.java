/*
 * Account screen that shows the stored username and offers password change and logout. Logout is
 * confirmed through a dialog whose positive button is handled by
 * SettingActivityDialogClickListener. logout marks a network start as pending on the application
 * object, clears the stored username and password, and starts LoginActivity with the reLogin flag
 * as the root of a fresh task.
 */
package com.pelralia.silvercrestsws.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelralia.silvercrestsws.MyApplication;
import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.preference.UserPrefs;

/**
 * 相关账号信息以及修改密码界面（注销等）.
 */
public class SettingActivity extends Activity {
	
	private void initViews(){
		// The text shown is whatever UserPrefs holds; logout sets it to null.
		UserPrefs up = new UserPrefs(this);
		String username = up.getUsername();
		((TextView)findViewById(R.id.tv_email)).setText(username);
		((Button)findViewById(R.id.btn_change_password)).setOnClickListener(new SettingChangePasswordListener(this));
		((Button)findViewById(R.id.btn_logout)).setOnClickListener(new SettingActivityButtonClickListener(this));
	}
	
	
	final void showLogoutDialog(){
		Resources res = getResources();
		String confirm = res.getString(R.string.confirm);
		String cancel = res.getString(R.string.cancel);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.tip_logout));
		builder.setPositiveButton(confirm, new SettingActivityDialogClickListener(this));
		// With a null listener, the negative button just closes the dialog.
		builder.setNegativeButton(cancel, null);
		builder.create().show();
	}
	
	
	final void logout(){
		// The pending flag lives on the application singleton, so it outlives the task cleared
		// below.
		MyApplication.getInstance().setNetworkStartPending(true);
		
		//remove the up info so that user cannot relogin with the old info
		UserPrefs up = new UserPrefs(this);
		up.setUsername(null);
		up.setPassword(null);
		
		Intent intent = new Intent(this, LoginActivity.class);
		//start the login screen as the root of a new task, clearing the old one
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("reLogin", true);
		// finish is not called here; FLAG_ACTIVITY_CLEAR_TASK removes this activity along with the
		// rest of the old task.
		startActivity(intent);
	}
	
	public void goBack(View view){
		finish();
	}
	
	
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		setContentView(R.layout.setting);
		initViews();
	}

}
