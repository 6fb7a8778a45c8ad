package com.ralravan.toshealthcalc.datatype;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.ralravan.toshealthcalc.R;
import com.ralravan.toshealthcalc.SettingsActivity;

/**
 * One reminder entry: a time, a health value, an optional maximum and an optional stage id. The id
 * stays -1 until it is stored in the database.
 */
public class TimeHealthData {
	private long id;
	private int health;
	private Time time = null;
	private int maxHealth = -1;
	/**
	 * A value above 0 marks an instant battle. -1 means none.
	 */
	private int mTosStageId = -1;

	/**
	 * default constructor
	 */
	public TimeHealthData() {
		id = -1;
	}

	/**
	 * Creates a new TimeHealthData with a time and health parameters. The id is
	 * set to -1 by default since it does not exist in the database.
	 * 
	 * @param t
	 * @param h
	 */
	public TimeHealthData(Time t, int h, int maxH) {
		id = -1;
		health = h;
		time = t;
		mTosStageId = -1;
		maxHealth = maxH;
	}

	public TimeHealthData(Long i, Time t, int h, int maxH) {
		id = i;
		health = h;
		time = t;
		mTosStageId = -1;
		maxHealth = maxH;
	}

	public int getTosStageId() {
		return mTosStageId;
	}

	public boolean isInstantBattle() {
		return mTosStageId > 0;
	}

	public void setInstantBattle(int tosStageId) {
		mTosStageId = tosStageId;
	}

	/**
	 * Returns the time in string format. If time is in 12 hour format then
	 * should return in the format hh:mmAM or PM; if time is in standard 24 hour
	 * format then should return in the format hh:mm
	 * 
	 * @param is_12hour_format
	 *            if true in 12 hour format and false 24 hour format
	 * @return formatted time
	 */
	public String getTimeString(boolean is_12hour_format) {
		return is_12hour_format ? time.format("%l:%M %p") : time.format("%H:%M");
	}

	public int getMaxHealth() {
		return maxHealth;
	}

	public void setMaxHealth(int max) {
		maxHealth = max;
	}

	public String getDate() {
		// Passing true formats the date only, without the time of day.
		return time.format3339(true);
	}

	/**
	 * Converts the time instance to a string representation in milliseconds
	 * 
	 * @return
	 */
	public String timeToMillisString() {
		return String.valueOf(time.toMillis(false));
	}

	/**
	 * Creates a Time instance representing the given time in a String
	 * 
	 * @param s
	 * @return
	 */
	public static Time timeMillisStringToTime(String s) {
		Time t = new Time();
		t.set(Long.parseLong(s));
		return t;
	}

	public void setId(long i) {
		id = i;
	}
	
	public long getId() {
		return id;
	}

	public void setTime(Time t) {
		// Copies t into a new Time, so later changes to the caller's instance do not move this
		// reminder.
		time = new Time();
		time.set(t);
	}

	public void addTime(long seconds) {
		// Converts seconds to milliseconds: 480 s adds 480000 ms.
		long millis = seconds * 1000;
		time.set(time.toMillis(false) + millis);
	}

	public Time getTime() {
		return time;
	}

	public String getHealthString(){
		// negative health: stamina already consumed, shown with the maximum that can be regenerated if known
		if(health < 0  && maxHealth != -1){
			return "(+" + String.valueOf(-health) + ", " + (maxHealth-health)+")";
		} else if (health<0){
			return "(+"+String.valueOf(-health)+")";
		} else {
			return String.valueOf(health);
		}
	}

	public int getHealth() {
		return health;
	}

	public void setHealth(int h) {
		health = h;
	}

	public void healthIncrement() {
		++health;
	}
	/**
	 * Changes time in milliseconds to a readable String
	 * @param c
	 * @param millis The time to change in milliseconds
	 * @return String
	 */
	public static String millisToHourMin(Context c, long millis) {
        // For example, 5430000 ms is 5430 s, which is 90 min: 1 hour with a 30 minute remainder.
        // Leftover seconds are not shown.
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long secondsR = seconds % 60;
        long hours = minutes / 60;
        long minutesR = minutes % 60;
        StringBuilder result = new StringBuilder();
        result.append(c.getResources().getString(R.string.string_builder_init) + " "); 
        // Negative durations are shown as 0 min.
        if (millis < 0) {
        	result.append(" 0 " + c.getResources().getString(R.string.string_builder_min));
        } else if (hours == 0) {
            result.append(" ");
            // Under an hour, only more than 1 minute takes the plural label, so 0 and 1 both use
            // the singular.
            if (minutesR > 1) {
                result.append(minutesR + " " + c.getResources().getString(R.string.string_builder_mins));
            } else {
                result.append(minutesR + " " + c.getResources().getString(R.string.string_builder_min));
            }
        } else {
            if (hours > 1) {
                result.append(hours + " " + c.getResources().getString(R.string.string_builder_hours));
            } else {
                result.append(hours + " " + c.getResources().getString(R.string.string_builder_hour));
            }
            // A zero minute remainder adds nothing after the hours.
            if (minutesR > 1) {
                result.append(" " + c.getResources().getString(R.string.string_builder_and) + " " + minutesR + c.getResources().getString(R.string.string_builder_mins));
            } else if (minutesR == 1) {
                result.append(" " + c.getResources().getString(R.string.string_builder_and) + " " + minutesR + c.getResources().getString(R.string.string_builder_min));
            }
        }
        result.append(" " + c.getResources().getString(R.string.string_builder_end));
        return result.toString();
    }

    public static String getDateTimeHealthDialogString(Context context, TimeHealthData thd) {
	//The String that will be used to display message on the dialog
	//sample output:
	//Date: 2014-08-20 (Wed)
	//Time: 7:15 AM
	//Health: 60
	return context.getResources().getString(R.string.date) + ": " +
			thd.getTime().format3339(true) + " (" +
			DateUtils.formatDateTime(context, thd.getTime().toMillis(false), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY) + ")" +
			"\n\n" + context.getResources().getString(R.string.time) + ": " +
			thd.getTimeString(SettingsActivity.use12h(context)) + "\n\n" +
			context.getResources().getString(R.string.health) + ": " +
			thd.getHealthString();
    }
}
