/*
 * Fills a list view with one row per TimeHealthData showing its time and health. The time follows
 * the 12/24-hour setting from SettingsActivity and gets an abbreviated weekday appended when it
 * falls on another day than today. Entries flagged as instant battles get the soulstone text
 * style, and when their stage id appears in the static map, a background drawable chosen by the
 * mapped index.
 */
package com.ralravan.toshealthcalc;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralravan.toshealthcalc.datatype.TimeHealthData;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeListViewAdapter extends ArrayAdapter<TimeHealthData> {
	Context context;
	LayoutInflater inflater;	
	List<TimeHealthData> values;	
	
	// Stage id -> soul stone background index (1 = mon ... 7 = sun)
	private static final Map<Integer, Integer> mSoulStoneColorMap;
    static {
        Map<Integer, Integer> myMap = new HashMap<Integer, Integer>();
        // Two stage id ranges share the seven indexes, e.g. ids 40 and 77 both map to 1.
        myMap.put(40, 1);
        myMap.put(41, 2);
        myMap.put(42, 3);
        myMap.put(43, 4);
        myMap.put(44, 5);
        myMap.put(66, 6);
        myMap.put(67, 7);
        myMap.put(77, 1);
        myMap.put(78, 2);
        myMap.put(79, 3);
        myMap.put(80, 4);
        myMap.put(81, 5);
        myMap.put(82, 6);
        myMap.put(83, 7);
        mSoulStoneColorMap = Collections.unmodifiableMap(myMap);
    }
	
	public TimeListViewAdapter(Context context, int textViewResourceId, List<TimeHealthData> values) {		
		super(context, textViewResourceId, values);
		this.context = context;
		this.values = values;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// convertView is ignored, so each call inflates a fresh row.
		final View rowView = inflater.inflate(R.layout.time_list_row,null);
		TextView tvTime = (TextView) rowView.findViewById(R.id.tvTime);
		TextView tvHealth = (TextView) rowView.findViewById(R.id.tvHealth);
		
		String timeTxt = values.get(position).getTimeString(SettingsActivity.use12h(context));
		// toMillis(false) honours the Time's own daylight-saving field instead of recomputing it.
		long time = values.get(position).getTime().toMillis(false);
		
		if (!DateUtils.isToday(time)) {
			// Produces just an abbreviated weekday for reminders not on today's date.
			String date = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
			timeTxt += "(" + date + ")";
		}
		tvTime.setText(timeTxt);
		tvHealth.setText(values.get(position).getHealthString());
		
		if (values.get(position).isInstantBattle()) {
			Integer soulStoneIndex = mSoulStoneColorMap.get(values.get(position).getTosStageId());
			// -1 marks "no background"; an instant battle whose stage id is unmapped keeps the
			// default background but still gets the text style.
			int resId = -1;
			if (soulStoneIndex != null) {
				switch(soulStoneIndex) {
				case 1:
					resId = R.drawable.soulstone_mon;
					break;
				case 2:
					resId = R.drawable.soulstone_tue;
					break;
				case 3:
					resId = R.drawable.soulstone_wed;
					break;
				case 4:
					resId = R.drawable.soulstone_thu;
					break;
				case 5:
					resId = R.drawable.soulstone_fri;
					break;
				case 6:
					resId = R.drawable.soulstone_sat;
					break;
				case 7:
					resId = R.drawable.soulstone_sun;
					break;
				}
			}
			
			tvTime.setTextAppearance(context, R.style.soulstoneTextView);
			tvHealth.setTextAppearance(context, R.style.soulstoneTextView);			
			
			if (resId != -1) {
				rowView.setBackgroundResource(resId);
			}
		}
		
		return rowView;
	}

}
