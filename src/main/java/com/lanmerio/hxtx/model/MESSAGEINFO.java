/*
 * Holds five int values and one String, zhsj, behind plain getters and setters with no validation.
 * Unset ints read 0 and zhsj reads null.
 */
package com.lanmerio.hxtx.model;

public class MESSAGEINFO
{
	private int zxcl;
	private int jrsl;
	private int zrsl;
	private int zjsl;
	private String zhsj;
	private int wdxxsl;

	public int getZxcl()
	{
		return zxcl;
	}

	public void setZxcl(int zxcl)
	{
		this.zxcl = zxcl;
	}

	public int getJrsl()
	{
		return jrsl;
	}

	public void setJrsl(int jrsl)
	{
		this.jrsl = jrsl;
	}

	public int getZrsl()
	{
		return zrsl;
	}

	public void setZrsl(int zrsl)
	{
		this.zrsl = zrsl;
	}

	public int getZjsl()
	{
		return zjsl;
	}

	public void setZjsl(int zjsl)
	{
		this.zjsl = zjsl;
	}

	public String getZhsj()
	{
		return zhsj;
	}

	public void setZhsj(String zhsj)
	{
		this.zhsj = zhsj;
	}

	public int getWdxxsl()
	{
		return wdxxsl;
	}

	public void setWdxxsl(int wdxxsl)
	{
		this.wdxxsl = wdxxsl;
	}

}
