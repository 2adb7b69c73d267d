/*
 * Backs a list of toggleable items, each a title with an on/off button, whose row order can be
 * changed and is kept in default shared preferences. The titles and checkedStates lists are held
 * by reference, and moveItem reorders both together while rewriting the order keys, so getOrder
 * can map a displayed row back to its original item index. getView binds each row and installs a
 * click handler that uses that index to pick which preference to switch on or off, then records
 * the new state in checkedStates.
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

public final class ShowTimeAdapter extends BaseAdapter implements OrderedItemsMarker, ItemMoveListener {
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
     * One label per item index 0 to 14, in the same order as the switch cases in getView; a
     * position in this array is the original item index, not the displayed row.
     */
    static int[] labelIds = new int[] { R.string.str_prepost_date, R.string.str_prepost_line, 
    									R.string.str_prepost_time, R.string.str_prepost_line, 
    									R.string.str_prepost_battery, R.string.str_prepost_temperature, 
    									R.string.str_prepost_plug, R.string.str_prepost_line, 
    									R.string.str_prepost_network, R.string.str_prepost_line, 
    									R.string.str_prepost_memo, R.string.str_prepost_line,
    									R.string.str_prepost_timer, R.string.str_prepost_memory,
    									R.string.str_prepost_volume };

    public ShowTimeAdapter(Context context, int[] layouts, int[] textIds, int[] toggleIds, final ArrayList<String> outerTitles,
            final ArrayList<Boolean> outerStates) {
        init(context, layouts, textIds, toggleIds, outerTitles, outerStates);
    }

    /**
     * Last holder bound; reassigned on each getView call.
     */
    private ViewHolder holder = null;

    private void init(Context context, int[] layouts, int[] textIds, int[] toggleIds, final ArrayList<String> outerTitles,
            final ArrayList<Boolean> outerStates) {
        inflater = LayoutInflater.from(context);
        this.textIds = textIds;
        this.toggleIds = toggleIds;
        this.layoutIds = layouts;
        this.titles = outerTitles;
        this.checkedStates = outerStates;
        this.context = context;
        // prefsEditor is created once and reused by every row click, each of which commits it.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
    }

    /**
     * Reads key "key_order_item" plus the row; with nothing saved the row is its own index, so in
     * an unmoved list getOrder(3) returns 3.
     */
    public int getOrder(int pos)
    {
    	return prefs.getInt("key_order_item" + pos, pos);
    }

    /**
     * Removes at from and inserts at to in both lists so titles and states stay paired, then
     * shifts the stored order entries the same way so getOrder follows the new layout.
     */
    @Override
    public void moveItem(int from, int to) {
        String t = titles.get(from);
        titles.remove(from);
        titles.add(to, t);
        Boolean b = checkedStates.get(from);
        checkedStates.remove(from);
        checkedStates.add(to, b);
        
        // Values are read from the preferences while writes go to a separate editor committed only
        // at the end, so each read still sees the order before this move, which the shifting loops
        // rely on.
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

    	String defString = "key_order_item";
    	String key = defString + from;
        int i = prefs.getInt(key, from);
    	// The moved row's item index goes straight to its new slot.
    	editor.putInt(defString + to, i); 
    	
    	// Moving up, e.g. from 3 to 1: slot 1 gets old slot 3, then slot 3 gets old slot 2 and
    	// slot 2 gets old slot 1, so rows 1 to 2 slide down by one.
    	if (from > to)
    	{
    		for (int j=from; j>to; j--) 
    		{
    			key = defString + (j-1);
    	    	i = prefs.getInt(key, (j-1)); 
    	    	editor.putInt(defString + j, i);
    		}
    	}
    	else {
    		// Moving down, e.g. from 1 to 3: slot 3 gets old slot 1, slot 1 gets old slot 2 and
    		// slot 2 gets old slot 3. When from equals to, no loop step runs and the entry is
    		// rewritten unchanged.
    		for (int j=from; j<to; j++) 
    		{
    			key = defString + (j+1);
    	    	i = prefs.getInt(key, (j+1)); 
    	    	editor.putInt(defString + j, i);
    		}
    	}
    	// commit writes synchronously, so getOrder sees the new order as soon as moveItem returns.
    	editor.commit();
    }

    @Override
    public int getCount() {
        return titles.size();
    }
 
    /**
     * Always null; rows are described only by titles and checkedStates.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }
 
    /**
     * The id is the displayed position, so it changes when a row moves.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // New rows are inflated from the first entry of each resource array; recycled rows reuse
        // the holder saved as the view's tag, skipping findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(layoutIds[0], null);
            
            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(textIds[0]);
            holder.toggle = (ToggleButton) convertView.findViewById(toggleIds[0]);
            
            // Alpha 200 out of 255 leaves the button background partly transparent.
            holder.toggle.getBackground().setAlpha(200);
            holder.toggle.setClickable(false);
            holder.toggle.setFocusable(false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, not only on inflate, because the handler captures position and a
        // recycled view may now show a different row.
        holder.toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Converts the displayed row to the original item index, so after reordering a
            	// click switches the preference of the item shown, not of whatever item first sat
            	// in that row.
            	int idx = getOrder(position);
            	
                // The ToggleButton has already flipped when onClick runs, so isChecked is the
                // newly chosen state.
                if (((ToggleButton)v).isChecked()) {
                    switch (idx)
                    {
                    // Items 0 and 5 are string preferences: switching on restores the value kept
                    // under the matching prev key, or "1" when none is saved; switching off stores
                    // "0".
                    case 0: prefsEditor.putString("key_showtime_date_on", prefs.getString("key_showtime_date_prev","1")); break;
                    case 1: prefsEditor.putBoolean("key_showtime_line_break1_on", true); break;
                    case 2: prefsEditor.putBoolean("key_showtime_time_on", true); break;
                    case 3: prefsEditor.putBoolean("key_showtime_line_break2_on",true); break;
                    case 4: prefsEditor.putBoolean("key_showtime_show_battery",true); break;
                    case 5: prefsEditor.putString("key_showtime_temperature_on", prefs.getString("key_showtime_temperature_prev","1"));break;
                    case 6: prefsEditor.putBoolean("key_showtime_plug_on",true); break;
                    case 7: prefsEditor.putBoolean("key_showtime_line_break3_on",true); break;
                    case 8: prefsEditor.putBoolean("key_showtime_network_on",true); break;
                    case 9: prefsEditor.putBoolean("key_showtime_line_break4_on", true); break;
                    case 10: prefsEditor.putBoolean("key_showtime_memo_on", true); break;
                    case 11: prefsEditor.putBoolean("key_showtime_line_break5_on", true); break;
                    case 12: prefsEditor.putBoolean("key_timer_on", true); break;
                    case 13: prefsEditor.putBoolean("key_showtime_memory_on", true); break;
                    case 14: prefsEditor.putBoolean("key_showtime_volume_on", true); break;
                        
                    }
                    // An index outside 0 to 14 matches no case, so no preference changes, though
                    // the row state below still does.
                    prefsEditor.commit();
                    // Kept in the shared list so the next bind of this row shows the new state.
                    checkedStates.set(position, true);                
                    
                } else {
                    switch (idx)
                    {
                    case 0: prefsEditor.putString("key_showtime_date_on", "0"); break;
                    case 1: prefsEditor.putBoolean("key_showtime_line_break1_on", false); break;
                    case 2: prefsEditor.putBoolean("key_showtime_time_on", false); break;
                    case 3: prefsEditor.putBoolean("key_showtime_line_break2_on",false); break;
                    case 4: prefsEditor.putBoolean("key_showtime_show_battery",false); break;
                    case 5: prefsEditor.putString("key_showtime_temperature_on", "0");break;
                    case 6: prefsEditor.putBoolean("key_showtime_plug_on",false); break;
                    case 7: prefsEditor.putBoolean("key_showtime_line_break3_on",false); break;
                    case 8: prefsEditor.putBoolean("key_showtime_network_on",false); break;
                    case 9: prefsEditor.putBoolean("key_showtime_line_break4_on", false); break;
                    case 10: prefsEditor.putBoolean("key_showtime_memo_on", false); break;
                    case 11: prefsEditor.putBoolean("key_showtime_line_break5_on", false); break;
                    case 12: prefsEditor.putBoolean("key_timer_on", false); break;
                    case 13: prefsEditor.putBoolean("key_showtime_memory_on", false); break;
                    case 14: prefsEditor.putBoolean("key_showtime_volume_on", false); break;
                    }
                    prefsEditor.commit();
                    checkedStates.set(position, false);                
                }
            }
        });
        
        // setChecked does not invoke an OnClickListener, so binding a row never writes
        // preferences.
        holder.toggle.setChecked(checkedStates.get(position));
        holder.label.setText(titles.get(position));
        
        return convertView;
    }
 
    /**
     * Caches one row's two child views.
     */
    static class ViewHolder {
    	ToggleButton toggle;
        TextView label;
    }
}
