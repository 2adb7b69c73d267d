/*
 * One-shot query: run opens a connection to url and reads the Date header, which makes the
 * request, then sends exactly one message to the handler. Every exception, whether from the URL,
 * the connect, the read or the header, ends in the same failure reply.
 */
package wan.util.showtime;

import android.os.Handler;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 * Asks the server at url for its time and answers the handler once: what 0 with the HTTP Date
 * header as a java.util.Date in obj, or what 1 when the URL is bad, the server does not answer
 * within timeoutMillis (connect and read each) or sends no Date header.
 */
public class TimeSyncThread extends Thread {
	private final Handler handler;
	private final int timeoutMillis;
	private final String url;

	public TimeSyncThread(Handler handler, int timeoutMillis, String url) {
		this.handler = handler;
		this.timeoutMillis = timeoutMillis;
		this.url = url;
		// A daemon thread does not keep the process alive while it waits on the network.
		setDaemon(true);
	}

	@Override
	public void run() {
		Date serverDate = null;
		URLConnection connection = null;
		try {
			connection = new URL(url).openConnection();
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			// Caches are off so a stored response's Date is not reused.
			connection.setUseCaches(false);
			// Only the headers are needed.
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).setRequestMethod("HEAD");
			// Reading the header sends the request; the 0 default comes back when the header is
			// missing or does not parse, so a zero value is treated as failure.
			long date = connection.getHeaderFieldDate("Date", 0L);
			if (date != 0L)
				serverDate = new Date(date);
		} catch (Exception e) {
		} finally {
			// The connection is released whether the request worked or not.
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();
		}
		// The reply is sent after the finally block, so it also goes out after an exception.
		if (serverDate != null)
			handler.obtainMessage(0, serverDate).sendToTarget();
		else
			handler.obtainMessage(1).sendToTarget();
	}
}
