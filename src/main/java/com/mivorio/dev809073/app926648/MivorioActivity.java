/*
 * Shared base for the app's screens. onCreate records the application context for IntentHelper,
 * lets the subclass build its layout, then hides the action bar or shows Up according to the
 * subclass's answers. Up opens the first parent class by name and finishes this screen.
 */
package com.mivorio.dev809073.app926648;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, shows the
 * toolbar and takes Up to the parent screen named by getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	protected abstract boolean isDetailActivity();
	protected abstract boolean getHandleCustomWindowColor();
	protected abstract boolean isParentReachable();
	protected abstract boolean isToolbarEnabled();
	public abstract String[] getParentClassNamesArray();
	protected abstract void setContentView();
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set first, so IntentHelper's store checks already work when the subclass's layout code
		// runs.
		IntentHelper.context = getApplicationContext();
		setContentView();
		// Read after the layout hook; it may be null, for example under a theme without an action
		// bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && !isToolbarEnabled())
			actionBar.hide();
		else if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	// The screen has inflated its own menu already.
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			// Parent names must be class names in this app's package; FLAG_ACTIVITY_CLEAR_TOP
			// brings an existing parent forward and removes the screens above it rather than
			// stacking a new one.
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onDelayedAdLoad()
	{
	}

	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
	}

	/**
	 * The parent is reachable when the parent list names a screen other than the asking one.
	 */
	public static class ParentReachability
	{
		public boolean isReachable(MivorioActivity activity, String navigationStyle)
		{
			// For example, a list of just "a.Home" gives false when a.Home asks and true when
			// a.Detail asks; an empty list gives false.
			String[] parents = activity.getParentClassNamesArray();
			return parents.length > 0 && !parents[0].equals(activity.getClass().getName());
		}
	}
}
