/*
 * The host: Robolectric stands in for the Android device that runs the app. This class does the
 * host's part and no more: it starts the stand-ins (the back-end on this machine), builds
 * MainActivity as a launcher would and writes a PNG of what it shows under target/. The tests
 * build the app through launch() too.
 * Run it with: mvn test -Dtest=Start
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.Backend;

import static org.robolectric.Shadows.shadowOf;

@RunWith(Start.Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Robolectric as the device. The app's Apache HTTP client comes whole from its own jar: the
	 * device image holds only a few old classes of that package, which don't fit the client.
	 */
	public static class Host extends RobolectricTestRunner {
		public Host(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
		}
	}

	/**
	 * A launch starts a new app process, so the app's process-wide singletons start over; what
	 * the app saved (its preferences) stays.
	 */
	public static ActivityController<MainActivity> launch() throws Exception {
		Backend.start();
		setUpDevices();
		Thread.sleep(50); // the threads of the process before have come to rest
		String[][] singletons = { { "network.SlingShotController", "instance" }, { "network.MASInterface", "globalMASI" },
				{ "network.SSSessionController", "sessionControllerInstance" }, { "NPKNFragmentManager", "instance" },
				{ "SSFileManager", "instance" } };
		for (String[] singleton : singletons) {
			Field field = Class.forName("com.solrito.slingshot." + singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(500);
		return controller;
	}

	private static volatile int processes;
	private static final Map<AudioRecord, Integer> microphones = Collections.synchronizedMap(new WeakHashMap<AudioRecord, Integer>());

	/**
	 * The device's parts that the app uses: a microphone whose reads take as long as a real one's
	 * (44.1 kHz, 16-bit mono silence), a Wi-Fi MAC address and a Downloads folder.
	 */
	static void setUpDevices() {
		final int process = ++processes;
		ShadowAudioRecord.setSourceProvider(record -> {
			microphones.putIfAbsent(record, process);
			final int owner = microphones.get(record);
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
					// A process that a later launch replaced is gone: its reads never return.
					do {
						try {
							Thread.sleep(Math.max(1, size * 1000L / (2 * 44100)));
						} catch (InterruptedException e) {
							return 0;
						}
					} while (owner != processes);
					return size;
				}
			};
		});
		android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).mkdirs();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:00:5e:10:00:01");
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
	}

	/**
	 * Runs the main looper for a bounded time, letting replies from the network thread arrive.
	 */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void start() throws Exception {
		MainActivity activity = launch().get();
		System.out.println("Start: wrote " + screenshot(activity, "start").getAbsolutePath());
	}
}
