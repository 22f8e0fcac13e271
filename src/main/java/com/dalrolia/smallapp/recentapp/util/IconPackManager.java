/*
 * Loads an external icon pack and supplies themed icons for app components. setIconPack selects
 * the pack and restores per-component entries, the scale factor and background names from two
 * cache files plus the CustomIconDao database. If that fails, it parses the pack's appfilter XML
 * and rewrites the files. getIconForComponent uses a component's entry, or wraps the app's own
 * icon over a randomly chosen background and saves that pick. Drawables are decoded from the
 * pack's Resources into an LRU cache with a name-to-id map, and setIconPack must run first because
 * these calls use iconPackComponent.
 */
package com.dalrolia.smallapp.recentapp.util;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.util.LruCache;
import android.view.Gravity;
import android.widget.Toast;

import com.dalrolia.debug.BitmapUtils;
import com.dalrolia.debug.Logger;
import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.database.CustomIconDao;
import com.dalrolia.smallapp.recentapp.database.CustomIconEntry;
import com.dalrolia.smallapp.recentapp.model.LabelHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IconPackManager {

	private final Context context;

	/**
	 * Maps a drawable name to its resource id in the pack. It is filled on the first successful
	 * decode, so later misses in iconCache can skip getIdentifier.
	 */
	private final HashMap idCache;
	/**
	 * Holds decoded BitmapDrawables by drawable name, limited in kilobytes through BitmapCache.
	 */
	private final LruCache iconCache;

	/**
	 * Holds the pack's Resources weakly, and getIconPackResources reloads them from PackageManager
	 * once they are collected.
	 */
	private WeakReference resourcesRef;
	/**
	 * Holds the img* attribute values of iconback tags. getIconForComponent needs at least one of
	 * them to theme an app that has no entry.
	 */
	private final ArrayList backgroundNames;
	private ComponentName iconPackComponent;
	/**
	 * Scales bitmap icons in wrapIcon. It is read from the pack's scale tag or from the first line
	 * of the extra cache file, and reset returns it to 1.
	 */
	private float scaleFactor = 1;
	/**
	 * Holds per-component entries keyed by flattened component name, filled from appfilter, the
	 * database and the cache file.
	 */
	private final ArrayMap iconEntries;

	/**
	 * Deletes the children depth first and returns false at the first failure, so a directory is
	 * only deleted once it is empty.
	 */
	private static boolean deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
			String[] cFile = fileOrDirectory.list();
			int i = 0;
			for (i = 0; i < cFile.length; i++) {
				if (!deleteRecursive(new File(fileOrDirectory, cFile[i])))
					return false;
			}
		}
		return fileOrDirectory.delete();
	}

	/**
	 * Names the cache file after the pack activity's label with all whitespace removed: a label
	 * "My Icons" gives "MyIcons", or "MyIcons_extra" for the extra file. Two packs with the same
	 * label therefore use the same files.
	 */
	private static File getRecordFile(IconPackManager manager, boolean extra) throws NameNotFoundException {
		PackageManager pm = manager.context.getPackageManager();
		ActivityInfo icpInfo = pm.getActivityInfo(manager.iconPackComponent, PackageManager.GET_ACTIVITIES);
		return new File(manager.context.getCacheDir(), icpInfo.loadLabel(pm).toString().replaceAll("\\s+", "") + (extra ? "_extra" : ""));
	}

	public IconPackManager(FastAppSwitcherApp context) {
		this.context = context;
		this.backgroundNames = new ArrayList();
		this.iconEntries = new ArrayMap();
		// Takes the maximum heap in KB, and a quarter of it becomes the cache budget. For example,
		// a 256 MB heap gives 262144 KB and a 65536 KB cache.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 4;
		this.iconCache = new BitmapCache(this, cacheSize);
		this.idCache = new HashMap();
		// Starts empty so that the first getIconPackResources call loads the Resources.
		this.resourcesRef = new WeakReference(null);
	}

	/**
	 * Walks the pack's appfilter XML. An item tag maps a component to a drawable only if the
	 * component parses and its package is installed. An iconback tag adds each img* attribute as a
	 * background name, and a scale tag sets the factor from its first attribute, with 1.0 as the
	 * default.
	 */
	private void parseAppFilter(Resources res) throws IOException, XmlPullParserException {
		XmlResourceParser parser = res.getXml(res.getIdentifier("appfilter", "xml", iconPackComponent.getPackageName()));
		int eventType;
		String tag;

		loop: while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					Logger.debug("MML: " + tag);

					// Check for <item> tag
					if (tag.equals("item")) {

						String fullComponentName = parser.getAttributeValue(null, "component");
						String drawableName = parser.getAttributeValue(null, "drawable");

						Logger.debug("MML: toString Component: " + fullComponentName);

						ComponentName objComponent = RecentAppsUtil.parseComponentName(fullComponentName);

						if (objComponent == null) {
							// continue loop moves straight on to the next parser event.
							continue loop;
						}

						if (!RecentAppsUtil.isPackageInstalled(context, objComponent)) {
							continue loop;
						}

						Logger.debug("MML: Created " + objComponent.flattenToString());
						// Stores in memory only, without force, so an entry already loaded from
						// the database is kept over the pack's own mapping.
						saveRecord(objComponent, drawableName, false, false, false);

					} else if ((tag.equals("iconback"))) {
						int count = parser.getAttributeCount();
						for (int a = 0; a < count; a++) {
							if (parser.getAttributeName(a).startsWith("img")) {
								backgroundNames.add(parser.getAttributeValue(a));
							}
						}
					} else if (tag.equals("scale")) {
						scaleFactor = parser.getAttributeFloatValue(0, 1.0f);
						Logger.debug("Scale Factor:" + scaleFactor);
					}
			}
		}
		parser.close();
	}

	/**
	 * Clears all per-pack state, including both caches, before a different pack is loaded.
	 */
	private void reset() {
		backgroundNames.clear();
		iconEntries.clear();
		idCache.clear();
		scaleFactor = 1.0f;
		iconCache.evictAll();
	}

	/**
	 * Removes this component's database row under the current pack and drops its in-memory entry.
	 * When no row exists nothing changes, even if an in-memory entry is present.
	 */
	public void deleteRecord(ComponentName component) {
		CustomIconDao dao = CustomIconDao.create(context);
		CustomIconEntry entry = dao.findEntry(component, iconPackComponent);

		synchronized (dao) {
			if (entry != null) {
				dao.delete(entry);
				// remove from local repository

				iconEntries.remove(component.flattenToString());
			}
		}
	}

	/**
	 * Puts the app icon on the icon_base layer and the background on the icon_pack_back layer. A
	 * LayerDrawable icon is changed in place. A bitmap icon is scaled by scaleFactor and centered,
	 * so 96 px at 0.8 becomes Math.round(76.8) = 77 px.
	 */
	private LayerDrawable wrapIcon(Drawable defaultIcon, BitmapDrawable background) {
		Resources baseRes = context.getResources();
		LayerDrawable iconDrawable = null;
		if (defaultIcon instanceof LayerDrawable) {
			iconDrawable = (LayerDrawable) defaultIcon;
		} else if (defaultIcon instanceof BitmapDrawable) {
			iconDrawable = (LayerDrawable) baseRes.getDrawable(R.drawable.icon_pack_base);
			final Bitmap b = ((BitmapDrawable) defaultIcon).getBitmap();

			BitmapDrawable bd =
					new BitmapDrawable(baseRes, Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * scaleFactor),
							Math.round(b.getHeight() * scaleFactor), false));
			bd.setGravity(Gravity.CENTER);

			iconDrawable.setDrawableByLayerId(R.id.icon_base, bd);
		} else {
			iconDrawable = (LayerDrawable) baseRes.getDrawable(R.drawable.icon_pack_base);
			iconDrawable.setDrawableByLayerId(R.id.icon_base, defaultIcon);
		}

		// Without a background, the back layer of the base drawable stays as it is.
		if (background != null) {
			iconDrawable.setDrawableByLayerId(R.id.icon_pack_back, background);
		}

		return iconDrawable;
	}

	/**
	 * Returns the drawable attribute of every item tag in the pack's drawable XML as labels, in
	 * document order. It uses only the given Resources and iconPackComponent, not the caches.
	 */
	public ArrayList loadDrawableList(Resources res) throws IOException, XmlPullParserException {
		String tag;
		ArrayList<LabelHolder> ret = new ArrayList<LabelHolder>();

		XmlResourceParser parser = res.getXml(res.getIdentifier("drawable", "xml", iconPackComponent.getPackageName()));
		int eventType;
		while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					Logger.debug("REML: " + tag);

					// Check for <item> tag
					if (tag.equals("item")) {

						String drawableName = parser.getAttributeValue(null, "drawable");
						LabelHolder item = new LabelHolder();
						item.label = drawableName;
						ret.add(item);

					}
			}
		}
		parser.close();

		return ret;
	}

	@SuppressLint("NewApi")
	public BitmapDrawable getIconDrawable(String name, boolean inflate) {
		BitmapDrawable bd = null;

		if (name != null) {
			bd = (BitmapDrawable) iconCache.get(name);

			if (bd == null && inflate) {

				try {
					Integer id = 0;
					Resources ipRes = getIconPackResources();
					// A cached id skips getIdentifier, which returns 0 when the pack has no
					// drawable of that name.
					if ((id = (Integer) idCache.get(name)) == null) {
						Logger.debug("ICREAD: Searching by Identifier");
						// Then lookup the drawable by package and name
						id = ipRes.getIdentifier(name, "drawable", iconPackComponent.getPackageName());
					} else {
						Logger.debug("ICREAD: Searching by Integer. Curent Size " + idCache.size());
					}

					// Check if we have the drawable
					if (id == 0)
						throw new NameNotFoundException("ID is not found");

					final int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);

					// Both caches are filled only after a nonzero id, so an unknown name is looked
					// up again on every call.
					idCache.put(name, id);
					bd = new BitmapDrawable(context.getResources(), BitmapUtils.decodeSampledResource(ipRes, id, size, size));
					iconCache.put(name, bd);
				} catch (NameNotFoundException e) {
					// A missing pack or drawable is printed, and bd stays null.
					e.printStackTrace();
				}

			}
		}

		return bd;
	}

	@SuppressLint("NewApi")
	public Drawable getIconForComponent(ComponentName component, Drawable defaultIcon) {
		Drawable iconDrawable = null;

		try {

			String key = component.flattenToString();
			CustomIconEntry iconEntry = (CustomIconEntry) iconEntries.get(key);

			if (iconEntry != null) {
				Logger.debug("MML: Custom Drawable found " + component.flattenToString());
				// Column 3 holds the drawable name. Column 4 is 1 when that drawable is a
				// background to wrap the app icon with; otherwise the drawable replaces the icon.
				String storedIconName = (String) iconEntry.getColumnValue(3);
				boolean isBacked = ((Integer) iconEntry.getColumnValue(4) == 1);
				if (isBacked) {
					Logger.debug("MML:" + component.flattenToString() + " Using backed icon " + storedIconName);
					iconDrawable = wrapIcon(defaultIcon, getIconDrawable(storedIconName, true));
				} else {
					Logger.debug("MML:" + component.flattenToString() + " use saved");
					iconDrawable = getIconDrawable(storedIconName, true);
				}

			} else {
				Logger.debug("MML: Custom Drawable Not found " + component.flattenToString());

				if (backgroundNames.size() == 0) {
					return null;
				}

				// Picks an index from 0 to size-1. For example, 3 names and a random value of 0.7
				// give floor(2.1) = 2.
				int iconIndex = (int) Math.floor((Math.random() * backgroundNames.size()));
				Logger.debug("MML: " + component.flattenToString() + " Randomize Background: " + iconIndex + "of" + backgroundNames.size());
				iconDrawable = wrapIcon(defaultIcon, getIconDrawable((String) backgroundNames.get(iconIndex), true));

				// Force and writeDb keep the pick in memory and the database, so later calls take
				// the custom entry branch instead of picking again.
				saveRecord(component, (String) backgroundNames.get(iconIndex), true, true, true);
			}

		} catch (Exception e) {
			Logger.debug("Icon Pack Operation unsuccessful");
			e.printStackTrace();
		}

		return iconDrawable;
	}

	/**
	 * Throws NameNotFoundException when the pack's package is not installed.
	 */
	public Resources getIconPackResources() throws NameNotFoundException {
		Resources res = (Resources) resourcesRef.get();

		if (res == null) {
			final PackageManager pm = context.getPackageManager();
			res = pm.getResourcesForApplication(iconPackComponent.getPackageName());
			resourcesRef = new WeakReference(res);
		}

		return res;
	}

	/**
	 * Reads the main file as one CustomIconEntry per line and skips lines that fail to parse, then
	 * reads the extra file. A missing file throws before iconEntries is cleared, and setIconPack
	 * takes that as the cue to load from the APK.
	 */
	private void readCache() throws NameNotFoundException, IOException {
		CustomIconEntry entry;

		File readFile = getRecordFile(this, false);
		BufferedReader reader = new BufferedReader(new FileReader(readFile));
		iconEntries.clear();

		String data;

		while ((data = reader.readLine()) != null) {
			try {
				entry = CustomIconEntry.parse(data);
				iconEntries.put(entry.getAppComponent().flattenToString(), entry);

			} catch (Exception e) {
				continue;
			}

		}

		Logger.debug("ICPACKSET: Read finished. Custom Data count : " + iconEntries.size());

		reader.close();

		reader = new BufferedReader(new FileReader(getRecordFile(this, true)));
		backgroundNames.clear();
		int len = 0;

		// the first line holds the scale factor, the rest are background names
		while ((data = reader.readLine()) != null) {

			if (len == 0) {
				scaleFactor = Float.parseFloat(data);
			} else {
				backgroundNames.add(data);
			}

			len++;
		}

		reader.close();
	}

	/**
	 * When no row exists, writeDb inserts one. An existing row is updated only if force is also
	 * set. Force replaces an in-memory entry; without it the first one stays. New entries carry id
	 * -1.
	 */
	public void saveRecord(ComponentName component, String iconName, boolean backMode, boolean force, boolean writeDb) {
		CustomIconDao dao = CustomIconDao.create(context);
		CustomIconEntry existingEntry = dao.findEntry(component, iconPackComponent);

		synchronized (dao) {
			CustomIconEntry newEntry = null;

			if (existingEntry != null) {
				Logger.debug("MML: DB record found for" + component.flattenToString());
				// create a new entry
				newEntry =
						new CustomIconEntry((Integer) existingEntry.getColumnValue(0), component,
								iconPackComponent, iconName, backMode);

				// perform db update
				if (writeDb && force) {
					Logger.debug("MML: DB record with drwname=" + iconName + " updated for" + component.flattenToString());
					dao.update(newEntry);
				}
			} else {
				// create a new entry
				newEntry =
						new CustomIconEntry(-1,
								component, iconPackComponent, iconName, backMode);

				// perform db insert
				if (writeDb) {
					Logger.debug("MML: DB record drwname=" + iconName + " inserted for" + component.flattenToString());
					dao.insert(newEntry);
				}
			}

			// manage in memory data
			CustomIconEntry icon = (CustomIconEntry) iconEntries.get(component.flattenToString());

			if (icon == null || force) {
				Logger.debug("MML: DB record pushed to Buffer for" + component.flattenToString());
				iconEntries.put(component.flattenToString(), newEntry);
			} else {
				Logger.debug("MML: DB record exist in Buffer. no need to force for" + component.flattenToString());
			}
		}
	}

	/**
	 * "0" leaves the current state, and the same pack without forceReload rebuilds nothing.
	 * Otherwise the state is reset and loaded from the cache files and database. If that fails, it
	 * is loaded from the pack's APK and the cache files are rewritten, unless that load fails too.
	 */
	public void setIconPack(String pickedComponent, boolean forceReload) {
		boolean reBuild = false;

		if (pickedComponent.equals("0")) {
			return;
		}

		Logger.debug("ICPACKSET: Icon Pack is updated.");

		// lookup the icon pack
		if (iconPackComponent != null) {
			if (iconPackComponent.flattenToString().equals(pickedComponent) && !forceReload) {
				reBuild = false;
			} else {
				// completely reset
				reset();
				reBuild = true;
			}
		} else {
			reBuild = true;
		}

		// Is set for every value other than "0", before any reading, because getRecordFile and the
		// DAO calls are keyed on it.
		iconPackComponent = ComponentName.unflattenFromString(pickedComponent);

		if (reBuild) {
			Logger.debug("ICPACKSET: Icon Pack is rebuild.");

			// check if we have saved record file
			if (!forceReload) {
				try {
					Logger.debug("ICPACKSET: Read From Cache File");
					readCache();
					CustomIconDao.create(context).loadIntoMap(iconPackComponent, iconEntries);
				} catch (IOException | NameNotFoundException cnf) {
					Logger.debug("ICPACKSET: Read From Cache File Failed. Message: " + cnf.getMessage());
					cnf.printStackTrace();
					// Turning forceReload on sends a failed cache read into the APK load below.
					forceReload = true;
				}
			}

			if (forceReload) {
				// otherwise, we need to load the icon pack
				Logger.debug("ICPACKSET: Read from APK started");
				try {
					loadFromApk();
					Logger.debug("ICPACKSET: Read from APK finished");
				} catch (NameNotFoundException | XmlPullParserException | IOException | Resources.NotFoundException e1) {
					Logger.debug("ICPACKSET: Read from APK failed. Reset Icon Pack Selection to Default");
					ToastUtil.show(context, R.string.txt_icon_pack_fail, Toast.LENGTH_LONG);

					// send a message to ask the setting to go back to default icon pack mode
					Intent intent = new Intent("com.dalrolia.smallapp.recentapp.SET_TO_STOCK");
					// LocalBroadcastManager delivers only to receivers registered in this process.
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

					e1.printStackTrace();
					// The partly read state is not written as cache.
					return;
				}

				try {
					this.writeCache();
					Logger.debug("ICPACKSET: Write to Cache finished");
				} catch (NameNotFoundException | IOException e1) {
					e1.printStackTrace();
				}
			}
		}

	}

	/**
	 * Fetches the Resources first, so a pack that is not installed fails before anything is
	 * loaded. Database entries enter iconEntries before appfilter is parsed.
	 */
	private void loadFromApk() throws NameNotFoundException, IOException, XmlPullParserException {
		final Resources res = getIconPackResources();
		CustomIconDao.create(context).loadIntoMap(iconPackComponent, iconEntries);
		parseAppFilter(res);
	}

	/**
	 * Writes one storage string per entry to the main file, then the scale factor followed by one
	 * background name per line to the extra file, which is the layout readCache expects.
	 * FileWriter replaces any existing content.
	 */
	public void writeCache() throws NameNotFoundException, IOException {
		FileWriter dstWriter = new FileWriter(getRecordFile(this, false));

		int len = 0;
		CustomIconEntry entry = null;

		if (iconEntries != null) {
			Iterator<String> keys = iconEntries.keySet().iterator();
			String key;
			while (keys.hasNext()) {
				key = keys.next();
				entry = (CustomIconEntry) iconEntries.get(key);
				dstWriter.write(entry.toStorageString() + "\n");
				len++;
			}
			Logger.debug("ICPACKSET: Write finished. Line Data count : " + len);
		}
		dstWriter.close();

		dstWriter = new FileWriter(getRecordFile(this, true));
		dstWriter.write(scaleFactor + "\n");
		if (backgroundNames != null) {
			for (String bg : (ArrayList<String>) backgroundNames) {
				dstWriter.write(bg + "\n");
			}
		}
		dstWriter.close();
	}

	public void clearBitmapCache() {
		iconCache.evictAll();
	}

	public void clearIdMap() {
		idCache.clear();
	}

	/**
	 * Deletes the whole cache directory, including every pack's record files, so the next rebuild
	 * in setIconPack loads from the APK.
	 */
	public static void clearCache(Context context) {
		deleteRecursive(context.getCacheDir());
	}

}
