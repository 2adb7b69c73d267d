/*
 * Starts ShowTimeService and then ShowTimeService2 whenever this receiver gets a broadcast,
 * without reading the intent. Each start is gated on its own: from Android M on, the
 * draw-over-other-apps permission must be granted, or a long toast with str_no_permission is shown
 * instead. If the permission is missing, the toast therefore appears twice. From Android O on,
 * startForegroundService is used, and startService before that.
 */
package wan.util.showtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

public class ShowTimeRestartReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(final Context context, final Intent intent) 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(!Settings.canDrawOverlays(context)) 
			{
				Toast.makeText(context, context.getResources().getString(R.string.str_no_permission), Toast.LENGTH_LONG).show();
			} 
			else 
			{
				// Services started with startForegroundService must call startForeground soon
				// after, or the system stops them.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					context.startForegroundService(new Intent(context,ShowTimeService.class));
				else
					context.startService(new Intent(context,ShowTimeService.class));
			}
		}
		else
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				context.startForegroundService(new Intent(context,ShowTimeService.class));
			else
				context.startService(new Intent(context,ShowTimeService.class));
		}
		
		// The second service repeats the same permission check independently of the first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(!Settings.canDrawOverlays(context)) 
			{
				Toast.makeText(context, context.getResources().getString(R.string.str_no_permission), Toast.LENGTH_LONG).show();
			} 
			else 
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					context.startForegroundService(new Intent(context,ShowTimeService2.class));
				else
					context.startService(new Intent(context,ShowTimeService2.class));
			}
		}
		else
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				context.startForegroundService(new Intent(context,ShowTimeService2.class));
			else
				context.startService(new Intent(context,ShowTimeService2.class));
		}
	}

}
