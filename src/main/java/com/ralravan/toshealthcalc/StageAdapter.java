/*
 * Fills a list view with Stage rows, inflating a new row per position. Each row shows the stage
 * name in the stage's color, with a bonus label appended when CachedDetails holds a bonus for that
 * stage id whose time window covers the current moment. A remaining-time line is shown only when
 * the stage returns non-empty text. getItemId yields the stage's own id, and getItem returns null
 * for an out-of-range position instead of throwing.
 */
package com.ralravan.toshealthcalc;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralravan.toshealthcalc.datatype.Bonus;
import com.ralravan.toshealthcalc.datatype.Stage;

import java.util.List;

public class StageAdapter extends ArrayAdapter<Stage> {
	Context context;
	LayoutInflater inflater;
	List<Stage> values;
	
	public StageAdapter(Context context, int textViewResourceId, List<Stage> values) {
		super(context, textViewResourceId, values);
		this.context = context;
		this.values = values;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public long getItemId(int position) {
		// Unlike getItem, a position outside the list throws here.
		return values.get(position).getId();
	}
	
	@Override
	public Stage getItem(int pos) {
		Stage temp = null;
		if (values != null)
		{
			try
			{
				temp = values.get(pos);
			}
			catch(IndexOutOfBoundsException ex)
			{
				temp = null;
			}
		}
		return temp;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so a new row is inflated on every call.
		View rowView = inflater.inflate(R.layout.stage_list_row,null);
		TextView tvTowerName = (TextView) rowView.findViewById(R.id.tvTowerName);
		TextView tvRemainTime = (TextView) rowView.findViewById(R.id.tvRemainTime);		
		
		String towerName = values.get(position).getName();
		Stage stage = values.get(position);
		tvTowerName.setTextColor(stage.getColor());
		
		long stageId = stage.getId();
		Bonus bonus = CachedDetails.getInstance(context).getBonusMap().get(stageId);
		
		if (bonus != null) {
			long curTime = System.currentTimeMillis();
			// The window is half-open: with startTime 1000 and endTime 2000, a current time of
			// 1000 shows the label but 2000 does not.
			if (bonus.startTime <= curTime && curTime < bonus.endTime) { // check if the bonus is still effective
				if (bonus.bonusType == Bonus.BONUS_TYPE_EXP) {
					towerName += "\n{"+context.getString(R.string.bonus_200)+"}";
				}
				else if (bonus.bonusType == Bonus.BONUS_TYPE_STA) {
					towerName += "\n{"+context.getString(R.string.bonus_50)+"}";
				}
				else {
					towerName += "\n{"+context.getString(R.string.bonus_other)+"}";
				}
			}
		}
		
		tvTowerName.setText(towerName);
		
		String timeRemain = stage.getRemainTimeString(context);
		// isEmpty treats both null and "" as nothing to show, and the row then collapses the view
		// with GONE.
		if (TextUtils.isEmpty(timeRemain)) {
			tvRemainTime.setVisibility(View.GONE);
		}
		else {
			tvRemainTime.setVisibility(View.VISIBLE);
			tvRemainTime.setText(timeRemain);	
		}
		
		return rowView;
	}
}
