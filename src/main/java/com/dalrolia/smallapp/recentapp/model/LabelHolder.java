/*
 * Plain mutable holder for a single public label string, nothing more.
 */
package com.dalrolia.smallapp.recentapp.model;

public class LabelHolder {
	public String label;
}
