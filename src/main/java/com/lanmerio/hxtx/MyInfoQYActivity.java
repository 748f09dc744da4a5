/*
 * Shows the bound enterprise's details for the logged-in user and lets the user open a QR-code web
 * page or remove the enterprise binding. onCreate copies the stored USERINFO into fields and fills
 * the enterprise-number label, then starts an async request whose callback fills the other labels.
 * The QR-code action joins several of those fields with ★, encrypts the result with DESUtil and
 * passes it in a web URL. Unbinding starts from a confirm dialog and sends a server request. On
 * success it clears the stored user info, unbinds the push account and restarts at LoginActivity,
 * removing the activities registered with ActivityManager.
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
import android.widget.Toast;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.lanmerio.hxtx.asynctask.GetClassFromOtherURLAsynctask;
import com.lanmerio.hxtx.asynctask.GetClassFromURLAsynctask;
import com.lanmerio.hxtx.asynctask.HandlerCallback;
import com.lanmerio.hxtx.model.QYINFO;
import com.lanmerio.hxtx.model.USERINFO;
import com.lanmerio.hxtx.utils.ActivityManager;
import com.lanmerio.hxtx.utils.ComFunc;
import com.lanmerio.hxtx.utils.DESUtil;
import com.lanmerio.hxtxjx.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 企业信息页面
 *
 */
public class MyInfoQYActivity extends Activity implements View.OnClickListener {
	/**
	 * Log tag used by the push-account unbind callbacks.
	 */
	private static final String TAG = "hxtx_MyInfoQYActivity";

	/**
	 * Read once in iniParam from ComFunc.GetUserInfo; the string fields below are taken from it at
	 * that moment and do not follow later changes to the stored user info.
	 */
	private USERINFO gUSERINFO;
	private String gMemNum;
	private String gOtherNum;
	private String gOpenUrlApi;
	private String gOpenUrlWeb;
	private String gDJMS;
	private String gJXCJH;
	private String gLoginName;

