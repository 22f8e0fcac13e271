/*
 * Supplies the fixed back and home navigation entries of the list, each keyed by the class name of
 * a "navbar" component. The class name picks the icon in loadIcon, the long-press branch and the
 * announced message. A click launches nothing: it resets the icon's flip state and sends an
 * accessibility selection event through the clicked view. A long press announces a menu name when
 * the view is on screen, or falls back to a toast of the label.
 */
package com.dalrolia.smallapp.recentapp.model;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dalrolia.debug.Logger;
import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.FastAppSwitcher;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.adapter.RecentViewHolder;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;
import com.dalrolia.debug.ColorUtils;

public class NavItem extends RecentItem {
	public static NavItem createBackNav(Context c) {
		return new NavItem("back_nav", c.getResources().getText(R.string.back_nav).toString());
	}

	public static NavItem createHomeNav(Context c) {
		return new NavItem("home_nav", c.getResources().getText(R.string.home_nav).toString());
	}

	/**
	 * Does nothing unless the accessibility service exists and is enabled. It then sets the
	 * message as v's content description and sends a TYPE_VIEW_SELECTED event up through v's
	 * parent, so v must be attached to a parent.
	 */
	private static void announce(Context context, String message, View v) {
		AccessibilityManager manager = (AccessibilityManager) context
				.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (manager != null) {
			if (manager.isEnabled()) {
				Logger.debug("Accesibility Message Sent " + message);
				AccessibilityEvent event = AccessibilityEvent.obtain();
				v.setContentDescription(message);
				event.setSource(v);
				event.setPackageName(context.getPackageName());
				event.setEventType(AccessibilityEvent.TYPE_VIEW_SELECTED);
				v.getParent().requestSendAccessibilityEvent(v, event);
			}
		}
	}

	/**
	 * The class name given here is what loadIcon and handleLongPress compare against "home_nav"
	 * and "back_nav".
	 */
	protected NavItem(String className, String label) {
		super(new ComponentName("navbar", className), label);
	}

	@Override
	public CachedIcon loadIcon(FastAppSwitcherApp mApp) {
		CachedIcon cachedIcon = mApp.getIconCache().createDefaultThumbnail();

		Logger.debug("Navbar: " + baseIntent.getComponent().getClassName());
		int resId;
		// Any class name other than the two nav names gets the launcher icon.
		switch (baseIntent.getComponent().getClassName()) {
		case "home_nav":
			resId = R.drawable.ic_sys_home;
			break;
		case "back_nav":
			resId = R.drawable.ic_sys_back;
			break;
		default:
			resId = R.drawable.ic_launcher;
		}
		
		// The cast assumes each of these resources decodes to a bitmap drawable.
		cachedIcon.drawable = (BitmapDrawable) mApp.getResources().getDrawable(
				resId);
		SharedPreferences prefs = SettingsHelper.getPreferences(mApp);
		// With black_or_white on, the inverting filter is applied; otherwise null clears any
		// filter set earlier on this drawable.
		cachedIcon.drawable.setColorFilter(prefs.getBoolean("black_or_white", false)? ColorUtils.invertColorFilter:null);
		return cachedIcon;
	}

	@Override
	public boolean isPinned() {
		return true;
	}

	@Override
	public void onClick(View view) {
		final FastAppSwitcher context = (FastAppSwitcher) view.getContext();
		RecentViewHolder tag = (RecentViewHolder) view.getTag();
		// Undoes any rotation and hardware layer left by a flip, since no reset task runs for nav
		// items.
		tag.iconView.setRotationY(0);
		tag.iconView.setRotationX(0);
		tag.iconView.setLayerType(View.LAYER_TYPE_NONE, null);
		announce(context, baseIntent.getComponent().getClassName(), view);
	}

	@SuppressLint("InlinedApi")
	@Override
	public boolean handleLongPress(AdapterView parent, int posn) {
		Context mAppContext = parent.getContext().getApplicationContext();
		if (mAppContext != null) {
			// getChildAt takes an index among visible children, so the adapter position is shifted
			// by the first visible one; for example, posn 7 with first visible 5 gives child 2,
			// and an off-screen item gives null.
			View view = parent.getChildAt(posn
					- parent.getFirstVisiblePosition());
			// The home announcement needs API 16 or later; on older versions home falls through to
			// the final toast branch.
			if ("home_nav".equals(baseIntent.getComponent().getClassName())
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (view != null)
					announce(mAppContext, "home_menu", view);
				else
					ToastUtil.show(parent.getContext().getApplicationContext(),
							label, Toast.LENGTH_SHORT);
			} else if ("back_nav".equals(baseIntent.getComponent()
					.getClassName())) {
				if (view != null)
					announce(mAppContext, "back_menu", view);
				else
					ToastUtil.show(parent.getContext().getApplicationContext(),
							label, Toast.LENGTH_SHORT);
			} else
				ToastUtil.show(parent.getContext().getApplicationContext(),
						label, Toast.LENGTH_SHORT);
		}
		// The long press is always reported as consumed, even when no context was available.
		return true;

	}
}
