/*
 * Shows a menu screen of account-related rows and sends each tapped row to another screen.
 * onCreate reads the stored user info once through ComFunc.GetUserInfo, sets the title and copies
 * the needed values into fields. onClick then uses only those fields. For the lay_myinfo_kf and
 * lay_myinfo_qy rows the target depends on gBBH: at 1 or more, a WebBrowserActivityEx page is
 * opened with an encoded user string in its query; below 1, a native activity is opened. The
 * fields are filled only in onCreate, so onClick depends on it having run first.
 */
package com.lanmerio.hxtx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanmerio.hxtx.model.USERINFO;
import com.lanmerio.hxtx.utils.ActivityManager;
import com.lanmerio.hxtx.utils.ComFunc;
import com.lanmerio.hxtx.utils.DESUtil;
import com.lanmerio.hxtxjx.R;

public class MyInfoActivity extends Activity implements View.OnClickListener
{
    private TextView gtitleTextView;
    private String gMemNum;
    private String gOtherNum;
    private String gOpenUrlWeb;
    private String gOpenUrlApi;
    private String gDJMS;
    private String gJXCJH;
    private String gOPERID;
    private String gLoginName;
    private String gQYPCS;
    private String gApiServerURL;
    /**
     * Numeric form of the BBH string. It is 0 when that string is empty, and a value of at least 1
     * makes onClick choose web pages over native screens.
     */
    private int gBBH;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myinfo);

        // Single snapshot of the stored user info. The title and every g field below are copied
        // from it here and are not refreshed later in this activity.
        USERINFO gUSERINFO = ComFunc.GetUserInfo(MyInfoActivity.this);

        gtitleTextView = (TextView) findViewById(R.id.txt_my_title);
        // Title is the SYSTEMXZQHMS text followed by the app_title resource.
        gtitleTextView.setText(gUSERINFO.getSYSTEMXZQHMS() + getResources().getString(R.string.app_title));

        gMemNum = gUSERINFO.getMemNum();
        gOtherNum = gUSERINFO.getOtherNum();
        gOpenUrlWeb = gUSERINFO.getOpenUrlWeb();
        gOpenUrlApi = gUSERINFO.getOpenUrlApi();
        gDJMS = gUSERINFO.getDJMS();
        gJXCJH = gUSERINFO.getJXCJH();
        gOPERID = gUSERINFO.getOPERID();
        gLoginName = gUSERINFO.getLoginName();
        gQYPCS = gUSERINFO.getQYPCS();
        gApiServerURL = gUSERINFO.getApiURL();
        String vBBH = gUSERINFO.getBBH();
        // An empty BBH becomes 0, and "2" becomes 2. Any other non-numeric text makes
        // Integer.parseInt throw NumberFormatException, which makes onCreate fail.
        if (vBBH.isEmpty())
            gBBH = 0;
        else
            gBBH = Integer.parseInt(vBBH);
    }

    @Override
    public void onClick(View pView)
    {
        Intent vIntent = new Intent();
        // Seven parts joined with ★ in this fixed order: member number, other number, the ZDType
        // resource, DJMS, JXCJH, login name, then member number again. It is built on every click,
        // although only the kf and qy branches use it.
        String UserID = gMemNum + "★" + gOtherNum + "★" + getResources().getString(R.string.ZDType) + "★"  + gDJMS + "★"+gJXCJH +"★" + gLoginName + "★" + gMemNum;

        String TY = getResources().getString(R.string.TY);
        // Stays empty if encryption throws. The page is then still opened, with an empty WX
        // parameter.
        String WX ="";
        switch (pView.getId())
        {
            case R.id.lay_myinfo_kf:
                // At gBBH 1 or more, opens the business_kfxx_url page in WebBrowserActivityEx with
                // the xxly, url, title and type extras. Below 1, opens MyInfoKFActivity instead.
                if (gBBH >= 1){
                    try {
                        WX = DESUtil.encrypt(UserID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    vIntent.setClass(MyInfoActivity.this, WebBrowserActivityEx.class);
                    vIntent.putExtra("xxly", "sys");
                    // The URL is gOpenUrlWeb, then the page path, then ?WX= with the encrypted
                    // user string, then &TY= with the TY resource.
                    vIntent.putExtra("url", gOpenUrlWeb + getResources().getString(R.string.business_kfxx_url)+"?WX="+WX+"&TY="+TY);
                    vIntent.putExtra("title", getResources().getString(R.string.business_kfxx_title));
                    vIntent.putExtra("type", getResources().getString(R.string.CmdType_kfxx));
                }
                else
                    vIntent.setClass(MyInfoActivity.this, MyInfoKFActivity.class);
                startActivity(vIntent);
                break;
            case R.id.lay_myinfo_qy:
                // Same choice as the kf branch, using the qyxx page and falling back to
                // MyInfoQYActivity.
                if (gBBH >= 1){
                    try {
                        WX = DESUtil.encrypt(UserID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    vIntent.setClass(MyInfoActivity.this, WebBrowserActivityEx.class);
                    vIntent.putExtra("xxly", "sys");
                    vIntent.putExtra("url", gOpenUrlWeb + getResources().getString(R.string.business_qyxx_url)+"?WX="+WX+"&TY="+TY);
                    vIntent.putExtra("title", getResources().getString(R.string.business_qyxx_title));
                    vIntent.putExtra("type", getResources().getString(R.string.CmdType_qyxx));
                }
                else
                    vIntent.setClass(MyInfoActivity.this, MyInfoQYActivity.class);
                startActivity(vIntent);
                break;
            // The gr and xt rows always open native screens, whatever gBBH holds.
            case R.id.lay_myinfo_gr:
                vIntent.setClass(MyInfoActivity.this, MyInfoGRActivity.class);
                startActivity(vIntent);
                break;
            case R.id.lay_myinfo_xt:
                vIntent.setClass(MyInfoActivity.this, MyInfoXTActivity.class);
                startActivity(vIntent);
                break;
        }
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // Drops the ActivityManager entry registered under the name MyInfoActivity.
        ActivityManager.removeActivity("MyInfoActivity");

    }


}
