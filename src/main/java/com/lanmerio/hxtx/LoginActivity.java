/*
 * Runs the login screen: it fetches a JSON config of server addresses and a start tip in the
 * background, then signs in, either automatically from saved user info or from the typed account
 * and password. A worker thread fills the config fields and posts message 101 (parsed) or 102
 * (failed) to mHandler, which then either shows the start tip or goes on to AutoLogin. Login posts
 * to the API server, keeps the reply in gUSERINFO and many g fields, and checks the version
 * (update dialog), then the operation tip (CheckTip), then routes by gLogRet to the bind page or
 * to LoginOther. LoginOther saves the user info and opens TabMainActivity. Each step reads fields
 * that earlier callbacks wrote, so the steps must run in this order.
 */
package com.lanmerio.hxtx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.lanmerio.hxtx.asynctask.GetClassFromOtherURLAsynctask;
import com.lanmerio.hxtx.asynctask.GetClassFromURLAsynctask;
import com.lanmerio.hxtx.asynctask.HandlerCallback;
import com.lanmerio.hxtx.model.USERINFO;
import com.lanmerio.hxtx.utils.AppDownload;
import com.lanmerio.hxtx.utils.ComFunc;
import com.lanmerio.hxtx.utils.DESUtil;
import com.lanmerio.hxtx.view.LoadingDialog;
import com.lanmerio.hxtxjx.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Password eye icon, register link, reset-password link and login button are all handled in
 * onClick. Fields prefixed with g carry results from one asynchronous step to the next.
 */
public class LoginActivity extends Activity implements View.OnClickListener
{
    private static final String TAG = "hxtx_LoginActivity";
    /**
     * Static, so it keeps its value for the whole process, across later instances of this
     * activity; set true once onCreate has started the config fetch.
     */
    public static boolean bRestart = false;
    private EditText gUserNameEditText, gPasswordEditText;
    /**
     * True while the password is shown as plain text; the eye icon flips it and onStart resets it
     * to hidden.
     */
    private boolean bPW_SeeFlag;
    private ImageView gPasswordIV;
    private String gLoginName, gLoginPass, gVerString, gLogRet, gApiServerUrl, gAppServerUrl, gAppPageVersion, gNewVersion, gIsMust, gDownloadURL;
    private Dialog mProcessDialog;
    private String gMemNum, gOtherNum, gOpenUrlWeb, gOpenUrlApi, gOtherName, gDJMS, gJXCJH, gOPERID, gOtherPass, gOPTip, gOPType;
    private String gDialogType, gStartTipType, gStartTip, gZDType, gSystemXZQH, gDownRoadUrl;
    /**
     * Length of the typed password, saved so AutoLogin can refill the password field with the same
     * number of asterisks without keeping the plain password.
     */
    private int gLoginPassLen;
    private USERINFO gUSERINFO;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        gUserNameEditText = (EditText) findViewById(R.id.txt_login_username);
        // Gives the account field a numeric keyboard while leaving the field's other input
        // settings as they are.
        gUserNameEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        gPasswordEditText = (EditText) findViewById(R.id.txt_login_password);
        gPasswordIV = (ImageView) findViewById(R.id.im_login_password);
        // gZDType goes into the string that bind() encrypts; gDownRoadUrl is the address of the
        // JSON config read by DownloadRoadFile.
        gZDType = getResources().getString(R.string.ZDType);
        gDownRoadUrl = getResources().getString(R.string.roadfileurl);

        // Saved user info; later steps fill it with the server reply, and LoginOther writes it
        // back through ComFunc.SetUserInfo.
        gUSERINFO = ComFunc.GetUserInfo(this);
        try {
            // Installed versionCode kept as a String; Login parses it back to int to compare with
            // the server's version.
            gVerString = getPackageManager().getPackageInfo("com.lanmerio.hxtxjx", 0).versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 初始化等待框
        mProcessDialog = new LoadingDialog(LoginActivity.this, "正在初始化系统参数，请等待...");
        mProcessDialog.setCanceledOnTouchOutside(false);
        // The loading dialog stays up until mHandler gets message 101 or 102; both branches
        // dismiss it.
        mProcessDialog.show();
        DownloadRoadFile();

        bRestart = true;
    }

