/*
 * A fragment that shows ad images in a ViewPager, with one indicator dot per ad laid over the
 * bottom. Callers pass the views and ads to setData after the view exists. In cycle mode the view
 * list must carry one extra copy at each end. A page change listener maps pager positions to ad
 * indexes and, once scrolling settles, jumps from a copy to its real page. An optional
 * handler-driven timer advances one page every mTime ms until the view is destroyed.
 */
package com.lanmerio.hxtx.view;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanmerio.hxtx.model.ADInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告轮播：ViewPager显示图片，下方每个广告一个指示点。
 * 循环时首尾各有一张复制页（末页在前、首页在后），滑到复制页即跳到对应的真实页。
 */
public class CycleViewPager extends Fragment {

	public interface ImageCycleViewListener {
		void onImageClick(ADInfo info, int position, View imageView);
	}

	private ViewPager mViewPager;
	private LinearLayout mIndicatorLayout;
	private List<ImageView> mViews = new ArrayList<ImageView>();
	private List<ADInfo> mInfos = new ArrayList<ADInfo>();
	private ImageCycleViewListener mListener;
	private boolean mCycle = false;
	private boolean mWheel = false;
	private int mTime = 5000;
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;
	private CycleViewPagerHandler mHandler;

	/**
	 * Reposts itself only while wheeling and with more than one page; with 4 pages it goes 1, 2,
	 * 3, and the idle jump turns 3 into 1.
	 */
	private final Runnable mWheelRunnable = new Runnable() {
		@Override
		public void run() {
			if (mWheel && mViews.size() > 1) {
				mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mViews.size(), true);
				mHandler.postDelayed(this, mTime);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mHandler = new CycleViewPagerHandler(getActivity());
		FrameLayout vRoot = new FrameLayout(getActivity());
		mViewPager = new ViewPager(getActivity());
		vRoot.addView(mViewPager, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mIndicatorLayout = new LinearLayout(getActivity());
		vRoot.addView(mIndicatorLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setIndicator(getRealIndex(position));
				// While the user drags or the pager settles, the jump waits for
				// onPageScrollStateChanged to report idle; a non-animated setCurrentItem stays
				// idle and jumps at once.
				if (mScrollState == ViewPager.SCROLL_STATE_IDLE)
					jumpFromCopy();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				mScrollState = state;
				if (state == ViewPager.SCROLL_STATE_IDLE)
					jumpFromCopy();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
		return vRoot;
	}

	public void setData(List<ImageView> views, List<ADInfo> list, ImageCycleViewListener listener) {
		mViews = views;
		mInfos = list;
		mListener = listener;
		mIndicatorLayout.removeAllViews();
		// Dots are 8 dp, e.g. 16 px at density 2, with half that as the side margin.
		int vSize = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < mInfos.size(); i++) {
			View vDot = new View(getActivity());
			LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(vSize, vSize);
			vParams.setMargins(vSize / 2, vSize, vSize / 2, vSize);
			mIndicatorLayout.addView(vDot, vParams);
		}
		for (final ImageView vView : mViews) {
			vView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the pager's current item, not the clicked view, and passes the pager
					// position rather than the ad index.
					int vPosition = mViewPager.getCurrentItem();
					mListener.onImageClick(mInfos.get(getRealIndex(vPosition)), vPosition, v);
				}
			});
		}
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(mViews.get(position));
				return mViews.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// setCycle must come before setData, since the first page depends on it.
		int vFirst = isLooping() ? 1 : 0;
		mViewPager.setCurrentItem(vFirst, false);
		setIndicator(getRealIndex(vFirst));
	}

	public void setCycle(boolean cycle) {
		mCycle = cycle;
	}

	public boolean isCycle() {
		return mCycle;
	}

	public void setWheel(boolean wheel) {
		mWheel = wheel;
		// Needs mHandler, so call only after onCreateView; removing first keeps a single pending
		// run.
		mHandler.removeCallbacks(mWheelRunnable);
		if (wheel)
			mHandler.postDelayed(mWheelRunnable, mTime);
	}

	public void setTime(int time) {
		mTime = time;
	}

	public void setIndicatorCenter() {
		FrameLayout.LayoutParams vParams = (FrameLayout.LayoutParams) mIndicatorLayout.getLayoutParams();
		vParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		mIndicatorLayout.setLayoutParams(vParams);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the timer together with the view.
		mHandler.removeCallbacks(mWheelRunnable);
	}

	// 循环且有复制页时才需要跳转（单张广告不加复制页）
	private boolean isLooping() {
		return mCycle && mViews.size() > mInfos.size();
	}

	/**
	 * With 2 ads and 4 views, position 0 maps to ad 1, 1 to 0, 2 to 1 and 3 to 0.
	 */
	private int getRealIndex(int pPosition) {
		if (!isLooping())
			return pPosition;
		if (pPosition == 0)
			return mInfos.size() - 1;
		if (pPosition == mViews.size() - 1)
			return 0;
		return pPosition - 1;
	}

	private void jumpFromCopy() {
		if (isLooping()) {
			int vPosition = mViewPager.getCurrentItem();
			// Copy 3 jumps to 0 + 1 = 1 and copy 0 jumps to 1 + 1 = 2, the real pages showing the
			// same ads.
			if (vPosition == 0 || vPosition == mViews.size() - 1)
				mViewPager.setCurrentItem(getRealIndex(vPosition) + 1, false);
		}
	}

	private void setIndicator(int pIndex) {
		for (int i = 0; i < mIndicatorLayout.getChildCount(); i++) {
			// Fresh drawables each call: the dot at the ad index is white, the rest gray.
			GradientDrawable vDot = new GradientDrawable();
			vDot.setShape(GradientDrawable.OVAL);
			vDot.setColor(i == pIndex ? Color.WHITE : Color.GRAY);
			mIndicatorLayout.getChildAt(i).setBackground(vDot);
		}
	}
}
