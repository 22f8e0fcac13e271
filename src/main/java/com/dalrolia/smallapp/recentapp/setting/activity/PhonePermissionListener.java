/*
 * Adds no behaviour, since every click goes through the inherited onClick, so a change to that
 * method changes both dialogs.
 */
package com.dalrolia.smallapp.recentapp.setting.activity;

/**
 * Positive button of the dialog shown when the call permission was refused for good: like the
 * contacts one, it opens this app's details screen in the system settings.
 */
class PhonePermissionListener extends ContactsPermissionListener {

    PhonePermissionListener(final FastAppSettingActivity aActivity) {
        super(aActivity);
    }
}
