/*
 * Launches one screen class, chosen by the screen system property, through ScreenHarness and
 * forces a measure and layout pass at a fixed 1080 by 1920 pixels. The RecyclerView only creates
 * its row views during that layout, so the rows can be read and drawn only after it. The texts
 * helper then walks the view tree of each visible row and of the optional controls. The same
 * laid-out tree is finally drawn into a bitmap of that size and written as a PNG file.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts one screen the way Android would, under Robolectric, its host here:
 * {@code mvn test -Dtest=StartScreen -Dscreen=Audio103469} (the default screen). It does the
 * host's part only, through ScreenHarness: it launches the screen from its launcher intent, hands
 * it a real AudioService through the bind and delivers the services' recorded start intents to
 * the real services. Then it prints the screen's title, rows
 * and control texts, and saves a picture of it as target/&lt;screen&gt;.png. Start the stand-in host
 * first (README) for the lists that fetch podcast feeds and the stream status.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio103469");
		// The name is resolved in this test's own package, so an unknown name throws
		// ClassNotFoundException, and a class that is not an Activity fails in asSubclass.
		Class<? extends Activity> screenClass = Class.forName(getClass().getPackage().getName() + "." + screen)
				.asSubclass(Activity.class);
		Activity activity = new ScreenHarness().launch(screenClass, null).get();

		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		System.out.println("Screen: " + screen);
		// Assumes the screen is an AppCompatActivity with a support action bar.
		System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		// Only rows that fit in the 1920 pixel height were laid out, so later adapter items are
		// not printed.
		for (int i = 0; i < rows.getChildCount(); i++) {
			System.out.println("Row " + i + ": " + texts(rows.getChildAt(i)));
		}
		View controls = activity.findViewById(R.id.music_controls);
		if (controls != null) {
			System.out.println("Controls: " + texts(controls));
		}

		// The bitmap matches the size used for layout, so the whole window is drawn.
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// for the stream to open.
		File png = new File("target", screen + ".png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/** The texts shown in a view and its descendants, joined by " | ". */
	private static String texts(View view) {
		// A hidden or gone view gives an empty string for its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder joined = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String text = texts(group.getChildAt(i));
				// Empty children are skipped so that no doubled separators appear: a row holding
				// "A", a hidden subtitle and "3:00" gives "A | 3:00".
				if (text.length() > 0) {
					joined.append(joined.length() > 0 ? " | " : "").append(text);
				}
			}
		}
		return joined.toString();
	}
}
