/*
 * Shows the signed-in login name and sends taps to a web page, the password change screen, or a
 * logout confirmation dialog. Confirming logout runs relogin, which sets two static flags, clears
 * the stored user info and then unbinds the push account. The unbind's success and failure
 * callbacks both open LoginActivity and call ActivityManager.removeAllActivity, so the logout
 * completes even when the unbind fails. The screen registers itself with ActivityManager in
 * onCreate and removes that entry in onDestroy.
 */
package com.lanmerio.hxtx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.lanmerio.hxtx.model.USERINFO;
import com.lanmerio.hxtx.utils.ActivityManager;
import com.lanmerio.hxtx.utils.ComFunc;
import com.lanmerio.hxtxjx.R;

public class MyInfoGRActivity extends Activity implements View.OnClickListener
{
    private static final String TAG = "hxtx_MyInfoGRActivity";
    private TextView gidTextView;
    /**
     * Kept as a field because onClick later reads getAppURL from it. It is set once in iniParam.
     */
    private USERINFO  gUSERINFO;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myinfo_my);
        iniParam();
        // Paired with removeActivity under the same name in onDestroy.
        ActivityManager.addActivity(MyInfoGRActivity.this, "MyInfoGRActivity");
    }
    private void iniParam()
    {
        gidTextView=(TextView)findViewById(R.id.txt_myinfo_id);
        gUSERINFO = ComFunc.GetUserInfo(MyInfoGRActivity.this);
        gidTextView.setText(gUSERINFO.getLoginName());

    }
    @Override
    public void onClick(View pView)
    {
        switch (pView.getId())
        {
            case R.id.lay_myinfogr_back:
                finish();
                break;
            case R.id.lay_myinfo_hc:
                Intent vhcIntent = new Intent();
                vhcIntent.setClass(MyInfoGRActivity.this, WebBrowserActivityEx.class);
                vhcIntent.putExtra("xxly", "sys");
                // The page URL is the app URL base followed by the business_qchc_url path.
                vhcIntent.putExtra("url",gUSERINFO.getAppURL()
                        + getResources().getString(R.string.business_qchc_url));
                vhcIntent.putExtra("title",getResources().getString(R.string.business_qchc_title));
                vhcIntent.putExtra("type", getResources().getString(R.string.CmdType_qchc));
                startActivity(vhcIntent);
                break;
            case R.id.lay_myinfo_xgmm:
                Intent vIntent = new Intent();
                vIntent.setClass(MyInfoGRActivity.this, ChangePassActivity.class);
                startActivity(vIntent);
                break;
            case R.id.lay_myinfo_reset:
                AlertDialog dlgShowBack = new AlertDialog.Builder(MyInfoGRActivity.this).create();
                dlgShowBack.setMessage("您是否要退出当前账户？");
                // The positive button carries the 取消 label and only dismisses. The negative
                // button, labelled 确定, is the one that calls relogin.
                dlgShowBack.setButton(AlertDialog.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlgShowBack.setButton(AlertDialog.BUTTON_NEGATIVE, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        relogin();
                    }
                });
                // Touching outside the dialog does not close it, so the user must pick one of the
                // two buttons.
                dlgShowBack.setCanceledOnTouchOutside(false);
                dlgShowBack.show();
                // getButton is called after show because AlertDialog creates its buttons only when
                // shown; called earlier, it returns null.
                Button btnNegative = dlgShowBack.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNegative.setTextColor(getResources().getColor(R.color.color_txt_font));

                break;
        }
    }

    private void relogin(){
        // Order: set the static bStop and bRestart flags, clear the stored user info, and only
        // then start the asynchronous push unbind that finishes the logout.
        MainActivity.bStop = true;
        LoginActivity.bRestart = true;
        ComFunc.ClearUserInfo(MyInfoGRActivity.this);
        unBindAccount();
    }

    private void unBindAccount() {
        CloudPushService mPushService = PushServiceFactory.getCloudPushService();
        // Both callbacks navigate the same way, so the user always reaches LoginActivity after the
        // unbind attempt. Only the log line differs between success and failure.
        mPushService.unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                Log.i(TAG, "unbind account success");
                Intent vIntent = new Intent();
                vIntent.setClass(MyInfoGRActivity.this, LoginActivity.class);
                startActivity(vIntent);
                // LoginActivity is started first; removeAllActivity then closes the registered
                // screens.
                ActivityManager.removeAllActivity();
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                Log.i(TAG, "bind account failed."
                        + "errorCode: " + errorCode
                        + ", errorMsg:" + errorMsg + "\n");
                Intent vIntent = new Intent();
                vIntent.setClass(MyInfoGRActivity.this, LoginActivity.class);
                startActivity(vIntent);
                ActivityManager.removeAllActivity();
            }
        });
    }
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes the entry added in onCreate under the same name.
        ActivityManager.removeActivity("MyInfoGRActivity");

    }
}
