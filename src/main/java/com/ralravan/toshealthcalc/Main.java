/*
 * The main screen. It starts crash reporting and the saved language, sets the window title or
 * action bar by API level, copies the bundled sqlite database, and shows calculator fragments in a
 * pager that opens on its second page. When no TOS package is set, it picks one automatically if
 * exactly one installed package matches, then starts LoginAsync to refresh server data. The
 * options menu launches the chosen package or opens the reminder and settings screens, and its
 * titles are refreshed on resume. Analytics tracking follows onStart and onStop.
 */
package com.ralravan.toshealthcalc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.ralravan.toshealthcalc.debug.Log;

import java.io.IOException;
import java.util.List;

public class Main extends FragmentActivity {
	// android-support-v4.jar is required for the view pager.
 	
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which
     * will keep every loaded fragment in memory. If this becomes too memory
     * intensive, it may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Kept from onCreateOptionsMenu so onResume and onPrepareOptionsMenu can retitle items. It is
     * null until the menu is first created.
     */
    private Menu _menu = null;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    PagerTitleStrip pts;
    /**
     * The activity itself, passed to settings helpers, toasts, analytics and LoginAsync.
     */
    Context context = this;
    
    @Override
    protected void onResume(){
    	//reconstruct the option menu
        if (_menu != null){
        	// Called directly so the launch item's title reflects a package chosen in settings
        	// while away. It is skipped until the menu exists.
        	onPrepareOptionsMenu(_menu);
        }
    	super.onResume();
    }
    
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before setContentView, so language and window setup
    	// come first.
    	Crashlytics.start(this);
    	SettingsActivity.setLanguage(this);
    	// Before Honeycomb the title bar is hidden. From Honeycomb on, an action bar is requested
    	// and titled instead.
    	if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            if (getActionBar() != null) {
            	actionBarConfig();
	    	}
    	}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Must follow setContentView, because initialize looks up the pager view.
        initialize();
		pts = (PagerTitleStrip) findViewById(R.id.pager_title_strip);
    }
    
    private void initialize(){
    	SqliteCopier sqliteCopier = new SqliteCopier(this);
    	
    	//Copy sqlite to local machine
    	try {
    		// A copy failure becomes an Error, which ends startup instead of running without the
    		// database.
    		sqliteCopier.createDataBase();
    	} catch (IOException ioe){
    		throw new Error("Unable to create database");
    	}
    	
        mSectionsPagerAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Page 1 maps to the health calculator in SectionsPagerAdapter.
        mViewPager.setCurrentItem(1);

    	// "undefined" is the settings value meaning no package has been chosen.
    	if (SettingsActivity.getTosPackage(context).equals("undefined")){
    		PackageManager pm = getPackageManager();
    		List<ApplicationInfo> allApp 
    			= pm.getInstalledApplications(0);
    		String tosPackageName = "";
    		int count = 0;
    		for (ApplicationInfo app:allApp){
    			// A package is stored only when exactly one installed package name contains the
    			// substring. Zero or several matches, such as two giving count 2, leave it
    			// undefined.
    			if (app.packageName.contains("com.madhead.tos")){
    				tosPackageName = app.packageName;
    				count++;
    			}
    		}
    		if (count == 1){
    			SettingsActivity.setTosPackage(context, tosPackageName);
    		}
    	}
    	
    	// This runs on every onCreate, including recreation after rotation, so each one sends a
    	// fresh login.
    	LoginAsync loginAsyncTask = new LoginAsync(context);
		loginAsyncTask.execute(new String[] {});
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void actionBarConfig(){
    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	if (getActionBar() != null) {
	    		getActionBar().setTitle(R.string.app_name);
	    		getActionBar().setDisplayShowTitleEnabled(true);
	    	}
    	}
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The title is either a prompt to set the package or "launch" followed by the chosen app's
    	// name.
    	MenuItem item = menu.findItem(R.id.action_open_tos);
    	
    	String packageName = SettingsActivity.getTosPackage(context);
    	
    	if (packageName.equals("undefined")){
    		item.setTitle(R.string.tos_undefined);
    	} else {
    		item.setTitle(getResources().getString(R.string.launch)+" "+SettingsActivity.getAppName(context, packageName));
    	}
    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
    		// The list icon is only set on Honeycomb and later, where the item can appear in the
    		// action bar.
    		_menu.findItem(R.id.action_manageReminder).setIcon(R.drawable.ic_collections_view_as_list);
    	}
    	_menu.findItem(R.id.action_manageReminder).setTitle(R.string.action_manage_reminder);
    	_menu.findItem(R.id.action_settings).setTitle(R.string.action_settings);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
    	_menu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
        case R.id.action_open_tos:
        	PackageManager pm = getPackageManager();
        	
        	// An analytics event is sent before launching. The launch intent is null when the
        	// package has no launcher activity or is gone, which shows a toast instead.
        	if (!SettingsActivity.getTosPackage(context).equals("undefined")){
        		EasyTracker.getInstance(context).send(MapBuilder
    					.createEvent("Main",     // Event category (required)
    							"onClick",  // Event action icon (required)
    							"TOS_icon",   // Event label
    							null)            // Event value
    							.build());
	    		Intent launchIntent = pm.getLaunchIntentForPackage(
	    				SettingsActivity.getTosPackage(context));
	    		if (launchIntent != null){
	    			startActivity(launchIntent);
	    		} else {
	    			Toast.makeText(context, getResources().getString(R.string.null_tos_intent_sorry), Toast.LENGTH_SHORT).show();
	    		}
        	} else {
        		// The failure event plus a toast asking the user to set the package first.
        		EasyTracker.getInstance(context).send(MapBuilder
    					.createEvent("Main",     // Event category (required)
    							"onClick",  // Event action icon (required)
    							"TOS_icon_fail",   // Event label
    							null)            // Event value
    							.build());
        		Toast.makeText(context, getResources().getString(R.string.setb4use), Toast.LENGTH_SHORT).show();
        	}
    		break;
        case R.id.action_manageReminder:
            // Started by action string. CLEAR_TOP brings back an existing instance and drops
            // activities above it.
            Intent i = new Intent("com.ralravan.toshealthcalc.VIEWREMINDER");
        	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		PreferenceManager.getDefaultSharedPreferences(this);
    		startActivity(i);
    		break;

        case R.id.action_settings:
        	Intent settingsActivity = new Intent(
        			"com.ralravan.toshealthcalc.SETTINGSACTIVITY");
        	settingsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(settingsActivity);
            break;
        }
        // Handled items also return the superclass result rather than true.
        return super.onOptionsItemSelected (item);
    }

    /**
     * Opens the Feedback screen. NEW_TASK lets it start in a task of its own.
     */
    private void onFeedback()
    {
        Intent intent = new Intent();
        intent.setClass(context, Feedback.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * commit writes synchronously to the default preferences, then logs the key and value.
     */
    private void savePrefs(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Main.this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
        Log.i( "savePrefs", "save key'"+key+"' as value '"+value+"'" );
    }
    /**
     * The int overload, with the same synchronous commit and logging.
     */
    private void savePrefs(String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Main.this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
        Log.i( "savePrefs", "save key'"+key+"' as Int '"+value+"'" );
    }
    
    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Mapping is 0 to exp, 1 to health and 2 to skill level. Any other position gets a plain
         * empty Fragment.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
        	Fragment fragment = new Fragment();
            switch (position) {
            case 0:
            	fragment = new ExpCalcFragment();
            	break;
            case 1:
            	fragment = new HealthCalcFragment();
            	break;
            case 2:
            	fragment = new SkillLevelCalcFragment();
            	break;
            default:
            	break;
            }
            return fragment;
        }

        /**
         * The pager only requests positions below this count, so getItem and getPageTitle see 0
         * and 1.
         */
        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
		public CharSequence getPageTitle(int position) {
			// An unknown position leaves the title null.
			String title = null;
			switch (position) {
			case 0:
				title = Main.this.getResources().getString(R.string.expcalc);
				break;
			case 1:
				title = Main.this.getResources().getString(R.string.healcalc);
				break;
			case 2:
				title = Main.this.getResources().getString(R.string.skillcalc);
				break;
			}
			return title;
        }
    }
    
    public void onStart() {
        super.onStart();

        // Paired with activityStop in onStop so analytics counts only the time the activity is
        // visible.
        EasyTracker.getInstance(this).activityStart(this);
      }

      public void onStop() {
        super.onStop();

        EasyTracker.getInstance(this).activityStop(this);
      }

}
