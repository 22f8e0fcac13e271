/*
 * Orders RecentItem objects for sorting. With sort key "0" they go alphabetically by subtitle plus
 * label, ignoring case. Otherwise each item is ranked by the Long stored in usageMap under its
 * flattened component name, highest first, and it falls back to the alphabetical order when both
 * values are 0.
 */
package com.dalrolia.smallapp.recentapp.util;

import android.support.v4.util.ArrayMap;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.model.RecentItem;

import java.util.Comparator;

class AppSortComparator implements Comparator {
	private final String sortKey;
	private final ArrayMap usageMap;

	AppSortComparator(String sortKey, ArrayMap usageMap) {
		this.sortKey = sortKey;
		this.usageMap = usageMap;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return this.compareApps((RecentItem) lhs, (RecentItem) rhs);
	}

	public int compareApps(RecentItem lhs, RecentItem rhs) {
		int ret = 0;
		long lv = 0, rv = 0;

		if (lhs == null || rhs == null) {
			// A null item sorts before any non-null one, and two nulls compare equal.
			return lhs == null && rhs == null ? 0 : (lhs == null ? -1 : 1);
		}

		// sort key "0" means plain alphabetical order
		if (sortKey.equals("0")) {
			ret =
					(lhs.getSubtitle() + lhs.label).compareToIgnoreCase(
							(rhs.getSubtitle() + rhs.label));
		} else {
			// A component that is absent from usageMap keeps the value 0. So lv=0 and rv=5 give
			// rv-lv>0, which returns 1 and places rhs first.
			if (usageMap.containsKey(lhs.baseIntent.getComponent().flattenToString())) {
				lv = ((Long) usageMap.get(lhs.baseIntent.getComponent().flattenToString())).longValue();
			}
			if (usageMap.containsKey(rhs.baseIntent.getComponent().flattenToString())) {
				rv = ((Long) usageMap.get(rhs.baseIntent.getComponent().flattenToString())).longValue();
			}

			// if all of them are zeroed then compare by abc
			if (lv == 0 && rv == 0) {
				ret =
						(lhs.getSubtitle() + lhs.label).compareToIgnoreCase(
								(rhs.getSubtitle() + rhs.label));
			} else {
				// highest value comes first
				ret = ((rv - lv) > 0 ? 1 : (rv - lv < 0 ? -1 : 0));
				Logger.debug("SORT: " + "lhs=" + lhs + "=" + lv + " rhs=" + rhs + "=" + rv);
			}
		}

		return ret;
	}
}
