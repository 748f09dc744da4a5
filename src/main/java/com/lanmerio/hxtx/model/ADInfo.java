/*
 * Holds one entry's index, image URL, operation type, link, text content and download flag. It has
 * only getters and setters with no checks, so each field starts null, or false for CanDownload,
 * until it is set.
 */
package com.lanmerio.hxtx.model;

public class ADInfo
{

	private String BillIndex;
	private String ImageUrl;

	private String OpType;
	private String LinkUrl;
	private String Content;

	private boolean CanDownload;

	public String getBillIndex()
	{
		return BillIndex;
	}

	public void setBillIndex(String billIndex)
	{
		BillIndex = billIndex;
	}

	public String getImageUrl()
	{
		return ImageUrl;
	}

	public void setImageUrl(String imageUrl)
	{
		ImageUrl = imageUrl;
	}

	public String getOpType()
	{
		return OpType;
	}

	public void setOpType(String opType)
	{
		OpType = opType;
	}

	public String getLinkUrl()
	{
		return LinkUrl;
	}

	public void setLinkUrl(String linkUrl)
	{
		LinkUrl = linkUrl;
	}

	public String getContent()
	{
		return Content;
	}

	public void setContent(String content)
	{
		Content = content;
	}

	public boolean isCanDownload()
	{
		return CanDownload;
	}

	public void setCanDownload(boolean canDownload)
	{
		CanDownload = canDownload;
	}

}
