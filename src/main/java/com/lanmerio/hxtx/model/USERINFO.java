/*
 * Carries the account and app data that a login reply returns, as strings with plain accessors and
 * no checks. The login parser in GetClassFromURLAsynctask fills thirteen fields from the reply's
 * upper-case tags. The others, such as LoginName, LoginPass, WebVer, AppPageVersion, JXCJH and
 * OPERID, are not set there and stay null until other code sets them.
 */
package com.lanmerio.hxtx.model;

public class USERINFO
{
	private String LoginName;
	private String LoginPass;

	private String OtherName;
	/**
	 * Kept as a String like every field here, including version numbers and flags, so callers
	 * convert values themselves.
	 */
	private String loginPassLen;

	/**
	 * Filled from the MEMNUM tag, and OtherNum from OTHERNUM, by the login parser.
	 */
	private String MemNum;
	private String OtherNum;
	/**
	 * Filled from the OTHERPASS tag.
	 */
	private String OtherPass;
	private String DJMS;
	private String SystemXZQH;// 登录的所在镇街
	/**
	 * Filled from the SYSTEMXZQHMS tag, while SystemXZQH comes from SYSTEMXZQH.
	 */
	private String SYSTEMXZQHMS;

	private String ADVer;

	/**
	 * OpenUrlWeb takes the OPENURL tag and OpenUrlApi takes OPENURLAPI; field and tag names
	 * differ, so match them through the parser rather than by name.
	 */
	private String OpenUrlWeb;
	private String OpenUrlApi;

	/**
	 * NewVersion, IsMust and DownURL are filled from the NEWVERSION, ISMUST and DOWNURL tags of
	 * the login reply.
	 */
	private String NewVersion;
	private String IsMust;
	private String DownURL;
	private String QYPCS;// 企业派出所

	/**
	 * Filled from the INNERPAGEVERSION tag, not from a tag named after the field.
	 */
	private String NewWebVer;// 新的手机页版本
	private String WebVer;// 当前页面版
	private String AppPageVersion;// 当前App版本
	private String NewAppPageVersion;// 新的App版本

	/**
	 * OPTip and OPType are filled from the OPTIP and OPTYPE tags by the login parser.
	 */
	private String OPTip;
	private String OPType;

	private String JXCJH;
	private String OPERID;
	private String OPERNAME;
	private String BBH;
	private String AppURL;

	private String ApiURL;
	private String aliZH;

	public String getAliZH()
	{
		return aliZH;
	}

	public void setAliZH(String aliZH)
	{
		this.aliZH = aliZH;
	}

	public String getADVer()
	{
		return ADVer;
	}

	public void setADVer(String aDVer)
	{
		ADVer = aDVer;
	}

	public String getOPERNAME()
	{
		return OPERNAME;
	}

	public void setOPERNAME(String oPERNAME)
	{
		OPERNAME = oPERNAME;
	}

	public String getBBH()
	{
		return BBH;
	}

	public void setBBH(String bBH)
	{
		BBH = bBH;
	}

	public String getApiURL()
	{
		return ApiURL;
	}

	public void setApiURL(String apiURL)
	{
		ApiURL = apiURL;
	}

	public String getAppURL()
	{
		return AppURL;
	}

	public void setAppURL(String appURL)
	{
		AppURL = appURL;
	}

	public String getOPType()
	{
		return OPType;
	}

	public void setOPType(String oPType)
	{
		OPType = oPType;
	}

	public String getOPTip()
	{
		return OPTip;
	}

	public void setOPTip(String oPTip)
	{
		OPTip = oPTip;
	}

	public String getNewWebVer()
	{
		return NewWebVer;
	}

	public void setNewWebVer(String newWebVer)
	{
		NewWebVer = newWebVer;
	}

	public String getWebVer()
	{
		return WebVer;
	}

	public void setWebVer(String webVer)
	{
		WebVer = webVer;
	}

	public String getAppPageVersion()
	{
		return AppPageVersion;
	}

	public void setAppPageVersion(String appPageVersion)
	{
		AppPageVersion = appPageVersion;
	}

	public String getNewAppPageVersion()
	{
		return NewAppPageVersion;
	}

	public void setNewAppPageVersion(String newAppPageVersion)
	{
		NewAppPageVersion = newAppPageVersion;
	}

	public String getQYPCS()
	{
		return QYPCS;
	}

	public void setQYPCS(String qYPCS)
	{
		QYPCS = qYPCS;
	}

	public String getSYSTEMXZQHMS()
	{
		return SYSTEMXZQHMS;
	}

	public void setSYSTEMXZQHMS(String sYSTEMXZQHMS)
	{
		SYSTEMXZQHMS = sYSTEMXZQHMS;
	}

	public String getNewVersion()
	{
		return NewVersion;
	}

	public void setNewVersion(String newVersion)
	{
		NewVersion = newVersion;
	}

	public String getIsMust()
	{
		return IsMust;
	}

	public void setIsMust(String isMust)
	{
		IsMust = isMust;
	}

	public String getDownURL()
	{
		return DownURL;
	}

	public void setDownURL(String downURL)
	{
		DownURL = downURL;
	}

	public String getLoginName()
	{
		return LoginName;
	}

	public void setLoginName(String loginName)
	{
		LoginName = loginName;
	}

	public String getLoginPass()
	{
		return LoginPass;
	}

	public void setLoginPass(String loginPass)
	{
		LoginPass = loginPass;
	}

	public String getOtherName()
	{
		return OtherName;
	}

	public void setOtherName(String otherName)
	{
		OtherName = otherName;
	}

	public String getLoginPassLen()
	{
		return loginPassLen;
	}

	public void setLoginPassLen(String loginPassLen)
	{
		this.loginPassLen = loginPassLen;
	}

	public String getMemNum()
	{
		return MemNum;
	}

	public void setMemNum(String memNum)
	{
		MemNum = memNum;
	}

	public String getOtherNum()
	{
		return OtherNum;
	}

	public void setOtherNum(String otherNum)
	{
		OtherNum = otherNum;
	}

	public String getOpenUrlWeb()
	{
		return OpenUrlWeb;
	}

	public void setOpenUrlWeb(String openUrlWeb)
	{
		OpenUrlWeb = openUrlWeb;
	}

	public String getOpenUrlApi()
	{
		return OpenUrlApi;
	}

	public void setOpenUrlApi(String openUrlApi)
	{
		OpenUrlApi = openUrlApi;
	}

	public String getOtherPass()
	{
		return OtherPass;
	}

	public void setOtherPass(String otherPass)
	{
		OtherPass = otherPass;
	}

	public String getDJMS()
	{
		return DJMS;
	}

	public void setDJMS(String dJMS)
	{
		DJMS = dJMS;
	}

	public String getSystemXZQH()
	{
		return SystemXZQH;
	}

	public void setSystemXZQH(String systemXZQH)
	{
		SystemXZQH = systemXZQH;
	}

	public String getJXCJH()
	{
		return JXCJH;
	}

	public void setJXCJH(String jXCJH)
	{
		JXCJH = jXCJH;
	}

	public String getOPERID()
	{
		return OPERID;
	}

	public void setOPERID(String oPERID)
	{
		OPERID = oPERID;
	}
}
