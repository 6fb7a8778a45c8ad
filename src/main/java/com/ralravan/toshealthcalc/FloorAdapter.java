/*
 * Backs a list widget with Floor items. Each row is freshly inflated and shows the nickname, the
 * stage name in the floor's colour, a stamina label and value, and the exp text. Row ids come from
 * each floor's own id, and getItem returns null instead of throwing.
 */
package com.ralravan.toshealthcalc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralravan.toshealthcalc.datatype.Floor;

import java.util.List;

public class FloorAdapter extends ArrayAdapter<Floor> {
	Context context;
	List<Floor> values;
	LayoutInflater inflater;

	public FloorAdapter(Context context, int textViewResourceId,
			List<Floor> values) {
		super(context, textViewResourceId, values);
		this.context=context;
		this.values = values;  
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	}
	
	@Override
	public long getItemId(int position){
		// The row id is the floor's id, not its position, so item-click callbacks receive that id.
		// An out-of-range position throws here, unlike getItem.
		return values.get(position).getId();
	}
	
	@Override
	public Floor getItem(int pos){
		// Yields null when the list is null or the position is out of range. For example, pos 5
		// with three floors returns null.
		Floor item = null;
		if (values != null){
			try{
				item = values.get(pos);
			} catch (IndexOutOfBoundsException e){}
		}			
		return item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is not reused, so every call inflates a new row.
		View rowView = inflater.inflate(R.layout.floor_list_row, null);
		
		TextView tvNickName = (TextView) rowView.findViewById(R.id.tvNickname);
		TextView tvStageName = (TextView) rowView.findViewById(R.id.tvStageName);
		TextView tvStaminaText = (TextView) rowView.findViewById(R.id.tvStaminaText);
		TextView tvStamina = (TextView) rowView.findViewById(R.id.tvStamina);
		TextView tvExp = (TextView) rowView.findViewById(R.id.tvExp);
		tvNickName.setText( values.get(position).getNickname());
		// The label is the short stamina resource string followed by a colon.
		tvStaminaText.setText(context.getResources().getString(R.string.staminaShort)+":");
		tvStageName.setText(values.get(position).getName());
		tvStageName.setTextColor(values.get(position).getColor());
		tvStamina.setText(values.get(position).getStaminaString());
		tvExp.setText(values.get(position).getExpString());
		return rowView;
	}
}
