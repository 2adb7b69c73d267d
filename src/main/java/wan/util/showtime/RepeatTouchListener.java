/*
 * Turns a press on a view into repeated clicks: one click at once on touch down, then after
 * delayMillis one click every intervalMillis until the finger lifts or the gesture is cancelled.
 * The Handler, the pressed view and a self-reposting Runnable carry this state between touch
 * events.
 */
package wan.util.showtime;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class RepeatTouchListener implements View.OnTouchListener { 

    private Handler handler = new Handler(); 

    private final int intervalMillis; 
    private int delayMillis; 
    private final View.OnClickListener clickListener; 
    private View pressedView; 

    /**
     * Both timings must be zero or more and the listener non-null, otherwise
     * IllegalArgumentException is thrown.
     */
    public RepeatTouchListener(int delayMillis, int intervalMillis, View.OnClickListener clickListener) { 
        if (clickListener == null)
        	throw new IllegalArgumentException("null runnable"); 
        if (delayMillis < 0 || intervalMillis < 0) 
            throw new IllegalArgumentException("negative interval"); 

        this.delayMillis = delayMillis;
        this.intervalMillis = intervalMillis; 
        this.clickListener = clickListener; 
    } 

    @Override
     public boolean onTouch(View view, MotionEvent motionEvent) { 
        switch (motionEvent.getAction()) { 
        case MotionEvent.ACTION_DOWN: 
            // Drops any repeat still queued, so a new press never runs two repeat chains at once.
            handler.removeCallbacks(repeatRunnable); 
            handler.postDelayed(repeatRunnable, delayMillis); 
            pressedView = view; 
            pressedView.setPressed(true); 
            clickListener.onClick(view);
            return true; 
        // Falls through, so lifting and cancelling both stop the repeats and clear the pressed
        // look.
        case MotionEvent.ACTION_UP:
     
        case MotionEvent.ACTION_CANCEL: 
            handler.removeCallbacks(repeatRunnable); 
            pressedView.setPressed(false); 
            pressedView = null;
            return true; 
        } 
        // Other actions, such as moves, are not consumed.
        return false; 
    } 

    private Runnable repeatRunnable = new Runnable() { 
        public void run() { 
            // Reposts before clicking, so the chain keeps running at a fixed interval until
            // removeCallbacks stops it.
            handler.postDelayed(this, intervalMillis); 
            clickListener.onClick(pressedView); 
        } 
    }; 
}