	private TextView gqymcTextView;
	private TextView gqydzTextView;
	private TextView gfrxmTextView;
	private TextView glxdhTextView;
	private TextView gpcsTextView;
	private TextView glgdwdhTextView;
	private TextView gfrsfzlbTextView;
	private TextView gfrsfzTextView;
	private TextView gyyzzTextView;
	private TextView gapptmTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before iniParam, because iniParam looks up views by id and
		// findViewById finds nothing before a content view exists.
		setContentView(R.layout.activity_myinfo_qy);
		iniParam();
		// Registered under the same key that onDestroy removes, so the two strings must stay
		// equal.
		ActivityManager.addActivity(this, "MyInfoQYActivity");
		// Runs after iniParam because it reads gOtherNum, gOpenUrlApi and the TextView fields set
		// there.
		iniData();
	}

	private void iniParam() {
		gUSERINFO = ComFunc.GetUserInfo(this);
		gMemNum = gUSERINFO.getMemNum();
		gOtherNum = gUSERINFO.getOtherNum();
		gOpenUrlApi = gUSERINFO.getOpenUrlApi();
		gOpenUrlWeb = gUSERINFO.getOpenUrlWeb();
		gDJMS = gUSERINFO.getDJMS();
		gJXCJH = gUSERINFO.getJXCJH();
		gLoginName = gUSERINFO.getLoginName();

		gqymcTextView = (TextView) findViewById(R.id.txt_myinfo_qymc);
		gqydzTextView = (TextView) findViewById(R.id.txt_myinfo_qydz);
		gfrxmTextView = (TextView) findViewById(R.id.txt_myinfo_frxm);
		glxdhTextView = (TextView) findViewById(R.id.txt_myinfo_lxdh);
		gpcsTextView = (TextView) findViewById(R.id.txt_myinfo_pcs);
		glgdwdhTextView = (TextView) findViewById(R.id.txt_myinfo_lgdwdh);
		gfrsfzlbTextView = (TextView) findViewById(R.id.txt_myinfo_frsfzlb);
		gfrsfzTextView = (TextView) findViewById(R.id.txt_myinfo_frsfz);
		gyyzzTextView = (TextView) findViewById(R.id.txt_myinfo_yyzz);
		gapptmTextView = (TextView) findViewById(R.id.txt_myinfo_apptm);

		TextView vqybmTextView = (TextView) findViewById(R.id.txt_myinfo_qybm);
		// The enterprise number comes straight from stored user info, not from the server
		// response.
		vqybmTextView.setText(gOtherNum);
	}

	private void iniData() {
		// Request fields use the server's key names; QYBH carries the stored other number.
		Map<String, String> vCmdValues = new HashMap<String, String>();
		vCmdValues.put("CmdType",
				getResources().getString(R.string.CmdType_Other_GetEnterprise));
		vCmdValues.put("SJLY", getResources().getString(R.string.Other_SJLY));
		vCmdValues.put("QYBH", gOtherNum);
		GetClassFromOtherURLAsynctask<QYINFO> getQYInfoSyncTask = new GetClassFromOtherURLAsynctask<QYINFO>(
				this, QYINFO.class, gOpenUrlApi
						+ getResources().getString(R.string.Other_GetEnterprise),
				new HandlerCallback<QYINFO>() {

					@Override
					public void Callback(QYINFO pQYINFO, String pReturnValue) {
						// A null object only produces a toast, and the labels keep whatever the
						// layout gave them.
						if (pQYINFO != null) {
							gqymcTextView.setText(pQYINFO.getQYMC());
							gqydzTextView.setText(pQYINFO.getQYDZ());
							gfrxmTextView.setText(pQYINFO.getFRXM());
							glxdhTextView.setText(pQYINFO.getLXDH());
							gpcsTextView.setText(pQYINFO.getSSPCS());
							glgdwdhTextView.setText(pQYINFO.getLGDWDH());
							gfrsfzlbTextView.setText(pQYINFO.getFRZJLBMS());
							// The ID number is passed through ComFunc.SFZJM before display, unlike
							// every other field here.
							gfrsfzTextView.setText(ComFunc.SFZJM(pQYINFO.getFRSFZH()));
							gyyzzTextView.setText(pQYINFO.getYYZZBH());
							gapptmTextView.setText(pQYINFO.getAPPRQ());
						} else {
							Toast.makeText(MyInfoQYActivity.this, "查询企业信息失败！",
									Toast.LENGTH_LONG).show();
						}

					}
				}, "查询企业信息...");
		// execute returns at once; the labels are filled later, when Callback runs.
		getQYInfoSyncTask.execute(vCmdValues);
	}

	@Override
	public void onClick(View pView) {
		// Dispatches on the clicked view's id; any other id is ignored.
		switch (pView.getId()) {
		case R.id.lay_myinfoqy_back:
			finish();
			break;
		case R.id.lay_myinfo_ewm:
			Intent vIntent = new Intent();

			// Seven parts joined with ★, member number first and last; for member A and other
			// number B it reads "A★B★<ZDType>★<DJMS>★<JXCJH>★<login name>★A".
			String vCYZJ = gMemNum + "★" + gOtherNum + "★"
					+ getResources().getString(R.string.ZDType) + "★"
					+ gDJMS + "★" + gJXCJH + "★" + gLoginName + "★"
					+ gMemNum;

			// If encryption throws, this stays empty and the URL ends in "?WX=" with nothing after
			// it.
			String vDESCYZJ = "";
			try {
				vDESCYZJ = DESUtil.encrypt(vCYZJ);
			} catch (Exception e) {
				e.printStackTrace();
			}

			vIntent.setClass(MyInfoQYActivity.this, WebBrowserActivityEx.class);
			vIntent.putExtra("xxly", "sys");
			// URL is the web base, then the QR page path from resources, then the encrypted string
			// as the WX query parameter.
			vIntent.putExtra("url", gOpenUrlWeb
					+ getResources().getString(R.string.business_ewm_url)
					+ "?WX=" + vDESCYZJ);
			vIntent.putExtra("title",
					getResources().getString(R.string.business_ewm_title));
			vIntent.putExtra("type",
					getResources().getString(R.string.CmdType_ewm));
			startActivity(vIntent);
			break;
		case R.id.btn_myinfo_unband:
			AlertDialog dlgShowBack = new AlertDialog.Builder(this).create();

			dlgShowBack.setMessage("您是否要解除企业绑定？");

			// 设置按钮
			dlgShowBack.setButton(DialogInterface.BUTTON_POSITIVE, "取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			// Dismisses first, so the dialog is closed while the unbind request runs.
			dlgShowBack.setButton(DialogInterface.BUTTON_NEGATIVE, "确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							unbind();
						}
					});
			// Touching outside does not close the dialog; only its two buttons do.
			dlgShowBack.setCanceledOnTouchOutside(false);
			dlgShowBack.show();
			// Fetched after show(), since an AlertDialog's buttons exist only once it has been
			// shown.
			Button btnNegative = dlgShowBack
					.getButton(DialogInterface.BUTTON_NEGATIVE);
			btnNegative.setTextColor(getResources().getColor(R.color.color_txt_font));

			break;
		default:
			break;
		}
	}

	/**
	 * Sends the unbind command with the member and other numbers and blank credentials, to
	 * getApiURL rather than the gOpenUrlApi base used by iniData.
	 */
	private void unbind() {
		Map<String, String> vCmdValues = new HashMap<String, String>();
		vCmdValues.put("CmdType",
				getResources().getString(R.string.CmdType_unband));
		vCmdValues.put("Memnum", gMemNum);
		vCmdValues.put("SystemType",
				getResources().getString(R.string.Systemtype));
		vCmdValues.put("ZDLX", "APP");
		vCmdValues.put("OtherNum", gOtherNum);
		vCmdValues.put("OtherPass", "");
		vCmdValues.put("OtherName", "");
		vCmdValues.put("XZQH", "");
		vCmdValues.put("BandType1", "0");
		vCmdValues.put("Openid", "");
		GetClassFromURLAsynctask<USERINFO> unbandSyncTask = new GetClassFromURLAsynctask<USERINFO>(
				this, USERINFO.class,
				gUSERINFO.getApiURL() + getResources().getString(R.string.System_unband),
				new HandlerCallback<USERINFO>() {
					@Override
					public void Callback(USERINFO pUSERINFO, String pReturnValue) {
						// Only a return value of "1" counts as success; any other value does
						// nothing and the user stays on this page.
						if (pReturnValue.equals("1")) {
							Toast.makeText(MyInfoQYActivity.this, "解除企业绑定成功！",
									Toast.LENGTH_SHORT).show();
							relogin();
						}
					}
				}, "");
		unbandSyncTask.execute(vCmdValues);
	}

	/**
	 * Sets the static restart flags and clears stored user info before the push unbind, whose
	 * callback then moves to the login screen.
	 */
	private void relogin() {
		MainActivity.bStop = true;
		LoginActivity.bRestart = true;
		ComFunc.ClearUserInfo(this);
		unBindAccount();
	}

	/**
	 * 解绑 账号
	 */
	private void unBindAccount() {
		// Both callbacks start LoginActivity and then remove every registered activity, so the
		// user reaches the login screen whether or not the push unbind succeeds.
		final CloudPushService mPushService = PushServiceFactory
				.getCloudPushService();
		mPushService.unbindAccount(new CommonCallback() {
			@Override
			public void onSuccess(String s) {
				Log.i(TAG, "unbind account success");
				Intent vIntent = new Intent();
				vIntent.setClass(MyInfoQYActivity.this, LoginActivity.class);
				startActivity(vIntent);
				ActivityManager.removeAllActivity();
			}

			@Override
			public void onFailed(String errorCode, String errorMsg) {
				Log.i(TAG, "bind account failed." + "errorCode: " + errorCode
						+ ", errorMsg:" + errorMsg + "\n");
				Intent vIntent = new Intent();
				vIntent.setClass(MyInfoQYActivity.this, LoginActivity.class);
				startActivity(vIntent);
				ActivityManager.removeAllActivity();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same key as in onCreate.
		ActivityManager.removeActivity("MyInfoQYActivity");
	}
}
