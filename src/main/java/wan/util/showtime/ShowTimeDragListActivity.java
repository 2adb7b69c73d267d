/*
 * Shows the status items as a list whose rows can be dragged into a new order or reset to the
 * default order, then marks the display as on and starts ShowTimeService when overlays are
 * allowed. onCreate turns ShowTimeAdapter.labelIds into names, fills states from preferences
 * through loadToggleStates, and arranges both into labels and checked by the stored row order
 * before giving them to a ShowTimeAdapter. On a ShowTimeDragListView, drops come back through
 * dropListener to the adapter's moveItem. While a drag runs, dragListener hides the picked row.
 * The reset menu rewrites the order keys and refills the same lists in place.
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

public class ShowTimeDragListActivity extends ListActivity {
	SharedPreferences prefs;
	ArrayList<String> labels;
	ArrayList<Boolean> checked;
	String[] names;
	Boolean[] states;
	ShowTimeAdapter adapter;

	TextView reorderText;
	ImageView dotImage;
	Context context;

	/**
	 * Called with adapter positions when a drag ends. The type check makes it do nothing if
	 * another adapter is installed, and invalidateViews redraws every visible row after the move.
	 */
	private ItemMoveListener dropListener = new ItemMoveListener() {
		@Override
		public void moveItem(int from, int to) {
			ListAdapter adapter = getListAdapter();
			if (!(adapter instanceof ShowTimeAdapter)) {
				return;
			}

			((ShowTimeAdapter) adapter).moveItem(from, to);

			getListView().invalidateViews();
		}
	};

	private OrderedItemsMarker removeListener = new OrderedItemsMarker() {};

	private ShowTimeListener dragListener = new ShowTimeListener() {
		// onStartDrag writes savedBackground and onStopDrag reads it, so each start must come
		// before its stop on the same row; dragColor is the row background during a drag.
		int savedBackground, dragColor = 0x88b1b1b1;

		// Left empty; ShowTimeDragListView calls it on every move with a null list view.
		@Override
		public void onDrag(int x, int y, ListView listView) {
		}

		// Called when the floating drag copy is removed. It makes the row visible again and
		// restores the background saved in onStartDrag.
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
			// Read before setBackgroundColor below changes it, so onStopDrag can put it back.
			savedBackground = view.getDrawingCacheBackgroundColor();
			view.setBackgroundColor(dragColor);
			ImageView v = (ImageView) view.findViewById(R.id.ImageView01);
			if (v != null) {
				v.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Static, so each onCreate replaces the instance and onDestroy releases whichever was created
	 * last; errors while destroying are ignored.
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
	 * Resets every entry to false, then sets indexes 0 to 14 from one preference each, so labelIds
	 * needs at least 15 entries. The date and temperature keys are integer strings that count as
	 * on only above 0, and a non-numeric value makes parseInt throw. The other keys are booleans
	 * that default to off.
	 */
	public void loadToggleStates() {
		for (int i = 0; i < ShowTimeAdapter.labelIds.length; i++) {
			states[i] = false;
		}

		if (Integer.parseInt(prefs.getString("key_showtime_date_on", "0")) > 0) {
			states[0] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break1_on", false)) {
			states[1] = true;
		}
		if (prefs.getBoolean("key_showtime_time_on", false)) {
			states[2] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break2_on", false)) {
			states[3] = true;
		}

		if (prefs.getBoolean("key_showtime_show_battery", false)) {
			states[4] = true;
		}
		if (Integer.parseInt(prefs.getString("key_showtime_temperature_on",
				"0")) > 0) {
			states[5] = true;
		}
		if (prefs.getBoolean("key_showtime_plug_on", false)) {
			states[6] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break3_on", false)) {
			states[7] = true;
		}

		if (prefs.getBoolean("key_showtime_network_on", false)) {
			states[8] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break4_on", false)) {
			states[9] = true;
		}

		if (prefs.getBoolean("key_showtime_memo_on", false)) {
			states[10] = true;
		}

		if (prefs.getBoolean("key_showtime_line_break5_on", false)) {
			states[11] = true;
		}

		if (prefs.getBoolean("key_timer_on", false)) {
			states[12] = true;
		}

		if (prefs.getBoolean("key_showtime_memory_on", false)) {
			states[13] = true;
		}

		if (prefs.getBoolean("key_showtime_volume_on", false)) {
			states[14] = true;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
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
		// setTheme runs before this so the layout is inflated with the chosen theme; a stored
		// value other than 0 or 1 sets no theme here.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showtime_drag_list);

		context = ShowTimeDragListActivity.this;
		ads = new WanAds(this);

		// names and states stay in label-id order; labels and checked hold the same values in
		// display order and are what the adapter shows.
		names = new String[ShowTimeAdapter.labelIds.length];
		states = new Boolean[ShowTimeAdapter.labelIds.length];
		labels = new ArrayList<String>(names.length);
		checked = new ArrayList<Boolean>(names.length);

		for (int i = 0; i < ShowTimeAdapter.labelIds.length; i++) {
			names[i] = getResources().getString(ShowTimeAdapter.labelIds[i]);
		}

		loadToggleStates();

		// key_order_item<i> holds the label index shown in row i and defaults to i. For example,
		// if key_order_item0 is 3, row 0 shows names[3] with the toggle from states[3].
		for (int i = 0; i < ShowTimeAdapter.labelIds.length; i++) {
			int k = prefs.getInt("key_order_item" + i, i);
			labels.add(names[k]);
			checked.add(states[k]);
		}

		adapter = new ShowTimeAdapter(this, new int[] { R.layout.showtime_drag_item },
				new int[] { R.id.TextView01 }, new int[] { R.id.ToggleButton01 },
				labels, checked);
		setListAdapter(adapter);

		ListView lv = getListView();
		// The drag listeners are attached only when the layout's list is the custom drag view; a
		// plain ListView gets the adapter without reordering.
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
						// Only the reset item is handled and consumed with true; any other item
						// returns false.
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

									// Re-reading the toggles picks up preference changes made
									// since onCreate before the rows return to label-id order.
									loadToggleStates();

									// Writes the identity order to the keys onCreate reads and
									// overwrites each list entry in place, so the list sizes do
									// not change.
									for (int i = 0; i < ShowTimeAdapter.labelIds.length; i++) {
										e.putInt("key_order_item" + i, i);
										labels.set(i, names[i]);
										checked.set(i, states[i]);
									}

									e.commit();

									// The lists were changed in place, so the adapter is told to
									// redraw.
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
		// Selecting the TextView lets it scroll if its layout gives it marquee ellipsizing.
		reorderText.setSelected(true);

		SharedPreferences.Editor e = prefs.edit();
		// Marks the display as enabled each time this screen is created, whether or not the
		// service can start below.
		e.putBoolean("key_showtime_on", true);
		e.commit();

		// On API 23+ without overlay permission, the service is not started and only the toast is
		// shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& !Settings.canDrawOverlays(context)) {
			Toast.makeText(context,
					context.getResources().getString(R.string.str_no_permission),
					Toast.LENGTH_LONG).show();
		} else {
			// Nothing starts if ShowTimeService reports it is already running; the widget is
			// refreshed only when the service is started here.
			if (!ShowTimeService.serviceRunning) {
				startService(new Intent(this, ShowTimeService.class));
				ShowTimeService.updateWidget(this, true);
			}
		}
	}
}
