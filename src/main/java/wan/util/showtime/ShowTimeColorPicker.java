/*
 * The colour lives in the color field and as a persisted int; onGetDefaultValue and
 * onSetInitialValue set it up when the preference is attached. Each click builds a new dialog
 * whose four bars start from color. Every bar move repaints the preview through barColor, and only
 * the dialog's OK commits the bars' value.
 */
package wan.util.showtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Colour preference. A click opens a dialog with alpha, red, green and blue bars over a preview,
 * and OK stores the colour as an ARGB int. The default comes from android:defaultValue, written
 * as #AARRGGBB or as an integer.
 */
public class ShowTimeColorPicker extends Preference 
	implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnClickListener
{
	/**
	 * Opaque black, the fallback when nothing is persisted.
	 */
	private int color = 0xFF000000;
	/**
	 * Bars for alpha, red, green and blue, in that order.
	 */
	private SeekBar[] bars;
	private View preview;

	public ShowTimeColorPicker(final Context context, final AttributeSet attrs) 
	{
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a, final int index) 
	{
		// getInt accepts an integer or a colour literal, so "#FF336699" yields 0xFF336699.
		return a.getInt(index, 0xFF000000);
	}

	@Override
	protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) 
	{
		// restoreValue means a value may be stored; the current color is the fallback if it is
		// not.
		if (restoreValue)
			color = getPersistedInt(color);
		else
		{
			color = (Integer) defaultValue;
			// The default is stored so the next start restores it instead.
			persistInt(color);
		}
	}

	@Override
	protected void onClick() 
	{
		Context context = getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		preview = new View(context);
		// The preview is 120 raw pixels tall, not scaled for density.
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));

		String[] labels = new String[]{"A", "R", "G", "B"};
		// Each channel becomes a 0..255 bar value; for example 0x80FF0000 gives 128, 255, 0, 0.
		int[] values = new int[]{Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
		// bars and preview are replaced on each open, so the listener methods always act on the
		// latest dialog.
		bars = new SeekBar[4];
		for (int i = 0; i < 4; i++)
		{
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			TextView label = new TextView(context);
			label.setText(labels[i]);
			row.addView(label);
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			bars[i].setProgress(values[i]);
			// The listener is attached after setProgress, so setting the start value does not call
			// barColor while later bars are still null.
			bars[i].setOnSeekBarChangeListener(this);
			row.addView(bars[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			layout.addView(row);
		}
		preview.setBackgroundColor(color);

		new AlertDialog.Builder(context)
			.setTitle(getTitle())
			.setView(layout)
			.setPositiveButton(android.R.string.ok, this)
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	private int barColor() 
	{
		// Color.argb packs the channels as (a<<24)|(r<<16)|(g<<8)|b; progress is limited to 0..255
		// by setMax.
		return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) 
	{
		preview.setBackgroundColor(barColor());
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) 
	{
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) 
	{
	}

	/**
	 * OK stores the bars' colour when the change listener accepts it.
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which) 
	{
		int newColor = barColor();
		// callChangeListener returns true when no change listener is set.
		if (callChangeListener(newColor))
		{
			color = newColor;
			persistInt(color);
			// notifyChanged makes the preference's row bind again.
			notifyChanged();
		}
	}
}
