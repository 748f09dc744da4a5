/*
 * Hosts a WebView that loads the URL passed in the launching intent, and lets the page drive the
 * screen through a JavaScript bridge named injectedObject. Through the bridge the page can show or
 * hide the title bar, set the title, close the activity, flag MainActivity for refresh, and ask
 * for an ID-card result, a VIN scan or a picture. Bridge methods run off the UI thread, so view
 * changes go through mHandler messages or runOnUiThread. Results come back through
 * onActivityResult, or through static fields checked in onStart, and reach the page as
 * "javascript:" URLs that call page functions with the caller's saved mWeb_InParam as the first
 * argument. Pictures take one of two paths: camera (1003) then crop (1005), or gallery pick with
 * crop (1004). Both end as a Base64 PNG passed to showCamera.
 */
package com.lanmerio.hxtx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmerio.hxtx.model.USERINFO;
import com.lanmerio.hxtx.utils.ActivityManager;
import com.lanmerio.hxtx.utils.ComFunc;
import com.lanmerio.hxtxjx.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements OnClickListener so a view in the layout can close the page the same way the back key
 * does.
 */
public class WebBrowserActivityEx extends Activity  implements View.OnClickListener {
	
	private String gClassName;
	private WebView gWebView;
	private ProgressBar gProgressBar;
	/**
	 * Holds this activity so MyChromeClient can start the file chooser for a result on it.
	 */
	private Activity context;
	
	/**
	 * onActivityResult matches this request code with result code BAIDU_DT_RESULTCODE (2), not
	 * RESULT_OK, before reading the X and Y extras.
	 */
	private static final int BAIDU_DT 					= 10001;
	private static final int BAIDU_DT_RESULTCODE 		= 2;
	/**
	 * Request code for the image chooser started by MyChromeClient.openFileChooser.
	 */
	private final static int FILECHOOSER_RESULTCODE 	= 1;
	/**
	 * Built once when the class loads. Camera and crop output files are written here under
	 * timestamp names.
	 */
	private static final String CAMERAIMAGE_DIR 		= Environment.getExternalStorageDirectory() + "/CodeDemo/imagecache";
	private static final File PHOTO_DIR 				= new File(CAMERAIMAGE_DIR);
	
	// 标题栏消息
	private static final int hide_titlebar 				= 101;
	/**
	 * The message codes below are the only ones mHandler acts on; any other code is ignored.
	 */
	private static final int show_titlebar 				= 102;
	private static final int settitle 					= 104;
	
	/**
	 * Filled from the chrome client's single-Uri callback when the chooser result arrives, and
	 * cleared after delivery so it is answered only once.
	 */
	public ValueCallback<Uri> mUploadMessage;
	private File mCurrentPhotoFile;
	/**
	 * Tag sent by the page with each request and echoed back as the first argument of the matching
	 * JavaScript result call.
	 */
	private String mWeb_InParam;
	private TextView gTitleTextView;
	private RelativeLayout gTitleLay;
	private TextView gSYSXDESTextView;
	private String mType 	= "";
	private String mStartUrl 	= "";
	private String mNewUrl 	= "";
	/**
	 * Set to true in shouldOverrideUrlLoading when a URL containing the message page path is
	 * loaded.
	 */
	private boolean mMsgUrl = false;
	
	/**
	 * Index chosen in the picture-source dialog: 0 is camera, 1 is album. It starts at 0, matching
	 * the dialog's preselected item.
	 */
	private int gPhotoSwitch;
	private byte[] gPhotoDataBytes;
	private String gCurver;
	
	public MyChromeClient mMyChromeClient;
	private USERINFO gUSERINFO;
	
	/**
	 * Static, so a value outlives this instance. onStart treats a non-empty value as a pending
	 * result, delivers it once and clears it.
	 */
	public static String gSFZ_HM = "";
	public static String gSFZ_XM = "";
	public static String gCJH = "";
	
	/**
	 * true while the title bar is shown and false while it is hidden, as set by the bridge calls.
	 */
	private boolean gCanBack = true;
	
