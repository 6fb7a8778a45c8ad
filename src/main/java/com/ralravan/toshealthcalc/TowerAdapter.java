/*
 * Fills a list view with Tower rows, each a freshly inflated row showing the tower's name in the
 * tower's color. getItemId returns the tower's own id, while getItem returns null for an
 * out-of-range position instead of throwing.
 */
package com.ralravan.toshealthcalc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralravan.toshealthcalc.datatype.Tower;

import java.util.List;

public class TowerAdapter extends ArrayAdapter<Tower> {
	Context context;
	LayoutInflater inflater;
	List<Tower> values;
	
	public TowerAdapter(Context context, int textViewResourceId, List<Tower> values) {
		super(context, textViewResourceId, values);
		this.context = context;
		this.values = values;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public long getItemId(int position) {
		// A position outside the list throws here, unlike getItem.
		return values.get(position).getId();
	}
	
	@Override
	public Tower getItem(int pos) {
		Tower temp = null;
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
		View rowView = inflater.inflate(R.layout.tower_list_row,null);
		TextView tvTowerName = (TextView) rowView.findViewById(R.id.tvTowerName);		
		tvTowerName.setText(values.get(position).getName());
		tvTowerName.setTextColor(values.get(position).getColor());
		
		return rowView;
	}
}
