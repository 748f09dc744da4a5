/*
 * Runs one command request off the UI thread and hands the parsed result to a callback. The map
 * given to execute names a CmdType, and GetHttpParams turns it into an ordered parameter list that
 * ends with a CheckCode. doInBackground posts that list to mUrlString, converts the XML reply to
 * JSON and lets GetClass pick the parser for the same CmdType. The parsers report status through
 * mErrorDesc, which onPostExecute passes to mHandlerCallback together with the result.
 */
package com.lanmerio.hxtx.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import com.lanmerio.hxtx.model.USERINFO;
import com.lanmerio.hxtx.utils.ComFunc;
import com.lanmerio.hxtx.utils.NetFunc;
import com.lanmerio.hxtx.view.LoadingDialog;
import com.lanmerio.hxtxjx.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * T must match what the command's parser returns: only the login parser builds an object (a
 * USERINFO), and every other command always yields null.
 */
public class GetClassFromURLAsynctask<T> extends AsyncTask<Map, Void, T>
{
	private Class<T> mTClass;
	/**
	 * Starts empty and is overwritten by every failure path and by the parsers, so it can carry
	 * status even when the result is non-null.
	 */
	private String mErrorDesc = "";
	private Activity mActivity = null;
	private String mUrlString = "";
	private List<NameValuePair> mUrlParams;// 请求参数
	private LoadingDialog mProcessDialog;
	/**
	 * Set only when the constructor showed a dialog, so onPostExecute dismisses only a dialog that
	 * this task opened.
	 */
	private boolean mShowProcessDialog = false;

	public HandlerCallback<T> mHandlerCallback;

	public GetClassFromURLAsynctask(Activity pActivity, Class<T> pTClass,
			String pUrlString, HandlerCallback<T> pHandlerCallback,
			String pLoadingTipString)
	{
		mActivity = pActivity;
		mUrlString = pUrlString;
		mHandlerCallback = pHandlerCallback;
		mTClass = pTClass;

		// The dialog is shown here, at construction time, rather than in onPreExecute; an empty
		// tip skips it, and a null tip throws NullPointerException.
		if (!pLoadingTipString.isEmpty())
		{
			GetDialog(pActivity, pLoadingTipString);
			mShowProcessDialog = true;
		}

	}

	public void GetDialog(Activity pActivity, String pTitle)
	{
		mProcessDialog = new LoadingDialog(pActivity, pTitle);
		mProcessDialog.setCanceledOnTouchOutside(false);
		mProcessDialog.show();
	}

	@Override
	protected T doInBackground(Map... params)
	{
		// When the activity is already finishing, nothing is sent and onPostExecute skips the
		// callback as well.
		if (mActivity.isFinishing())
		{
			return null;
		}
		// Only the first map is read, and it must hold CmdType plus every key that the matching
		// GetHttpParams_* method lists.
		Map vHttpMap = params[0];
		String CmdType = (String) vHttpMap.get("CmdType");
		GetHttpParams(CmdType, vHttpMap);
		String vReturnString = "";
		try
		{
			vReturnString = NetFunc.HttpPost(mUrlString, mUrlParams, mActivity);

			// HttpPost reports a failed connection with this fixed text instead of throwing, and
			// it is checked here so that text never reaches the XML converter.
			if (vReturnString.equals("disnetconnect"))
			{
				mErrorDesc = "网络连接失败，请检查网络后重试！";
				return null;
			}

			// The tags are upper-cased before the XML parse, so tag names such as HXTX and ERRNUM
			// come out upper case; values such as URLs and passwords keep their case.
			Matcher vTag = Pattern.compile("<[^>]*>").matcher(vReturnString);
			StringBuffer vXml = new StringBuffer();
			while (vTag.find())
				vTag.appendReplacement(vXml, Matcher.quoteReplacement(vTag.group().toUpperCase()));
			vTag.appendTail(vXml);
			// The reply must have an HXTX root element, and the JSON under it is what the parser
			// receives.
			JSONObject vRootJsonObject = XML.toJSONObject(
					vXml.toString()).getJSONObject("HXTX");
			if (vRootJsonObject == null)
			{
				mErrorDesc = "连接服务器异常，请检查网络！";
				return null;// 返回结点不正确，退出
			}

			return GetClass(CmdType, vRootJsonObject);
		} catch (Exception e)
		{
			mErrorDesc = "操作失败！";
			return null;
		}

	}

