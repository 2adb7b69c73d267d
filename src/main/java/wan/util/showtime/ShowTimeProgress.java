/*
 * Provides a preference row whose integer value is picked on a seek bar, with unit labels and
 * repeating step buttons on either side. The constructors read limits, units and step interval
 * from the XML attributes and build one SeekBar, which onBindView moves into each freshly inflated
 * row. The bar works in offsets from the minimum: updateViews sets progress to value minus
 * minValue, and onProgressChanged adds minValue back, clamps and rounds, asks the change listener,
 * then shows and persists the result. Releasing the thumb calls notifyChanged, which rebinds the
 * row and refreshes it through updateViews.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ShowTimeProgress extends Preference 
	implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Used only for the standard max attribute; every other attribute is read from appNamespace.
	 */
	private String androidNamespace = "http://schemas.android.com/apk/res/android";
	private String appNamespace = "http://schemas.android.com/apk/res/wan.util.showtime";

	private SeekBar seekBar;
	private Button leftButton;
	private Button rightButton;
	private TextView percentView;
	private RelativeLayout layout;
	/**
	 * Fallback that onGetDefaultValue returns when the XML gives no android:defaultValue.
	 */
	private int defaultValue = 70;
	/**
	 * Current value in preference units, not a bar offset; onProgressChanged and onSetInitialValue
	 * keep it in step with the persisted int.
	 */
	private int value;
	private int maxValue = 100;
	private int minValue = 0;
	/**
	 * Step that onProgressChanged rounds values to; 1 means no rounding.
	 */
	private int interval = 1;
	private String unitsLeft = "";
	private String unitsRight = "";
	private String unitsMarker = "";

	public ShowTimeProgress(final Context context, final AttributeSet attrs) 
	{
		super(context, attrs);
		initSeekBar(context, attrs);
	}
	public ShowTimeProgress(final Context context, final AttributeSet attrs, final int defStyle) 
	{
		super(context, attrs, defStyle);
		initSeekBar(context, attrs);
	}
	/**
	 * Returns the raw attribute string, or DefaultValue when getAttributeValue gives null because
	 * the attribute is absent.
	 */
	private String getAttributeOrDefault(final AttributeSet attrs,
			final String name, final String namespace, final String DefaultValue)
	{
		final String result = attrs.getAttributeValue(namespace, name);
		if (result == null)
			return DefaultValue;
		return result;
	}

	private void initSeekBar(final Context context, final AttributeSet attrs) 
	{
		// Attributes must be read first because setMax below depends on maxValue and minValue.
		readAttributes(attrs);

		// Built in code rather than taken from the row layout, so one instance outlives every
		// rebinding. Its range is 0 to max minus min: max 100 and min 20 give 0..80.
		seekBar = new SeekBar(context, attrs);
		seekBar.setMax(maxValue - minValue);
		seekBar.setOnSeekBarChangeListener(this);
	}

	private void readAttributes(final AttributeSet attrs) 
	{
		maxValue = attrs.getAttributeIntValue(androidNamespace, "max", 100);
		minValue = attrs.getAttributeIntValue(appNamespace, "min", 0);

		unitsLeft = getAttributeOrDefault(attrs, "unitsLeft", appNamespace, "");
		String units = getAttributeOrDefault(attrs, "units", appNamespace, "");
		// The generic units attribute becomes the default for unitsRight, so giving units alone
		// labels the right side.
		unitsRight = getAttributeOrDefault(attrs, "unitsRight", appNamespace, units);
		unitsMarker = getAttributeOrDefault(attrs, "unitsMarker", appNamespace, "%");

		// a malformed interval keeps the default
		try 
		{
			if(attrs.getAttributeValue(appNamespace, "interval") != null)
				interval = Integer.parseInt(attrs.getAttributeValue(appNamespace, "interval"));
		}
		catch (final Exception e)
		{
		}
	}

	/**
	 * Sets only the field; nothing is redrawn or persisted here. onSetInitialValue uses it as the
	 * fallback when restoring.
	 */
	public void setValue(final int value)
	{
		this.value = value;
	}

	/**
	 * Update the UI components (text views)
	 */
	protected void updateViews(final View view) 
	{
		try 
		{
			final RelativeLayout layout = (RelativeLayout) view;

			// Kept in a field because onProgressChanged writes to this text without a view to
			// search.
			percentView = (TextView) layout.findViewById(R.id.textViewPercent);
			percentView.setText(String.valueOf(value) + unitsMarker);
			// Converts the value back to a bar offset: value 50 with min 20 puts progress at 30.
			seekBar.setProgress(value - minValue);

			final TextView unitsRightView = (TextView) layout.findViewById(R.id.seekBarPrefUnitsRight);
			unitsRightView.setText(unitsRight);

			final TextView unitsLeftView = (TextView) layout.findViewById(R.id.seekBarPrefUnitsLeft);
			unitsLeftView.setText(unitsLeft);
		}
		catch (final Exception e)
		{

		}
	}

	/**
	 * Bind our custom view (the seekbar preference view) to the view.
	 * 
	 * This reuses the seekbar instance so scroll position should be kept.
	 */
	@Override
	public void onBindView(final View view) 
	{
		super.onBindView(view);

		try 
		{
			// The bar may still sit in the container of an earlier row, and a view can have only
			// one parent, so it is detached before being added here.
			final ViewParent oldContainer = seekBar.getParent();
			final ViewGroup newContainer = (ViewGroup) view.findViewById(R.id.seekBarPrefBarContainer);
			leftButton = (Button)view.findViewById(R.id.buttonLeft);
			// Each press moves the bar by one progress unit; setProgress fires onProgressChanged,
			// which does the clamping, rounding and persisting.
			leftButton.setOnTouchListener(new RepeatTouchListener(300, 50, new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					seekBar.setProgress(seekBar.getProgress() - 1);
				}

			}));
			rightButton = (Button)view.findViewById(R.id.buttonRight);
			rightButton.setOnTouchListener(new RepeatTouchListener(300, 50, new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					seekBar.setProgress(seekBar.getProgress() + 1);
				}
			}));

			// When the same container is bound again, the bar is already in place and is left
			// alone.
			if (oldContainer != newContainer) 
			{
				// Remove seekBar from any old parent
				if (oldContainer != null) {
					((ViewGroup) oldContainer).removeView(seekBar);
				}

				// Remove any old SeekBars (there should usually not be any)
				newContainer.removeAllViews();
				// Add new SeekBar to our container
				newContainer.addView(seekBar, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		} 
		catch (final Exception ex)
		{

		}

		// layout is the view from the latest onCreateView; if that row is disabled, the bar is
		// disabled too.
		if (layout != null && !layout.isEnabled()) {
			seekBar.setEnabled(false);
		}

		// Runs after the bar is attached, so its progress and the labels match value.
		updateViews(view);
	}

	@Override
	protected View onCreateView(final ViewGroup parent)
	{
		// Cleared first, so a failed inflation leaves null and returns null, and the layout checks
		// elsewhere then skip the bar.
		layout = null; 
		try 
		{
			final LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout) mInflater.inflate(R.layout.showtime_progress, parent, false);



		}
		catch (final Exception e)
		{


		}
		return layout;
	}

	/**
	 * Disable the seekbar when the dependency disables this preference.
	 */
	@Override
	public void onDependencyChanged(final Preference dependency, 
			final boolean disableDependent) 
	{
		super.onDependencyChanged(dependency, disableDependent);

		// Before any row has been created, the bar keeps its current enabled state.
		if (layout != null) {
			seekBar.setEnabled(!disableDependent);
		}
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray ta, final int index)
	{
		// ta.getInt returns defaultValue when the attribute holds no value.
		return ta.getInt(index, defaultValue);
	}

	public void onProgressChanged(final SeekBar seek, int newValue, 
			final boolean fromTouch) 
	{
		// Maps the bar offset to a value. An offset past max gives maxValue and a negative one
		// gives minValue. Otherwise minValue is added, and with an interval other than 1 the sum
		// goes to the nearest multiple: min 0, interval 5 and offset 7 give round(1.4) times 5,
		// that is 5. The thumb itself stays at the raw offset.
		if (newValue + minValue > maxValue)
		{
			newValue = maxValue;
		}
		else if(newValue + minValue < minValue)
		{
			newValue = minValue;
		}
		else
		{
			if(interval != 1 && ((newValue + minValue) % interval) != 0)
			{
				newValue = Math.round((float)(newValue + minValue) / interval) * interval;
			}
			else
			{
				newValue += minValue;
			}
		}

		// change rejected, revert to the previous value
		if (!callChangeListener(newValue)) 
		{ 
			// Moves the thumb back to the stored value's offset, so the bar matches what is still
			// persisted.
			seek.setProgress(value - minValue); 
			return; 
		}            

		// change accepted, store it
		value = newValue;
		percentView.setText(String.valueOf(newValue) + unitsMarker);
		persistInt(newValue);
	}

	public void onStartTrackingTouch(final SeekBar seek)
	{

	}

	public void onStopTrackingTouch(final SeekBar seek) 
	{
		// Triggers a rebind, so updateViews redraws the row with the final value once the drag
		// ends.
		notifyChanged();
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		// Keeps the bar's enabled state in step with the preference's.
		seekBar.setEnabled(enabled);
	}

	@Override
	protected void onSetInitialValue(final boolean restore, final Object defaultValue)
	{
		int temp = 0;
		if(restore)
		{
			// When restoring, the current field value (0 unless setValue ran) is the fallback if
			// nothing is stored.
			temp = getPersistedInt(value);
		}
		else
		{
			try {
				// A default that is not an Integer makes the cast throw and falls back to 0; the
				// chosen value is then persisted so later restores find it.
				temp = (Integer)defaultValue;
			}
			catch(final Exception e) {
				temp = 0; 
			}
			persistInt(temp);
		}
		value = temp;
	}
}
