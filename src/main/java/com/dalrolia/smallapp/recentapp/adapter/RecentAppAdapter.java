/*
 * Backs a TwoWayView of RecentItem rows, each with an icon and a label styled by preferences: view
 * mode, vertical layout, compact mode, black-or-white text and animation speed. getView resets all
 * state a recycled row may carry and sizes and colours the row. After a data change it slides the
 * row in from its old position. It then shows a cached icon, or schedules a RecentIconTask on the
 * work handler. That task's RecentIconApplyTask calls applyIcon on the main thread only while the
 * holder's positionTag still matches. dataChanged, set by notifyDataSetChanged, gates the slide
 * animation.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolia.animation.ImageViewAnimator;
import com.dalrolia.debug.ColorUtils;
import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.task.RowLoadTask;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;
import com.dalrolia.smallapp.recentapp.util.IconCache;

import org.lucasr.twowayview.TwoWayView;

import java.lang.ref.WeakReference;
import java.util.List;

public class RecentAppAdapter extends ArrayAdapter<RecentItem> {

	/**
	 * Handler the icon tasks run on; the row's icon view is the token for every post.
	 */
	private final Handler workHandler;
	// Selects the offset added to the position tag of loaded icons
	boolean idOffsetEnabled = true;
	/**
	 * Becomes true on notifyDataSetChanged; from then on getView slides rows whose recorded
	 * position differs from their new one.
	 */
	boolean dataChanged = false;
	/**
	 * Main-looper handler that RecentIconTask posts its apply step to.
	 */
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Shows a loaded icon in the row whose holder is in rowView's tag. View modes "0" and "3" use
	 * the load-image animator pair. Other modes use flip animators, vertical or horizontal by
	 * vertical_mode. The duration is half of anim_speed, so the default 300 gives 150 ms. In those
	 * two modes an unpinned row also takes the icon's colour as background.
	 */
	public static void applyIcon(View rowView, CachedIcon item, boolean animate, boolean idOffset) {
		Context context = rowView.getContext();
        SharedPreferences sharedPref = SettingsHelper.getPreferences(context.getApplicationContext());
        String viewMode = sharedPref.getString("view_mode", "0");
        boolean verticalMode = sharedPref.getBoolean("vertical_mode", true);
        int animSpeed = sharedPref.getInt("anim_speed", 300)/2;
        
        RecentViewHolder holder = (RecentViewHolder) rowView.getTag();
        // Clearing loaderRef marks the row as having no queued load.
        holder.loaderRef = null;

		// A running animation is cancelled first, so a new one never competes with it on the same
		// view.
		if (holder.animatorRef != null) {
			final ImageViewAnimator animator = holder.animatorRef.get();
			if (animator != null) {
				animator.cancel();
				holder.animatorRef = null;
			}
		}

		Logger.log("Loading Final Icon");
		
		boolean iconOnlyMode = viewMode.equals("0") || viewMode.equals("3");
		if (animate) {
			ImageViewAnimator animatorToLaunch = new ImageViewAnimator(context, holder.iconView, holder.positionTag, item.drawable,
					iconOnlyMode?R.animator.start_load_image:(verticalMode?R.animator.delay_flip_anim_vert_in:R.animator.delay_flip_anim_horiz_in),
								iconOnlyMode?R.animator.end_load_image:(verticalMode?R.animator.flip_anim_vert_out:R.animator.flip_anim_horiz_out));
			animatorToLaunch.setDuration(animSpeed);
			holder.animatorRef = new WeakReference<ImageViewAnimator>(animatorToLaunch.start());
		} else {
			holder.iconView.setImageDrawable(item.drawable);
		}
		
		// Pinned rows keep the background colour getView gave them.
		if (!holder.pinned && iconOnlyMode) {
			rowView.setBackgroundColor(item.color);
		}
	}

	/**
	 * The list is handed to ArrayAdapter itself, so the adapter works on that list rather than a
	 * copy.
	 */
	public RecentAppAdapter(Context context, List<RecentItem> values, Handler handler) {
		super(context, R.layout.row_recent_app, values);
		this.workHandler = handler;

	}
	
	public void setIdOffsetEnabled(boolean idOffsetEnabled) {
		this.idOffsetEnabled = idOffsetEnabled;
	}


	/**
	 * Binds the holder to tag id, dropping a load queued for another tag by its icon-view token.
	 * It returns false only when a live load for this same tag is already queued, so getView posts
	 * no duplicate.
	 */
	private boolean bindTagPosition(RecentViewHolder holder, int id) {
		boolean isNewTask = true;
		if (holder.loaderRef != null) {
			RowLoadTask loader = holder.loaderRef.get();
			if (loader != null) {
				if (loader.positionTag != id) {
					workHandler.removeCallbacks(loader, holder.iconView);
				} else {
					isNewTask = false;
				}
			}
		}
		if (holder.animatorRef != null) {
			final ImageViewAnimator animator = holder.animatorRef.get();
			if (animator != null) {
				animator.cancelIfDifferent((long) id);
			}
		}
		holder.positionTag = id;
		return isNewTask;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		FastAppSwitcherApp app = (FastAppSwitcherApp) parent.getContext().getApplicationContext();
        SharedPreferences sharedPref = SettingsHelper.getPreferences(context.getApplicationContext());

        boolean isBlackOrWhite = sharedPref.getBoolean("black_or_white", false);
        boolean isVertical = sharedPref.getBoolean("vertical_mode", true);
        boolean isCompactMode = sharedPref.getBoolean("compact_mode", false);
        String viewMode = sharedPref.getString("view_mode", "0");
        
        int smallItemSize = getContext().getResources().getDimensionPixelSize(R.dimen.default_small_item_size);
        int invertedSmallItemSize = getContext().getResources().getDimensionPixelSize(R.dimen.inverted_small_item_size);

		RecentViewHolder holder;
		View rowView;
		// View modes "0" and "3" count as icon-only throughout this class.
		boolean iconOnlyMode = viewMode.equals("0") || viewMode.equals("3");

		if (convertView == null) {
			// Get a new instance of the row layout view
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.row_recent_app, parent, false);

			// Hold the view objects in an object,
			// so they don't need to be re-fetched
			holder = new RecentViewHolder();
			holder.iconView = (ImageView) rowView.findViewById(R.id.appIconPlaceHolder);
			holder.labelView = (TextView) rowView.findViewById(R.id.appLabel);
			holder.iconContainer = (RelativeLayout) rowView.findViewById(R.id.appiconContainer);

			// A fresh holder starts unpinned, with -1 for appId and positionTag and no load or
			// animation.
			holder.pinned = false;
			holder.appId = -1;
			holder.positionTag = -1;
			holder.loaderRef = null;
			holder.animatorRef = null;

			// Cache the holder for future use
			rowView.setTag(holder);

		} else {
			// Get a reused instance of the row layout view
			rowView = convertView;

		}

		// Get the holder for quick access to its composite views so we can
		// directly assign their values
		holder = (RecentViewHolder) rowView.getTag();
		RecentItem item = getItem(position);
		// The pin flag is copied from the item on every bind, since a recycled row may have held a
		// different item.
		holder.pinned = item.isPinned();
		// Rotation here, and scale, translation and alpha below, are reset because icon-only mode
		// and animations change them on recycled rows.
		rowView.setRotationY(0);

		CachedIcon thumb;
		CachedIcon loadedItem;

		IconCache iconCache = app.getIconCache();
		thumb = iconCache.createDefaultThumbnail();
		int newId;

		Logger.log("Item Current Pos: " + position + " Old Pos: " + item.position);
		// The slide runs only after a data change, for an item whose recorded earlier position
		// differs from this one. Example: old position 5, new 2 and a row height of 120 px in
		// vertical mode give delta 3 and distance 360. The row then moves from 360 px down back to
		// 0.
		if (item.position != -1 && item.position != position && dataChanged) {
	        int animSpeed = sharedPref.getInt("anim_speed", 300)/2;
			final int  delta = item.position - position;
			float distance;
			if (isVertical) {
				distance = delta * rowView.getHeight();
			} else {
				distance = delta * rowView.getWidth();
			}
			// Resetting the recorded position to -1 makes the slide happen once, not on every
			// rebind.
			item.position = -1;
			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(rowView, isVertical ? "translationY" : "translationX", new float[]{distance, 0.0f}).setDuration(animSpeed);
			objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			objectAnimator.addListener(new RowMoveAnimatorListener(this));

			objectAnimator.start();

			
		}

		
		// Post loading process to next event
		newId = position + (idOffsetEnabled?10000:100000);
		Logger.log("Loading Icon For Pos" + newId);
		// Changing the tag here makes any apply step still queued for the old tag fail its match
		// and skip.
		holder.positionTag = newId;
		holder.appId = item.id;
		holder.iconView.setScaleX(1.0f);
		holder.iconView.setScaleY(1.0f);
		holder.iconView.setTranslationX(0);
		holder.iconView.setTranslationY(0);
		holder.iconView.setRotation(0.0f);
		holder.iconView.setAlpha(1.0f);
		rowView.setAlpha(1.0f);
		holder.labelView.setVisibility(View.VISIBLE);
		holder.iconView.setImageDrawable(thumb.drawable);

		if (holder.animatorRef != null) {
			ImageViewAnimator animator = holder.animatorRef.get();

			if (animator != null) {
				animator.cancel();
				holder.animatorRef = null;
			}
		}

		int iconSize = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
		RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) holder.iconContainer.getLayoutParams();

		iconParams.width = iconSize;
		// Pinned rows, and compact rows in view mode "2", get the compact icon height; all other
		// rows get the system app icon size.
		if ((viewMode.equals("2") && isCompactMode) || holder.pinned) {
            iconParams.height = context.getResources().getDimensionPixelSize(R.dimen.compact_icon_size);
		} else {
			iconParams.height = iconSize;
		}

		TwoWayView.LayoutParams params = 
				(TwoWayView.LayoutParams) rowView.getLayoutParams();
		// Outside mode "2", the row's length along the list axis is the small size, or the
		// inverted small size in compact mode. In mode "2", vertical rows use the default item
		// size unless compact, where the pin flag picks the size. Horizontal rows pick by the pin
		// flag alone.
		if (!viewMode.equals("2")) {
			if (isVertical) {
				params.height = !isCompactMode ? smallItemSize : invertedSmallItemSize;
			} else {
				params.width = !isCompactMode ? smallItemSize : invertedSmallItemSize;
			}
		} else {
			if (isVertical) {
				params.height = !isCompactMode ? context.getResources().getDimensionPixelSize(R.dimen.default_item_size)
						: (!holder.pinned ? smallItemSize : invertedSmallItemSize);
			} else {
				params.width = !holder.pinned ? smallItemSize : invertedSmallItemSize;
			}
		}
		rowView.setLayoutParams(params);


		// The background is cleared first; pinned rows get a colour below, and applyIcon may set
		// the icon colour.
		rowView.setBackgroundResource(0);
		// Text is white in black-or-white or icon-only mode, or for a pinned row otherwise, and
		// the shadow takes the opposite colour. Example: an unpinned row with both flags off and
		// not icon-only gets black text with a white shadow.
		boolean whiteText = isBlackOrWhite || iconOnlyMode;
		whiteText = whiteText 
				|| (holder.pinned && !isBlackOrWhite);
		holder.labelView.setTextColor(whiteText ? Color.WHITE : Color.BLACK);
		holder.labelView.setShadowLayer(3.75f, 0F, 1F, whiteText ? Color.BLACK : Color.WHITE);
		// Compact mode uses the minimum font size, except in icon-only modes.
		if (!isCompactMode || iconOnlyMode) {
			holder.labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.default_font_size));
		} else {
			holder.labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.min_font_size));
		}

		holder.labelView.setSelected(true);
		// Mode "1" hides the label. The icon-only modes stretch the icon container to fill the
		// row, then shift, enlarge by 1.2 and tilt the icon by -15 degrees.
		if (viewMode.equals("1")) {
			holder.labelView.setVisibility(View.GONE);
		} else if (iconOnlyMode) {
			iconParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			iconParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			int offset = context.getResources().getDimensionPixelSize(R.dimen.label_only_icon_offset);
			holder.iconView.setTranslationX(offset);
			holder.iconView.setTranslationY(offset);
			holder.iconView.setScaleX(1.2f);
			holder.iconView.setScaleY(1.2f);
			holder.iconView.setRotation(-15.0f);
		}
		holder.labelView.setText(item.label);

		if (holder.pinned) {
			// Transparency is clamped to at least 128: a stored 60 becomes 128, while 200 stays
			// 200.
			int transLevel = sharedPref.getInt("trans_level", 128);
			transLevel = transLevel < 128 ? 128 : transLevel;
			rowView.setBackgroundColor(ColorUtils.toLightColor(transLevel, isBlackOrWhite));
		}


		// Use the cached icon when available, otherwise load it in the background
		loadedItem = iconCache.loadIcon(item, false);
		// Cache hit: bindTagPosition drops a load queued for an old tag, then applyIcon sets the
		// icon at once without animation.
		if (loadedItem != null) {
			thumb.copyFrom(loadedItem);
			bindTagPosition(holder, newId);
			Logger.log("Loading ICon from Cache");
			applyIcon(rowView, thumb, false, idOffsetEnabled);
		} else if (bindTagPosition(holder, newId)) {
			Logger.log("Loading Icon from System");
			// The 50 ms delay lets a quick rebind remove the task by token before it runs.
			final long deadlineUptimeMillis = SystemClock.uptimeMillis() + 50L;
			RecentIconTask task = new RecentIconTask(this, newId, iconCache, item, holder, rowView);
			holder.loaderRef = new WeakReference<RowLoadTask>(task);
			workHandler.postAtTime(task, holder.iconView, deadlineUptimeMillis);
		}

		return rowView;
	}

	@Override
	public void notifyDataSetChanged() {
		dataChanged = true;
		super.notifyDataSetChanged();
	}
}
