/*
 * Builds the list once in onCreate from the launcher activities sorted by display label. It keeps
 * packageNames and the adapter's labels index-aligned, so a list position maps straight to a
 * package. onListItemClick writes that position's checked state back to the default preferences.
 */
package wan.util.showtime;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the launchable apps with a checkbox each (request 2). A tick is stored at once as a
 * boolean preference keyed by the package name, which both services look up for the app in front.
 */
public class ShowTimeAppListActivity extends ListActivity 
{
	SharedPreferences prefs;
	ArrayList<String> packageNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Language and theme go in before super.onCreate so the screen is built with them.
		ShowTimeApplication.applyThemeAndLanguage(this);
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		PackageManager pm = getPackageManager();
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = pm.queryIntentActivities(launcherIntent, 0);
		// Sorting comes before the duplicate check, so the label kept for a package is that of its
		// first launcher activity in display-name order.
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

		// An app with several launcher activities is listed once.
		ArrayList<String> labels = new ArrayList<String>();
		for (ResolveInfo info : apps)
		{
			String packageName = info.activityInfo.packageName;
			if (packageNames.contains(packageName))
				continue;
			packageNames.add(packageName);
			labels.add(info.loadLabel(pm).toString());
		}

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
		ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// A package with no stored key starts unticked.
		for (int i = 0; i < packageNames.size(); i++)
			listView.setItemChecked(i, prefs.getBoolean(packageNames.get(i), false));
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) 
	{
		SharedPreferences.Editor editor = prefs.edit();
		// In CHOICE_MODE_MULTIPLE the ListView has already toggled the row when this runs, so
		// isItemChecked gives the new state; commit writes it synchronously.
		editor.putBoolean(packageNames.get(position), listView.isItemChecked(position));
		editor.commit();
	}
}