    /**
     * Fills the form from saved info and signs in without user input when a password length is
     * stored. Example: saved name and PassLen "6" give a password field of "******", gLoginPass is
     * set to the saved hashed value, and Login() runs. With an empty or zero length only the name
     * is filled and the user must press login. With no saved name, gLoginName is set to "" so the
     * reset-password URL still gets a value.
     */
    private void AutoLogin()
    {
        // 如果配置文件中已有用户名
        if (!gUSERINFO.getLoginName().equals(""))
        {
            gUserNameEditText.setText(gUSERINFO.getLoginName());
            gLoginName = gUSERINFO.getLoginName();

            // The isEmpty check keeps parseInt away from an empty string, which would throw
            // NumberFormatException.
            if (!gUSERINFO.getLoginPassLen().isEmpty())
                if (Integer.parseInt(gUSERINFO.getLoginPassLen()) > 0) {
                    gLoginPassLen = Integer.parseInt(gUSERINFO.getLoginPassLen());
                    // 填充密码栏
                    String vPWText = "";
                    // Only asterisks go into the field; the value actually sent is gLoginPass from
                    // the saved info.
                    for (int i = 0; i < gLoginPassLen; i++)
                    {
                        vPWText += "*";
                    }
                    gPasswordEditText.setText(vPWText);
                    gLoginPass = gUSERINFO.getLoginPass();
                    // 自动登录
                    Login();
                }
        }
        else
        {
            gLoginName = "";
        }
    }

