/*
 * Shows transaction log entries in a ListView, one listitem_translog row per map holding orderID,
 * datetime, amount and remark values. A row is inflated, and its TextViews cached in an Item tag,
 * only when convertView is null; otherwise the cached holder is reused. The remark also picks its
 * own text colour: green for exactly 操作成功, yellow for anything else.
 */
package com.solrevan.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrevan.driverapp.R;

import java.util.List;
import java.util.Map;

public class TransLogAdapter extends BaseAdapter {
	private LayoutInflater layInflater;
	private Context context;
	private List<Map<String, Object>> data;
	
	public TransLogAdapter(Context context, List<Map<String, Object>> data) {
		layInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The context is kept so getView can turn colour resource ids into colour values.
		this.context = context;
		this.data = data;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = null;
		
		// Recycled rows already hold their Item in the tag, so the four lookups happen once per
		// inflated row.
		if (convertView == null) {
			convertView = layInflater.inflate(R.layout.listitem_translog, null);
			
			item = new Item();
			item.tvOrderID = (TextView)convertView.findViewById(R.id.tv_listitem_translog_orderid);
			item.tvDate = (TextView)convertView.findViewById(R.id.tv_listitem_translog_datetime);
			item.tvAmount = (TextView)convertView.findViewById(R.id.tv_listitem_translog_amount);
			item.tvRemark = (TextView)convertView.findViewById(R.id.tv_listitem_translog_remark);
			
			convertView.setTag(item);
		} else {
			item = (Item)convertView.getTag();
		}
		
		// Every key read below must have a non-null value, since toString is called on each.
		Map<String, Object> map = data.get(position);
		String remark = map.get("remark").toString();
		item.tvOrderID.setText(map.get("orderID").toString());
		item.tvDate.setText(map.get("datetime").toString());
		item.tvAmount.setText(map.get("amount").toString());
		item.tvRemark.setText(remark);
		int colorId = "操作成功".equals(remark) ? R.color.m_green : R.color.m_yellow;
		// getColor turns the resource id into an actual colour; passing the id itself to
		// setTextColor would be read as a raw colour value.
		item.tvRemark.setTextColor(context.getResources().getColor(colorId));
		
		return convertView;
	}
	
	class Item {
		TextView tvOrderID;
		TextView tvDate;
		TextView tvAmount;
		TextView tvRemark;
	}
}
