package com.E.L.I.lab.dev3939.andapps050;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts one screen the way Android would, under Robolectric, its host here:
 * {@code mvn test -Dtest=StartScreen -Dscreen=Audio103469} (the default screen). It does the
 * host's part only: it launches the screen from its launcher intent, hands it a real AudioService
 * through the bind, delivers the services' recorded start intents to the real services, and lets
 * MediaPlayer (Robolectric's stand-in) play every source. Then it prints the screen's title, rows
 * and control texts, and saves a picture of it as target/&lt;screen&gt;.png. Start the stand-in host
 * first (README) for the lists that fetch podcast feeds and the stream status.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio103469");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 200));
		Service audioService = service(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent(app, AudioService.class)));

		Class<? extends Activity> screenClass = Class.forName(getClass().getPackage().getName() + "." + screen)
				.asSubclass(Activity.class);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, screenClass);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, launch).setup();
		deliverStartedServices();
		Activity activity = controller.get();

		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		System.out.println("Title: " + ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle());
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		for (int i = 0; i < rows.getChildCount(); i++) {
			System.out.println("Row " + i + ": " + texts(rows.getChildAt(i)));
		}
		View controls = activity.findViewById(R.id.music_controls);
		if (controls != null) {
			System.out.println("Controls: " + texts(controls));
		}

		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", screen + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/** The texts shown in a view and its descendants, joined by " | ". */
	private static String texts(View view) {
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
				if (text.length() > 0) {
					joined.append(joined.length() > 0 ? " | " : "").append(text);
				}
			}
		}
		return joined.toString();
	}

	/** The one running instance of a service, created on first use as Android would. */
	private Service service(Class<? extends Service> serviceClass) {
		Service service = services.get(serviceClass);
		if (service == null) {
			service = IntentService.class.isAssignableFrom(serviceClass)
					? Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class)).create().get()
					: Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return service;
	}

	/** Hands each recorded startService to its service until none is left and the app is idle. */
	private void deliverStartedServices() throws Exception {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				continue;
			}
			Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = service(serviceClass);
			if (service instanceof IntentService) {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, 1);
			}
		}
	}
}
