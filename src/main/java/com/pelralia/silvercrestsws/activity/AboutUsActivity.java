/*
 * Shows an about screen with the installed version name, an underlined privacy-policy link and a
 * check-for-update button. onCreate sets the layout before initViews looks up the views and
 * registers this activity as the click listener for both controls. onClick then dispatches by view
 * id, either starting VersionCheckService with the extras it needs or opening
 * PrivacyPolicyActivity.
 */
package com.pelralia.silvercrestsws.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelralia.droid.net.VersionCheckService;
import com.pelralia.silvercrestsws.R;

public class AboutUsActivity extends Activity implements View.OnClickListener {

    private Button checkUpdateButton;
    private TextView privacyPolicyView;
    
    private void initViews() {
        // Stays null if the package lookup throws, and then the version label keeps whatever text
        // the layout gives it.
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        	
        }
        // The label is the version_format string followed directly by versionName, with nothing
        // inserted between them.
        if (pi != null) {
            ((TextView) findViewById(R.id.version)).setText(getString(R.string.version_format) + pi.versionName);
        }
        checkUpdateButton = (Button) findViewById(R.id.btn_check_update);
        privacyPolicyView = (TextView) findViewById(R.id.privacy_policy_tv);
        // setFlags replaces the paint's whole flag set with the underline flag rather than adding
        // to it.
        privacyPolicyView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyView.setTextColor(getResources().getColor(R.color.blue));
        
        checkUpdateButton.setOnClickListener(this);
        privacyPolicyView.setOnClickListener(this);
    }
    
    //检查升级
    private void checkForUpdate() {
        // The extras name the download service class and the package, say where to fetch version
        // data and ask for a notification; the check itself runs in the service.
        Intent intent = new Intent(this, VersionCheckService.class);
        intent.putExtra("download", "com.pelralia.silvercrestsws.service.MyDownloadApkService");
        intent.putExtra("package", "com.pelralia.silvercrestsws");
        intent.putExtra("urlString", "https://updates.example/files/app-version.json");
        intent.putExtra("notification", true);
        startService(intent);
    }
    
    private void openPrivacyPolicy() {
    	Intent intent = new Intent(this, PrivacyPolicyActivity.class);
    	startActivity(intent);
    }
    
    public void goBack(View v) {
        finish();
    }

    @Override
	public void onClick(View v) {
    	// Ids other than the two registered controls reach the default branch and are ignored.
    	switch(v.getId()) {
    	case R.id.btn_check_update: 
    		checkForUpdate(); 
    		break;
    	case R.id.privacy_policy_tv:
    		openPrivacyPolicy();
    		break;
    	default: break;
    	}
		
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there reads from it.
        setContentView(R.layout.about_us);
        initViews();
    }

}
