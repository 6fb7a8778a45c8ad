package com.ralravan.toshealthcalc.datatype;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.ralravan.toshealthcalc.SettingsActivity;

/**
 * Store the stage info created in TOS.
 */
public class TosStage implements Comparable<TosStage> {

	/**
	 * Start and end are milliseconds, as passed to Time.set and DateUtils.
	 */
	public int _id;

	public long startTime;

	public long endTime;

	public String name;

	@Override
	public String toString() {
		return "_id:" + _id + ", startTime = " + startTime + ", endTime = " + endTime + ", name = " + name;
	}

	/**
	 * Builds a line like "name(Mon): 7:15 AM - 9:00 AM" using the user's 12/24-hour setting.
	 */
	public String toDisplayString(Context context) {
		StringBuilder sb = new StringBuilder();
		boolean is_12hour_format = SettingsActivity.use12h(context);
		sb.append(name).append("(").append(getWeekDay(context, startTime)).append("): ");
		sb.append(getTimeString(startTime, is_12hour_format)).append(" - ");
		sb.append(getTimeString(endTime, is_12hour_format));
		return sb.toString();
	}

	@Override
	public int compareTo(TosStage tosStage) {
		// Compared as longs: millisecond times don't fit in an int.
		return startTime < tosStage.startTime ? -1 : (startTime == tosStage.startTime ? 0 : 1);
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
	public String getTimeString(Long millis, boolean is_12hour_format) {
		Time time = new Time();
		time.set(millis);
		// Formats in the device's default time zone.
		return is_12hour_format ? time.format("%l:%M %p") : time.format("%H:%M");
	}

	/**
	 * Abbreviated weekday, e.g. Mon
	 * @param context
	 * @param millis
	 * @return
	 */
	public String getWeekDay(Context context, Long millis) {
		return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
		
	}
}
