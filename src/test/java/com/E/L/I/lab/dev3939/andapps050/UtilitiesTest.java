/*
 * Checks small helpers under Robolectric: TimeFormat's clock strings, BlinkController's ticking on
 * the paused main looper whose clock idleFor advances, ThemeColors' title fallback to the
 * application label, and ThemeUtils' lookup of the toolbar overlay and its text colours.
 */
package com.E.L.I.lab.dev3939.andapps050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void timeFormatUsesMinutesThenHoursAndShowsNegativeAsZero() {
		assertEquals("0:00", TimeFormat.format(0));
		// 61999 ms is cut down to 61 seconds, not rounded up, which gives 1:01.
		assertEquals("1:01", TimeFormat.format(61999));
		assertEquals("59:59", TimeFormat.format(3599000));
		// 3723000 ms is 1 h 2 min 3 s. Once hours appear, the minutes are padded to two digits.
		assertEquals("1:02:03", TimeFormat.format(3723000));
		// Negative times are shown as zero.
		assertEquals("0:00", TimeFormat.format(-1));
	}

	@Test
	public void blinkTicksEvery500msOnTheMainLooperUntilStopped() {
		final AtomicInteger ticks = new AtomicInteger();
		BlinkController blinker = new BlinkController(new Runnable() {
			@Override
			public void run() {
				assertTrue(Looper.myLooper() == Looper.getMainLooper());
				ticks.incrementAndGet();
			}
		});
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		blinker.start();
		// The first tick is due exactly 500 ms after start, not before.
		looper.idleFor(Duration.ofMillis(499));
		assertEquals(0, ticks.get());
		looper.idleFor(Duration.ofMillis(1));
		assertEquals(1, ticks.get());
		// A second start while running adds no second train of ticks.
		blinker.start();
		looper.idleFor(Duration.ofMillis(1000));
		// Ticks fall at 1000 and 1500 ms, three in all. A second train of ticks would have given
		// five.
		assertEquals(3, ticks.get());
		blinker.stop();
		// Stopping removes the pending tick, so no more ticks come.
		looper.idleFor(Duration.ofMillis(2000));
		assertEquals(3, ticks.get());
	}

	@Test
	public void appTitleFallsBackToTheApplicationLabel() {
		// Ids of -1 and 0, and the app name's own id, all give the application label.
		assertEquals("Audio Lab", ThemeColors.appTitle(context, -1));
		assertEquals("Audio Lab", ThemeColors.appTitle(context, 0));
		assertEquals("Audio Lab", ThemeColors.appTitle(context, ThemeColors.appName(context)));
		assertEquals("Podcast Mix", ThemeColors.appTitle(context, R.string.Audio103469_activity_title));
	}

	@Test
	public void toolbarThemeColoursAreKeptPerOverlay() {
		context.setTheme(R.style.AppTheme);
		int overlay = ThemeUtils.themeAttr(context, R.attr.toolbar_theme);
		assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, overlay);
		// An attribute that the theme does not set gives 0.
		assertEquals(0, ThemeUtils.themeAttr(context, R.attr.drivenBy));
		assertEquals(overlay, ThemeUtils.themeOf(context, overlay));
		// The dark overlay has white text; the secondary is a translucent white.
		assertEquals(Color.WHITE, ThemeUtils.primaryOf(overlay));
		int secondary = ThemeUtils.secondaryOf(overlay, 0);
		// Only the RGB bits are compared, because the alpha is masked off.
		assertEquals(Color.WHITE & 0xFFFFFF, secondary & 0xFFFFFF);
		assertTrue(Color.alpha(secondary) < 255);
		// A style that is not a toolbar overlay gives back the default that was passed in.
		assertEquals(7, ThemeUtils.secondaryOf(R.style.AppTheme, 7));
	}
}
