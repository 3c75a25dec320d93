package com.mivorio.dev809073.app926648;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The root screen: lists the app's screens and actions, opens a screen on a tap and runs an action.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener
{
	static final Class<?>[] ENTRIES = {Audio492261.class, Audio492273.class, Audio492419.class, Audio492420.class,
			Custompage946508.class, Email31858.class, Market331075.class};
	private static final int[] TITLES = {R.string.Audio492261_activity_title, R.string.Audio492273_activity_title,
			R.string.Audio492419_activity_title, R.string.Audio492420_activity_title, R.string.Custompage946508_activity_title,
			R.string.Email31858_activity_title, R.string.Market331075_activity_title};
	private static ParentReachability parentReachability = new ParentReachability();

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override protected boolean isDetailActivity() { return false; }
	@Override protected boolean isParentReachable() { return parentReachability.isReachable(this, "material"); }
	@Override protected boolean isToolbarEnabled() { return true; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.app_name); }
	@Override protected String getActivityTypeForAnalytics() { return "Menu"; }

	@Override
	protected void setContentView()
	{
		ListView list = new ListView(this);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++)
			titles[i] = getString(TITLES[i]);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Class<?> entry = ENTRIES[position];
		if (Activity.class.isAssignableFrom(entry))
			startActivity(new Intent(this, entry));
		else if (entry == Email31858.class)
			new Email31858().runIntent(this);
		else
			new Market331075().runIntent(this);
	}
}