    /**
     * One dialog serves two tips. gDialogType "1" shows the config's start tip and is ruled by
     * gStartTipType. "2" shows the operation tip from the login reply and is ruled by gOPType. For
     * either, type "1" kills the process when closed and "2" continues: to AutoLogin after the
     * start tip, or to CheckUserinfo after the operation tip. With any other type the close button
     * only dismisses the dialog and the login chain stops there.
     */
    private void ShowDialog()
    {
        AlertDialog dlgShowBack = new AlertDialog.Builder(this).create();
        if (gDialogType.contentEquals("1"))
            dlgShowBack.setMessage(gStartTip);
        else
            dlgShowBack.setMessage(gOPTip);
        // 设置关闭键
        dlgShowBack.setButton(DialogInterface.BUTTON_POSITIVE, "关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (gDialogType.contentEquals("1")) {
                    // 如果类型为1，强制关闭结束应用程序
                    if (gStartTipType.contentEquals("1")) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);

                        // 如果类型为2，继续登录应用程序
                    } else if (gStartTipType.contentEquals("2")) {
                        dialog.dismiss();
                        AutoLogin();
                    }
                } else {
                    // 如果类型为1，强制关闭结束应用程序
                    if (gOPType.contentEquals("1")) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);

                        // 如果类型为2，继续登录应用程序
                    } else if (gOPType.contentEquals("2")) {
                        dialog.dismiss();
                        CheckUserinfo();
                    }
                }
            }
        });
        // 点击对话框外部不关闭
        dlgShowBack.setCanceledOnTouchOutside(false);
        dlgShowBack.show();
    }

    /**
     * Network work runs on its own thread because Android forbids it on the main thread. The whole
     * response body is read into memory and parsed as JSON, and five fields are filled; then
     * message 101 is posted. Any exception, such as a timeout, a non-JSON body or a missing key,
     * posts 102 instead. The fields are written here and read in handleMessage, and posting the
     * message after the writes keeps that order.
     */
    private void DownloadRoadFile()
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection vConn = null;
                try {
                    URL vUrl = new URL(gDownRoadUrl);
                    vConn = (HttpURLConnection) vUrl.openConnection();
                    // Up to 5 s to connect and 10 s between reads; hitting either throws and leads
                    // to message 102.
                    vConn.setConnectTimeout(5000);
                    vConn.setReadTimeout(10000);
                    vConn.connect();
                    //1.2把返回的流转换成字符
                    int vFileLength = vConn.getContentLength();
                    InputStream vInputStream = vConn.getInputStream();
                    ByteArrayOutputStream vData = new ByteArrayOutputStream();
                    byte[] vBuff = new byte[1024];
                    int vReadNum = 0, vCount = 0;
                    while (vFileLength < 0 || vCount < vFileLength) {
                        int vWant = vBuff.length;
                        if (vFileLength >= 0)
                            vWant = Math.min(vWant, vFileLength - vCount);
                        vReadNum = vInputStream.read(vBuff, 0, vWant);
                        if (vReadNum <= 0)
                            break;
                        vData.write(vBuff, 0, vReadNum);
                        vCount += vReadNum;
                    }
                    //2.按默认字符集转换为Json字符串
                    vInputStream.close();
                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    String res = new String(vData.toByteArray());
                    //3.根据Json格式，新创建一个JSON对象
                    JSONObject vRootJsonObject = new JSONObject(res);
                    // getString throws JSONException on a missing key, which sends the flow to
                    // 102. Fields already assigned stay set, and 102 overwrites only the two URLs
                    // and AppPageVersion.
                    gApiServerUrl = vRootJsonObject.getString("api");
                    gAppServerUrl = vRootJsonObject.getString("app");
                    gAppPageVersion = vRootJsonObject.getString("AppPageVersion");
                    gStartTipType = vRootJsonObject.getString("StartTipType");
                    gStartTip = vRootJsonObject.getString("StartTip");

                    mHandler.sendMessage(mHandler.obtainMessage(101));
                } catch (Exception e) {
                    mHandler.sendMessage(mHandler.obtainMessage(102));
                } finally {
                    // Runs on success and on failure, so the connection is always released.
                    if (vConn != null) vConn.disconnect();
                }
            }
        });
        thread.start();
    }

    /**
     * Built without a Looper argument during field initialisation, so it binds to the thread that
     * creates the activity (the main thread). Its code may therefore touch views and show dialogs.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101://成功读取返回数据
                    mProcessDialog.dismiss();
                    // Start tip type "0" or an empty tip skips the dialog and goes straight to
                    // AutoLogin.
                    if (gStartTipType.contentEquals("0") || gStartTip.isEmpty()) {
                        AutoLogin();
                        break;
                    }
                    gDialogType = "1";
                    ShowDialog();
                    break;
                // Config fetch failed: server URLs fall back to values from resources, the page
                // version is cleared, and the start tip is skipped entirely.
                case 102://路径文件读取失败
                    gAppPageVersion = "";

                    gApiServerUrl = getResources().getString(R.string.apiserverport);
                    gAppServerUrl = getResources().getString(R.string.appserverport);

                    mProcessDialog.dismiss();
                    AutoLogin();
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Returning to the screen always hides the password again and restores the closed-eye
        // icon.
        if (bPW_SeeFlag) {
            gPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            gPasswordIV.setImageResource(R.drawable.see_no);
            bPW_SeeFlag = false;
        }
    }

    @Override
    public void onClick(View pView) {
        int id = pView.getId();
        String vTYString = getResources().getString(R.string.TY);
        switch (id)
        {
            case R.id.im_login_password:
                if (bPW_SeeFlag) {
                    gPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    gPasswordIV.setImageResource(R.drawable.see_no);
                    bPW_SeeFlag = false;
                } else {
                    gPasswordIV.setImageResource(R.drawable.see);
                    gPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    bPW_SeeFlag = true;
                }
                break;
            case R.id.txt_login_register:
                Intent vIntent = new Intent();
                vIntent.setClass(this, WebBrowserActivityEx.class);
                vIntent.putExtra("xxly", "sys");
                // Example: gAppServerUrl + register path + "?type=hxtx&TY=" + the TY resource
                // value. The page opens in WebBrowserActivityEx with the command type in the
                // "type" extra.
                vIntent.putExtra("url", gAppServerUrl + getResources().getString(R.string.business_register_url) + "?type=hxtx" + "&TY=" + vTYString);
                vIntent.putExtra("title", getResources().getString(R.string.business_register_title));
                vIntent.putExtra("type", getResources().getString(R.string.CmdType_regist));
                startActivity(vIntent);
                break;
            case R.id.txt_login_resetpass:
                vIntent = new Intent();
                vIntent.setClass(this, WebBrowserActivityEx.class);
                vIntent.putExtra("xxly", "sys");
                // Passes the last login name as PHONE1; it is empty when no name was saved and no
                // login has been attempted.
                vIntent.putExtra("url", gAppServerUrl + getResources().getString(R.string.business_getpass_url) + "?type=hxtx" + "&PHONE1=" + gLoginName + "&TY=" + vTYString);
                vIntent.putExtra("title", getResources().getString(R.string.business_getpass_title));
                vIntent.putExtra("type", getResources().getString(R.string.CmdType_resetpass));
                startActivity(vIntent);
                break;
            case R.id.btn_login:
                // Both checks trim first, so input made only of spaces counts as empty.
                if (gUserNameEditText.getText().toString().trim().length() == 0) {
                    Toast.makeText(LoginActivity.this, "请输入账号", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (gPasswordEditText.getText().toString().trim().length() == 0) {
                    Toast.makeText(LoginActivity.this, "请输入密码！", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The length is taken before hashing, so a later AutoLogin draws the same number
                // of asterisks.
                gLoginPassLen = gPasswordEditText.getText().toString().trim().length();
                gLoginName = gUserNameEditText.getText().toString().trim();
                // Only the ComFunc.pwdMD5 result is kept and sent, never the typed password.
                gLoginPass = ComFunc.pwdMD5(gPasswordEditText.getText().toString().trim());
                Login();
                break;
        }
    }

    /**
     * Sends the command type, account, hashed password, app type and system type to gApiServerUrl
     * + System_Login through GetClassFromURLAsynctask. The callback gets the parsed USERINFO and a
     * return string. A null USERINFO means failure, and the string is then shown as the error.
     * gApiServerUrl must already be set by mHandler, which is why every path into Login starts
     * after message 101 or 102.
     */
    private void Login()
    {
        Map<String, String> vParam = new HashMap<String, String>();
        vParam.put("CmdType", getResources().getString(R.string.CmdType_Login));
        vParam.put("LoginName", gLoginName);
        vParam.put("LoginPass", gLoginPass);
        vParam.put("apptype", getResources().getString(R.string.apptype));
        vParam.put("systemtype", getResources().getString(R.string.Systemtype));

        // 执行异步
        new GetClassFromURLAsynctask<USERINFO>(LoginActivity.this, USERINFO.class,
                gApiServerUrl + getResources().getString(R.string.System_Login), new HandlerCallback<USERINFO>() {
            @Override
            public void Callback(USERINFO pUSERINFO, String pReturnValue) {
                if (pUSERINFO != null) {
                    // Kept for CheckUserinfo: "1" opens the bind page, "2" goes on to LoginOther,
                    // and any other value ends the chain.
                    gLogRet = pReturnValue;

                    // Fills the in-memory user info; in this activity it is only written to
                    // storage in LoginOther's callback.
                    gUSERINFO.setLoginName(gLoginName);
                    gUSERINFO.setLoginPass(gLoginPass);
                    gUSERINFO.setLoginPassLen(String.valueOf(gLoginPassLen));
                    gUSERINFO.setMemNum(pUSERINFO.getMemNum());
                    gUSERINFO.setSystemXZQH(pUSERINFO.getSystemXZQH());
                    gUSERINFO.setSYSTEMXZQHMS(pUSERINFO.getSYSTEMXZQHMS());
                    gUSERINFO.setOtherNum(pUSERINFO.getOtherNum());
                    gUSERINFO.setOpenUrlWeb(pUSERINFO.getOpenUrlWeb());
                    gUSERINFO.setOpenUrlApi(pUSERINFO.getOpenUrlApi());
                    gUSERINFO.setApiURL(gApiServerUrl);
                    gUSERINFO.setAppURL(gAppServerUrl);
                    gUSERINFO.setNewAppPageVersion(gAppPageVersion);
                    gUSERINFO.setNewWebVer(pUSERINFO.getNewWebVer());
                    // Stores the installed version code, not the server's version, which goes to
                    // gNewVersion.
                    gUSERINFO.setNewVersion(gVerString);

                    gMemNum = pUSERINFO.getMemNum();
                    gOtherNum = pUSERINFO.getOtherNum();
                    gOpenUrlWeb = pUSERINFO.getOpenUrlWeb();
                    gOpenUrlApi = pUSERINFO.getOpenUrlApi();
                    gNewVersion = pUSERINFO.getNewVersion();
                    gIsMust = pUSERINFO.getIsMust();
                    gDownloadURL = pUSERINFO.getDownURL();
                    gOtherPass = pUSERINFO.getOtherPass();
                    gOPTip = pUSERINFO.getOPTip();
                    gOPType = pUSERINFO.getOPType();

                    // Compares versions as integers. Example: installed 12 and server 15 show the
                    // update dialog; 15 and 15 go straight to CheckTip. A non-numeric value throws
                    // NumberFormatException.
                    int iver = Integer.parseInt(gVerString);
                    int inewver = Integer.parseInt(gNewVersion);
                    if (iver < inewver) {
                        Log.i("HXTX", "检测到新版本");
                        ShowUpdateDialog();
                    } else {
                        CheckTip();
                    }
                } else {
                    // Clearing the field on failure forces the user to type the password again.
                    gPasswordEditText.setText("");
                    Toast.makeText(LoginActivity.this, pReturnValue, Toast.LENGTH_SHORT).show();
                }
            }
        }, "正在登录中心服务器,请稍等...").execute(vParam);
    }

    /**
     * gIsMust "1" gives a dialog whose only button starts the update, so the user cannot continue
     * without updating. Any other value adds "later", which continues to CheckTip. Both update
     * buttons go through the storage permission check first.
     */
    private void ShowUpdateDialog() {
        AlertDialog dlgShowBack = new AlertDialog.Builder(this).create();
        if (gIsMust.equals("1")) {
            dlgShowBack.setTitle("软件更新");
            dlgShowBack.setMessage("您现在的版本已经无法继续使用，请立即更新！");
            // 设置确定键
            dlgShowBack.setButton(DialogInterface.BUTTON_POSITIVE, "立即更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RequestWritePermission();
                }
            });
            dlgShowBack.setCanceledOnTouchOutside(false);
            dlgShowBack.show();
        } else {
            dlgShowBack.setTitle("软件更新");
            // 设置内容
            dlgShowBack.setMessage("检测到新版本，立即更新吗？");
            // 设置确定键
            dlgShowBack.setButton(DialogInterface.BUTTON_POSITIVE, "立即更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RequestWritePermission();
                }
            });
            // 设置取消键，关闭此对话框
            dlgShowBack.setButton(DialogInterface.BUTTON_NEGATIVE, "稍后更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CheckTip();
                }
            });
            dlgShowBack.setCanceledOnTouchOutside(false);
            dlgShowBack.show();
            // getButton returns the button only after show() has built the dialog, so the colour
            // is set after show.
            Button btnNegative = dlgShowBack.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNegative.setTextColor(getResources().getColor(R.color.color_txt_font));
        }
    }

    /**
     * 动态获取内存存储权限
     */
    @SuppressLint("NewApi")
    public void RequestWritePermission() {
        // Runtime permission requests exist only from API 23; on older systems the permission is
        // granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                //申请WRITE_EXTERNAL_STORAGE权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        3);//自定义的code
            } else {
                HaveWritePermission();
            }
        } else {
            HaveWritePermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One denial shows the manual-install message and stops, and no download or CheckTip
        // follows. An empty grantResults array leaves the flag true, so the download still starts.
        boolean hasAllGranted = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                hasAllGranted = false;
                //如果没有授权，进行提示
                new AlertDialog.Builder(this).setMessage("用户没有开启写权限，无法自动升级App，请手动设置写权限并重新启动App或关闭并卸载App，手动到官网下载新的安装包并安装使用。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

                break;
            }
        }
        //授权成功
        if (hasAllGranted) {
            HaveWritePermission();
        }
    }

    /**
     * Starts AppDownload with the server version, the must-update flag and the download URL; its
     * callback continues the login chain through CheckTip.
     */
    private void HaveWritePermission() {
        AppDownload vAppDownload = new AppDownload(this, gNewVersion, gIsMust, gDownloadURL, new HandlerCallback<Object>() {
            @Override
            public void Callback(Object pResult, String pReturnValue) {
                CheckTip();
            }
        });
        vAppDownload.StartDownloadApp();
    }

    private void CheckTip()
    {
        // Operation tip type "0" or an empty tip skips the dialog; otherwise ShowDialog runs as
        // type "2", whose close button leads to CheckUserinfo or to process exit.
        if (gOPType.contentEquals("0") || gOPTip.isEmpty()) {
            CheckUserinfo();
            return;
        }
        gDialogType = "2";
        ShowDialog();
    }

    private void CheckUserinfo()
    {
        if (gLogRet.equals("1"))
            bind();
        else if (gLogRet.equals("2"))
            LoginOther();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches startActivityForResult in bind(). RESULT_OK repeats Login with
        // the same name and hashed password.
        if(requestCode == 1) {
            if(resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "重新启动");
                Login();
            }
        }
    }

    /**
     * Second sign-in, on the server given by gOpenUrlApi from the first login's reply, using the
     * QYBH/QYMM/SJH values that login returned. Success copies the extra fields, saves the user
     * info, opens TabMainActivity and finishes this activity, so Back does not return to login.
     * Failure still saves the info from the first login and offers close or unbind.
     */
    private void LoginOther()
    {
        Map<String, String> vParam = new HashMap<String, String>();
        vParam.put("CmdType", getResources().getString(R.string.CmdType_Other_Login));
        vParam.put("SJLY", getResources().getString(R.string.Other_SJLY));
        vParam.put("QYBH", gOtherNum);
        vParam.put("QYMM", gOtherPass);
        vParam.put("SJH", gLoginName);

        // 执行异步
        new GetClassFromOtherURLAsynctask<USERINFO>(LoginActivity.this, USERINFO.class,
                gOpenUrlApi + getResources().getString(R.string.Other_Login), new HandlerCallback<USERINFO>() {
            @Override
            public void Callback(USERINFO pUSERINFO, String pReturnValue) {
                if (pUSERINFO != null) {
                    gUSERINFO.setOtherName(pUSERINFO.getOtherName());
                    gUSERINFO.setDJMS(pUSERINFO.getDJMS());
                    gUSERINFO.setJXCJH(pUSERINFO.getJXCJH());
                    gUSERINFO.setOPERID(pUSERINFO.getOPERID());
                    gUSERINFO.setOPERNAME(pUSERINFO.getOPERNAME());
                    gUSERINFO.setQYPCS(pUSERINFO.getQYPCS());
                    gUSERINFO.setBBH(pUSERINFO.getBBH());
                    // Saving here is what lets the next launch auto-login with the stored name and
                    // hashed password.
                    ComFunc.SetUserInfo(LoginActivity.this, gUSERINFO);
                    Intent vIntent = new Intent();
                    vIntent.setClass(LoginActivity.this, TabMainActivity.class);
                    startActivity(vIntent);
                    finish();
                } else {
                    ComFunc.SetUserInfo(LoginActivity.this, gUSERINFO);

                    AlertDialog dlgShowBack = new AlertDialog.Builder(LoginActivity.this).create();
                    dlgShowBack.setTitle("登录失败");
                    dlgShowBack.setMessage(pReturnValue);
                    // 设置关闭键
                    dlgShowBack.setButton(DialogInterface.BUTTON_POSITIVE, "关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            gPasswordEditText.setText("");
                        }
                    });
                    // 设置解除绑定键，打开解除绑定确认框
                    dlgShowBack.setButton(DialogInterface.BUTTON_NEGATIVE, "解除绑定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            unbindDialog();
                        }
                    });
                    dlgShowBack.setCanceledOnTouchOutside(false);
                    dlgShowBack.show();
                    Button btnNegative = dlgShowBack.getButton(DialogInterface.BUTTON_NEGATIVE);
                    btnNegative.setTextColor(getResources().getColor(R.color.color_txt_font));
                }
            }
        }, "正在登录业务服务器,请稍等...").execute(vParam);
    }

    /**
     * The positive button is labelled cancel and only clears the password; the negative button
     * confirms and calls unbind(). Only the negative button is recoloured.
     */
    private void unbindDialog()
    {
        AlertDialog dlgShowBack = new AlertDialog.Builder(this).create();
        dlgShowBack.setMessage("您是否要解除企业绑定？");
        // 设置取消键，关闭此对话框并清空密码
        dlgShowBack.setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                gPasswordEditText.setText("");
            }
        });

        // 设置确定键
        dlgShowBack.setButton(DialogInterface.BUTTON_NEGATIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                unbind();
            }
        });
        // 点击对话框外部不关闭
        dlgShowBack.setCanceledOnTouchOutside(false);
        dlgShowBack.show();
        Button btnNegative = dlgShowBack.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextColor(getResources().getColor(R.color.color_txt_font));
    }

    /**
     * Builds gMemNum, gZDType and gLoginName joined by star separators, encrypts it with DESUtil,
     * and opens the bind page with it in the WX query parameter. If encryption throws, WX is sent
     * empty. Started for result with code 1, so onActivityResult can log in again afterwards.
     */
    private void bind()
    {
        Intent vIntent = new Intent();
        String vGetStr = gMemNum + "★★" + gZDType + "★★★" + gLoginName + "★";
        String vTYString = getResources().getString(R.string.TY);
        String vWX = "";
        try {
            vWX = DESUtil.encrypt(vGetStr);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        vIntent.setClass(this, WebBrowserActivityEx.class);
        vIntent.putExtra("xxly", "sys");
        vIntent.putExtra("url", gAppServerUrl + getResources().getString(R.string.business_band_url) + "?WX=" + vWX + "&TY="	+ vTYString);
        vIntent.putExtra("title", getResources().getString(R.string.business_band_title));
        vIntent.putExtra("type", getResources().getString(R.string.CmdType_band));
        startActivityForResult(vIntent, 1);
    }

    /**
     * Asks the API server to unbind, sending gMemNum and gOtherNum with empty other fields and
     * BandType1 "0". The empty progress text passed to the task is the only difference from
     * Login's call. Only the return value "1" is acted on: the password is cleared and the push
     * account is unbound. Any other value gives no feedback.
     */
    private void unbind()
    {
        Map<String, String> vParam = new HashMap<String, String>();
        vParam.put("CmdType", getResources().getString(R.string.CmdType_unband));
        vParam.put("Memnum", gMemNum);
        vParam.put("SystemType", getResources().getString(R.string.Systemtype));
        vParam.put("ZDLX", "APP");
        vParam.put("OtherNum", gOtherNum);
        vParam.put("OtherPass", "");
        vParam.put("OtherName", "");
        vParam.put("XZQH", "");
        vParam.put("BandType1", "0");
        vParam.put("Openid", "");

        // 执行异步
        new GetClassFromURLAsynctask<USERINFO>(LoginActivity.this, USERINFO.class,
                gApiServerUrl + getResources().getString(R.string.System_unband), new HandlerCallback<USERINFO>() {
            @Override
            public void Callback(USERINFO pUSERINFO, String pReturnValue) {
                if (pReturnValue.equals("1")) {
                    gPasswordEditText.setText("");
                    unBindAccount();
                    Toast.makeText(LoginActivity.this, "解除企业绑定成功！", Toast.LENGTH_SHORT).show();
                }
            }
        }, "").execute(vParam);
    }

    /**
     * 解除账号绑定
     */
    private void unBindAccount() {
        // Both outcomes are only logged, so a failed push unbind does not change what the user
        // sees.
        CloudPushService mPushService = PushServiceFactory.getCloudPushService();
        mPushService.unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.i(TAG, "unbind account success");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.i(TAG, "bind account failed.errorCode: " + errorCode
                        + ", errorMsg:" + errorMessage + "\n");
            }
        });
    }
}
