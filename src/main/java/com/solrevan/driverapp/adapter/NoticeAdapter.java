/*
 * Binds notice records, each a map with id, flag, title and date values, to rows of a ListView
 * built from the listitem_notice layout. getView inflates a row only when no recycled view is
 * passed in, and keeps that row's four TextViews in an Item holder stored as the view's tag. It
 * then fills them from the map at that position and colours the flag view blue when it reads 未读,
 * green otherwise.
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

public class NoticeAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * Held by reference as the caller passed it; getCount reports its size, so it must not be
	 * null.
	 */
	private List<Map<String, Object>> list;
	
	public NoticeAdapter(Context context, List<Map<String,Object>> list) {
		this.context = context;
		this.list = list;
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = null;
		
		// A recycled row already carries its holder in the tag, so findViewById runs once per
		// inflated row rather than on every bind.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.listitem_notice, null);
			
			item = new Item();
			item.tvDate = (TextView)convertView.findViewById(R.id.tv_listitem_notice_datetime);
			item.tvID = (TextView)convertView.findViewById(R.id.tv_listitem_notice_id);
			item.tvFlag = (TextView)convertView.findViewById(R.id.tv_listitem_notice_flag);
			item.tvTitle = (TextView)convertView.findViewById(R.id.tv_listitem_notice_title);
			
			convertView.setTag(item);
		} else {
			item = (Item)convertView.getTag();
		}
		
		// Each of the four keys must map to a non-null value, because toString is called on it
		// directly.
		Map<String, Object> map = list.get(position);
		String id = map.get("id").toString();
		String flag = map.get("flag").toString();
		String title = map.get("title").toString();
		String date = map.get("date").toString();
		
		item.tvID.setText(id);
		item.tvFlag.setText(flag);
		item.tvTitle.setText(title);
		item.tvDate.setText(date);
		
		int resID = R.drawable.icon_green;
		if ("未读".equals(flag)) {
			resID = R.drawable.icon_blue;
		}
		// Setting a background drawable can replace the view's padding with the drawable's own, so
		// the 5 px horizontal padding is applied again after it.
		item.tvFlag.setBackgroundResource(resID);
		item.tvFlag.setPadding(5, 0, 5, 0);
		
		return convertView;
	}
	
	class Item {
		TextView tvID;
		TextView tvFlag;
		TextView tvTitle;
		TextView tvDate;
	}
}
