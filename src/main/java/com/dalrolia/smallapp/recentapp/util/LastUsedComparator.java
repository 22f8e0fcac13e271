/*
 * Orders UsageStats by getLastTimeUsed in descending order, so the most recently used entry sorts
 * first and equal times compare as 0.
 */
package com.dalrolia.smallapp.recentapp.util;

import android.app.usage.UsageStats;

import java.util.Comparator;

class LastUsedComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		return this.compareLastUsed((UsageStats) lhs, (UsageStats) rhs);
	}

	// most recently used first
	public int compareLastUsed(UsageStats lhs, UsageStats rhs) {
		return (lhs.getLastTimeUsed() > rhs.getLastTimeUsed()) ? -1 :
					(lhs.getLastTimeUsed() < rhs.getLastTimeUsed() ? 1 : 0);
	}

}
