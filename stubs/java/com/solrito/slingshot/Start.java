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
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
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
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.SandboxTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.Backend;
import stubs.NativeLayer;

import com.solrito.slingshot.network.SSSessionController;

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

		/** When a test ends, so does the app process it ran. */
		@Override
		protected SandboxTestRunner.HelperTestRunner getHelperTestRunner(final Class<?> testClass) {
			try {
				return new HelperTestRunner(testClass) {
					@Override
					protected Statement methodInvoker(FrameworkMethod method, Object test) {
						final Statement body = super.methodInvoker(method, test);
						return new Statement() {
							@Override
							public void evaluate() throws Throwable {
								try {
									body.evaluate();
								} finally {
									Class.forName(Start.class.getName(), true, testClass.getClassLoader()).getDeclaredMethod("endProcess").invoke(null);
								}
							}
						};
					}
				};
			} catch (InitializationError e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The app process ends: its threads come to rest (its microphone reads never return) and the
	 * session server stops talking to it.
	 */
	public static void endProcess() throws Exception {
		NativeLayer.sessionId = null;
		Field field = SSSessionController.class.getDeclaredField("sessionControllerInstance");
		field.setAccessible(true);
		SSSessionController controller = (SSSessionController) field.get(null);
		if (controller != null && controller.getSocketConnection() != null) {
			controller.getSocketConnection().stopAudioEngine();
		}
		long end = System.currentTimeMillis() + 3000;
		for (Thread t : recording.keySet()) {
			while (t.isAlive() && System.currentTimeMillis() < end) {
				Thread.sleep(5);
			}
		}
		recording.keySet().removeIf(t -> !t.isAlive());
		processes++;
	}

	/**
	 * A launch starts a new app process, so the app's process-wide singletons start over; what
	 * the app saved (its preferences) stays.
	 */
	public static ActivityController<MainActivity> launch() throws Exception {
		Backend.start();
		endProcess();
		setUpDevices();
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

	/**
	 * The microphone: reads take as long as a real one's (44.1 kHz, 16-bit mono silence); a
	 * process that has ended is gone, so its reads never return.
	 */
	@Implements(AudioRecord.class)
	public static class Microphone {
		@RealObject
		AudioRecord record;

		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
			return 2048;
		}

		@Implementation
		protected int native_start(int syncEvent, int sessionId) {
			return 0;
		}

		@Implementation
		protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean isBlocking) throws InterruptedException {
			microphones.putIfAbsent(record, processes);
			recording.put(Thread.currentThread(), processes);
			do {
				Thread.sleep(Math.max(1, size * 1000L / (2 * 44100)));
			} while (microphones.get(record) != processes);
			return size;
		}
	}

	/** The threads of this app process that read the microphone now. */
	public static int microphoneReaders() {
		recording.keySet().removeIf(t -> !t.isAlive());
		return java.util.Collections.frequency(recording.values(), processes);
	}

	private static volatile int processes;
	private static final Map<Thread, Integer> recording = new java.util.concurrent.ConcurrentHashMap<Thread, Integer>();
	private static final Map<AudioRecord, Integer> microphones = Collections.synchronizedMap(new WeakHashMap<AudioRecord, Integer>());

	/** Frames the device's encoder has taken in. */
	public static volatile int framesEncoded;

	/**
	 * The device's parts that the app uses besides the microphone: a back and a front camera, an
	 * H.264 encoder with buffers of a 640x480 YUV frame, a telephony radio, a media player that
	 * plays what it is given, a Wi-Fi MAC address and a Downloads folder.
	 */
	static void setUpDevices() {
		for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
			Camera.CameraInfo camera = new Camera.CameraInfo();
			camera.facing = facing;
			ShadowCamera.addCameraInfo(facing, camera);
		}
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.device.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480))
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar }).build())
				.build());
		ShadowMediaCodec.addEncoder("OMX.device.avc.encoder", new ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 640 * 480 * 3 / 2, (in, out) -> {
			framesEncoded++;
			out.put(in);
		}));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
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