	@Override
	protected void onPostExecute(T result)
	{
		super.onPostExecute(result);
		// The dialog is dismissed before the finishing check, so it closes on every path.
		if (mShowProcessDialog && mProcessDialog != null)
			mProcessDialog.dismiss();

		// When the activity is finishing, the callback doesn't run.
		if (mActivity.isFinishing())
			return;

		// The result is null for every failure, for every non-login command and for a login with
		// ERRNUM 0, so callers must read ErrorDesc to tell these cases apart.
		mHandlerCallback.Callback(result, mErrorDesc);
	}

	/**
	 * Picks the request builder by comparing CmdType with string resources, and each builder
	 * replaces mUrlParams.
	 */
	private void GetHttpParams(String CmdType, Map vHttpMap)
	{
		if (CmdType.equals(mActivity
				.getString(R.string.CmdType_Login)))
		{
			GetHttpParams_Login(vHttpMap);

		}
		else if (CmdType.equals(mActivity
				.getString(R.string.CmdType_unband)))
		{
			GetHttpParams_unband(vHttpMap);
		}
		else if (CmdType.equals(mActivity
				.getString(R.string.CmdType_modipass)))
		{
			GetHttpParams_modipass(vHttpMap);
		}
	}

	private void GetHttpParams_modipass(Map vHttpMap)
	{
		// Key order fixes both the parameter order and the order in which values enter JoinValue,
		// so reordering changes CheckCode.
		String[] Keys = new String[]
		{ "MemNum", "IsPhoneLogin", "OldPass", "LoginPass" };
		String JoinValue = "";
		mUrlParams = new ArrayList<NameValuePair>();
		for (int i = 0; i < Keys.length; i++)
		{
			String vKey = Keys[i];
			String vValue = (String) vHttpMap.get(vKey);
			mUrlParams.add(new BasicNameValuePair(vKey, vValue));
			JoinValue += vValue;
		}

		String vCheckCode = ComFunc.GetCheckCode(JoinValue);

		// CheckCode is appended after the data fields, so it is the last parameter and is not part
		// of JoinValue.
		mUrlParams.add(new BasicNameValuePair("CheckCode", vCheckCode));

	}

	private void GetHttpParams_unband(Map vHttpMap)
	{

		// Map lookups are case-sensitive, so this request needs the key Memnum, whereas the
		// password request reads MemNum.
		String[] Keys = new String[]
		{ "Memnum", "SystemType", "ZDLX", "OtherNum", "OtherPass",
				"OtherName", "XZQH", "BandType1", "Openid" };
		String JoinValue = "";
		mUrlParams = new ArrayList<NameValuePair>();
		for (int i = 0; i < Keys.length; i++)
		{
			String vKey = Keys[i];
			String vValue = (String) vHttpMap.get(vKey);
			mUrlParams.add(new BasicNameValuePair(vKey, vValue));
			JoinValue += vValue;
		}

		String vCheckCode = ComFunc.GetCheckCode(JoinValue);

		mUrlParams.add(new BasicNameValuePair("CheckCode", vCheckCode));

	}

	private void GetHttpParams_startscreen(Map vHttpMap)
	{

		String[] Keys = new String[]
		{ "BillType", "ClientType", "ScreenKey" };
		String JoinValue = "";
		mUrlParams = new ArrayList<NameValuePair>();
		for (int i = 0; i < Keys.length; i++)
		{
			String vKey = Keys[i];
			String vValue = (String) vHttpMap.get(vKey);
			mUrlParams.add(new BasicNameValuePair(vKey, vValue));
			JoinValue += vValue;
		}

		String vCheckCode = ComFunc.GetCheckCode(JoinValue);

		mUrlParams.add(new BasicNameValuePair("CheckCode", vCheckCode));

	}

	/**
	 * Values are joined in key order and passed to ComFunc.GetCheckCode; for example, LoginName
	 * "u", LoginPass "p", apptype "1" and systemtype "2" give JoinValue "up12". A missing key adds
	 * the text "null" to JoinValue and a null parameter value.
	 */
	private void GetHttpParams_Login(Map vHttpMap)
	{
		String[] Keys = new String[]
		{ "LoginName", "LoginPass", "apptype", "systemtype" };
		String JoinValue = "";
		mUrlParams = new ArrayList<NameValuePair>();
		for (int i = 0; i < Keys.length; i++)
		{
			String vKey = Keys[i];
			String vValue = (String) vHttpMap.get(vKey);
			mUrlParams.add(new BasicNameValuePair(vKey, vValue));
			JoinValue += vValue;
		}

		String vCheckCode = ComFunc.GetCheckCode(JoinValue);

		mUrlParams.add(new BasicNameValuePair("CheckCode", vCheckCode));
	}