	private Uri gPhotoUri;
	/**
	 * Side length in pixels for square crops. Stays 100 until onCreate replaces it with the
	 * display's shorter side.
	 */
	private int nCropSize = 100;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_web_browser_ex);
		
		context = this;
		gTitleLay 	 = (RelativeLayout)findViewById(R.id.lay_webbrowserex_title);
		gProgressBar = (ProgressBar)findViewById(R.id.pro_webbrowserex);
		gWebView 	 = (WebView)findViewById(R.id.web_webbrowserex_Content);
		
		Intent vIntent 	  	  = getIntent();
		// Any of these extras may be absent, in which case getStringExtra returns null.
		mStartUrl 			  = vIntent.getStringExtra("url");
		String vTitle 		  = vIntent.getStringExtra("title");
		mType 				  = vIntent.getStringExtra("type");
		gClassName 		 	  = vIntent.getComponent().getClassName();			//获取类名
		gTitleTextView    	  = (TextView)findViewById(R.id.txt_webbrowserex_title);
		gTitleTextView.setText(vTitle);
		
		// Registered under a fixed key. The back, click and Back bridge paths remove it with the
		// same key.
		ActivityManager.addActivity(this,"WebBrowserActivityEx");
		gUSERINFO = ComFunc.GetUserInfo(WebBrowserActivityEx.this);
		
		WebSettings webSettings = gWebView.getSettings();		
		// Pages loaded in this WebView reach JsObject as window.injectedObject.
		gWebView.addJavascriptInterface(new JsObject(), "injectedObject");
		gWebView.loadUrl(mStartUrl);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setGeolocationEnabled(true);//启用地理定位 
		webSettings.setDomStorageEnabled(true);//开启DOM storage API功能 
		webSettings.setDatabaseEnabled(true);//开启database storage API功能 
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDefaultTextEncodingName("UTF-8"); 
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setTextZoom(100);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        webSettings.setUseWideViewPort(true);
        mMyChromeClient = new MyChromeClient();
		gWebView.setWebChromeClient(mMyChromeClient);
		gWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// true means the WebView does not load the URL itself. That applies to tel: links;
				// other URLs get the default WebViewClient answer.
				boolean vRet = true;
				if(url.contains("Error/Html/Msg.htm")){
					mMsgUrl = true;					
				}
				
				String tag = "tel:"; // 先判断字符串中是否包含电话协议
				if (url.contains(tag)) {
					String mobile = url.substring(url.lastIndexOf(tag) + tag.length()).replace("/", "");
					Uri uri = Uri.parse("tel:" + mobile);
					// ACTION_CALL places the call directly instead of opening the dialer, which
					// Android permits only with the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL, uri);// 发送拨打电话的意图
					startActivity(intent); // 启动拨打电话
				} else {
					vRet = super.shouldOverrideUrlLoading(view, url); // 让Webview来处理该请求
				}
				return vRet;
			}

			@Override
			public void onPageFinished(WebView view,String url) {				
			    
			}
			
		});
		
		// Keeps the smaller display side as the crop size. A 1080x1920 screen gives nCropSize 1080
		// whatever the orientation.
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		if (width > height)
			nCropSize = height;
		else
			nCropSize = width;
	}
	
	@Override
	public void onBackPressed()
	{
		// finish() comes first, then the activity leaves ActivityManager's list.
		finish();
		ActivityManager.removeActivity("WebBrowserActivityEx");
	}
		
	
	 /**
	  * Bridge exposed to the page. Each method forwards to the activity. GetLocalPiture posts its
	  * work to the UI thread because it builds a dialog, while the title-bar methods rely on
	  * mHandler.
	  */
	 class JsObject {   		
         @Override
         @JavascriptInterface
         public String toString() { return "injectedObject"; }

         @JavascriptInterface
         public void showNavigationBar() { WebBrowserActivityEx.this.showNavigationBar(); }

         @JavascriptInterface
         public void hideNavigationBar() { WebBrowserActivityEx.this.hideNavigationBar(); }

         @JavascriptInterface
         public void showTitle(String stitle) { WebBrowserActivityEx.this.showTitle(stitle); }

         @JavascriptInterface
         public void Back(String pParam) { WebBrowserActivityEx.this.Back(pParam); }

         @JavascriptInterface
         public void Get_ReloadMsg(String pParam) { WebBrowserActivityEx.this.Get_ReloadMsg(pParam); }

         @JavascriptInterface
         public void Get_SFZ(String pParam) { WebBrowserActivityEx.this.Get_SFZ(pParam); }

         @JavascriptInterface
         public void Get_CJH(String pParam) { WebBrowserActivityEx.this.Get_CJH(pParam); }

         @JavascriptInterface
         public void GetLocalPiture(final String pParam) {
             runOnUiThread(new Runnable() {
                 @Override
                 public void run() { WebBrowserActivityEx.this.GetLocalPicture(pParam); }
             });
         }
     }
	
	/**
	 * Drives the progress bar and hands file-chooser requests to the activity. It keeps the
	 * pending callbacks until onActivityResult answers them.
	 */
	final class MyChromeClient extends WebChromeClient{
		public ValueCallback<Uri>  	mChildUploadMessage;
		public ValueCallback<Uri[]> mChildFilePathCallback;
				
		public ValueCallback<Uri> getmChildUploadMessage() {
			return mChildUploadMessage;
		}

		public void setmChildUploadMessage(ValueCallback<Uri> mChildUploadMessage) {
			this.mChildUploadMessage = mChildUploadMessage;
		}


		@Override
		public void onProgressChanged(WebView view, int newProgress) {   		 
			      // At 100 the bar is hidden. Any lower value makes it visible again and shows
			      // that percentage.
			      if (newProgress == 100) {   		 
			          // 网页加载完成 
			    	  gProgressBar.setVisibility(View.GONE);
			      } else {   		 
			          // 加载中   		 
			          if (gProgressBar.getVisibility() == View.GONE){
			        	  gProgressBar.setVisibility(View.VISIBLE);			        
			          }
			          gProgressBar.setProgress(newProgress);
			      }   		
			 } 
		
       /**
        * Stores the single-Uri callback, which is null when called from onShowFileChooser, and
        * opens a chooser limited to images. The result arrives in onActivityResult under
        * FILECHOOSER_RESULTCODE.
        */
       public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {  
    	   mChildUploadMessage = uploadMsg;
           Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
           i.addCategory(Intent.CATEGORY_OPENABLE);  
           i.setType("image/*");  
           context.startActivityForResult(  
                   Intent.createChooser(i, "完成操作需要使用"),  
                   FILECHOOSER_RESULTCODE);  

       }

       @Override
       public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
           // Passing null clears the single-Uri callback, so only filePathCallback receives the
           // result. Returning true tells the WebView that this code will call filePathCallback
           // later.
           openFileChooser(null, "", "");
           mChildFilePathCallback = filePathCallback;
           return true;
       }

   }	
	
	@SuppressLint({ "NewApi", "ShowToast" })
	private void showbaidu(String pDate,String pTime,String pLat,String pLon)
	{
		
	}
	
	/**
	 * The flag is set on the bridge thread, while the view change is posted to mHandler so it runs
	 * on the UI thread.
	 */
	private void showNavigationBar()
	{
		gCanBack = true;
		mHandler.sendMessage(mHandler.obtainMessage(show_titlebar));
	}
	
	private void hideNavigationBar()
	{
		gCanBack = false;
		mHandler.sendMessage(mHandler.obtainMessage(hide_titlebar));		
	}
	
	private void showTitle(String stitle)
	{
		// The title travels as the message object, and handleMessage converts it with toString.
		Message msg = mHandler.obtainMessage(settitle,stitle);
		mHandler.sendMessage(msg);		
	}	
	
	private void Back(String pParam)
	{
		// Reports RESULT_OK to the caller before closing and unregistering.
		setResult(RESULT_OK);
		finish();
		ActivityManager.removeActivity("WebBrowserActivityEx");
	}
	
	private void Get_ReloadMsg(String pParam)
	{
		// Sets a static flag on MainActivity. No message is sent to that activity.
		MainActivity.bMustRefresh = true;		
	}

	
	/**
	 * Only saves the tag. The ID result arrives later through gSFZ_HM and gSFZ_XM, which onStart
	 * passes to Result_SFZ.
	 */
	private void Get_SFZ(String pParam) {
		mWeb_InParam = pParam;	
	}

	/**
	 * "err" makes the page hide its tip. Otherwise the number and name are inserted between single
	 * quotes into a showSFZ call along with the saved tag.
	 */
	public void Result_SFZ(String SFZ_HM, String SFZ_XM)
    {
    	if(SFZ_HM.equals("err")){
    		gWebView.loadUrl("javascript: HideTip()");
    	}else{
    		gWebView.loadUrl("javascript: showSFZ('"+mWeb_InParam+"','"+SFZ_HM+"','"+SFZ_XM+"')");
    	}
    	
    }

	private void Get_CJH(String pParam) {
		mWeb_InParam = pParam;
		// Started with startActivity, so no onActivityResult follows. The VIN comes back through
		// gCJH, which onStart passes to Result_CJH.
		Intent intentTack = new Intent("etop.vin.scan_camera");
		intentTack.putExtra("VINAPP", 10011);
		intentTack.putExtra("sendtype", 1);
		
		startActivity(intentTack);		
	}
	
	/**
	 * Like Result_SFZ: "err" hides the tip, any other value is passed to showCJH with the saved
	 * tag.
	 */
	public void Result_CJH(String CJH)
    {
    	if(CJH.equals("err")){    		
    		gWebView.loadUrl("javascript: HideTip()");
    	}else
    		gWebView.loadUrl("javascript: showCJH('"+mWeb_InParam+"','"+CJH+"')");
    }
	
	@SuppressLint("NewApi")
	private void GetLocalPicture(final String pParam) {
		mWeb_InParam =pParam;
		// Lets the user pick camera or album, with camera preselected. Only the confirm button
		// acts; the back button just closes the dialog.
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("请您选择上传图片来源？").setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int pWhich) {
						if(gPhotoSwitch==0)
						{
							// The camera path needs mounted external storage. Without it the
							// method shows a toast and returns before starting anything.
							String state=Environment.getExternalStorageState();
							if (!state.equals(Environment.MEDIA_MOUNTED)) 
							{
								Toast.makeText(WebBrowserActivityEx.this, "没有找到存储卡！", Toast.LENGTH_SHORT).show();
								return;
							}else{
								PHOTO_DIR.mkdirs();
								mCurrentPhotoFile = new File(PHOTO_DIR, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg");  		
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
								//指定照片存储位置
								intent.putExtra(MediaStore.EXTRA_OUTPUT,  
										Uri.fromFile(mCurrentPhotoFile));  
								// Request 1003: on success onActivityResult sends
								// mCurrentPhotoFile to getCropImageIntent.
								startActivityForResult(intent,1003);
							}									
						}else{
							// The album path asks the picker to crop to an nCropSize square and
							// write it to gPhotoUri, which onActivityResult later reads for
							// request 1004.
							PHOTO_DIR.mkdirs();
							mCurrentPhotoFile = new File(PHOTO_DIR, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg");  
							gPhotoUri = Uri.fromFile(mCurrentPhotoFile) ;
							Intent intent = new Intent(Intent.ACTION_PICK); 		             
			                intent.setType("image/*");  
			                //下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪  
			                intent.putExtra("crop", "true");  			                
			                intent.putExtra("scale", true);  
			    	        intent.putExtra("scaleUpIfNeeded", true);  
			    	        intent.putExtra("aspectX", 1);  
			    	        intent.putExtra("aspectY", 1);  
			                // outputX,outputY 是剪裁图片的宽高  
			    	        intent.putExtra("outputX", nCropSize);  
			    	        intent.putExtra("outputY", nCropSize); 	
			    	        
			                intent.putExtra("scale", true);  
			                intent.putExtra("noFaceDetection", true); //no face detection  
			                intent.putExtra("output", gPhotoUri );  
			                intent.putExtra("return-data", false);							
							startActivityForResult(intent,1004);						
						}						
						// Resets the choice so it matches the item the next dialog preselects.
						gPhotoSwitch=0;				
					}
				}).setSingleChoiceItems(new String[] { "拍照", "相册" }, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int pWhich) {						
						gPhotoSwitch=pWhich;
						
					}
				}).setNegativeButton("返回", null).show();
	}
	
	 /**
	  * Saves photoUri in gPhotoUri so that the 1005 result reads the same file the crop wrote.
	  * Equal aspectX and aspectY make the crop square.
	  */
	 public void getCropImageIntent(Uri photoUri) {
		 gPhotoUri = photoUri;
         Intent intent = new Intent("com.android.camera.action.CROP");  
         intent.setDataAndType(photoUri, "image/*");  
        
         // 设置裁剪  
         intent.putExtra("crop", "true");  
         intent.putExtra("scale", true);  
         intent.putExtra("scaleUpIfNeeded", true);  
         // aspectX , aspectY 是宽高的比例  
         intent.putExtra("aspectX", nCropSize);
         intent.putExtra("aspectY", nCropSize);
         // outputX,outputY 是剪裁图片的宽高  
         intent.putExtra("outputX", nCropSize);
         intent.putExtra("outputY", nCropSize);
         intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG .toString());  
          
         intent.putExtra("noFaceDetection", true); //no face detection  
         intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri); 
         intent.putExtra("return-data", false);          
         startActivityForResult(intent, 1005);         
    }
		
	@Override
	protected void onActivityResult(final int pRequestCode,final int pResultCode, final Intent pIntent) {		
		super.onActivityResult(pRequestCode,pResultCode, pIntent);
		// 拍照返回后进行裁剪
		if(pRequestCode==1003 && pResultCode==RESULT_OK)
		{
			getCropImageIntent(Uri.fromFile(mCurrentPhotoFile));
		}
		
		// Gallery crop (1004) and camera crop (1005) share this path: decode gPhotoUri, compress
		// to PNG at quality 100, then Base64 it.
		if(pRequestCode==1004 || pRequestCode==1005)
		{
			if (pResultCode==RESULT_OK) { 				
				Bitmap vPhoto = getBitmapFromUri(this.gPhotoUri,this);
				byte[] vPhotoBytes = ComFunc.GetImageBytes(vPhoto,100,Bitmap.CompressFormat.PNG);
				// NO_WRAP keeps the Base64 text on one line, so it fits inside the single-quoted
				// JavaScript string.
				String vPhotoBase64 = new String(Base64.encode(vPhotoBytes,0,vPhotoBytes.length, Base64.NO_WRAP));
				String vString = "javascript: showCamera('"+mWeb_InParam+"','"+ vPhotoBase64 + "')";
				gWebView.loadUrl(vString);
			}
		}
		
		// The result is null when the chooser was cancelled or returned no intent. The array
		// callback then gets null, otherwise a one-element array, and is cleared so it is answered
		// only once.
		if (pRequestCode == FILECHOOSER_RESULTCODE) {
			mUploadMessage = mMyChromeClient.getmChildUploadMessage();
              Uri result = pIntent == null || pResultCode != RESULT_OK ? null  
                                              : pIntent.getData();  
            if (mMyChromeClient.mChildFilePathCallback != null) {
                mMyChromeClient.mChildFilePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
                mMyChromeClient.mChildFilePathCallback = null;
            }
            // Exits when there is no single-Uri callback, which is always the case for requests
            // made through onShowFileChooser.
            if (null == mUploadMessage) return;
              mUploadMessage.onReceiveValue(result);  
              mUploadMessage = null;  
		}
		
		if (pRequestCode == BAIDU_DT) {
			if (pResultCode==BAIDU_DT_RESULTCODE)
			{
				String posX = pIntent.getStringExtra("X");	
				String posY = pIntent.getStringExtra("Y");
				
				// The page is called only when both coordinates are non-empty.
				if(posX.isEmpty()==false && posY.isEmpty()==false)
				{
					gWebView.loadUrl("javascript: BaiDuLocationRet('"+mWeb_InParam+"','"+posX+"','"+posY+"')");	
					
				}	
				
			}
		}
		
      
      
  }
	
	@Override  
	protected void onStart() {  
	    super.onStart();  
	    // onStart runs again when the scanner or ID screen returns. Each pending value is
	    // delivered once and then cleared, so a later onStart does not send it again.
	    if (gCJH.equals("") ==false) {
			Result_CJH(gCJH);	
			gCJH	= "";
		}
	    
	    if (gSFZ_HM.equals("") ==false) {
			Result_SFZ(gSFZ_HM,gSFZ_XM);	
			gSFZ_HM = "";
			gSFZ_XM = "";
		}
	}  
	
	/**
	 * Loads the image at the uri through the content resolver. Any exception is printed and turned
	 * into a null return.
	 */
	public static Bitmap getBitmapFromUri(Uri uri,Context mContext) {  
	    try {  
	        // 读取uri所在的图片  
	        Bitmap bitmap = MediaStore.Images.Media.getBitmap(  
	        		mContext.getContentResolver(), uri);  
	        return bitmap;  
	    } catch (Exception e) {  
	        e.printStackTrace();  
	        return null;  
	    }  
	}
	
	/**
	 * 消息处理工具
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what){
				case hide_titlebar:// 隐藏标题栏
					gTitleLay.setVisibility(View.GONE); 
					break ;
					
				case show_titlebar:// 显示标题栏
					gTitleLay.setVisibility(View.VISIBLE); 
					break ;	
		
				case settitle:	// 设置标题
					gTitleTextView.setText(msg.obj.toString());
					break ;	
			}
		}
	};

	@Override
	public void onClick(View pView) {
			// Same close path as onBackPressed: finish, then remove from ActivityManager.
			finish();
			ActivityManager.removeActivity("WebBrowserActivityEx");	
					
	}
    
	
	
}
