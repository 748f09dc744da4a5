/*
 * Fetches key/value pairs from a remote API and shows them as a two-column list. onCreate builds
 * the request parameters and starts GetClassFromOtherURLAsynctask with a callback. The callback
 * turns the returned JSON object into rows in glist and posts message 101, or posts 102 with an
 * error text. mHandler then attaches a SimpleAdapter on 101 or shows a Toast on 102. Any click
 * routed to onClick closes the screen.
 */
package com.lanmerio.hxtx;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.lanmerio.hxtx.asynctask.GetClassFromOtherURLAsynctask;
import com.lanmerio.hxtx.asynctask.HandlerCallback;
import com.lanmerio.hxtx.model.USERINFO;
import com.lanmerio.hxtx.utils.ActivityManager;
import com.lanmerio.hxtx.utils.ComFunc;
import com.lanmerio.hxtxjx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoKFActivity extends Activity implements View.OnClickListener
{
    private ListView gGuestListView;
    private String gOpenUrlApi;
    private USERINFO gUSERINFO;
    /**
     * List rows. Each map holds title, the JSON key, and info, its value, possibly shortened. The
     * callback replaces the whole list before message 101 is sent.
     */
    List<Map<String,Object>> glist;
    SimpleAdapter gAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myinfo_shfw);
        gGuestListView = (ListView) findViewById(R.id.lv_myinfo_sh);
        gUSERINFO = ComFunc.GetUserInfo(MyInfoKFActivity.this);
        gOpenUrlApi = gUSERINFO.getOpenUrlApi();
        // Starts empty so the field is not null before the request returns. The ListView gets no
        // adapter until message 101 arrives.
        glist = new ArrayList<>();
        getData();
        ActivityManager.addActivity(MyInfoKFActivity.this, "MyInfoKFActivity");
    }

    private void getData(){
        Map<String,String> vParam = new HashMap<>();
        // Request parameters are the CmdType_Other_CustomerService and Other_SJLY resource
        // strings.
        vParam.put("CmdType", getResources().getString(R.string.CmdType_Other_CustomerService));
        vParam.put("SJLY", getResources().getString(R.string.Other_SJLY));

        // Request URL is the open API base plus the Other_CustomerService path. The last argument
        // is a status string passed to the task.
        new GetClassFromOtherURLAsynctask<JSONObject>(MyInfoKFActivity.this, JSONObject.class,
                gOpenUrlApi + getResources().getString(R.string.Other_CustomerService),
                new HandlerCallback<JSONObject>() {
                    @Override
                    public void Callback(JSONObject vJsonData, String pReturnValue) {
                        if (vJsonData != null) {
                            try {
                                glist = new ArrayList<>();
                                String vKey;
                                Iterator vItr = vJsonData.keys();
                                while (vItr.hasNext()) {
                                    vKey = vItr.next() + "";
                                    // The keys ERRNUM, ERRDESC and ZXZS are skipped; every other
                                    // key becomes one row.
                                    if (!vKey.equals("ERRNUM") && !vKey.equals("ERRDESC") && !vKey.equals("ZXZS")){
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("title", vKey);
                                        String vValue = vJsonData.getString(vKey);
                                        // Values longer than 14 characters are cut. A 20-character
                                        // value shows its first 14 characters plus "...", 17 in
                                        // all, while a 14-character value is shown whole.
                                        if (vValue.length() > 14) {
                                            map.put("info", vValue.substring(0, 14) + "...");
                                        } else
                                            map.put("info", vValue);
                                        glist.add(map);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // On a parse error, the rows built so far stay in glist, but 101
                                // is never sent. No adapter is set and only the error text
                                // appears, as a Toast.
                                mHandler.sendMessage(mHandler.obtainMessage(102, e.toString()));
                                return;
                            }
                            mHandler.sendMessage(mHandler.obtainMessage(101));
                        } else {
                            // A null result takes this branch, and pReturnValue is shown as the
                            // Toast text.
                            mHandler.sendMessage(mHandler.obtainMessage(102, pReturnValue));
                        }
                    }
                },"查询客服中心信息..."
        ).execute(vParam);
    }

    @Override
    public void onClick(View pView)
    {
        // Any click, from whatever view, closes the screen.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ActivityManager.removeActivity("MyInfoKFActivity");
    }

    /**
     * Created with the default constructor while the activity is being built on the main thread,
     * so handleMessage runs there and may touch the ListView. Codes other than 101 and 102 are
     * ignored.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 101:
                    // Maps the title and info keys to the two text views of listitem_myinfo_shfw,
                    // in that order.
                    gAdapter = new SimpleAdapter(MyInfoKFActivity.this, glist, R.layout.listitem_myinfo_shfw,
                            new String[] {"title", "info"},
                            new int[] {R.id.txt_listitem_sh_name, R.id.txt_listitem_sh_value});
                    gGuestListView.setAdapter(gAdapter);
                    break;
                case 102:
                    Toast.makeText(MyInfoKFActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
}
