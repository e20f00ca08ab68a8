/*
 * Static helpers with no instances that give the application label, either as a string resource id
 * or as loaded text.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.content.Context;

/**
 * The app's name for the share text when no track is known.
 */
public final class ThemeColors {

	private ThemeColors() {
	}

	/**
	 * String id of the app name (the application label of the manifest).
	 */
	public static int appName(Context context) {
		// labelRes is 0 when the manifest label is a literal string rather than a resource, which
		// appTitle handles.
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The string with that id; 0 or -1 (no id yet) give the application label.
	 */
	public static String appTitle(Context context, int id) {
		if (id == 0 || id == -1) {
			// Loading through the package manager works whether or not the label is a resource.
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		return context.getString(id);
	}
}
