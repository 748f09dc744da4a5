package com.lanmerio.hxtx.model;

/**
 * Company record. The fields are public, so callers may bypass these accessors; both paths hold
 * the same value.
 */
public class QYINFO
{

	/**
	 * Every field is plain text, dates and numbers included, and none is checked or converted on
	 * set.
	 */
	public String QYMC;//企业名称
	public String QYDZ;//企业地址
	public String FRXM;//法人姓名
	public String LXDH;//联系电话
	public String SSPCS;//所属派出所
	public String LGDWDH;
	public String FRSFZH;//法人身份证号
	public String YYZZBH;//营业执照编号
	public String FRZJLBMS;//法人证件类别描述
	public String APPRQ;//申报日期
	/**
	 * @return the FRZJLBMS
	 */
	public String getFRZJLBMS()
	{
		return FRZJLBMS;
	}
	/**
	 * @param fRZJLBMS the FRZJLBMS to set
	 */
	public void setFRZJLBMS(String fRZJLBMS)
	{
		FRZJLBMS = fRZJLBMS;
	}
	/**
	 * @return the aPPRQ
	 */
	public String getAPPRQ()
	{
		return APPRQ;
	}
	/**
	 * @param aPPRQ the aPPRQ to set
	 */
	public void setAPPRQ(String aPPRQ)
	{
		APPRQ = aPPRQ;
	}
	/**
	 * @return the qYMC
	 */
	public String getQYMC()
	{
		return QYMC;
	}
	/**
	 * @param qYMC the qYMC to set
	 */
	public void setQYMC(String qYMC)
	{
		QYMC = qYMC;
	}
	/**
	 * @return the qYDZ
	 */
	public String getQYDZ()
	{
		return QYDZ;
	}
	/**
	 * @param qYDZ the qYDZ to set
	 */
	public void setQYDZ(String qYDZ)
	{
		QYDZ = qYDZ;
	}
	/**
	 * @return the fRXM
	 */
	public String getFRXM()
	{
		return FRXM;
	}
	/**
	 * @param fRXM the fRXM to set
	 */
	public void setFRXM(String fRXM)
	{
		FRXM = fRXM;
	}
	/**
	 * @return the lXDH
	 */
	public String getLXDH()
	{
		return LXDH;
	}
	/**
	 * @param lXDH the lXDH to set
	 */
	public void setLXDH(String lXDH)
	{
		LXDH = lXDH;
	}
	/**
	 * @return the sSPCS
	 */
	public String getSSPCS()
	{
		return SSPCS;
	}
	/**
	 * @param sSPCS the sSPCS to set
	 */
	public void setSSPCS(String sSPCS)
	{
		SSPCS = sSPCS;
	}
	/**
	 * @return the lGDWDH
	 */
	public String getLGDWDH()
	{
		return LGDWDH;
	}
	/**
	 * @param lGDWDH the lGDWDH to set
	 */
	public void setLGDWDH(String lGDWDH)
	{
		LGDWDH = lGDWDH;
	}
	/**
	 * @return the fRSFZH
	 */
	public String getFRSFZH()
	{
		return FRSFZH;
	}
	/**
	 * @param fRSFZH the fRSFZH to set
	 */
	public void setFRSFZH(String fRSFZH)
	{
		FRSFZH = fRSFZH;
	}
	/**
	 * @return the yYZZBH
	 */
	public String getYYZZBH()
	{
		return YYZZBH;
	}
	/**
	 * @param yYZZBH the yYZZBH to set
	 */
	public void setYYZZBH(String yYZZBH)
	{
		YYZZBH = yYZZBH;
	}
	
}
