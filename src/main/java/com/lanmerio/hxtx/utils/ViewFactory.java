/*
 * Builds a center-cropped ImageView and hands the URL to Universal Image Loader, which fills the
 * view asynchronously after it is returned.
 */
package com.lanmerio.hxtx.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ViewFactory {
	/**
	 * 显示网络图片的ImageView
	 */
	public static ImageView getImageView(Context pContext, String pUrl) {
		ImageView vImageView = new ImageView(pContext);
		vImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageLoader.getInstance().displayImage(pUrl, vImageView);
		return vImageView;
	}
}
