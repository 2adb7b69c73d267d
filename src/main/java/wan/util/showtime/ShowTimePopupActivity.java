/*
 * Calling finish inside onCreate ends the activity before it is resumed, and no content view is
 * ever set.
 */
package wan.util.showtime;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by the services on Wi-Fi and location changes. It brings the app forward for an instant,
 * so the Wi-Fi name can be read, and finishes at once without showing anything.
 */
public class ShowTimePopupActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		finish();
	}
}
