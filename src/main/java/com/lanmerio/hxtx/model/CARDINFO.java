package com.lanmerio.hxtx.model;

/**
 * Card record: the reply's JSON kept as text.
 */
public class CARDINFO
{
	private String Info;

	/**
	 * Keeps the text as given; nothing here parses or checks it.
	 */
	public void setInfo(String info)
	{
		Info = info;
	}
}