	// 按命令类型解析返回的Json
	private T GetClass(String CmdType, JSONObject vJsonObject)
	{
		if (CmdType.equals(mActivity
				.getString(R.string.CmdType_Login)))
		{
			return Json_Login(vJsonObject);

		}
		else if (CmdType.equals(mActivity
				.getString(R.string.CmdType_unband)))
		{
			return Json_unband(vJsonObject);
		}
		else if (CmdType.equals(mActivity
				.getString(R.string.CmdType_modipass)))
		{
			return Json_modipass(vJsonObject);
		}

		return null;
	}

	private T Json_modipass(JSONObject vJsonData)
	{
		try
		{
			// Always returns null: an ERRNUM of 1 or 2 replaces mErrorDesc with that digit, and
			// any other number leaves the server's ERRDESC.
			int vReturn = Integer.parseInt(vJsonData.getString("ERRNUM"));
			mErrorDesc = vJsonData.getString("ERRDESC");
			if (vReturn == 1 || vReturn == 2)
			{
				mErrorDesc = String.valueOf(vReturn);
				return null;
			}
		} catch (JSONException e)
		{
			mErrorDesc = "DATA异常！";
			return null;
		}

		return null;
	}

	private T Json_unband(JSONObject vJsonData)
	{
		try
		{
			// Always returns null: an ERRNUM of 1 sets mErrorDesc to "1", and any other number
			// keeps ERRDESC.
			int vReturn = Integer.parseInt(vJsonData.getString("ERRNUM"));
			mErrorDesc = vJsonData.getString("ERRDESC");
			if (vReturn == 1)
			{
				mErrorDesc = "1";
				return null;
			}

		} catch (JSONException e)
		{
			mErrorDesc = "DATA异常！";
			return null;
		}

		return null;

	}

	/**
	 * 安卓客户端登陆接口
	 */
	private T Json_Login(JSONObject vJsonData)
	{
		USERINFO vUserInfo;
		try
		{
			int vReturn = Integer.parseInt(vJsonData.getString("ERRNUM"));
			mErrorDesc = vJsonData.getString("ERRDESC");
			// ERRNUM 0 returns null with the server's ERRDESC as the message; any other value
			// builds a USERINFO and sets mErrorDesc to the number itself, so ERRNUM 3 gives "3".
			if (vReturn == 0)
			{
				return null;
			}
			mErrorDesc = String.valueOf(vReturn);

			vUserInfo = new USERINFO();
			// getString throws JSONException when a key is absent, so every listed tag is
			// required, and one missing tag discards the whole object.
			vUserInfo.setMemNum(vJsonData.getString("MEMNUM"));
			vUserInfo.setOtherNum(vJsonData.getString("OTHERNUM"));
			vUserInfo.setSystemXZQH(vJsonData.getString("SYSTEMXZQH"));
			vUserInfo
					.setSYSTEMXZQHMS(vJsonData.getString("SYSTEMXZQHMS"));
			vUserInfo.setNewVersion(vJsonData.getString("NEWVERSION"));
			vUserInfo.setIsMust(vJsonData.getString("ISMUST"));
			vUserInfo.setDownURL(vJsonData.getString("DOWNURL"));
			vUserInfo.setOpenUrlWeb(vJsonData.getString("OPENURL"));
			vUserInfo.setOpenUrlApi(vJsonData.getString("OPENURLAPI"));
			vUserInfo.setOtherPass(vJsonData.getString("OTHERPASS"));
			vUserInfo.setNewWebVer(vJsonData.getString("INNERPAGEVERSION"));

			vUserInfo.setOPTip(vJsonData.getString("OPTIP"));
			vUserInfo.setOPType(vJsonData.getString("OPTYPE"));

		} catch (JSONException e)
		{
			mErrorDesc = "DATA异常！";
			return null;
		}

		// The cast is unchecked, so a caller whose T is not USERINFO gets a ClassCastException
		// only where it uses the result.
		return (T) vUserInfo;
	}

}
