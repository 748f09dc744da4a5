/*
 * Lets the logged-in user change the password. The click handler checks the three inputs and sends
 * the MD5 hashes of the old and new password, with the member number, to the user's API URL
 * through GetClassFromURLAsynctask. On a success reply it saves the new hash and length into the
 * stored user, then closes. The stored user is read once in onCreate. The screen is registered
 * with ActivityManager under a fixed name so logout can close it, and unregistered in onDestroy.
 */
package com.lanmerio.hxtx;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmerio.hxtx.asynctask.GetClassFromURLAsynctask;
import com.lanmerio.hxtx.asynctask.HandlerCallback;
import com.lanmerio.hxtx.model.USERINFO;
import com.lanmerio.hxtx.utils.ActivityManager;
import com.lanmerio.hxtx.utils.ComFunc;
import com.lanmerio.hxtxjx.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码页面
 */
public class ChangePassActivity extends Activity implements View.OnClickListener {
	private EditText gOldEditText, gNewEditText, gAgainEditText;
	private USERINFO gUSERINFO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepass);
		gOldEditText = (EditText) findViewById(R.id.txt_changepass_old);
		gNewEditText = (EditText) findViewById(R.id.txt_changepass_new);
		gAgainEditText = (EditText) findViewById(R.id.txt_changepass_again);
		// Read once here: its MemNum and API URL address the request, and this same object is
		// changed and written back after a success.
		gUSERINFO = ComFunc.GetUserInfo(this);
		ActivityManager.addActivity(this, "ChangePassActivity");
	}

	@Override
	public void onClick(View pView) {
		switch (pView.getId()) {
		case R.id.lay_changepass_back:
			finish();
			break;
		case R.id.btn_changepass:
			// Inputs are trimmed, so spaces alone count as empty and leading or trailing spaces
			// never reach the hash.
			String vOldPass = gOldEditText.getText().toString().trim();
			final String vNewPass = gNewEditText.getText().toString().trim();
			String vAgainPass = gAgainEditText.getText().toString().trim();
			if (vOldPass.isEmpty() || vNewPass.isEmpty() || vAgainPass.isEmpty()) {
				Toast.makeText(this, "请输入原密码和新密码！", Toast.LENGTH_SHORT).show();
				break;
			}
			if (!vNewPass.equals(vAgainPass)) {
				Toast.makeText(this, "两次输入的新密码不一致！", Toast.LENGTH_SHORT).show();
				break;
			}
			Map<String, String> vParam = new HashMap<String, String>();
			vParam.put("CmdType", getResources().getString(R.string.CmdType_modipass));
			vParam.put("MemNum", gUSERINFO.getMemNum());
			vParam.put("IsPhoneLogin", "1");
			// The server gets only the lowercase hex MD5 of each password, always 32 characters
			// whatever the typed length.
			vParam.put("OldPass", ComFunc.pwdMD5(vOldPass));
			vParam.put("LoginPass", ComFunc.pwdMD5(vNewPass));
			new GetClassFromURLAsynctask<USERINFO>(this, USERINFO.class,
					gUSERINFO.getApiURL() + getResources().getString(R.string.System_modipass), new HandlerCallback<USERINFO>() {
				@Override
				public void Callback(USERINFO pUSERINFO, String pReturnValue) {
					// Both "1" and "2" count as success; any other reply is shown to the user as
					// the error text and the screen stays open.
					if (pReturnValue.equals("1") || pReturnValue.equals("2")) {
						gUSERINFO.setLoginPass(ComFunc.pwdMD5(vNewPass));
						// The hash does not reveal the password's length, so the typed length is
						// stored beside it.
						gUSERINFO.setLoginPassLen(String.valueOf(vNewPass.length()));
						ComFunc.SetUserInfo(ChangePassActivity.this, gUSERINFO);
						Toast.makeText(ChangePassActivity.this, "密码修改成功！", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(ChangePassActivity.this, pReturnValue, Toast.LENGTH_SHORT).show();
					}
				}
			}, "正在修改密码,请稍等...").execute(vParam);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must use the same name as addActivity, or the finished screen stays in the map and
		// removeAllActivity would call finish on it again.
		ActivityManager.removeActivity("ChangePassActivity");
	}
}
