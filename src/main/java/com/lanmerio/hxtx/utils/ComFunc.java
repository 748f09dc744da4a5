/*
 * Holds shared helpers. The logged-in user is kept in one private SharedPreferences file, one
 * string per USERINFO field, keyed by the field's name and read and written by reflection, so
 * added fields need no code here. Other helpers build MD5 hashes and check codes, mask ID numbers,
 * compress bitmaps, fill Message objects, format today's and yesterday's dates and give the ad
 * image cache directory.
 */
package com.lanmerio.hxtx.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Message;

import com.lanmerio.hxtx.model.USERINFO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ComFunc {
	private static final String USERINFO_PREFS = "hxtx_userinfo";

	private static SharedPreferences UserPrefs(Context pContext) {
		return pContext.getSharedPreferences(USERINFO_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * 读取保存的用户信息，未保存的字段为空串
	 */
	public static USERINFO GetUserInfo(Context pContext) {
		SharedPreferences vPrefs = UserPrefs(pContext);
		USERINFO vUSERINFO = new USERINFO();
		try {
			for (Field vField : USERINFO.class.getDeclaredFields()) {
				vField.setAccessible(true);
				// Every declared field must be a String, since each gets the stored string, or ""
				// when the key is absent.
				vField.set(vUSERINFO, vPrefs.getString(vField.getName(), ""));
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return vUSERINFO;
	}

	/**
	 * 保存用户信息的全部字段
	 */
	public static void SetUserInfo(Context pContext, USERINFO pUSERINFO) {
		SharedPreferences.Editor vEditor = UserPrefs(pContext).edit();
		try {
			for (Field vField : USERINFO.class.getDeclaredFields()) {
				vField.setAccessible(true);
				Object vValue = vField.get(pUSERINFO);
				// Null fields are saved as "" so GetUserInfo reads back "" rather than null;
				// commit below writes synchronously.
				vEditor.putString(vField.getName(), vValue == null ? "" : vValue.toString());
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		vEditor.commit();
	}

	public static void SetUserInfoAliZH(Context pContext, String pAliZH) {
		// The key must equal the USERINFO field name, since GetUserInfo looks keys up by field
		// name.
		UserPrefs(pContext).edit().putString("aliZH", pAliZH).commit();
	}

	public static void SetUserInfoAdVer(Context pContext, String pAdVer) {
		UserPrefs(pContext).edit().putString("ADVer", pAdVer).commit();
	}

	public static void ClearUserInfo(Context pContext) {
		// Removes every stored key; afterwards GetUserInfo returns a user whose fields are all
		// empty strings.
		UserPrefs(pContext).edit().clear().commit();
	}

	/**
	 * 小写十六进制MD5
	 */
	public static String GetMD5(String pText) {
		try {
			byte[] vDigest = MessageDigest.getInstance("MD5").digest(pText.getBytes("UTF-8"));
			StringBuilder vHex = new StringBuilder();
			for (byte b : vDigest) {
				// The mask drops sign extension and %02x pads, e.g. byte -1 gives "ff" and 5 gives
				// "05", so the result is always 32 characters.
				vHex.append(String.format("%02x", b & 0xff));
			}
			return vHex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 校验码，与NetFunc.GetPostParameter的算法一致
	 */
	public static String GetCheckCode(String pText) {
		// MD5 of the text with a fixed suffix appended, upper-cased.
		return GetMD5(pText + "YOUR_CHECK_CODE_SALT").toUpperCase();
	}

	public static String pwdMD5(String pPassword) {
		return GetMD5(pPassword);
	}

	/**
	 * 身份证号脱敏：保留前6位和后4位
	 */
	public static String SFZJM(String pSFZ) {
		// Lengths up to 10 leave nothing between the kept first 6 and last 4 characters, so the
		// value is returned unchanged.
		if (pSFZ.length() <= 10)
			return pSFZ;
		StringBuilder vMasked = new StringBuilder(pSFZ.substring(0, 6));
		// An 18-character number becomes its first 6 characters, 8 asterisks and its last 4.
		for (int i = 6; i < pSFZ.length() - 4; i++) {
			vMasked.append('*');
		}
		return vMasked.append(pSFZ.substring(pSFZ.length() - 4)).toString();
	}

	public static byte[] GetImageBytes(Bitmap pBitmap, int pQuality, Bitmap.CompressFormat pFormat) {
		ByteArrayOutputStream vStream = new ByteArrayOutputStream();
		pBitmap.compress(pFormat, pQuality, vStream);
		return vStream.toByteArray();
	}

	public static Message GetMessage(int pWhat) {
		// Taken from the platform's message pool rather than constructed.
		Message vMessage = Message.obtain();
		vMessage.what = pWhat;
		return vMessage;
	}

	public static Message GetMessage(int pWhat, int pArg1) {
		Message vMessage = GetMessage(pWhat);
		vMessage.arg1 = pArg1;
		return vMessage;
	}

	public static Message GetMessage(int pWhat, Object pObj) {
		Message vMessage = GetMessage(pWhat);
		vMessage.obj = pObj;
		return vMessage;
	}

	public static String GetCurrentDay() {
		// Uses the device's default time zone; GetYesterday lets Calendar step across month and
		// year ends.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public static String GetYesterday() {
		Calendar vCalendar = Calendar.getInstance();
		vCalendar.add(Calendar.DATE, -1);
		return new SimpleDateFormat("yyyy-MM-dd").format(vCalendar.getTime());
	}

	/**
	 * 广告图片缓存目录
	 */
	public static File GetADImagePath(Context pContext) {
		File vDir = new File(pContext.getCacheDir(), "adimage");
		if (!vDir.exists())
			vDir.mkdirs();
		return vDir;
	}
}
