/*
 * Orders RecentItem objects case-insensitively by subtitle followed by label, so items group by
 * subtitle first.
 */
package com.dalrolia.smallapp.recentapp.setting.loader;

import com.dalrolia.smallapp.recentapp.model.RecentItem;

import java.util.Comparator;

class AppLabelComparator implements Comparator {
	final SortedAppsLoader loader;

	AppLabelComparator(SortedAppsLoader parent) {
		loader = parent;
	}

	public int compare(Object object, Object object1) {
		return compareApps((RecentItem) object,
				(RecentItem) object1);
	}

	public int compareApps(RecentItem appinfo, RecentItem appinfo1) {
		// No separator is added, so subtitle "ab" with label "c" ties with subtitle "a" with label
		// "bc".
		String appinfoName = appinfo.getSubtitle() + appinfo.label;
		String appinfoName1 = appinfo1.getSubtitle() + appinfo1.label;
		return appinfoName.compareToIgnoreCase(appinfoName1);
	}
}
