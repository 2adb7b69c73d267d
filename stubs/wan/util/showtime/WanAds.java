package wan.util.showtime;

import android.app.Activity;

/**
 * Stand-in for the ad service the screens create: it shows no ad and only lets the screens run.
 */
public class WanAds {
	public WanAds(Activity activity) {
	}

	public void destroyAd() {
	}

	public void pauseAd() {
	}

	public void resumeAd() {
	}
}
