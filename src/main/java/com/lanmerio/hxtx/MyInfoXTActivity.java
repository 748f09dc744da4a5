/*
 * Shows the app's version name and opens an in-app web page built from the stored app URL, staying
 * registered with ActivityManager from onCreate to onDestroy.
 */
package com.lanmerio.hxtx;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanmerio.hxtx.model.USERINFO;
import com.lanmerio.hxtx.utils.ActivityManager;
import com.lanmerio.hxtx.utils.ComFunc;
import com.lanmerio.hxtxjx.R;

public class MyInfoXTActivity extends Activity implements View.OnClickListener {
	private USERINFO gUSERINFO;
	private TextView gverTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_myinfo_xt);
		iniParam();
		ActivityManager.addActivity(this, "MyInfoXTActivity");
	}

	private void iniParam() {
		gverTextView = (TextView) findViewById(R.id.txt_myinfo_ver);

		// Loaded once here; onClick later reads getAppURL from it.
		gUSERINFO = ComFunc.GetUserInfo(this);

		String vVerDes = "";
		// Looks up the version under a fixed package name; if that lookup throws, the label shows
		// an empty string.
		try {
			vVerDes = getPackageManager().getPackageInfo("com.lanmerio.hxtxjx",
					0).versionName
					+ "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		gverTextView.setText(vVerDes);
	}

	@Override
	public void onClick(View pView) {
		switch (pView.getId()) {
		case R.id.lay_myinfogr_back:
			finish();
			break;
		// Opens WebBrowserActivityEx at the app URL plus a resource path, with title and type also
		// taken from resources.
		case R.id.lay_myinfo_hc:
			Intent vIntent = new Intent();
			vIntent.setClass(MyInfoXTActivity.this, WebBrowserActivityEx.class);
			vIntent.putExtra("xxly", "sys");
			vIntent.putExtra("url", gUSERINFO.getAppURL()
					+ getResources().getString(R.string.business_qchc_url));
			vIntent.putExtra("title",
					getResources().getString(R.string.business_qchc_title));
			vIntent.putExtra("type",
					getResources().getString(R.string.CmdType_qchc));
			startActivity(vIntent);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same key as in onCreate.
		ActivityManager.removeActivity("MyInfoXTActivity");
	}
}
