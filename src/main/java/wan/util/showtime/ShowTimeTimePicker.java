/*
 * Builds three NumberPickers with colon labels between them in the constructor; the getters read
 * each wheel's current value. In 12-hour mode there is no AM/PM wheel, so getHour only ever
 * returns 0 to 11.
 */
package wan.util.showtime;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Hours, minutes and seconds picker: three number wheels side by side, separated by colons.
 */
public class ShowTimeTimePicker extends LinearLayout 
{
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private NumberPicker secondPicker;

	public ShowTimeTimePicker(Context context, int hour, int minute, int second, boolean is24Hour) 
	{
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);

		// Hours run 0..23 in 24-hour mode, else 0..11.
		hourPicker = addPicker(context, is24Hour ? 23 : 11, hour);
		addSeparator(context);
		minutePicker = addPicker(context, 59, minute);
		addSeparator(context);
		secondPicker = addPicker(context, 59, second);
	}

	private NumberPicker addPicker(Context context, int max, int value) 
	{
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		// The range is set before the value, so the value is applied within the wheel's bounds.
		picker.setValue(value);
		addView(picker);
		return picker;
	}

	private void addSeparator(Context context) 
	{
		TextView separator = new TextView(context);
		separator.setText(":");
		addView(separator);
	}

	/**
	 * A value still being typed into a wheel only counts once focus leaves it, which is why
	 * ShowTimePickerDialog clears focus before reading.
	 */
	public int getHour() 
	{
		return hourPicker.getValue();
	}

	public int getMinute() 
	{
		return minutePicker.getValue();
	}

	public int getSecond() 
	{
		return secondPicker.getValue();
	}
}
