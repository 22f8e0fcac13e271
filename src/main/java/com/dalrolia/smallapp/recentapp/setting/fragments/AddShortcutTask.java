/*
 * Saves a shortcut into ShortcutStore in the background once it has chosen a bitmap for it. Back
 * in the result callback, it clears the owning ShortcutFragment's task reference, broadcasts an
 * app list refresh and shows a toast. Icons are tried in order: an explicit icon resource from
 * another package, then the icon of the intent's target activity, then a contact photo for call,
 * send-to and quick-contact intents, and finally the generic shortcut icon. A missing package or
 * activity falls back to the generic icon, and buildShortcut always returns true.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dalrolia.debug.BackgroundTask;
import com.dalrolia.debug.BitmapUtils;
import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.database.ShortcutEntry;
import com.dalrolia.smallapp.recentapp.database.ShortcutStore;

class AddShortcutTask extends BackgroundTask {

    final ShortcutFragment owner;
    private final Intent.ShortcutIconResource iconResource;
    private final Intent intent;
    private final String label;

    AddShortcutTask(final ShortcutFragment aOwner, final Context aContext, final Intent.ShortcutIconResource aIconResource, final Intent aIntent, final String aLabel) {
        super(aContext);
        owner = aOwner;
        iconResource = aIconResource;
        intent = aIntent;
        label = aLabel;
    }

    @Override
    public void onResult(final Object result) {
        onShortcutBuilt((Boolean) result);
    }

    @Override
    public Object doInBackground(final Context aContext) {
        return buildShortcut(aContext);
    }

    public Boolean buildShortcut(final Context aContext) {
        final ShortcutStore shortcutStore = ShortcutStore.getInstance(aContext);
        Bitmap bitmap = null;
        try {
            // An icon resource names a drawable in another package, so that package's Resources
            // are loaded and the name is resolved to an id. getIdentifier returns 0 when no such
            // drawable exists, which leaves bitmap null for the generic fallback.
            if (iconResource != null) {
                final Resources resources = aContext.getPackageManager().getResourcesForApplication(
                        iconResource.packageName);
                if (resources != null) {
                    final int id = resources.getIdentifier(iconResource.resourceName, "drawable",
                            iconResource.packageName);
                    if (id != 0) {
                        bitmap = BitmapFactory.decodeResource(resources, id);
                    }
                }
            } else if (intent.getComponent() != null) {
                // Used only when no icon resource was given. A component that is not installed
                // throws NameNotFoundException, which is caught below.
                bitmap = BitmapUtils.toBitmap(aContext.getPackageManager().getActivityIcon(intent.getComponent()));
            } else if (intent.getData() != null) {
                // Contact-based shortcuts fall back to a contact icon when no photo is found
                boolean contactAction = false;
                // An intent without an action matches no case.
                switch (String.valueOf(intent.getAction())) {
                    case Intent.ACTION_CALL:
                        contactAction = true;
                        // For call and send-to intents the scheme-specific part is the address;
                        // for example, data tel:12345 yields 12345, which is passed to
                        // getContactPhoto.
                        bitmap = BitmapUtils.getContactPhoto(aContext, intent.getData().getSchemeSpecificPart());
                        break;
                    case Intent.ACTION_SENDTO:
                        contactAction = true;
                        bitmap = BitmapUtils.getContactPhoto(aContext, intent.getData().getSchemeSpecificPart());
                        break;
                    case ContactsContract.QuickContact.ACTION_QUICK_CONTACT:
                        contactAction = true;
                        // A quick-contact intent carries a contact URI, so its thumbnail is read
                        // directly with an image MIME filter.
                        bitmap = BitmapUtils.getThumbnail(aContext, intent.getData(), "image/*");
                        break;
                }
                // contactAction is set only for the three contact actions. Other actions that carry
                // data skip this fallback and get the generic shortcut icon below.
                if (contactAction && bitmap == null) {
                    bitmap = BitmapUtils.toBitmap(aContext.getResources().getDrawable(R.drawable.ic_contact));
                }
            }

        } catch (final PackageManager.NameNotFoundException e) {
            // Catching here skips the rest of the lookup. Because bitmap is still null, the
            // generic icon below is used.
            e.printStackTrace();
        }
        if (bitmap == null) {
            // Any path that found no bitmap ends here, so the entry is given the ic_shortcut
            // drawable instead of a null lookup result.
            bitmap = BitmapUtils.toBitmap(aContext.getResources().getDrawable(R.drawable.ic_shortcut));
        }
        final ShortcutEntry newShortcut = new ShortcutEntry(intent, label, bitmap);
        shortcutStore.upsert(newShortcut);
        return true;
    }

    public void onShortcutBuilt(final Boolean result) {
        // Drops the fragment's reference to this finished task. The broadcast carries no
        // REFRESH_ICON extra, unlike the one the icon tasks send.
        owner.task = null;
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                new Intent("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST"));

        ToastUtil.show(getContext(), R.string.add_shortcut_finished, Toast.LENGTH_SHORT);
    }
}
