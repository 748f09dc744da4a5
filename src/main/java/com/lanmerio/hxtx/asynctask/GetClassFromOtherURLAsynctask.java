/*
 * Runs one of several enterprise and account queries against a JSON service in the background and
 * returns a typed result to a callback. The query is chosen by the CmdType entry of the map passed
 * to execute. doInBackground first builds mUrlParams through GetHttpParams, then posts them. It
 * reads ERRNUM and ERRDESC from the reply and sends the reply to a parser through GetClass. Both
 * dispatchers compare CmdType with the same string resources and must stay in step. Each parser
 * returns null for a failing code or for missing required data. onPostExecute closes the dialog
 * and, unless the activity is finishing, calls the callback with the result and mErrorDesc.
 */
package com.lanmerio.hxtx.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import com.lanmerio.hxtx.model.CARDINFO;
import com.lanmerio.hxtx.model.MESSAGEINFO;
import com.lanmerio.hxtx.model.QYINFO;
import com.lanmerio.hxtx.model.USERINFO;
import com.lanmerio.hxtx.utils.ComFunc;
import com.lanmerio.hxtx.utils.NetFunc;
import com.lanmerio.hxtx.view.LoadingDialog;
import com.lanmerio.hxtxjx.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetClassFromOtherURLAsynctask<T> extends AsyncTask<Map, Void, T> {

    private LoadingDialog mProcessDialog;
    private String mErrorDesc = "";
    /**
     * Rebuilt by whichever GetHttpParams_* method matches CmdType. It stays null when CmdType
     * matches none of them.
     */
    private List<NameValuePair> mUrlParams;
    private Activity mActivity = null;
    private String mUrlString = "";
    private Class<T> mTClass;
    /**
     * True only when the constructor got a non-empty tip and showed the dialog.
     */
    private boolean mShowProcessDialog = false;
    public HandlerCallback<T> mHandlerCallback;

    public GetClassFromOtherURLAsynctask(Activity pActivity, Class<T> pTClass, String pUrlString
            , HandlerCallback<T> pHandlerCallback, String pLoadingTipString) {
        this.mActivity = pActivity;
        this.mUrlString = pUrlString;
        this.mHandlerCallback = pHandlerCallback;
        this.mTClass = pTClass;
        if (!pLoadingTipString.isEmpty()) {
            GetDialog(pActivity, pLoadingTipString);
            mShowProcessDialog = true;
        }
    }

    public void GetDialog(Activity pActivity, String pTitle) {
        mProcessDialog = new LoadingDialog(pActivity, pTitle);
        mProcessDialog.setCanceledOnTouchOutside(false);//禁止点击外部取消
        mProcessDialog.show();
    }

    @Override
    protected T doInBackground(Map... params) {
        if (mActivity.isFinishing()) return null;
        // Only the first map is read. It must hold "CmdType" plus every key the matching request
        // builder looks up.
        Map map = params[0];
        String CmdType = (String) map.get("CmdType");//命令标志
        GetHttpParams(CmdType, map); //获取属性
        try {
            String vReturnString = NetFunc.HttpPost(mUrlString, mUrlParams, mActivity);
            if (vReturnString.equals("disnetconnect")) {
                mErrorDesc = "网络连接失败，请检查网络后重试！";
                return null;
            } else {
                JSONObject vRootJsonObject = new JSONObject(vReturnString);
                int vReturn = Integer.parseInt(vRootJsonObject.getString("ERRNUM"));
                String desc = vRootJsonObject.getString("ERRDESC");
                // The server's ERRDESC is kept even on success, so the callback receives it unless
                // a parser replaces it with its data-error text.
                mErrorDesc = desc;
                return GetClass(CmdType, vReturn, vRootJsonObject);
            }
        } catch (Exception e) {
            mErrorDesc = "操作失败！";
        }
        return null;
    }

    @Override
    protected void onPostExecute(T pResult) {
        super.onPostExecute(pResult);
        if (mShowProcessDialog && mProcessDialog != null) {
            mProcessDialog.dismiss();
        }
        if (mActivity.isFinishing()) return;
        // The callback runs on success and on failure alike; a null result marks failure, and
        // mErrorDesc carries the reason.
        mHandlerCallback.Callback(pResult, mErrorDesc);
    }

    private T GetClass(String CmdType, int vRet, JSONObject vJsonObject) {
        // A CmdType that matches no resource string gives a null result.
        if (CmdType.equals(mActivity.getString(R.string.CmdType_Other_Login))) {
            return Json_Other_Login(vRet, vJsonObject);
        } else if (CmdType.equals(mActivity.getString(R.string.CmdType_Other_EnCount))) {
            return Json_Other_EnCount(vRet, vJsonObject);
        } else if (CmdType.equals(mActivity.getString(R.string.CmdType_Other_GetEnterprise))) {
            return Json_GetEnterprise(vRet, vJsonObject);
        } else if (CmdType.equals(mActivity.getString(R.string.CmdType_Other_CustomerService))) {
            return Json_CustomerService(vRet, vJsonObject);
        } else if (CmdType.equals(mActivity.getString(R.string.CmdType_Other_Cardinfo))) {
            return Json_Cardinfo(vRet, vJsonObject);
        }
        return null;
    }

    private T Json_Cardinfo(int vRet, JSONObject vJsonData) {
        // CARDINFO receives the whole reply text, including ERRNUM and ERRDESC, not just the card
        // fields.
        if (vRet != 1) return null;
        CARDINFO vCARDINFO = new CARDINFO();
        vCARDINFO.setInfo(vJsonData.toString());
        return (T) vCARDINFO;
    }

    /***
     ***************** 方 法 名 ： Json_CustomerService()
     ***************** 功能说明 ： 获取Json-客服热线
     ***/
    private T Json_CustomerService(int vRet, JSONObject vJsonData) {
        if (vRet != 1) return null;
        // The whole root object is returned through an unchecked cast, so a caller using this
        // command must declare T as JSONObject.
        return (T) vJsonData;
    }

    /***
     ***************** 方 法 名 ： Json_GetEnterprise()
     ***************** 功能说明 ： 获取Json-工商登记信息
     ***/
    private T Json_GetEnterprise(int vRet, JSONObject vJsonData) {
        // The first block holds required fields: any missing one yields null and the data-error
        // text. If APPRQ is missing in the optional block, APPRQ is set to "" and FRZJLBMS stays
        // unset.
        QYINFO vQYINFO = new QYINFO();
        if (vRet != 1) return null;
        try {
            vQYINFO.setQYMC(vJsonData.getString("QYMC"));
            vQYINFO.setQYDZ(vJsonData.getString("QYDZ"));
            vQYINFO.setFRXM(vJsonData.getString("FRXM"));
            vQYINFO.setLXDH(vJsonData.getString("LXDH"));
            vQYINFO.setSSPCS(vJsonData.getString("SSPCS"));
            vQYINFO.setLGDWDH(vJsonData.getString("LGDWDH"));
            vQYINFO.setFRSFZH(vJsonData.getString("FRSFZH"));
            vQYINFO.setYYZZBH(vJsonData.getString("YYZZBH"));
        } catch (JSONException e) {
            mErrorDesc = "DATA异常！";
            return null;
        }
        try {
            vQYINFO.setAPPRQ(vJsonData.getString("APPRQ"));
            vQYINFO.setFRZJLBMS(vJsonData.getString("FRZJLBMS"));
        } catch (JSONException e) {
            vQYINFO.setAPPRQ("");
        }
        return (T) vQYINFO;
    }

    /***
     ***************** 方 法 名 ： Json_Other_EnCount()
     ***************** 功能说明 ： 获取Json-信息统计
     ***/
    private T Json_Other_EnCount(int vRet, JSONObject vJsonData) {
        if (vRet != 1) return null;
        MESSAGEINFO messageinfo = null;
        try {
            messageinfo = new MESSAGEINFO();
            // Integer.parseInt throws NumberFormatException, not JSONException, on a non-numeric
            // count. That escapes this catch and reaches doInBackground's catch, which sets the
            // generic failure text.
            messageinfo.setZxcl(Integer.parseInt(vJsonData.getString("ZXCL")));
            messageinfo.setJrsl(Integer.parseInt(vJsonData.getString("JRSL")));
            messageinfo.setZrsl(Integer.parseInt(vJsonData.getString("ZRSL")));
            messageinfo.setZjsl(Integer.parseInt(vJsonData.getString("ZJSL")));
            messageinfo.setZhsj(vJsonData.getString("ZHSJ"));
            messageinfo.setWdxxsl(Integer.parseInt(vJsonData.getString("WDXXSL")));
        } catch (JSONException e) {
            mErrorDesc = "DATA异常！";
            messageinfo = null;
        }
        return (T) messageinfo;
    }

    /***
     ***************** 方 法 名 ： Json_Other_Login()
     ***************** 功能说明 ： 获取Json-工商登记用户登录信息
     ***************** 参        数 ： vRet,vJsonData
     ***/
    private T Json_Other_Login(int vRet, JSONObject vJsonData) {
        USERINFO vUserinfo = new USERINFO();
        // Only codes 0 and 2 count as failure; any other code, including 1, parses the user
        // fields. On failure mErrorDesc keeps the server's ERRDESC.
        if (vRet == 0 || vRet == 2) {
            vUserinfo = null;
        } else {
            try {
                vUserinfo.setOtherName(vJsonData.getString("QYMC"));
                vUserinfo.setDJMS(vJsonData.getString("DJMS"));
                vUserinfo.setJXCJH(vJsonData.getString("JXCJH"));
                vUserinfo.setOPERID(vJsonData.getString("OPERID"));
                vUserinfo.setQYPCS(vJsonData.getString("QYPCS"));
            } catch (JSONException e) {
                mErrorDesc = "DATA异常！";
                return null;
            }
            try {
                // BBH and OPERXM are optional. If either read fails, BBH ends up as "0" and
                // OPERNAME stays unset.
                vUserinfo.setBBH(vJsonData.getString("BBH"));
                vUserinfo.setOPERNAME(vJsonData.getString("OPERXM"));
            } catch (JSONException e) {
                vUserinfo.setBBH("0");
            }
        }
        return (T) vUserinfo;
    }

    /**
     * 功能说明 ： 按命令类型生成网络请求参数
     */
    private void GetHttpParams(String CmdType, Map params) {
        // Must list the same commands, compared the same way, as GetClass, or a request would be
        // built without a matching parser.
        if (CmdType.equals(mActivity.getString(R.string.CmdType_Other_Login))) {
            GetHttpParams_Other_Login(params);
        } else if (CmdType.equals(mActivity.getString(R.string.CmdType_Other_EnCount))) {
            GetHttpParams_Other_EnCount(params);
        } else if (CmdType.equals(mActivity.getString(R.string.CmdType_Other_GetEnterprise))) {
            GetHttpParams_Other_GetEnterprise(params);
        } else if (CmdType.equals(mActivity.getString(R.string.CmdType_Other_CustomerService))) {
            GetHttpParams_Other_CustomerService(params);
        } else if (CmdType.equals(mActivity.getString(R.string.CmdType_Other_Cardinfo))) {
            GetHttpParams_Other_Cardinfo(params);
        }
    }

    /***
     ***************** 方 法 名 ： GetHttpParams_Other_CustomerService()
     ***************** 功能说明 ： 获取客服热线网络信息
     ***/
    private void GetHttpParams_Other_CustomerService(Map params) {
        // Each builder adds one parameter per key in array order, then appends JYM. JYM is made by
        // ComFunc.GetCheckCode from the values joined in that same order.
        String[] vKeys = new String[]{"SJLY"};
        //这里是获取value值，拼成字符串
        String vCheckKey = "";
        String key;
        mUrlParams = new ArrayList<NameValuePair>();
        for (int j = 0; j < vKeys.length; j++) {
            key = vKeys[j];
            String value = (String) params.get(key);
            mUrlParams.add(new BasicNameValuePair(key, value));
            vCheckKey += value;
        }
        //生成JYM校验码
        String MD5_JYM = ComFunc.GetCheckCode(vCheckKey);
        mUrlParams.add(new BasicNameValuePair("JYM", MD5_JYM));
    }

    /***
     ***************** 方 法 名 ： GetHttpParams_Other_GetEnterprise()
     ***************** 功能说明 ： 获取工商登记信息网络信息
     ***/
    private void GetHttpParams_Other_GetEnterprise(Map params) {
        // Same pattern with two keys: SJLY="01" and QYBH="A9" give the check input "01A9".
        String[] vKeys = new String[]{"SJLY", "QYBH"};
        //这里是获取value值，拼成字符串
        String vCheckKey = "";
        String key;
        mUrlParams = new ArrayList<NameValuePair>();
        for (int j = 0; j < vKeys.length; j++) {
            key = vKeys[j];
            String value = (String) params.get(key);
            mUrlParams.add(new BasicNameValuePair(key, value));
            vCheckKey += value;
        }
        //生成JYM校验码
        String MD5_JYM = ComFunc.GetCheckCode(vCheckKey);
        mUrlParams.add(new BasicNameValuePair("JYM", MD5_JYM));
    }

    /**
     * 方 法 名 ： GetHttpParams_Other_EnCount()
     * 功能说明 ： 信息统计网络信息
     */
    private void GetHttpParams_Other_EnCount(Map params) {
        // Uses the same keys and check input as the enterprise lookup; only the command that
        // selects it differs.
        String[] vKeys = new String[]{"SJLY", "QYBH"};
        //这里是获取value值，拼成字符串
        String vCheckKey = "";
        String key;
        mUrlParams = new ArrayList<NameValuePair>();
        for (int j = 0; j < vKeys.length; j++) {
            key = vKeys[j];
            String value = (String) params.get(key);
            mUrlParams.add(new BasicNameValuePair(key, value));
            vCheckKey += value;
        }
        //生成JYM校验码
        String MD5_JYM = ComFunc.GetCheckCode(vCheckKey);
        mUrlParams.add(new BasicNameValuePair("JYM", MD5_JYM));
    }

    /**
     * 方 法 名 ： GetHttpParams_Other_Login()
     * 功能说明 ： 工商登记登录网络信息
     */
    private void GetHttpParams_Other_Login(Map params) {
        // The check input joins all four values in key order. A key absent from the map adds a
        // null-valued parameter and, through string concatenation, the text "null" to the check
        // input.
        String[] vKeys = new String[]{"SJLY", "QYBH", "QYMM", "SJH"};
        //这里是获取value值，拼成字符串
        String vCheckKey = "";
        String key;
        mUrlParams = new ArrayList<NameValuePair>();
        for (int j = 0; j < vKeys.length; j++) {
            key = vKeys[j];
            String value = (String) params.get(key);
            mUrlParams.add(new BasicNameValuePair(key, value));
            vCheckKey += value;
        }
        //生成JYM校验码
        String MD5_JYM = ComFunc.GetCheckCode(vCheckKey);
        mUrlParams.add(new BasicNameValuePair("JYM", MD5_JYM));
    }

    private void GetHttpParams_Other_Cardinfo(Map params) {
        // Sends SJLY and HYKH, and the check code is built from those two values in that order.
        String[] vKeys = new String[]{"SJLY", "HYKH"};
        String vCheckKey = "";
        String key;
        mUrlParams = new ArrayList<NameValuePair>();
        for (int j = 0; j < vKeys.length; j++) {
            key = vKeys[j];
            String value = (String) params.get(key);
            mUrlParams.add(new BasicNameValuePair(key, value));
            vCheckKey += value;
        }
        String MD5_JYM = ComFunc.GetCheckCode(vCheckKey);
        mUrlParams.add(new BasicNameValuePair("JYM", MD5_JYM));
    }
}
