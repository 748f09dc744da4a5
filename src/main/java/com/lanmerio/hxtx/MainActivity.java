/*
 * Main screen of the app. It loads the saved user profile into fields, sets up image loading,
 * fetches an ad carousel, binds the push account and prompts for notification permission. Each
 * tile opens an in-app web page whose URL carries the encrypted user identity. A background thread
 * requests four counters when a refresh is forced (at creation or by pull-to-refresh), or every 60
 * seconds while the screen is started, and results reach the UI as message 102 or 103 on mHandler.
 * The static flags bStop and bMustRefresh are shared by the activity, the thread and the
 * callbacks, and iniParam must run before anything that reads the fields.
 */
package com.lanmerio.hxtx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alicloud.android.NotificationsUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.lanmerio.hxtx.asynctask.GetADFromURLAsynctask;
import com.lanmerio.hxtx.asynctask.GetClassFromOtherURLAsynctask;
import com.lanmerio.hxtx.asynctask.HandlerCallback;
import com.lanmerio.hxtx.model.ADInfo;
import com.lanmerio.hxtx.model.MESSAGEINFO;
import com.lanmerio.hxtx.model.USERINFO;
import com.lanmerio.hxtx.utils.ActivityManager;
import com.lanmerio.hxtx.utils.ComFunc;
import com.lanmerio.hxtx.utils.DESUtil;
import com.lanmerio.hxtx.utils.ViewFactory;
import com.lanmerio.hxtx.view.CycleViewPager;
import com.lanmerio.hxtxjx.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity implements View.OnClickListener{

	private static final String TAG = "hxtx_MainActivity";
	/**
	 * Set in onDestroy and cleared in iniParam; while it is true the polling loop exits and both
	 * result paths drop their data.
	 */
	public static boolean bStop = false;
	/**
	 * Public and static, so any code can force the next poll; the thread sends one request and
	 * then clears it.
	 */
	public static boolean bMustRefresh = false;
	/**
	 * True only between onStart and onStop; it gates the 60-second periodic poll but not forced
	 * refreshes.
	 */
	public boolean bGetOtherTJThreadFlag = false;
	/**
	 * Time in ms of the last request or successful result; the periodic poll fires once the
	 * current time minus this reaches 60000.
	 */
	private long gGetOtherTJTM = 0;
	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;

	private String gLoginName ,gOPERID ,gOPERNAME ,gAliZH;
	private String gMemNum = "";
	private String gSystemTypeXZQH = "";
	private String gOtherNum = "";
	private String gOpenUrlWeb = "";
	private String gOpenUrlApi="";
	private String gQYPCS = "";
	private String gAdVer = "";
	private String gDJMS ="";
	private String gJXCJH = "";
	private String gApiServerURL = "";
	/**
	 * Counters copied from the latest successful poll result and displayed when message 102 is
	 * handled.
	 */
	private int gzxcl = 0;
	private int gjrsl = 0;
	private int gzrsl = 0;
	private int gwdxxsl = 0;
	private TextView gtj_zxTextView, gtj_djTextView, gtj_zdTextView, gtj_xxTextView;
	private TextView gtitleTextView;

	private CycleViewPager cycleViewPager;
	private List<ImageView> views = new ArrayList<ImageView>();
	private List<ADInfo> infos = new ArrayList<ADInfo>();
	/**
	 * Set by the pull listener so that result messages know to end the pull animation.
	 */
	private boolean bScrollView = false;

	// 触屏监听
	private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {

		@Override
		public void onImageClick(ADInfo info, int position, View imageView) {
			// When cycling is on, one is subtracted from position; the adjusted value is only
			// logged.
			if (cycleViewPager.isCycle()) {
				position = position - 1;
			}
			Log.i("HXTX","BillIndex-->"+info.getBillIndex()+",position="+position);
			// Only ad entries whose op type is "1" open a page; any other entry does nothing on
			// click.
			if(info.getOpType().equals("1")){
				Intent vIntent = new Intent();
				vIntent.setClass(MainActivity.this, WebBrowserActivityEx.class);
				vIntent.putExtra("url", info.getLinkUrl());
				vIntent.putExtra("title", info.getContent());
				vIntent.putExtra("type", MainActivity.this.getResources().getString(R.string.ad_linkurl));
				MainActivity.this.startActivity(vIntent);
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// iniParam must come first, because the later calls and the polling thread's constructor
		// read the fields it fills.
		iniParam();
		// The image loader must be configured before checkADVer, whose callback clears its caches
		// and builds image views.
		configImageLoader();
		checkADVer();
		// Forcing a refresh makes the polling thread send its first request right after its
		// 2-second start delay.
		MainActivity.bMustRefresh = true;
		new Thread(new GetOtherTJThread()).start();
		ActivityManager.addActivity(this, "MainActivity");
		checkRegistZH();
		checkNotificationEnabled();

		Intent vIntent = this.getIntent();
		// When the screen is launched from a notification carrying this bundle, the notified page
		// is opened straight away.
		Bundle bundle = vIntent.getBundleExtra("noticexx");
		if(bundle!=null){
			// The identity string joins eight values with ★ in a fixed order; onClick builds the
			// same layout.
			String vUserID=gMemNum+"★"+gOtherNum+"★"+this.getResources().getString(R.string.ZDType)+"★"+gDJMS+"★"+gJXCJH+"★"+
					gLoginName+"★"+gOPERID+"★"+gOPERNAME;
			String vTY = this.getResources().getString(R.string.TY);
			String vWX = "";
			try {
				// If encryption throws, vWX stays empty and the URL carries an empty WX value.
				vWX = DESUtil.encrypt(vUserID);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String sxxly = bundle.getString("xxly");
			String surl = bundle.getString("url");
			String stitle = bundle.getString("title");
			String stype = bundle.getString("type");

			Intent intent = new Intent(this,WebBrowserActivityEx.class);
			intent.putExtra("xxly", sxxly);
			// Credentials are appended with "&" only when the target matches a configured server;
			// any other URL passes through unchanged.
			if (isOwnServerUrl(surl)) {
				intent.putExtra("url", surl+"&WX="+vWX+"&TY="+vTY);
			} else {
				intent.putExtra("url", surl);
			}
			intent.putExtra("title", stitle);
			intent.putExtra("type", stype);
			startActivity(intent);
		}

	}

	/**
	 * Compares the URL's scheme and host, ignoring case, and its port against each non-empty base
	 * (web, API, API server), and returns true on the first match. Uri.getPort gives -1 when no
	 * port is written, so an explicit port on one side and none on the other do not match. A null
	 * target, or one without a host or scheme, returns false.
	 */
	private boolean isOwnServerUrl(String pUrl) {
		if (pUrl == null) return false;
		Uri vTarget = Uri.parse(pUrl);
		if (vTarget.getHost() == null || vTarget.getScheme() == null) return false;
		for (String vBase : new String[]{gOpenUrlWeb, gOpenUrlApi, gApiServerURL}) {
			if (vBase == null || vBase.length() == 0) continue;
			Uri vBaseUri = Uri.parse(vBase);
			if (vBaseUri.getHost() != null && vBaseUri.getScheme() != null
					&& vBaseUri.getScheme().equalsIgnoreCase(vTarget.getScheme())
					&& vBaseUri.getHost().equalsIgnoreCase(vTarget.getHost())
					&& vBaseUri.getPort() == vTarget.getPort()) {
				return true;
			}
		}
		return false;
	}

	private void checkNotificationEnabled() {
		if(!NotificationsUtils.isNotificationEnabled(this)) {
			AlertDialog dlgShowBack = new AlertDialog.Builder(this).create();
			dlgShowBack.setMessage("检测到您没有打开通知权限，是否去打开");
			dlgShowBack.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent mIntent = new Intent();
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 此处可跳转至该应用系统设置界面，可根据实际需求跳转
					// On Gingerbread and later, the app's details page in system settings is
					// opened through a package URI; the other branch targets the older settings
					// activity by class name.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						mIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
						mIntent.setData(Uri.fromParts("package", getPackageName(), null));
					} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
						mIntent.setAction(Intent.ACTION_VIEW);
						mIntent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
						mIntent.putExtra("com.android.settings.ApplicationPkgName",getPackageName());
					}
					startActivity(mIntent);
				}
			});
			dlgShowBack.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dlgShowBack.setCanceledOnTouchOutside(false);
			dlgShowBack.show();

			// getButton returns null until the dialog has been shown, so the text color can only
			// be set after show().
			Button btnNegative = dlgShowBack.getButton(AlertDialog.BUTTON_NEGATIVE);
			btnNegative.setTextColor(MainActivity.this.getResources().getColor(R.color.color_txt_font));
		}
	}


	/**
	 * 阿里云推送注册发送账号
	 */
	private void checkRegistZH(){
		// Binds when no account is stored or the stored one differs from gOtherNum; a successful
		// bind stores it, so later launches skip this step.
		if(gAliZH.equals("")||(!gAliZH.contentEquals(gOtherNum))) {
			bindAccount();
		}
	}
	private void bindAccount() {
		CloudPushService mPushService = PushServiceFactory.getCloudPushService();
		mPushService.bindAccount(gOtherNum, new CommonCallback() {
			@Override
			public void onSuccess(String s) {
				Log.i(TAG, "bind account " + gOtherNum + " success.");
				// The account is persisted only on success, so a failed bind is tried again on the
				// next launch.
				ComFunc.SetUserInfoAliZH(MainActivity.this,gOtherNum);
			}
			@Override
			public void onFailed(String errorCode, String errorMsg) {
				Log.i(TAG, "bind account " + gOtherNum + " failed." + "errorCode: " + errorCode + ", errorMsg:" + errorMsg);
			}
		});
	}

	private void checkADVer(){
		// The callback receives the ad list and the server's ad version string.
		GetADFromURLAsynctask ADTask = new GetADFromURLAsynctask(MainActivity.this, new HandlerCallback<List>() {
			@Override
			public void Callback(List ADList, String pReturnValue) {
				// A version change clears both image caches, so old ad images are fetched again,
				// and stores the new version.
				if(!gAdVer.contentEquals(pReturnValue)) {
					ImageLoader.getInstance().clearDiscCache();
					ImageLoader.getInstance().clearMemoryCache();
					ComFunc.SetUserInfoAdVer(MainActivity.this,pReturnValue);
				}
				if(ADList!=null && ADList.size()>0){
					infos.addAll(ADList);
					// With n ads where n > 1, views gets n+2 images, with the last ad at the front
					// and the first ad at the end so the cyclic pager can wrap. For example, ads
					// A, B, C give views C, A, B, C, A.
					if(infos.size()>1){
						// 将最后一个ImageView添加进来
						views.add(ViewFactory.getImageView(MainActivity.this,
								infos.get(infos.size() - 1).getImageUrl()));
						for (int i = 0; i < infos.size(); i++) {
							views.add(ViewFactory.getImageView(MainActivity.this,
									infos.get(i).getImageUrl()));
						}
						// 将第一个ImageView添加进来
						views.add(ViewFactory.getImageView(MainActivity.this,
								infos.get(0).getImageUrl()));
					}else{
						// A single ad gets exactly one view, with no padding.
						views.add(ViewFactory.getImageView(MainActivity.this,
								infos.get(0).getImageUrl()));
					}

					// 将所有的图片对象加入到容器里面
					cycleViewPager = (CycleViewPager) getFragmentManager()
							.findFragmentById(R.id.frg_main_ad);

					// Cycling is on, and the interval passed to setTime is 2000 ms.
					cycleViewPager.setCycle(true);
					cycleViewPager.setData(views, infos, mAdCycleViewListener);
					cycleViewPager.setWheel(false);
					cycleViewPager.setTime(2000);
					cycleViewPager.setIndicatorCenter();
				}
			}
		},"",gQYPCS,gApiServerURL+getResources().getString(R.string.System_AD));
		ADTask.execute();
	}

	/**
	 * 配置加载图片资源的属性
	 * */
	private void configImageLoader() {
		// 初始化ImageLoader
		@SuppressWarnings("deprecation")
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_empty)
				.showImageForEmptyUri(R.drawable.icon_empty)
				.showImageOnFail(R.drawable.icon_empty).cacheInMemory(true)
				.cacheOnDisc(true).build();

		// The disc cache lives under the ad image path, has no size limit and names its files by
		// the MD5 of the image URL.
		File cacheDir = ComFunc.GetADImagePath(this);

		// Thread priority is NORM_PRIORITY - 2, that is 3. LIFO loads the most recently requested
		// image first, and only one decoded size per image is kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(options)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		// Initialises the singleton; every later ImageLoader.getInstance() call in this class
		// relies on this.
		ImageLoader.getInstance().init(config);
	}


	@Override
	public void onClick(View pView) {
		Intent vIntent = new Intent();
		// Built from fields filled by iniParam, then encrypted inside each case to give the WX
		// value.
		String vUserID=gMemNum+"★"+gOtherNum+"★"+this.getResources().getString(R.string.ZDType)+"★"+gDJMS+"★"+gJXCJH+"★"+
				gLoginName+"★"+gOPERID+"★"+gOPERNAME;

		String vWX="";
		String vTY = this.getResources().getString(R.string.TY);

		// Each case encrypts the identity, then opens gOpenUrlWeb + page path + "?WX=...&TY=..."
		// with source "sys" and with title and command type taken from resources.
		switch (pView.getId()) {
			case R.id.lay_main_tj_zx:
				try {
					vWX = DESUtil.encrypt(vUserID);
				} catch (Exception e) {
					e.printStackTrace();
				}
				vIntent.setClass(this, WebBrowserActivityEx.class);
				vIntent.putExtra("xxly", "sys");
				vIntent.putExtra("url", gOpenUrlWeb+this.getResources().getString(R.string.business_repairingcar_url)+"?WX="+vWX+"&TY="+vTY);
				vIntent.putExtra("title", this.getResources().getString(R.string.business_repairingcar_title));
				vIntent.putExtra("type", this.getResources().getString(R.string.CmdType_takecar));
				startActivity(vIntent);
				break;
			case R.id.im_main_gn_qc:
				try {
					vWX = DESUtil.encrypt(vUserID);
				} catch (Exception e) {
					e.printStackTrace();
				}
				vIntent.setClass(this, WebBrowserActivityEx.class);
				vIntent.putExtra("xxly", "sys");
				vIntent.putExtra("url", gOpenUrlWeb+this.getResources().getString(R.string.business_takecar_url)+"?WX="+vWX+"&TY="+vTY);
				vIntent.putExtra("title", this.getResources().getString(R.string.business_takecar_title));
				vIntent.putExtra("type", this.getResources().getString(R.string.CmdType_takecar));
				startActivity(vIntent);
				break;
			case R.id.im_main_gn_cx:
				try {
					vWX = DESUtil.encrypt(vUserID);
				} catch (Exception e) {
					e.printStackTrace();
				}
				vIntent.setClass(this, WebBrowserActivityEx.class);
				vIntent.putExtra("xxly", "sys");
				vIntent.putExtra("url", gOpenUrlWeb+this.getResources().getString(R.string.business_quey_url)+"?WX="+vWX+"&TY="+vTY);
				vIntent.putExtra("title", this.getResources().getString(R.string.business_quey_title));
				vIntent.putExtra("type", this.getResources().getString(R.string.CmdType_quey));
				startActivity(vIntent);
				break;
			case R.id.im_main_gn_sx:
				try {
					vWX = DESUtil.encrypt(vUserID);
				} catch (Exception e) {
					e.printStackTrace();
				}
				vIntent.setClass(this, WebBrowserActivityEx.class);
				vIntent.putExtra("xxly", "sys");
				vIntent.putExtra("url", gOpenUrlWeb+this.getResources().getString(R.string.business_sendcar_url)+"?WX="+vWX+"&TY="+vTY);
				vIntent.putExtra("title", this.getResources().getString(R.string.business_sendcar_title));
				vIntent.putExtra("type", this.getResources().getString(R.string.CmdType_sendcar));
				startActivity(vIntent);
				break;
			case R.id.im_main_gn_wdj:
				try {
					vWX = DESUtil.encrypt(vUserID);
				} catch (Exception e) {
					e.printStackTrace();
				}
				vIntent.setClass(this, WebBrowserActivityEx.class);
				vIntent.putExtra("xxly", "sys");
				vIntent.putExtra("url", gOpenUrlWeb+this.getResources().getString(R.string.business_sendcarF_url)+"?WX="+vWX+"&TY="+vTY);
				vIntent.putExtra("title", this.getResources().getString(R.string.business_sendcarF_title));
				vIntent.putExtra("type", this.getResources().getString(R.string.CmdType_sendcarF));
				startActivity(vIntent);
				break;
			case R.id.im_main_gn_pz:
				try {
					vWX = DESUtil.encrypt(vUserID);
				} catch (Exception e) {
					e.printStackTrace();
				}
				vIntent.setClass(this, WebBrowserActivityEx.class);
				vIntent.putExtra("xxly", "sys");
				vIntent.putExtra("url", gOpenUrlWeb+this.getResources().getString(R.string.business_sendcarpic_url)+"?WX="+vWX+"&TY="+vTY);
				vIntent.putExtra("title", this.getResources().getString(R.string.business_sendcarpic_title));
				vIntent.putExtra("type", this.getResources().getString(R.string.CmdType_sendcarpic));
				startActivity(vIntent);
				break;
			case R.id.im_main_gn_fx:
				try {
					vWX = DESUtil.encrypt(vUserID);
				} catch (Exception e) {
					e.printStackTrace();
				}
				vIntent.setClass(this, WebBrowserActivityEx.class);
				vIntent.putExtra("xxly", "sys");
				vIntent.putExtra("url", gOpenUrlWeb+this.getResources().getString(R.string.business_cyry_url)+"?WX="+vWX+"&TY="+vTY);
				vIntent.putExtra("title", this.getResources().getString(R.string.business_cyry_title));
				vIntent.putExtra("type", this.getResources().getString(R.string.CmdType_cyry));
				startActivity(vIntent);
				break;
			case R.id.lay_main_tj_dj:
				try {
					vWX = DESUtil.encrypt(vUserID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			String DBRQ = ComFunc.GetCurrentDay();
			// PARAM is "1,<date>,<date>", with the same day as both start and end; here it is
			// today.
			String vPARAM = "1,"+DBRQ + "," + DBRQ;
				vIntent.setClass(this, WebBrowserActivityEx.class);
				vIntent.putExtra("xxly", "sys");
				vIntent.putExtra("url", gOpenUrlWeb+this.getResources().getString(R.string.business_queycar_url)+"?WX="+vWX+"&PARAM="+vPARAM+"&TY="+vTY);
				vIntent.putExtra("title", this.getResources().getString(R.string.business_curdayquey_title));
				vIntent.putExtra("type", this.getResources().getString(R.string.CmdType_curdayquey));
				startActivity(vIntent);
				break;
			case R.id.lay_main_tj_zd:
				try {
					vWX = DESUtil.encrypt(vUserID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			String DBRQ2 = ComFunc.GetYesterday();
			// vPARAM was declared in the previous case; all cases share one switch scope, so this
			// line only assigns it, here with yesterday's date.
			vPARAM = "1,"+DBRQ2 + "," + DBRQ2;
				vIntent.setClass(this, WebBrowserActivityEx.class);
				vIntent.putExtra("xxly", "sys");
				vIntent.putExtra("url", gOpenUrlWeb+this.getResources().getString(R.string.business_queycar_url)+"?WX="+vWX+"&PARAM="+vPARAM+"&TY="+vTY);
			vIntent.putExtra("title", this.getResources().getString(R.string.business_yesterdayquey_title));
			vIntent.putExtra("type", this.getResources().getString(R.string.CmdType_yesterdayquey));
				startActivity(vIntent);
				break;
			case R.id.lay_main_tj_xx:
				try {
					vWX = DESUtil.encrypt(vUserID);
				} catch (Exception e) {
					e.printStackTrace();
				}
				vIntent.setClass(this, WebBrowserActivityEx.class);
				vIntent.putExtra("xxly", "sys");
				vIntent.putExtra("url", gOpenUrlWeb+this.getResources().getString(R.string.business_recmes_url)+"?WX="+vWX+"&TY="+vTY);
				vIntent.putExtra("title", this.getResources().getString(R.string.business_recmes_title));
				vIntent.putExtra("type", this.getResources().getString(R.string.CmdType_recmes));
				startActivity(vIntent);
				break;
			// Clicks on any other view do nothing.
			default:
				break;
		}
	}

	private void iniParam() {
		USERINFO gUSERINFO = ComFunc.GetUserInfo(this);
		gMemNum = gUSERINFO.getMemNum();
		gSystemTypeXZQH = this.getResources().getString(R.string.Systemtype)+"_"+gUSERINFO.getSystemXZQH();
		gOtherNum = gUSERINFO.getOtherNum();
		gOpenUrlWeb = gUSERINFO.getOpenUrlWeb();
		gOpenUrlApi = gUSERINFO.getOpenUrlApi();
		gDJMS = gUSERINFO.getDJMS();
		gJXCJH = gUSERINFO.getJXCJH();
		gOPERID = gUSERINFO.getOPERID();
		gOPERNAME = gUSERINFO.getOPERNAME();
		gLoginName = gUSERINFO.getLoginName();
		gQYPCS = gUSERINFO.getQYPCS();
		gApiServerURL = gUSERINFO.getApiURL();
		gAdVer = gUSERINFO.getADVer();
		gAliZH = gUSERINFO.getAliZH();
		gtj_zxTextView = (TextView) findViewById(R.id.txt_main_tj_zx);
		gtj_djTextView = (TextView) findViewById(R.id.txt_main_tj_dj);
		gtj_zdTextView = (TextView) findViewById(R.id.txt_main_tj_zd);
		gtj_xxTextView = (TextView) findViewById(R.id.txt_main_tj_xx);
		gtitleTextView = (TextView) findViewById(R.id.txt_main_title);
		gtitleTextView.setText(gUSERINFO.getSYSTEMXZQHMS()+this.getResources().getString(R.string.app_title));
		// Clears the stop flag so that a newly created screen's thread and callbacks can run.
		MainActivity.bStop = false;

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A pull forces an immediate request and records that the pull animation must be
				// ended when a result arrives.
				MainActivity.this.bScrollView = true;
				MainActivity.bMustRefresh=true;
			}
		});
		mScrollView = mPullRefreshScrollView.getRefreshableView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the polling loop and makes results that are still pending be ignored.
		MainActivity.bStop = true;
		ActivityManager.removeActivity("MainActivity");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Resetting the timestamp means the first periodic poll after a start waits a full 60
		// seconds.
		this.bGetOtherTJThreadFlag = true;
		this.gGetOtherTJTM = System.currentTimeMillis();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Periodic polls pause while the screen is stopped; forced refreshes still go out.
		this.bGetOtherTJThreadFlag = false;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 汇总信息获取成功
				case 102:
					if (!MainActivity.bStop) {
						// Each counter follows the same rule: 0 or less hides its label, 1 to 99
						// shows the number, and anything above 99 shows "..". For example, 5 shows
						// "5" and 150 shows "..".
						if(MainActivity.this.gzxcl<=0) {
							MainActivity.this.gtj_zxTextView.setVisibility(View.GONE);
						}else{
							if(MainActivity.this.gzxcl>99)
								MainActivity.this.gtj_zxTextView.setText("..");
							else
								MainActivity.this.gtj_zxTextView.setText(Integer.toString( MainActivity.this.gzxcl));
							MainActivity.this.gtj_zxTextView.setVisibility(View.VISIBLE);
						}
						if(MainActivity.this.gjrsl<=0)
							MainActivity.this.gtj_djTextView.setVisibility(View.GONE);
						else {
							if(MainActivity.this.gjrsl>99)
								MainActivity.this.gtj_djTextView.setText("..");
							else
								MainActivity.this.gtj_djTextView.setText( Integer.toString(MainActivity.this.gjrsl));
							MainActivity.this.gtj_djTextView.setVisibility(View.VISIBLE);
						}
						if(MainActivity.this.gzrsl<=0)
							MainActivity.this.gtj_zdTextView.setVisibility(View.GONE);
						else {
							if(MainActivity.this.gzrsl>99)
								MainActivity.this.gtj_zdTextView.setText("..");
							else
								MainActivity.this.gtj_zdTextView.setText( Integer.toString(MainActivity.this.gzrsl));
							MainActivity.this.gtj_zdTextView.setVisibility(View.VISIBLE);
						}
						if(MainActivity.this.gwdxxsl<=0)
							MainActivity.this.gtj_xxTextView.setVisibility(View.GONE);
						else {
							if(MainActivity.this.gwdxxsl>99)
								MainActivity.this.gtj_xxTextView.setText("..");
							else
								MainActivity.this.gtj_xxTextView.setText( Integer.toString(MainActivity.this.gwdxxsl));
							MainActivity.this.gtj_xxTextView.setVisibility(View.VISIBLE);
						}
						// Ends the pull animation once the new counts are displayed.
						if(MainActivity.this.bScrollView)
							mPullRefreshScrollView.onRefreshComplete();
					}
					break;
				// 汇总信息获取失败
				case 103:
					// A failure only ends the pull animation; the counts already shown stay, and
					// the reason carried in obj is not used.
					if(MainActivity.this.bScrollView)
						mPullRefreshScrollView.onRefreshComplete();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Polling loop that runs on a plain thread started in onCreate.
	 */
	private class GetOtherTJThread implements Runnable {
		private Message msg;
		private String sgsString;
		private int count = 0;
		/**
		 * The request parameters are built once, so the company number is the one read when the
		 * thread was created.
		 */
		private Map map = new HashMap();

		public GetOtherTJThread() {
			map
					.put("CmdType", MainActivity.this.getResources().getString(
							R.string.CmdType_Other_EnCount));
			map.put("SJLY", MainActivity.this.getResources().getString(R.string.Other_SJLY));
			map.put("QYBH", MainActivity.this.gOtherNum);
		}

		private void SendCmd() {
			// Posts map to gOpenUrlApi plus the count path and parses the reply as MESSAGEINFO.
			GetClassFromOtherURLAsynctask<MESSAGEINFO> asyncTask = new GetClassFromOtherURLAsynctask<MESSAGEINFO>(
					MainActivity.this, MESSAGEINFO.class, gOpenUrlApi+
					MainActivity.this.getResources().getString(R.string.Other_EnCount), new HandlerCallback<MESSAGEINFO>(){

				@Override
				public void Callback(MESSAGEINFO pMESSAGEINFO, String pReturnValue) {
					// Results that arrive after onDestroy are dropped.
					if (!MainActivity.bStop) {
						if (pMESSAGEINFO != null) {
							MainActivity.this.gzxcl = pMESSAGEINFO.getZxcl();
							MainActivity.this.gjrsl = pMESSAGEINFO.getJrsl();
							MainActivity.this.gzrsl = pMESSAGEINFO.getZrsl();
							MainActivity.this.gwdxxsl = pMESSAGEINFO.getWdxxsl();
							// A successful result also pushes the next periodic poll back by a
							// further 60 seconds.
							MainActivity.this.gGetOtherTJTM = System.currentTimeMillis();
							msg = mHandler.obtainMessage(102, 0);
							mHandler.sendMessage(msg);
						}else {
							Log.e("HXTX", "汇总信息,失败原因："+pReturnValue);
							msg = mHandler.obtainMessage(103, pReturnValue);
							mHandler.sendMessage(msg);
						}
					}
				}
			},"");
			asyncTask.execute(map);
		}

		@Override
		public void run() {
			try {
				// Waits 2 seconds before the first pass.
				Thread.sleep(2000);
				// a recreated screen clears bStop again at once: the destroyed one's thread ends all the same
				while (!MainActivity.bStop && !MainActivity.this.isDestroyed()) {
					// On every 10th pass, about once a second at 100 ms per pass, the loop
					// requests garbage collection and finalization.
					count++;
					if (count == 10) {
						System.gc();
						System.runFinalization();
						count = 0;
					}
					// A forced refresh is sent whether or not the screen is visible; clearing the
					// flag afterwards means one request for each time it is raised.
					if (MainActivity.bMustRefresh) {
						SendCmd();
						MainActivity.this.gGetOtherTJTM = System.currentTimeMillis();
						MainActivity.bMustRefresh = false;
					}
					// While the screen is started, a request goes out only once 60000 ms have
					// passed since the last one; before that the loop sleeps 100 ms and starts
					// over. For example, with the last request at 0, a check at 59900 skips and a
					// check at 60000 sends.
					if (MainActivity.this.bGetOtherTJThreadFlag) {
						long endTime = System.currentTimeMillis();
						if (endTime - MainActivity.this.gGetOtherTJTM < 60000) {
							Thread.sleep(100);
							continue;
						}
						SendCmd();
						MainActivity.this.gGetOtherTJTM = System.currentTimeMillis();
					}
					Thread.sleep(100);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
