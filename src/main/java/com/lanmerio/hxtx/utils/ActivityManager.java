/*
 * Keeps open screens in a static insertion-ordered map keyed by name so they can all be finished
 * together at logout; a second add under the same name replaces the first entry.
 */
package com.lanmerio.hxtx.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 记录打开的页面，退出登录时统一关闭
 */
public class ActivityManager {
	private static final Map<String, Activity> gActivities = new LinkedHashMap<String, Activity>();

	public static void addActivity(Activity pActivity, String pName) {
		gActivities.put(pName, pActivity);
	}

	public static void removeActivity(String pName) {
		gActivities.remove(pName);
	}

	public static void removeAllActivity() {
		// Iterates a copy of the values, so the map may change while the loop runs.
		for (Activity vActivity : new ArrayList<Activity>(gActivities.values())) {
			vActivity.finish();
		}
		gActivities.clear();
	}
}
