/*
 * Runs one pass of the app under Robolectric. start() resolves the launcher, builds the activity,
 * then calls startRequestedServices and save in that order. Services can only be drained after the
 * activity's setup has queued their starts, and views are captured only after the main looper is
 * idle, so posted layout and text changes are drawn. The overlay counter n numbers both the
 * console lines and the PNG names. Writing assumes a target directory already exists under the
 * working directory, or FileOutputStream throws.
 */
package wan.util.showtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app on Robolectric as its Android host: grants the overlay permission as the user
 * would in system settings, launches the MAIN/LAUNCHER activity that the manifest names, starts
 * each service the app asks for, runs the main looper, saves PNGs of the screen and of each overlay
 * window under target/ and prints the overlay text. Not part of the test run; README names the
 * command (mvn -B -q test -Dtest=ShowTimeStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class ShowTimeStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the activity is built, so any overlay-permission check made during setup
		// already sees it allowed.
		ShadowSettings.setCanDrawOverlays(true);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first match; an app with no MAIN/LAUNCHER activity makes get(0) throw
		// IndexOutOfBoundsException.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup() drives the activity through create, start, postCreate, resume and visible before
		// returning it.
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
		startRequestedServices(app);
		shadowOf(Looper.getMainLooper()).idle();
		save(screen.getWindow().getDecorView(), "showtime-screen.png");
		int n = 0;
		WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		// The shadow lists the views added through the WindowManager. Only TextView views count:
		// others are skipped and leave n unchanged.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			if (view instanceof TextView) {
				// Pre-increment numbers from 1, so the first TextView prints as overlay 1 and is
				// saved as showtime-overlay1.png.
				System.out.println("overlay " + (++n) + ": " + ((TextView) view).getText());
				save(view, "showtime-overlay" + n + ".png");
			}
		}
		System.out.println("screen: " + screen.getClass().getSimpleName() + ", overlays: " + n + ", PNGs in target/");
	}

	private static void startRequestedServices(Application app) throws Exception {
		Intent intent;
		// Each call removes one queued start. The loop goes on until the queue is empty because a
		// started service may itself queue more starts.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Expects an explicit intent; an intent without a component makes getComponent() null
			// here.
			Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// Passes flags 0 and start id 1 to onStartCommand.
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void save(View view, String name) throws Exception {
		// Zero width means the view was never laid out, as for an overlay outside a laid-out
		// window. UNSPECIFIED lets it take the size it asks for.
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// createBitmap rejects a zero width or height, so an empty view still gets a 1x1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Gray fill makes transparent parts of the view visible in the PNG.
		canvas.drawColor(Color.GRAY);
		view.draw(canvas);
		try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
