/*
 * Holds one app-wide map from activity class name to activity instance, created on the first
 * getInstance call; addActivity stores and removeActivity deletes by that name, so a second
 * instance of a class replaces the first.
 */
package com.zenbetro.facecapture;

import android.app.Activity;

import java.util.HashMap;

public class ActivityTracker {
	private static ActivityTracker instance;
	private HashMap<String, Activity> activities;

	private ActivityTracker() {
		activities = new HashMap<String, Activity>();
	}

	public static ActivityTracker getInstance() {
		if (instance == null) {
			instance = new ActivityTracker();
		}
		return instance;
	}

	public void addActivity(Activity atv) {
		System.out.println("addActivity:" + atv.getClass().getName());
		activities.put(atv.getClass().getName(), atv);
	}

	public void removeActivity(Activity activity) {
		String key = activity.getClass().getName();
		System.out.println("remove:" + key);
		activities.remove(key);
	}

}
