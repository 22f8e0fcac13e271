/*
 * Orders RecentItem objects by label alone, ignoring case, for the theme list that
 * AppEntriesLoader builds.
 */
package com.dalrolia.smallapp.recentapp.setting.loader;

import com.dalrolia.smallapp.recentapp.model.RecentItem;

import java.util.Comparator;

class LabelComparator implements Comparator {
	final AppEntriesLoader loader;

	LabelComparator(AppEntriesLoader parent) {
		loader = parent;
	}

	public int compare(Object object, Object object1) {
		return compareLabels((RecentItem) object,
				(RecentItem) object1);
	}

	public int compareLabels(RecentItem appinfo, RecentItem appinfo1) {
		// Case is ignored, so "apple" sorts before "Banana".
		return appinfo.label
				.compareToIgnoreCase(appinfo1.label);
	}
}
