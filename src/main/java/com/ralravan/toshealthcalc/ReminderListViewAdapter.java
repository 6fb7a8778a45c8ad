/*
 * Binds a list of TimeHealthData reminders to list rows. Each row shows the reminder's time in 12-
 * or 24-hour form, following the setting read through SettingsActivity.use12h, along with its
 * health value and its date. The date gets a today label when the reminder's time falls on the
 * current day.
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

import java.util.List;

public class ReminderListViewAdapter extends ArrayAdapter<TimeHealthData>{
	
	Context context;
	List<TimeHealthData> values;
	LayoutInflater inflater;
	
	public ReminderListViewAdapter(Context context,
			int textViewResourceId, List<TimeHealthData> values) {
		super(context, textViewResourceId, values);
		this.context = context;
		this.values = values;
		
		inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public long getItemId(int position) {
		// Uses the reminder's own id rather than its position, so the id follows the item.
		return values.get(position).getId();
	}
	
	@Override
	public void remove(TimeHealthData object) {
		super.remove(object);
	}
	
	@Override
	public TimeHealthData getItem(int position) {
		// A null list or an out-of-range position returns null instead of throwing, so callers
		// must check for null.
		if (values != null) {
			try {
				return values.get(position);
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
		} 
		return null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the text views from the row view
		View rowView = inflater.inflate(R.layout.reminder_list_row, null);
        TextView tvTimeReminderRow = (TextView) rowView.findViewById(R.id.tvTimeReminderRow);
        TextView tvHealthReminderRow = (TextView) rowView.findViewById(R.id.tvHealthReminderRow);
        TextView tvDateReminderRow = (TextView) rowView.findViewById(R.id.tvDateReminderRow);
        
        // Mark reminders that fall on today.
        long viewTime = values.get(position).getTime().toMillis(false);
        boolean isToday = DateUtils.isToday(viewTime);
        String dateString = values.get(position).getDate();
        if (isToday) {
        		// The localized label is appended in parentheses, giving the date followed by "
        		// (label)".
        		dateString = dateString + " (" + 
        				context.getResources().getString(R.string.today) + ")";
        }
        
        // Set the text for the text views
        tvTimeReminderRow.setText(values.get(position).
        		getTimeString(SettingsActivity.use12h(context)));
        // The health value is prefixed with the localized health label and a colon.
        tvHealthReminderRow.setText(context.getResources().getString(R.string.health)
        		+ ": " + values.get(position).getHealthString());
        tvDateReminderRow.setText(dateString);
        
        return rowView;
	}
}
