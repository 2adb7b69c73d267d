/*
 * Robolectric tests, with native graphics so drawn pixels are real, that run each overlay scenario
 * against both ShowTimeService and ShowTimeService2, whose preference keys differ only by the
 * suffix from suffix(). start() builds and records each service so stopAll() destroys it, while
 * idle() and waitFor() pump the main looper, where messages from the services' own threads land.
 * draw(), countRed() and inkCentre() turn the overlay's text view into pixel checks. The sync
 * tests open a settings screen pointed at startDateServer(), a local HTTP server whose Date header
 * runs ahead of the real clock. Both services of one test share the default preferences, so every
 * key a loop writes carries that loop's suffix.
 */
package wan.util.showtime;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * The overlay engine of both services: the clock overlay and its ticks, outline and rotation, time
 * sync against a local HTTP server, full-screen only and shake.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowTimeOverlayTest {
	private static final List<Class<? extends Service>> SERVICES = Arrays.asList(ShowTimeService.class, ShowTimeService2.class);

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Every controller that start() built is kept, so stopAll() destroys it even when an assertion
	 * ends a test halfway through a loop.
	 */
	private final List<ServiceController<? extends Service>> started = new ArrayList<>();
	/**
	 * Set only by startDateServer(); closing it in stopAll() makes the server thread's accept()
	 * throw and its loop end.
	 */
	private ServerSocket server;

	@Before
	public void grantOverlayPermission() {
		ShadowSettings.setCanDrawOverlays(true);
	}

	@After
	public void stopAll() throws Exception {
		for (ServiceController<? extends Service> controller : started)
			controller.destroy();
		if (server != null)
			server.close();
	}

	@Test
	public void overlayShowsTheTimeAdvancesOnTicksAndHidesWhenOff() throws Exception {
		for (Class<? extends Service> service : SERVICES) {
			String k = suffix(service);
			prefs.edit().putBoolean("key_showtime_on" + k, true).commit();
			ShowTimeTextView view = textView(start(service));
			// The text view must have been added to the window manager as well as being visible.
			assertTrue(windowViews().contains(view));
			assertEquals(View.VISIBLE, view.getVisibility());
			String first = view.getText().toString();
			assertTrue(first, showsRecentTime(first));

			// Only the PollingTimer's ticks refresh the text while the clock moves on.
			waitFor(() -> !view.getText().toString().equals(first));
			assertTrue(showsRecentTime(view.getText().toString()));

			prefs.edit().putBoolean("key_showtime_on" + k, false).commit();
			// Idling lets any work the preference change posted run before the visibility is
			// checked.
			idle();
			assertEquals(View.INVISIBLE, view.getVisibility());
		}
	}

	@Test
	public void outlineAndRotationChangeTheDrawnText() {
		for (Class<? extends Service> service : SERVICES) {
			String k = suffix(service);
			// With the shadow off and a red outline of size 6, red pixels can come only from the
			// outline; the long W prefix makes the start of the line its heaviest part.
			prefs.edit().putBoolean("key_showtime_on" + k, true).putBoolean("key_showtime_shadow_on" + k, false)
					.putInt("key_showtime_text_color_trans" + k, 0).putInt("key_showtime_outline_size" + k, 6)
					.putInt("key_showtime_text_color_outline" + k, Color.RED)
					.putString("key_pre_time" + k, "WWWWWWWWWWWWWWWWWWWW").commit();
			ShowTimeTextView view = textView(start(service));
			// The outline is drawn without key_showtime_outline_on ever being set, so it is on
			// unless that key is false.
			assertTrue(countRed(draw(view)) > 0);
			prefs.edit().putBoolean("key_showtime_outline_on" + k, false).commit();
			idle();
			assertEquals(0, countRed(draw(view)));

			// The heavy "W" prefix at the start of the line shows which way the text turns.
			Bitmap normal = draw(view);
			assertTrue(normal.getWidth() > normal.getHeight());
			// Unturned, the heavy prefix pulls the ink left of the centre.
			assertTrue(inkCentre(normal, true) < 0.5f);
			prefs.edit().putString("key_showtime_text_rotation" + k, "1").commit();
			idle();
			// Measured turned, so the whole line fits (a tick may have changed the text meanwhile).
			Bitmap left = draw(view);
			assertTrue(left.getHeight() > left.getWidth());
			// With rotation 1 the start of the line lies at the bottom, so the ink centre along y
			// is past the middle.
			assertTrue(service.getSimpleName(), inkCentre(left, false) > 0.5f);
			prefs.edit().putString("key_showtime_text_rotation" + k, "2").commit();
			idle();
			Bitmap right = draw(view);
			assertTrue(right.getHeight() > right.getWidth());
			// Rotation 2 turns the other way and puts the start at the top.
			assertTrue(service.getSimpleName(), inkCentre(right, false) < 0.5f);
		}
	}

	@Test
	public void savedLineBreaksFourAndFiveShowFromTheStart() {
		for (Class<? extends Service> service : SERVICES) {
			String k = suffix(service);
			prefs.edit().putBoolean("key_showtime_on" + k, true).putBoolean("key_showtime_memo_on" + k, true)
					.putBoolean("key_showtime_line_break4_on" + k, true).putBoolean("key_showtime_line_break5_on" + k, true).commit();
			String text = textView(start(service)).getText().toString();
			// Newlines are counted by the length lost when they are removed: "a\nb\nc" has length
			// 5 and then 3, so 2.
			assertEquals(text, 2, text.length() - text.replace("\n", "").length());
		}
	}

	@Test
	public void switchNotificationShowsBothOverlaysToggles() {
		prefs.edit().putBoolean("key_showtime_switch_on", true).putBoolean("key_showtime_on", true).commit();
		start(ShowTimeService.class);
		// Both services post notification 10; overlay 2's service, started last, rebuilds it.
		Notification notification = shadowOf(start(ShowTimeService2.class)).getLastForegroundNotification();
		// apply() inflates the notification's RemoteViews into a throwaway parent so its
		// ImageViews can be read.
		View bar = notification.contentView.apply(app, new FrameLayout(app));
		// Overlay 1 is on and key_showtime_on2 was never set, so the icons must be toggle_on and
		// toggle_off; getCreatedFromResId tells which drawable resource each image came from.
		assertEquals(R.drawable.toggle_on, shadowOf(((ImageView) bar.findViewById(R.id.imageToggle)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.toggle_off, shadowOf(((ImageView) bar.findViewById(R.id.imageToggle2)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void syncSetsTheOffsetFromTheServersDateHeader() throws Exception {
		// The server runs one hour, 3 600 000 ms, ahead.
		String url = startDateServer(3600 * 1000L);
		for (int overlay = 1; overlay <= 2; overlay++) {
			String k = overlay == 1 ? "" : "2";
			// Opening the settings screen with sync on starts the request; the offset arrives from
			// another thread, hence waitFor().
			CheckBoxPreference syncPref = openSettingsWithSync(overlay, url);
			waitFor(() -> prefs.getLong("key_showtime_sync_sec" + k, 0L) != 0L);
			// The Date header has whole seconds, and the offset is rounded to half a second.
			long offset = prefs.getLong("key_showtime_sync_sec" + k, 0L);
			// 1000 ms of slack covers the whole-second header and the rounding.
			assertTrue("offset " + offset, Math.abs(offset - 3600 * 1000L) <= 1000L);
			assertTrue(syncPref.getSummary().toString().contains(app.getString(R.string.str_showtime_synchronization)));
		}
	}

	@Test
	public void failedSyncKeepsTheOffsetAndShowsTheFailure() throws Exception {
		int closedPort;
		// Binding port 0 picks a free loopback port; closing the socket at once leaves nothing
		// listening there, so the connection fails.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		String fail = app.getString(R.string.str_showtime_connction_fail);
		for (int overlay = 1; overlay <= 2; overlay++) {
			String k = overlay == 1 ? "" : "2";
			// A nonzero offset is seeded first to show that a failed sync leaves it as it was.
			prefs.edit().putLong("key_showtime_sync_sec" + k, 1500L).commit();
			CheckBoxPreference syncPref = openSettingsWithSync(overlay, "http://127.0.0.1:" + closedPort + "/");
			// The summary may still be null until the failure arrives.
			waitFor(() -> syncPref.getSummary() != null && syncPref.getSummary().toString().contains(fail));
			assertEquals(1500L, prefs.getLong("key_showtime_sync_sec" + k, 0L));
		}
	}

	@Test
	public void fullScreenOnlyShowsTheTextWhileAnAppFillsTheScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
		for (Class<? extends Service> service : SERVICES) {
			prefs.edit().putBoolean("key_showtime_fullscreen_on" + suffix(service), true).commit();
			Service running = start(service);
			ShowTimeTextView view = textView(running);
			View detector = running instanceof ShowTimeService ? ((ShowTimeService) running).fullscreenDetector
					: ((ShowTimeService2) running).fullscreenDetector;
			// A detector 100 px shorter than the display counts as not full screen, so the text
			// hides; dispatchOnGlobalLayout fires its listeners by hand after each layout.
			detector.layout(0, 0, 1, metrics.heightPixels - 100);
			detector.getViewTreeObserver().dispatchOnGlobalLayout();
			assertEquals(View.INVISIBLE, view.getVisibility());
			// At the full display height the text shows again, with a current time.
			detector.layout(0, 0, 1, metrics.heightPixels);
			detector.getViewTreeObserver().dispatchOnGlobalLayout();
			assertEquals(View.VISIBLE, view.getVisibility());
			assertTrue(showsRecentTime(view.getText().toString()));
		}
	}

	@Test
	public void shakeAboveTheLevelTogglesTheOverlay() throws Exception {
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The shadow sensor manager offers no accelerometer until one is added.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		for (Class<? extends Service> service : SERVICES) {
			String k = suffix(service);
			// Level 2 needs a jump of the summed axes above 1000 / 50 = 20.
			prefs.edit().putBoolean("key_showtime_shake_on" + k, true).putString("key_showtime_shake_level" + k, "2").commit();
			ShowTimeTextView view = textView(start(service));
			// 0 sets the baseline, and 15 is a jump of 15, below the 20 that level 2 needs, so the
			// overlay, off at start, stays hidden.
			shake(sensorManager, accelerometer, 0f);
			shake(sensorManager, accelerometer, 15f);
			assertEquals(View.INVISIBLE, view.getVisibility());
			// From 15 to 40 is a jump of 25, which turns the overlay on and stores true in
			// key_showtime_on.
			shake(sensorManager, accelerometer, 40f);
			assertTrue(prefs.getBoolean("key_showtime_on" + k, false));
			assertEquals(View.VISIBLE, view.getVisibility());
			// A second shake within 700 ms is ignored.
			shake(sensorManager, accelerometer, 0f);
			assertTrue(prefs.getBoolean("key_showtime_on" + k, false));
			// Waiting 800 ms, longer than the 700 ms guard, lets the next jump of 40 count and
			// turn the overlay off.
			Thread.sleep(800);
			shake(sensorManager, accelerometer, 40f);
			assertEquals(false, prefs.getBoolean("key_showtime_on" + k, true));
			assertEquals(View.INVISIBLE, view.getVisibility());
		}
	}

	private Service start(Class<? extends Service> service) {
		// startCommand(0, 0) passes no flags and start id 0; idling runs what create and start
		// posted before the service is returned.
		ServiceController<? extends Service> controller = Robolectric.buildService(service).create().startCommand(0, 0);
		started.add(controller);
		idle();
		return controller.get();
	}

	private static String suffix(Class<? extends Service> service) {
		return service == ShowTimeService.class ? "" : "2";
	}

	private static ShowTimeTextView textView(Service service) {
		return service instanceof ShowTimeService ? ((ShowTimeService) service).textView : ((ShowTimeService2) service).textView;
	}

	private List<View> windowViews() {
		// The shadow window manager lists the views added to it, here the overlay windows.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	// Whether text starts with a time of the last three seconds as the default settings show it
	// (12 h, AM/PM, seconds). The services read the real clock.
	private static boolean showsRecentTime(String text) {
		long now = System.currentTimeMillis();
		// Tries now, now - 1 s and now - 2 s, so a text refreshed up to about three seconds ago
		// still matches; the text must go on with a space after the AM/PM marker.
		for (long time = now; time > now - 3000L; time -= 1000L)
			if (text.startsWith(new SimpleDateFormat("h:mm:ss aa", Locale.getDefault()).format(new Date(time)) + " "))
				return true;
		return false;
	}

	private static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	// Lets the main looper run the messages that real threads (ticks, sync answers) post to it.
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 50 ms, about ten seconds, each idling the looper so posted results
		// are handled before the condition is checked again.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	private CheckBoxPreference openSettingsWithSync(int overlay, String url) {
		String k = overlay == 1 ? "" : "2";
		// The index of the last server option is stored, as a string the way the list preference
		// keeps it, with the URL beside it.
		int custom = app.getResources().getStringArray(R.array.str_array_sync_server_options).length - 1;
		prefs.edit().putBoolean("key_showtime_sync_on" + k, true).putString("key_sync_server" + k, String.valueOf(custom))
				.putString("key_sync_server_url" + k, url).commit();
		Class<? extends Activity> screen = overlay == 1 ? ShowTimeConfigActivity.class : ShowTimeConfigActivity2.class;
		Robolectric.buildActivity(screen).setup();
		// The preferences are read from static fields that the screens set, so they belong to the
		// screen built last.
		return overlay == 1 ? ShowTimeConfigActivity.syncPref : ShowTimeConfigActivity2.syncOnPref;
	}

	// A bare HTTP server on 127.0.0.1 whose Date header runs aheadMillis ahead of the real clock
	// (com.sun.net.httpserver always writes its own Date header).
	private String startDateServer(long aheadMillis) throws Exception {
		// Port 0 picks a free loopback port; the field keeps the socket so stopAll() can close it.
		ServerSocket socket = server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			http.setTimeZone(TimeZone.getTimeZone("GMT"));
			while (!socket.isClosed()) {
				try (Socket client = socket.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
					// Reads request lines up to the blank line that ends the headers; any body is
					// ignored.
					for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
					}
					// Every request gets an empty 200 response whose Date header is in the HTTP
					// form: English day and month names, GMT, whole seconds.
					client.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: " + http.format(new Date(new Date().getTime() + aheadMillis))
							+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
				} catch (Exception e) {
				}
			}
		});
		// Daemon, so the thread never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	private static Bitmap draw(View view) {
		// UNSPECIFIED used as a whole spec has size 0 and no limit, so the view takes its natural
		// size, turned or not.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// With native graphics the canvas really rasterizes the text, so the pixels can be
		// inspected.
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static int countRed(Bitmap bitmap) {
		int count = 0;
		for (int pixel : pixels(bitmap))
			if (Color.alpha(pixel) > 128 && Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80)
				count++;
		return count;
	}

	// Where the ink lies along x (or y), from 0 (left or top) to 1.
	private static float inkCentre(Bitmap bitmap, boolean alongX) {
		int[] pixels = pixels(bitmap);
		double sum = 0, weight = 0;
		// Mean position of pixels with alpha over 128: index i maps to x = i % width and y = i /
		// width, so in a 100-wide bitmap i = 250 is (50, 2). The mean is then divided by the width
		// or height. A bitmap with no ink gives 0 / 0, NaN, which fails both < and > checks.
		for (int i = 0; i < pixels.length; i++) {
			if (Color.alpha(pixels[i]) > 128) {
				sum += alongX ? i % bitmap.getWidth() : i / bitmap.getWidth();
				weight++;
			}
		}
		return (float) (sum / weight / (alongX ? bitmap.getWidth() : bitmap.getHeight()));
	}

	private static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// getPixels fills row by row with a stride equal to the width, which the index arithmetic
		// in inkCentre relies on.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	private static void shake(SensorManager sensorManager, Sensor sensor, float x) {
		// Only x is set, so y and z stay 0 and the summed axes equal x.
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, 0f, 0f}).build());
		idle();
	}
}
