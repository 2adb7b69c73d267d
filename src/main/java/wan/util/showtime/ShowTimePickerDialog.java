/*
 * The constructor builds the picker and both buttons. OK runs onClick, which reads the three
 * wheels and calls the listener. Cancel has no listener and only closes the dialog.
 */
package wan.util.showtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog holding a ShowTimeTimePicker. OK hands the picked hours, minutes and seconds to the
 * listener. The dialog and its picker are built in the constructor, so they take their look from
 * the context's theme at that moment.
 */
public class ShowTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener 
{
	public interface OnTimeSetListener 
	{
		void onTimeSet(ShowTimeTimePicker view, int h, int m, int s);
	}

	private OnTimeSetListener listener;
	private ShowTimeTimePicker picker;

	public ShowTimePickerDialog(Context context, OnTimeSetListener listener, int h, int m, int s, boolean is24Hour) 
	{
		super(context);
		this.listener = listener;

		// getContext() is the dialog's themed context, so the picker takes the dialog's theme
		// rather than that of the caller's context.
		picker = new ShowTimeTimePicker(getContext(), h, m, s, is24Hour);
		setView(picker);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		// The cast picks the OnClickListener overload of setButton.
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// A null listener makes OK just close the dialog.
		if (which == BUTTON_POSITIVE && listener != null)
		{
			// clearFocus commits a value still being typed into a wheel.
			picker.clearFocus();
			listener.onTimeSet(picker, picker.getHour(), picker.getMinute(), picker.getSecond());
		}
	}
}
