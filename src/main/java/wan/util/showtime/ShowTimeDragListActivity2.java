/*
 * Provides the same reorderable item list as ShowTimeDragListActivity, but with its own preference
 * keys, each ending in 2, plus ShowTimeAdapter2, the showtime_drag_list2 layout and
 * ShowTimeService2. onCreate reads the toggles through loadToggleStates, arranges names and states
 * into labels and checked by the stored order, and hands both lists to the adapter. On a
 * ShowTimeDragListView, drags are passed to the adapter's moveItem. The reset menu restores the
 * label order and rewrites the order keys.
 */
package wan.util.showtime;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ShowTimeDragListActivity2 extends ListActivity {
	SharedPreferences prefs;
	ArrayList<String> labels;
	ArrayList<Boolean> checked;
	String[] names;
	Boolean[] states;
	ShowTimeAdapter2 adapter;

	TextView reorderText;
	ImageView dotImage;
	Context context;

	/**
	 * Called by the list view with adapter positions when a drag ends. The move is delegated to
	 * ShowTimeAdapter2 and invalidateViews redraws the visible rows; nothing happens if another
	 * adapter is set.
	 */
	private ItemMoveListener dropListener = new ItemMoveListener() {
		@Override
		public void moveItem(int from, int to) {
			ListAdapter adapter = getListAdapter();
			if (!(adapter instanceof ShowTimeAdapter2)) {
				return;
			}

			((ShowTimeAdapter2) adapter).moveItem(from, to);

			getListView().invalidateViews();
		}
	};

	private OrderedItemsMarker removeListener = new OrderedItemsMarker() {};

	private ShowTimeListener dragListener = new ShowTimeListener() {
		// onStartDrag stores the row's previous background here for onStopDrag to restore, so both
		// must run on the same row in that order.
		int savedBackground, dragColor = 0x88b1b1b1;

		@Override
		public void onDrag(int x, int y, ListView listView) {
		}

		// Undoes onStartDrag: it shows the row and its ImageView01 again and restores the saved
		// background.
		@Override
		public void onStopDrag(View view) {
			view.setVisibility(View.VISIBLE);
			view.setBackgroundColor(savedBackground);
			ImageView v = (ImageView) view.findViewById(R.id.ImageView01);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onStartDrag(View view) {
			view.setVisibility(View.INVISIBLE);
			// Must be read before setBackgroundColor overwrites the background, so onStopDrag
			// can restore it.
			savedBackground = view.getDrawingCacheBackgroundColor();
			view.setBackgroundColor(dragColor);
			ImageView v = (ImageView) view.findViewById(R.id.ImageView01);
			if (v != null) {
				v.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Shared by all instances, so a newer onCreate replaces the instance that onDestroy destroys;
	 * any exception there is swallowed.
	 */
	static WanAds ads;

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (ads != null) {
				ads.destroyAd();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Index i of states matches index i of labelIds. Indexes 0 to 14 are fixed, so
	 * ShowTimeAdapter2.labelIds needs at least 15 entries. Date and temperature are read as
	 * integer strings that are on only above 0; for example "2" is on and "0" is off.
	 */
	public void loadToggleStates() {
		for (int i = 0; i < ShowTimeAdapter2.labelIds.length; i++) {
			states[i] = false;
		}

		if (Integer.parseInt(prefs.getString("key_showtime_date_on2", "0")) > 0) {
			states[0] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break1_on2", false)) {
			states[1] = true;
		}
		if (prefs.getBoolean("key_showtime_time_on2", false)) {
			states[2] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break2_on2", false)) {
			states[3] = true;
		}

		if (prefs.getBoolean("key_showtime_show_battery2", false)) {
			states[4] = true;
		}
		if (Integer.parseInt(prefs.getString("key_showtime_temperature_on2",
				"0")) > 0) {
			states[5] = true;
		}
		if (prefs.getBoolean("key_showtime_plug_on2", false)) {
			states[6] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break3_on2", false)) {
			states[7] = true;
		}

		if (prefs.getBoolean("key_showtime_network_on2", false)) {
			states[8] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break4_on2", false)) {
			states[9] = true;
		}

		if (prefs.getBoolean("key_showtime_memo_on2", false)) {
			states[10] = true;
		}

		if (prefs.getBoolean("key_showtime_line_break5_on2", false)) {
			states[11] = true;
		}

		if (prefs.getBoolean("key_timer_on2", false)) {
			states[12] = true;
		}

		if (prefs.getBoolean("key_showtime_memory_on2", false)) {
			states[13] = true;
		}

		if (prefs.getBoolean("key_showtime_volume_on2", false)) {
			states[14] = true;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		//再取出相对应模式主题设置
		int theme = Integer.parseInt(prefs.getString("key_showtime_theme", "0"));
		//设置语言模式
		int language = Integer.parseInt(prefs.getString("config_language_type", "0"));
		ShowTimeApplication.applyLanguage(this, language);
		//设置主题
		switch (theme){
			case 0: {
				setTheme(R.style.MyWhiteTheme);
				break;
			}
			case 1: {
				setTheme(R.style.MyBlackTheme);
				break;
			}
		}
		// setTheme is called before this so the content view is inflated with the chosen theme;
		// theme values other than 0 and 1 set nothing.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showtime_drag_list2);

		context = ShowTimeDragListActivity2.this;
		ads = new WanAds(this);

		names = new String[ShowTimeAdapter2.labelIds.length];
		states = new Boolean[ShowTimeAdapter2.labelIds.length];
		labels = new ArrayList<String>(names.length);
		checked = new ArrayList<Boolean>(names.length);

		for (int i = 0; i < ShowTimeAdapter2.labelIds.length; i++) {
			names[i] = getResources().getString(ShowTimeAdapter2.labelIds[i]);
		}

		loadToggleStates();

		// Row i shows the label whose index is stored under key_order_item2<i>, or label i if none
		// is stored. For example, if key_order_item21 holds 0, row 1 shows names[0] with
		// states[0].
		for (int i = 0; i < ShowTimeAdapter2.labelIds.length; i++) {
			int k = prefs.getInt("key_order_item2" + i, i);
			labels.add(names[k]);
			checked.add(states[k]);
		}

		adapter = new ShowTimeAdapter2(this, new int[] { R.layout.showtime_drag_item },
				new int[] { R.id.TextView01 }, new int[] { R.id.ToggleButton01 },
				labels, checked);
		setListAdapter(adapter);

		ListView lv = getListView();
		// Only the custom drag list view receives the listeners; otherwise the rows show but
		// cannot be dragged.
		if (lv instanceof ShowTimeDragListView) {
			((ShowTimeDragListView) lv).setDropListener(dropListener);
			((ShowTimeDragListView) lv).setRemoveListener(removeListener);
			((ShowTimeDragListView) lv).setDragListener(dragListener);
		}

		dotImage = (ImageView) findViewById(R.id.ImageViewDot);
		dotImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(context, v);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.list_option, popup.getMenu());

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Reset asks for confirmation first; cancelling leaves the order and
						// toggles untouched.
						if (item.getItemId() == R.id.listOptionReset) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle(getResources().getString(
									R.string.str_reset));
							builder.setPositiveButton(getResources().getString(
									android.R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Toast.makeText(
											getBaseContext(),
											getResources().getString(
													R.string.str_reset),
											Toast.LENGTH_LONG).show();

									SharedPreferences.Editor e = PreferenceManager
											.getDefaultSharedPreferences(context)
											.edit();

									// Reloads states from preferences so the restored rows show
									// the current toggle values.
									loadToggleStates();

									// Puts each row back to its label index and writes the
									// identity order, so the next onCreate builds the same list.
									for (int i = 0; i < ShowTimeAdapter2.labelIds.length; i++) {
										e.putInt("key_order_item2" + i, i);
										labels.set(i, names[i]);
										checked.set(i, states[i]);
									}

									e.commit();

									// labels and checked were edited in place, so a data-change
									// notice is enough to redraw.
									adapter.notifyDataSetChanged();
								}
							});
							builder.setNegativeButton(getResources().getString(
									android.R.string.no), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});

							// 显示 Dialog
							AlertDialog diag = builder.create();
							diag.show();
							return true;
						}

						return false;
					}
				});

				popup.show();
			}
		});

		reorderText = (TextView) findViewById(R.id.TextViewReorder);
		reorderText.setSelected(true);

		SharedPreferences.Editor e = prefs.edit();
		// Set to true each time this screen is created, even when the overlay permission is
		// missing below.
		e.putBoolean("key_showtime_on2", true);
		e.commit();

		// On API 23+ without overlay permission only the toast shows. Below 23, the service starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& !Settings.canDrawOverlays(context)) {
			Toast.makeText(context,
					context.getResources().getString(R.string.str_no_permission),
					Toast.LENGTH_LONG).show();
		} else {
			// ShowTimeService2 starts only if its isRunning flag is false, and the widget is
			// refreshed only in that case.
			if (!ShowTimeService2.isRunning) {
				startService(new Intent(this, ShowTimeService2.class));
				ShowTimeService2.updateWidget(this, true);
			}
		}
	}
}
