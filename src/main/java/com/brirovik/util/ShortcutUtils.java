/*
 * Asks the home-screen launcher, by broadcast, to add a shortcut with the given label and icon
 * resources.
 */
package com.brirovik.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

/** 桌面快捷方式 */
public class ShortcutUtils {

	public static void createShortCut(Activity activity, int iconRes, int labelRes) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(labelRes));
		shortcut.putExtra("duplicate", false); // 不重复创建
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		// The shortcut reopens the class of the activity passed in, so call this from the activity
		// the shortcut should launch.
		launch.setClass(activity, activity.getClass());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		Parcelable icon = Intent.ShortcutIconResource.fromContext(activity, iconRes);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		// sendBroadcast returns at once; a shortcut appears only if a launcher handles this
		// action.
		activity.sendBroadcast(shortcut);
	}
}
