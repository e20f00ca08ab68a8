/*
 * Static helpers with no instances. resolveColor and themeAttr read one attribute of a context's
 * current theme and give 0 when it is absent. themeOf, primaryOf and secondaryOf share two static
 * maps: themeOf must run for a style before the getters return anything but their defaults. A
 * later themeOf for the same style overwrites what was kept.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Theme lookups for the toolbar and player controls. themeOf keeps the text colours of a theme
 * overlay, which primaryOf and secondaryOf then give back.
 */
public final class ThemeUtils {
	/**
	 * Keyed by style resource id; entries are only ever added or overwritten, never removed.
	 */
	private static final Map<Integer, Integer> primaryColors = new HashMap<Integer, Integer>();
	private static final Map<Integer, Integer> secondaryColors = new HashMap<Integer, Integer>();

	private ThemeUtils() {
	}

	/**
	 * Colour of attr in the context's theme, 0 when the theme has none.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so a chain of references is followed down to the final value.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// Covers the ARGB and RGB colour-int types, where data already holds the packed colour.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		// A colour state list: its default colour.
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
	}

	/**
	 * Resource id (a style) that attr points to in the context's theme, 0 when none.
	 */
	public static int themeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// When the value came through a reference, resourceId holds the id it ended at.
		if (value.resourceId != 0) {
			return value.resourceId;
		}
		// An unresolved reference keeps its target id in data; any other type means attr is no
		// style.
		return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	/**
	 * Resolves the primary and secondary text colours of the style applied over the context's
	 * theme and keeps them under styleRes, which it returns.
	 */
	public static int themeOf(Context context, int styleRes) {
		// The wrapper layers the style over the context's theme, so attributes the style lacks
		// fall back to the base theme.
		Context themed = new ContextThemeWrapper(context, styleRes);
		TypedArray a = themed.obtainStyledAttributes(new int[] {
				android.R.attr.textColorPrimary, android.R.attr.textColorSecondary });
		// A colour is kept only when the themed lookup finds one, so primaryOf and secondaryOf
		// then return their defaults instead of a stored 0.
		if (a.hasValue(0)) {
			primaryColors.put(styleRes, a.getColor(0, 0));
		}
		if (a.hasValue(1)) {
			secondaryColors.put(styleRes, a.getColor(1, 0));
		}
		// The array must be recycled after use and is not read past this line.
		a.recycle();
		return styleRes;
	}

	/**
	 * Primary text colour kept by themeOf, 0 when none was kept.
	 */
	public static int primaryOf(int theme) {
		Integer color = primaryColors.get(theme);
		return color != null ? color : 0;
	}

	/**
	 * Secondary text colour kept by themeOf, fallback when none was kept.
	 */
	public static int secondaryOf(int theme, int fallback) {
		Integer color = secondaryColors.get(theme);
		return color != null ? color : fallback;
	}
}
