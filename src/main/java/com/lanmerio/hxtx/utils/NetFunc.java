/*
 * Static helpers for HTTP traffic and connectivity checks. They build form parameters from a model
 * object by reflection, with an added CheckCode, and post them with the Apache HttpClient; they
 * also fetch or load bitmaps and read a stream into a string. Both POST methods return the body on
 * status 200 and "0" on any other status. They return "disnetconnect" when a request fails inside
 * their try block or, for HttpPost, when IsConnect finds no network, and callers tell outcomes
 * apart by these strings.
 */
package com.lanmerio.hxtx.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NetFunc {
	/**
	 * 由实体字段生成提交参数，并附加校验码
	 */
	public static <T> List<NameValuePair> GetPostParameter(T pModel) {
		// Every field declared by the model's runtime class, private ones included, becomes a
		// name/value pair, with null stored as an empty string; inherited fields are not included.
		List<NameValuePair> vReturnList = new ArrayList<NameValuePair>();
		try {
			String vFieldName = "";
			Object vFieldValue = null;
			String vCheckCodeStr = "";
			Class<?> vModelClass = pModel.getClass();
			Field[] vFields = vModelClass.getDeclaredFields();
			for (Field vField : vFields) {
				vFieldName = vField.getName();
				vField.setAccessible(true);
				vFieldValue = vField.get(pModel);
				vReturnList.add(new BasicNameValuePair(vFieldName,
						vFieldValue == null ? "" : vFieldValue.toString()));
				// The check string joins the same values in the same order, e.g. fields a="1",
				// b=null, c=2 give "12".
				vCheckCodeStr += vFieldValue == null ? "" : vFieldValue
						.toString();
			}
			// A fixed suffix is appended before ComFunc.GetMD5, and the upper-cased result is sent
			// as CheckCode.
			vReturnList.add(new BasicNameValuePair("CheckCode", ComFunc
					.GetMD5(
							vCheckCodeStr + "YOUR_CHECK_CODE_SALT").toUpperCase()));
			return vReturnList;
		} catch (Exception ex) {
			// If reflection fails midway, the pairs gathered so far are returned without a
			// CheckCode.
			return vReturnList;
		}
	}
	/**
	 * Returns null when the URL is invalid, connecting takes over 5 s, a read stalls over 10 s or
	 * the data is not a decodable image; errors are only printed.
	 */
	public static Bitmap getHttpBitmap(String url){
		URL myFileUrl = null;
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		try {
			myFileUrl = new URL(url);
			conn = (HttpURLConnection)myFileUrl.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) conn.disconnect();
		}
		return bitmap;
	}
	public static Bitmap getLocalBitmap(String url) {
	     // Takes a file path rather than a URL; try-with-resources closes the stream, and a
	     // missing file yields null.
	     try (FileInputStream fis = new FileInputStream(url)) {
	          return BitmapFactory.decodeStream(fis);
	     } catch (IOException e) {
	          e.printStackTrace();
	          return null;
	     }
}
	/**
	 * 不检测网络直接提交
	 */
	public static String SingleHttpPost(String pUrl,List<NameValuePair> pParams,Context pContext) throws Exception
	{
		HttpClient vHttpclient = new DefaultHttpClient();
		// The URL is parsed before the try, so a malformed pUrl throws to the caller instead of
		// yielding "disnetconnect".
		HttpPost vHttppost = new HttpPost(new URL(pUrl).toURI());
		String vResponse = "disnetconnect";
		try {
			vHttppost.setEntity(new UrlEncodedFormEntity(pParams, HTTP.UTF_8));
			HttpResponse httpResponse = vHttpclient.execute(vHttppost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				vResponse = EntityUtils.toString(httpResponse
						.getEntity());
			} else {
				vResponse = "0";
			}
		} catch (Exception ex) {		
			return vResponse;
		} finally {
			// The client is shut down after every call, whatever the outcome, so none is reused
			// across requests.
			vHttpclient.getConnectionManager().shutdown();
		}
		return vResponse;
	}
	/**
	 * postMethod
	 */
	public static String HttpPost(String pUrl,List<NameValuePair> pParams,Context pContext) throws Exception
	{
		// Posts only when IsConnect finds an active connected network; otherwise no client is
		// created.
		if (IsConnect(pContext)) {
			HttpClient vHttpclient = new DefaultHttpClient();
			// 3 * 60 * 1000 = 180000 ms, used for both the connect and the socket read timeout.
			vHttpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3 * 60 * 1000);  
			vHttpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 3 * 60 * 1000); 
			String vResponse = "disnetconnect";
			try {
				// Here the URL is parsed inside the try, so an invalid one ends in "disnetconnect"
				// instead of an exception.
				HttpPost vHttppost = new HttpPost(pUrl);
				vHttppost.setEntity(new UrlEncodedFormEntity(pParams, HTTP.UTF_8));
				HttpResponse httpResponse = vHttpclient.execute(vHttppost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					vResponse = EntityUtils.toString(httpResponse
							.getEntity());
				} else {
					vResponse = "0";
				}
			} catch (Exception ex) {		
				return vResponse;
			} finally {
				vHttpclient.getConnectionManager().shutdown();
			}
			return vResponse;
		} else {
			return "disnetconnect";
		}
	} 
	/**
	 * 检测网络连接
	 */
	public static boolean IsConnect(Context pContext) {
		try {
			ConnectivityManager vConnectivity = (ConnectivityManager) pContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		
			// A missing connectivity service, an exception or any failing check below all count as
			// offline.
			if (vConnectivity == null) {
				return false;
			} else {
				NetworkInfo vInfo = vConnectivity.getActiveNetworkInfo();
				// Online means an active network exists and reports both isConnected and the
				// CONNECTED state.
				if (vInfo == null || !vInfo.isConnected()
						|| vInfo.getState() != NetworkInfo.State.CONNECTED) {
					return false;
				} else {
					return true;
				}
			}
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * 检测网络连接
	 */
	@SuppressLint("NewApi")
	public static boolean IsConnectDialog(final Context pContext) {
		// Uses the same test as IsConnect, but when offline it also shows a dialog. The dialog's
		// button opens the system wireless settings.
		try {
			ConnectivityManager vConnectivity = (ConnectivityManager) pContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		
			if (vConnectivity == null) {
				return false;
			} else {
				NetworkInfo vInfo = vConnectivity.getActiveNetworkInfo();
				if (vInfo == null || !vInfo.isConnected()
						|| vInfo.getState() != NetworkInfo.State.CONNECTED) {
					AlertDialog.Builder vBuilder = new AlertDialog.Builder(
							pContext, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle("\u00fb\ufffd\u043f\ufffd\ufffd\u00f5\ufffd\ufffd\ufffd\ufffd\ufffd")
							.setMessage("\ufffd\ubfea\ufffd\ufffdGPRS\ufffd\ufffdWIFI\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")
							;
					vBuilder.setPositiveButton(
							"\u0237\ufffd\ufffd",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface pDialog,
													int pWhichButton) {
									Intent vIntent = new Intent(
											Settings.ACTION_WIRELESS_SETTINGS);
									pContext.startActivity(vIntent);
								}
							}).create();
					// show() builds and displays a dialog from the builder, so this method must
					// run on a thread that can show UI.
					vBuilder.show();
					// Returns at once without waiting for the user, so the caller sees false even
					// if the network is enabled from the dialog.
					return false;
				} 
			}
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
	/**
	 * 解析读取流
	 * 
	 * @param pInStream
	 * @return
	 * @throws IOException
	 */
	public static String Read(InputStream pInStream) throws IOException {
		// Reads 1024-byte chunks until end of stream; the caller's stream is left open.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = pInStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		// The bytes are decoded with the platform default charset.
		return new String(outStream.toByteArray());
	}

}
