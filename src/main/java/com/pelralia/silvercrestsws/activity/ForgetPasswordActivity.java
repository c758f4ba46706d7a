/*
 * Asks for a password reset for an email address. The confirm button's listener calls
 * requestPasswordReset, which checks the address locally. Only when it passes does it show a
 * progress dialog and run ForgetPasswordTask on a new thread with this activity's handler.
 * hideProgress and showResetSuccess are package-private, so the helper classes created here with a
 * reference to this activity can reach them.
 */
package com.pelralia.silvercrestsws.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelralia.droid.dialog.TipDialog;
import com.pelralia.droid.util.StringUtils;
import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.network.ForgetPasswordTask;

public class ForgetPasswordActivity extends Activity{
    
    private EditText emailField;
    private Button confirmButton;
    
    private ProgressDialog progressDialog;
    
    private final Handler handler = new ForgetPasswordHandler(this);
    
    private void bindViews(){
        emailField = (EditText) this.findViewById(R.id.et_email);
        confirmButton = (Button) this.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new ForgetPasswordClickListener(this));
    }
    
    /**
     * Checks run in order, empty address first and then format; each failure shows one tip and
     * stops without any network call.
     */
    final void requestPasswordReset(){
        Resources res = getResources();
        String emailString = emailField.getText().toString().trim();
        if(StringUtils.isEmpty(emailString)){
            TipDialog dialog = new TipDialog(this);
            dialog.show(res.getString(R.string.tip_no_email));
        }else if(!StringUtils.isEmail(emailString)){
            TipDialog dialog = new TipDialog(this);
            dialog.show(res.getString(R.string.tip_invalid_email));
        }else{
            showProgress();
            ForgetPasswordTask fpt = new ForgetPasswordTask(handler, emailString);
            // The task runs off the main thread and gets only the handler and the trimmed address,
            // so its result has to come back through the handler.
            new Thread(fpt).start();
        }
    }
    
    private void showProgress(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.tip_forget_password_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
    
    final void hideProgress(){
        // Does nothing when no dialog was ever shown or it is already closed.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
    
    final void showResetSuccess(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getResources().getString(R.string.tip_forget_password_success));
        dialog.setPositiveButton("OK", new ForgetPasswordDialogListener(this));
        dialog.create().show();
    }
    
    public void goBack(View v){
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.forget_password);
        bindViews();
    }

}
