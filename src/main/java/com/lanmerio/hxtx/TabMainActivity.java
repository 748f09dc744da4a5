/*
 * Hosts two tabs, MainActivity at index 0 and MyInfoActivity at index 1, and switches between them
 * through custom icon views rather than the TabHost indicators. Each switch first sets both icons
 * to normal and then highlights the chosen one. On creation it also copies a license file from
 * assets to external storage, replacing any earlier copy.
 */
package com.lanmerio.hxtx;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;

import com.lanmerio.hxtx.utils.ActivityManager;
import com.lanmerio.hxtxjx.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TabMainActivity extends TabActivity implements View.OnClickListener {
	private TabHost gTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabmain);
		// 状态栏半透明
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		gTabHost = getTabHost();
		// 开始首页的显示
		Intent vIntent = new Intent();
		vIntent.setClass(this, MainActivity.class);
		// The notice bundle from the launching intent is forwarded to the home tab only when
		// present.
		if (getIntent().getBundleExtra("noticexx") != null) {
			vIntent.putExtra("noticexx", getIntent().getBundleExtra("noticexx"));
		}
		gTabHost.addTab(gTabHost.newTabSpec("mainpage").setIndicator("mainpage").setContent(vIntent));
		// 我的页面的显示
		gTabHost.addTab(gTabHost.newTabSpec("mypage").setIndicator("mypage").setContent(new Intent().setClass(this, MyInfoActivity.class)));
		// Starts on the home tab; the icon code below makes the tab icons match.
		gTabHost.setCurrentTab(0);

		// 初始化Tab各个按钮的图标
		InitDefaultState();
		// 开始首页图标的默认显示
		ImageView vStartImageView = (ImageView) findViewById(R.id.ib_tab_sy);
		vStartImageView.setBackgroundResource(R.drawable.tab_sy_select);

		try {
			// A failure here is only printed, and startup continues.
			copyDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}

		ActivityManager.addActivity(this, "TabMainActivity");
	}

	/**
	 * Deletes any existing file at the target, then streams the asset in; this runs on every
	 * onCreate.
	 */
	public void copyDataBase() throws IOException {
		String dst = Environment.getExternalStorageDirectory().toString() + "/630DAB7C64A13093FDBD.lic";
		File file = new File(dst);
		// 如果文件存在则删除
		if (file.exists()) {
			file.delete();
		}

		try {
			InputStream myInput = getAssets().open("630DAB7C64A13093FDBD.lic");
			// Open the target file as the output stream
			OutputStream myOutput = new FileOutputStream(dst);
			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// Reads stop once read returns a value of 0 or less; a 2500-byte asset is written as
			// 1024, 1024 and 452 bytes.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		} catch (Exception e) {
			System.out.println("630DAB7C64A13093FDBD.licis not found");
		}
	}

	/**
	 * Sets both tab icons to normal; callers then mark the selected one.
	 */
	private void InitDefaultState() {
		// 首页默认状态
		ImageView vTabSYImageView = (ImageView) findViewById(R.id.ib_tab_sy);
		vTabSYImageView.setBackgroundResource(R.drawable.tab_sy_normal);
		// 我的默认状态
		ImageView vTabMYImageView = (ImageView) findViewById(R.id.ib_tab_my);
		vTabMYImageView.setBackgroundResource(R.drawable.tab_my_normal);
	}

	@Override
	public void onClick(View pView) {
		// Each case switches tab, resets icons, then highlights its own icon, in that order.
		switch (pView.getId()) {
		// 点击首页
		case R.id.lay_tab_start:
			gTabHost.setCurrentTab(0);
			InitDefaultState();
			ImageView vTabsyImageView = (ImageView) findViewById(R.id.ib_tab_sy);
			vTabsyImageView.setBackgroundResource(R.drawable.tab_sy_select);
			break;
		// 点击我的
		case R.id.lay_tab_my:
			gTabHost.setCurrentTab(1);
			InitDefaultState();
			ImageView vTabMyImageView = (ImageView) findViewById(R.id.ib_tab_my);
			vTabMyImageView.setBackgroundResource(R.drawable.tab_my_select);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same key as in onCreate.
		ActivityManager.removeActivity("TabMainActivity");
	}
}
