/*
 * Refreshes ShowTimeService's display on every message, ignoring its contents; any exception,
 * including a context of another type, is swallowed.
 */
package wan.util.showtime;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class ShowTimeServiceHandler extends Handler {
    Context context;
    
    ShowTimeServiceHandler(Context appContext)
	{
        context = appContext;
	}
	
	@Override
	public void handleMessage(Message msg) {
		try
		{
			((ShowTimeService)context).refreshDisplay();
		}
		catch(Exception e)
		{
		}
	}
};
