/*
 * Lists the three scopes ALL, TOP and PREVIOUS.
 */
package com.dalrolia.smallapp.recentapp.util;

public enum RecentScope {
	ALL, TOP, PREVIOUS
}
