/*
 * Holds a second set of reorderable on/off items with its own preference keys, each ending in 2,
 * and its own order keys beginning with key_order_item2. Titles and checkedStates are the caller's
 * lists held by reference; moveItem keeps them and the stored order in step, getOrder turns a
 * displayed row back into an item index, and the click handler set in getView uses that index to
 * choose which setting to change.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public final class ShowTimeAdapter2 extends BaseAdapter implements OrderedItemsMarker, ItemMoveListener {
    private LayoutInflater inflater;
    
    private ArrayList<String> titles;
    private ArrayList<Boolean> checkedStates;
    
    private int[] layoutIds;
    private int[] textIds;
    private int[] toggleIds;
    
    private Context context;
    
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor; 
    
    /**
     * Labels indexed by item number 0 to 14, matching the click switch cases one for one.
     */
    static int[] labelIds = new int[] { R.string.str_prepost_date, R.string.str_prepost_line, 
    									R.string.str_prepost_time, R.string.str_prepost_line, 
    									R.string.str_prepost_battery, R.string.str_prepost_temperature, 
    									R.string.str_prepost_plug, R.string.str_prepost_line, 
    									R.string.str_prepost_network, R.string.str_prepost_line, 
    									R.string.str_prepost_memo, R.string.str_prepost_line,
    									R.string.str_prepost_timer, R.string.str_prepost_memory,
    									R.string.str_prepost_volume };

    public ShowTimeAdapter2(Context context, int[] arrayLayouts, int[] arrayTexts, int[] arrayToggles, 
    							final ArrayList<String> outerTitles,
    							final ArrayList<Boolean> outerStates) {
        init(context, arrayLayouts, arrayTexts, arrayToggles, outerTitles, outerStates);
    }

    /**
     * Overwritten with the current row's holder at each getView call.
     */
    private ViewHolder2 holder = null;

    private void init(Context context, int[] listLayouts, int[] listTexts, int[] listToggles, 
						final ArrayList<String> outerTitles, final ArrayList<Boolean> outerStates) {
        inflater = LayoutInflater.from(context);
        this.textIds = listTexts;
        this.toggleIds = listToggles;
        this.layoutIds = listLayouts;
        this.titles = outerTitles;
        this.checkedStates = outerStates;
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A single editor shared by all row clicks; each click commits it.
        prefsEditor = prefs.edit();
    }

    public int getOrder(int pos)
    {
    	// Order entry for a row, e.g. row 4 reads key_order_item24; if nothing was stored, the row
    	// maps to itself.
    	return prefs.getInt("key_order_item2" + pos, pos);
    }

    /**
     * Moves one row in titles and checkedStates by remove then insert, so toPos is an index in the
     * list after removal, then shifts the order entries between the two positions to match.
     */
    @Override
    public void moveItem(int fromPos, int toPos) {
        String temp = titles.get(fromPos);
        titles.remove(fromPos);
        titles.add(toPos, temp);
        
        Boolean b = checkedStates.get(fromPos);
        checkedStates.remove(fromPos);
        checkedStates.add(toPos, b);
        
        // Reads come from the stored preferences and writes go to the uncommitted editor, so every
        // value read is the pre-move one even when its key is overwritten in the same pass.
        SharedPreferences prefs2 =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs2.edit();

    	String orderKey = "key_order_item2";
    	String key = orderKey + fromPos;
        int i = prefs2.getInt(key, fromPos);
    	// The moved item's index lands at toPos first; the loops below fill the rest of the range.
    	editor.putInt(orderKey + toPos, i); 
    	
    	// Example fromPos 4, toPos 2: slot 2 gets old 4, then j=4 copies old 3 into slot 4 and j=3
    	// copies old 2 into slot 3.
    	if (fromPos > toPos)
    	{
    		for (int j=fromPos; j>toPos; j--) 
    		{
    			key = orderKey + (j-1);
    	    	i = prefs2.getInt(key, (j-1)); 
    	    	editor.putInt(orderKey + j, i);
    		}
    	}
    	else {
    		// Example fromPos 0, toPos 2: slot 2 gets old 0, j=0 copies old 1 into slot 0, j=1
    		// copies old 2 into slot 1.
    		for (int j=fromPos; j<toPos; j++) 
    		{
    			key = orderKey + (j+1);
    	    	i = prefs2.getInt(key, (j+1)); 
    	    	editor.putInt(orderKey + j, i);
    		}
    	}
    	// Saved at once, so the next getOrder call reads the new mapping.
    	editor.commit();
    }

    @Override
    public int getCount() {
        return titles.size();
    }
 
    /**
     * Returns no object for any position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }
 
    /**
     * Uses the position itself as the row id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates and looks up views only for a fresh row; a recycled row brings its ViewHolder2
        // in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(layoutIds[0], null);
            
            holder = new ViewHolder2();
            holder.label = (TextView) convertView.findViewById(textIds[0]);
            holder.toggle = (ToggleButton) convertView.findViewById(toggleIds[0]);
            
            // Alpha 200 of 255 leaves the background slightly see-through.
            holder.toggle.getBackground().setAlpha(200);
            holder.toggle.setClickable(false);
            holder.toggle.setFocusable(false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder2) convertView.getTag();
        }

        // Replaced on every bind because the handler closes over this call's position, which a
        // reused row would otherwise carry stale.
        holder.toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Turns the row into its item index through the stored order, e.g. if item 2 was
            	// moved to row 0, a click on row 0 yields 2 and changes key_showtime_time_on2.
            	int idx = getOrder(position);
            	
                // By the time onClick runs the ToggleButton has flipped, so this reads the state
                // just chosen.
                if (((ToggleButton)v).isChecked()) {
                    switch (idx)
                    {
                    // Date and temperature items (0 and 5) hold strings: on copies back the saved
                    // prev value, "1" if absent, and off writes "0"; the rest are booleans.
                    case 0: prefsEditor.putString("key_showtime_date_on2", prefs.getString("key_showtime_date_prev2","1")); break;
                    case 1: prefsEditor.putBoolean("key_showtime_line_break1_on2", true); break;
                    case 2: prefsEditor.putBoolean("key_showtime_time_on2", true); break;
                    case 3: prefsEditor.putBoolean("key_showtime_line_break2_on2",true); break;
                    case 4: prefsEditor.putBoolean("key_showtime_show_battery2",true); break;
                    case 5: prefsEditor.putString("key_showtime_temperature_on2", prefs.getString("key_showtime_temperature_prev2","1"));break;
                    case 6: prefsEditor.putBoolean("key_showtime_plug_on2",true); break;
                    case 7: prefsEditor.putBoolean("key_showtime_line_break3_on2",true); break;
                    case 8: prefsEditor.putBoolean("key_showtime_network_on2",true); break;
                    case 9: prefsEditor.putBoolean("key_showtime_line_break4_on2", true); break;
                    case 10: prefsEditor.putBoolean("key_showtime_memo_on2", true); break;
                    case 11: prefsEditor.putBoolean("key_showtime_line_break5_on2", true); break;
                    case 12: prefsEditor.putBoolean("key_timer_on2", true); break;
                    case 13: prefsEditor.putBoolean("key_showtime_memory_on2", true); break;
                    case 14: prefsEditor.putBoolean("key_showtime_volume_on2", true); break;
                        
                    }
                    // Any index outside 0 to 14 changes no preference before this commit.
                    prefsEditor.commit();
                    // getView reads the shared checkedStates list, so rebinding keeps the new
                    // state.
                    checkedStates.set(position, true);                
                    
                } else {
                    switch (idx)
                    {
                    case 0: prefsEditor.putString("key_showtime_date_on2", "0"); break;
                    case 1: prefsEditor.putBoolean("key_showtime_line_break1_on2", false); break;
                    case 2: prefsEditor.putBoolean("key_showtime_time_on2", false); break;
                    case 3: prefsEditor.putBoolean("key_showtime_line_break2_on2",false); break;
                    case 4: prefsEditor.putBoolean("key_showtime_show_battery2",false); break;
                    case 5: prefsEditor.putString("key_showtime_temperature_on2", "0");break;
                    case 6: prefsEditor.putBoolean("key_showtime_plug_on2",false); break;
                    case 7: prefsEditor.putBoolean("key_showtime_line_break3_on2",false); break;
                    case 8: prefsEditor.putBoolean("key_showtime_network_on2",false); break;
                    case 9: prefsEditor.putBoolean("key_showtime_line_break4_on2", false); break;
                    case 10: prefsEditor.putBoolean("key_showtime_memo_on2", false); break;
                    case 11: prefsEditor.putBoolean("key_showtime_line_break5_on2", false); break;
                    case 12: prefsEditor.putBoolean("key_timer_on2", false); break;
                    case 13: prefsEditor.putBoolean("key_showtime_memory_on2", false); break;
                    case 14: prefsEditor.putBoolean("key_showtime_volume_on2", false); break;
                    }
                    prefsEditor.commit();
                    checkedStates.set(position, false);                
                }
            }
        });
        
        // Binding with setChecked does not fire the click handler, so showing a row never writes
        // preferences.
        holder.toggle.setChecked(checkedStates.get(position));
        holder.label.setText(titles.get(position));
        
        return convertView;
    }
 
    /**
     * Holds the two child views of one row.
     */
    static class ViewHolder2 {
    	ToggleButton toggle;
        TextView label;
    }
}
