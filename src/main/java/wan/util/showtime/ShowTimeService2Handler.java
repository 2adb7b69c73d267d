/*
 * Refreshes ShowTimeService2's text on every message, ignoring its contents; any exception,
 * including a context of another type, is swallowed.
 */
package wan.util.showtime;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class ShowTimeService2Handler extends Handler {
    Context context;
    
    ShowTimeService2Handler(Context appContext)
	{
        context = appContext;
	}
	
	@Override
	public void handleMessage(Message msg) {
		try
		{
			((ShowTimeService2)context).refreshText();
		}
		catch(Exception e)
		{
		}
	}
};
