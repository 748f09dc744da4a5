/*
 * Fetches the main-top advertisement list for a region code in the background and hands it to a
 * callback on the UI thread. The constructor shortens the region code and may show a loading
 * dialog. doInBackground posts the bill type, region and check code, strips CDATA markers from the
 * XML reply, converts it to JSON and builds ADInfo objects through jsonObjectConvert2ADInfo.
 * onPostExecute closes the dialog and, unless the activity is finishing, passes the list and the
 * reply's BillVer to the callback. Failures only set mErrorDesc, which is logged and never reaches
 * the callback.
 */
package com.lanmerio.hxtx.asynctask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lanmerio.hxtx.model.ADInfo;
import com.lanmerio.hxtx.utils.Base64;
import com.lanmerio.hxtx.utils.ComFunc;
import com.lanmerio.hxtx.utils.NetFunc;
import com.lanmerio.hxtx.view.LoadingDialog;
import com.lanmerio.hxtxjx.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class GetADFromURLAsynctask extends AsyncTask<Void, Void, List> {

    private LoadingDialog mProcessDialog;
    private String mErrorDesc = "";
    /**
     * Holds at most four characters of the region code given to the constructor.
     */
    private String mXZQH = "";
    private String mURL = "";
    /**
     * Set from the reply's BillVer before ErrNum is checked, and passed to the callback next to
     * the list.
     */
    private String mNewADVer;
    private Activity mActivity = null;
    public HandlerCallback<List> mHandlerCallback;

    public GetADFromURLAsynctask(Activity pActivity, HandlerCallback<List> pHandlerCallback
            , String pLoadingTipString, String XZQH, String URL) {
        this.mActivity = pActivity;
        // Example: "370102" becomes "3701". The shortened value is sent as XZQH and also feeds the
        // check code, so both use the same text.
        if (XZQH.length() > 4) {
            this.mXZQH = XZQH.substring(0, 4);
        } else {
            this.mXZQH = XZQH;
        }
        this.mURL = URL;
        this.mHandlerCallback = pHandlerCallback;
        // With an empty tip no dialog is made and mProcessDialog stays null, which onPostExecute
        // checks before dismissing.
        if (!pLoadingTipString.isEmpty()) {
            GetDialog(pActivity, pLoadingTipString);
        }
    }

    public void GetDialog(Activity pActivity, String pTitle) {
        mProcessDialog = new LoadingDialog(pActivity, pTitle);
        mProcessDialog.setCanceledOnTouchOutside(false);//禁止点击外部取消
        mProcessDialog.show();
    }

    @Override
    protected List doInBackground(Void... params) {
        if (mActivity.isFinishing()) return null;

        List<NameValuePair> urlparams = new ArrayList<NameValuePair>();
        urlparams.add(new BasicNameValuePair("BillType", mActivity.getString(R.string.ad_maintop)));
        urlparams.add(new BasicNameValuePair("XZQH", mXZQH));
        // The check code input is the bill-type string followed by the shortened region, in that
        // order.
        urlparams.add(new BasicNameValuePair("CheckCode", ComFunc.GetCheckCode(mActivity.getString(R.string.ad_maintop) + mXZQH)));
        try {
            String vReturnString = NetFunc.HttpPost(mURL, urlparams, mActivity);
            // HttpPost reports a missing connection by returning this marker string instead of
            // throwing.
            if (vReturnString.equals("disnetconnect")) {
                mErrorDesc = "网络连接失败，请检查网络！";
                return null;
            }
            // Removing the CDATA markers lets XML.toJSONObject read the wrapped values as ordinary
            // element text.
            String vXmlString = vReturnString.replace("<![CDATA[", "");
            vXmlString = vXmlString.replace("]]>", "");
            JSONObject vRootJsonObject = XML.toJSONObject(vXmlString);
            vRootJsonObject = vRootJsonObject.getJSONObject("HXTX");
            // A non-numeric ErrNum or a missing ErrDesc or BillVer throws, and the catch below
            // turns it into the generic failure text.
            int vReturn = Integer.parseInt(vRootJsonObject.getString("ErrNum"));
            String desc = vRootJsonObject.getString("ErrDesc");
            mNewADVer = vRootJsonObject.getString("BillVer");
            if (vReturn == 1) {
                int rowCount = Integer.parseInt(vRootJsonObject.getString("RowCount"));
                // When ErrNum is 1 but RowCount is 0, execution falls through to return null with
                // mErrorDesc still empty, so nothing is logged and the callback is not called.
                if (rowCount > 0) {
                    JSONObject vJsonData = vRootJsonObject.getJSONObject("Data");
                    Object rowObj = vJsonData.get("Row");
                    ADInfo vAd = null;
                    List<ADInfo> ADList = new ArrayList<ADInfo>();
                    // org.json's XML conversion yields a JSONArray when Row repeats and a single
                    // JSONObject when there is only one Row, so both shapes are handled.
                    if (rowObj instanceof JSONArray) {
                        JSONArray array = (JSONArray) rowObj;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject row = array.getJSONObject(i);
                            vAd = jsonObjectConvert2ADInfo(row);
                            if (vAd != null) ADList.add(vAd);
                        }
                    } else if (rowObj instanceof JSONObject) {
                        vAd = jsonObjectConvert2ADInfo((JSONObject) rowObj);
                        if (vAd != null) ADList.add(vAd);
                    }
                    // A row that lacked a field is left out, since the converter returns null on a
                    // JSONException; the list may then be empty.
                    return ADList;
                }
            } else {
                mErrorDesc = desc;
            }
        } catch (Exception e) {
            mErrorDesc = "操作失败！";
        }
        return null;
    }

    @Override
    protected void onPostExecute(List ADList) {
        super.onPostExecute(ADList);
        // The dialog is dismissed before the finishing check so it is closed even when the
        // activity is going away.
        if (mProcessDialog != null)
            mProcessDialog.dismiss();
        // 判断activity是否销毁，如果关闭进程会出现的异常
        if (mActivity.isFinishing()) {
            return;
        }

        if (mErrorDesc.length() > 0) {
            Log.e("HXTX", mErrorDesc);
        }
        // A null list means an error or no rows, and in both cases the callback is skipped.
        if (ADList != null) {
            mHandlerCallback.Callback(ADList, mNewADVer);
        }
    }

    /**
     * JSONObject转换ADInfo
     * **/
    public static ADInfo jsonObjectConvert2ADInfo(JSONObject jsonObject) {

        ADInfo vAd = null;
        try {
            // Any missing field makes this return null rather than a partly filled ADInfo.
            vAd = new ADInfo();
            vAd.setBillIndex(jsonObject.get("BillIndex").toString());
            // ImageUrl, LinkUrl and Content arrive Base64-encoded and are decoded. BillIndex and
            // OpType are stored as received.
            String stemp = Base64.decode2str(jsonObject.get("ImageUrl").toString());
            vAd.setImageUrl(stemp);
            vAd.setOpType(jsonObject.get("OpType").toString());
            stemp = Base64.decode2str(jsonObject.get("LinkUrl").toString());
            vAd.setLinkUrl(stemp);
            stemp = Base64.decode2str(jsonObject.get("Content").toString());
            vAd.setContent(stemp);
        } catch (JSONException e) {
            e.printStackTrace();
            vAd = null;
        }
        return vAd;
    }

}
