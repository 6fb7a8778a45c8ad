/*
 * Plays two roles: a PreferenceActivity that shows R.xml.prefs with a game-package list filled at
 * runtime, and a set of static getters and setters that other classes use on the same default
 * SharedPreferences. Every string setter goes through setString, which commits synchronously, so a
 * value can be read back as soon as its setter returns. Server lists are stored as raw JSON text
 * with "[]" or "{}" defaults, and the hash getters give an md5 of that stored text. The custom
 * tower is kept under the customStage, customFloor and customExp keys.
 */
package com.ralravan.toshealthcalc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ralravan.toshealthcalc.util.RequestUtils;
import com.ralravan.toshealthcalc.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings screen (R.xml.prefs) and static access to every stored setting and list. All values
 * live in the default SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {
	/**
	 * Each key must match the android:key of its preference in R.xml.prefs. The screen writes
	 * under those keys and the getters here read them; findPreference(KEY_TOS_PACKAGE) also relies
	 * on this match.
	 */
	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_TOS_PACKAGE = "tos_package";
	public static final String KEY_USE_12H = "use_12h";
	public static final String KEY_SOUND = "notification_sound";
	public static final String KEY_VIBRATE = "notification_vibrate";
	public static final String KEY_LIGHT = "notification_light";
	public static final String KEY_AUTO_CALC = "auto_calc";
	public static final String KEY_EXTRA_ROWS = "extra_rows";
	public static final String KEY_WIDGET_UPDATE_INTERVAL = "widget_update_interval";
	public static final String KEY_WIDGET_AUTO_CALC = "widget_auto_calc";
	public static final String KEY_STA_CLOCK = "sta_clock_enabled";
	/**
	 * Address of the app's server; RequestUtils.API_ADDRESS unless set.
	 */
	public static final String KEY_API_ADDRESS = "api_address";

	/**
	 * getPolicy returns this default until setPolicy stores a value, so the client version code
	 * reads as 0.
	 */
	private static final String DEFAULT_POLICY = "{\"current_client_version_code\":0}";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The locale is set before super.onCreate and before the preferences are inflated, so the
		// screen's texts load in the chosen language.
		setLanguage(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);

		// the game package is picked from the installed packages that Main detects it by
		List<String> names = new ArrayList<String>();
		List<String> packages = new ArrayList<String>();
		// Only packages whose name contains the game's package prefix are offered. If none are
		// installed, the list has no entries.
		for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
			if (app.packageName.contains("com.madhead.tos")) {
				names.add(getAppName(this, app.packageName));
				packages.add(app.packageName);
			}
		}
		ListPreference tosPackage = (ListPreference) findPreference(KEY_TOS_PACKAGE);
		tosPackage.setEntries(names.toArray(new String[names.size()]));
		tosPackage.setEntryValues(packages.toArray(new String[packages.size()]));

		// a reminder opens this screen while no game is set
		if ("undefined".equals(getIntent().getStringExtra("tos_loc"))) {
			Toast.makeText(this, R.string.dialog_undefined_tos_loc, Toast.LENGTH_LONG).show();
		}
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	private static void setString(Context context, String key, String value) {
		// commit writes synchronously and finishes before returning, unlike apply, so a getter
		// called right after sees the new value.
		prefs(context).edit().putString(key, value).commit();
	}

	/**
	 * Applies the chosen language to the context's resources.
	 */
	public static void setLanguage(Context context) {
		// The value "default" keeps the system locale. Any other value is a language code,
		// optionally followed by an underscore and a country code.
		String language = getString(context, KEY_LANGUAGE, "default");
		Locale locale = Locale.getDefault();
		if (!language.equals("default")) {
			String[] parts = language.split("_");
			// For example, "zh_TW" becomes new Locale("zh", "TW"), and "en" becomes new
			// Locale("en").
			locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		}
		Configuration config = context.getResources().getConfiguration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	public static String getTosPackage(Context context) {
		// "undefined" is the value a caller gets while no game is chosen. onCreate shows a toast
		// when it is opened with a tos_loc extra of "undefined".
		return getString(context, KEY_TOS_PACKAGE, "undefined");
	}

	public static void setTosPackage(Context context, String packageName) {
		setString(context, KEY_TOS_PACKAGE, packageName);
	}

	/**
	 * The installed package's label, or the package name when it is not installed.
	 */
	public static String getAppName(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		try {
			// getApplicationInfo throws NameNotFoundException for a package that is not installed,
			// which the catch below turns into the bare package name.
			return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return packageName;
		}
	}

	public static boolean use12h(Context context) {
		return prefs(context).getBoolean(KEY_USE_12H, false);
	}

	public static boolean getIsSound(Context context) {
		return prefs(context).getBoolean(KEY_SOUND, true);
	}

	public static boolean getIsVibrate(Context context) {
		return prefs(context).getBoolean(KEY_VIBRATE, true);
	}

	public static boolean getIsLight(Context context) {
		return prefs(context).getBoolean(KEY_LIGHT, true);
	}

	public static boolean getIsAutoCalc(Context context) {
		return prefs(context).getBoolean(KEY_AUTO_CALC, false);
	}

	public static int getExtraRows(Context context) {
		// A list preference stores strings, so the value is parsed here. Text that is empty or not
		// a number gives 0.
		return Utils.getInt(getString(context, KEY_EXTRA_ROWS, "0"), 0);
	}

	/**
	 * "never", "auto" or a number of minutes.
	 */
	public static String getWidgetUpdateInterval(Context context) {
		return getString(context, KEY_WIDGET_UPDATE_INTERVAL, "auto");
	}

	public static boolean getWidgetAutoCalc(Context context) {
		return prefs(context).getBoolean(KEY_WIDGET_AUTO_CALC, false);
	}

	public static boolean isStaClockEnabled(Context context) {
		return prefs(context).getBoolean(KEY_STA_CLOCK, true);
	}

	public static void setStaClockEnable(Context context, boolean enabled) {
		prefs(context).edit().putBoolean(KEY_STA_CLOCK, enabled).commit();
	}

	public static String getApiAddress(Context context) {
		// RequestUtils.API_ADDRESS applies until a value is stored under KEY_API_ADDRESS.
		return getString(context, KEY_API_ADDRESS, RequestUtils.API_ADDRESS);
	}

	// Lists from the server, each a string holding JSON

	public static String getTowerList(Context context) {
		return getString(context, "towerList", "[]");
	}

	public static void setTowerList(Context context, String list) {
		setString(context, "towerList", list);
	}

	public static String getStageList(Context context) {
		return getString(context, "stageList", "[]");
	}

	public static void setStageList(Context context, String list) {
		setString(context, "stageList", list);
	}

	public static String getStageListHash(Context context) {
		// The hash is computed from the stored text on each call, so any change to the stored
		// string, even spacing alone, changes the hash.
		return Utils.md5(getStageList(context));
	}

	public static String getFloorList(Context context) {
		return getString(context, "floorList", "[]");
	}

	public static void setFloorList(Context context, String list) {
		setString(context, "floorList", list);
	}

	public static String getFloorListHash(Context context) {
		return Utils.md5(getFloorList(context));
	}

	public static void setStoryList(Context context, String list) {
		setString(context, "storyList", list);
	}

	public static String getStoryListHash(Context context) {
		// The story list has a setter and a hash but no getter, so its text is read here directly
		// with the same "[]" default.
		return Utils.md5(getString(context, "storyList", "[]"));
	}

	public static String getMonsterList(Context context) {
		return getString(context, "monsterList", "[]");
	}

	public static void setMonsterList(Context context, String list) {
		setString(context, "monsterList", list);
	}

	public static String getMonsterListHash(Context context) {
		return Utils.md5(getMonsterList(context));
	}

	public static String getExpList(Context context) {
		// Unlike most of the lists, the exp list defaults to an empty JSON object, "{}", rather
		// than an array.
		return getString(context, "expList", "{}");
	}

	public static void setExpList(Context context, String list) {
		setString(context, "expList", list);
	}

	public static String getSuggestedExpList(Context context) {
		// TosJson.getSuggestedExpList parses this text and returns null for the empty default.
		return getString(context, "suggested_exp", "[]");
	}

	public static void setSuggestedExpList(Context context, String list) {
		setString(context, "suggested_exp", list);
	}

	public static String getStageBonus(Context context) {
		return getString(context, "stageBonus", "{}");
	}

	public static void setStageBonus(Context context, String bonus) {
		setString(context, "stageBonus", bonus);
	}

	public static String getStageBonusHash(Context context) {
		return Utils.md5(getStageBonus(context));
	}

	public static String getConstantStageList(Context context) {
		return getString(context, "constantStageList", "[]");
	}

	public static void setConstantStageList(Context context, String list) {
		setString(context, "constantStageList", list);
	}

	public static String getConstantFloorList(Context context) {
		return getString(context, "constantFloorList", "[]");
	}

	public static void setConstantFloorList(Context context, String list) {
		setString(context, "constantFloorList", list);
	}

	/**
	 * The policy last sent by the server.
	 */
	public static void setServerPolicy(Context context, String policy) {
		// This is stored under "server_policy", apart from "policy", and getPolicy reads only
		// "policy".
		setString(context, "server_policy", policy);
	}

	/**
	 * The policy the update offer is checked against; "don't remind" raises its client version.
	 */
	public static JSONObject getPolicy(Context context) {
		try {
			// Stored text that does not parse as JSON gives an empty object, so callers then find
			// none of its keys.
			return new JSONObject(getString(context, "policy", DEFAULT_POLICY));
		} catch (JSONException e) {
			e.printStackTrace();
			return new JSONObject();
		}
	}

	public static void setPolicy(Context context, String policy) {
		setString(context, "policy", policy);
	}

	// Custom tower, stored locally

	public static String getCustomStage(Context context) {
		// This is a JSON array of strings, each of which ExpCalcFragment parses with new
		// Stage(...), in display order.
		return getString(context, "customStage", "[]");
	}

	public static void setCustomStage(Context context, String stages) {
		setString(context, "customStage", stages);
	}

	public static String getCustomFloor(Context context) {
		// This is one array holding the custom floors of all custom stages, and ExpCalcFragment
		// filters it by stage id.
		return getString(context, "customFloor", "[]");
	}

	public static void setCustomFloor(Context context, String floors) {
		setString(context, "customFloor", floors);
	}

	public static String getCustomExp(Context context) {
		// This is a JSON object, defaulting to "{}", that ExpCalcFragment reads per floor id
		// through CustomTowerHelper.getCustomExp.
		return getString(context, "customExp", "{}");
	}

	public static void setCustomExp(Context context, String exps) {
		setString(context, "customExp", exps);
	}
}
