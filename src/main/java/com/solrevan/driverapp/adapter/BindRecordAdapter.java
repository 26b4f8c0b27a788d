/*
 * Binds a list of map-based bind records to rows inflated from listitem_bindrecord. Each row shows
 * the record's datetime, a masked tel and a state text. Every map must hold datetime, tel and
 * state values, plus amount when state is 1, because each one is read through toString. Rows are
 * reused through the Item holder stored as the view tag.
 */
package com.solrevan.driverapp.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrevan.driverapp.R;

import java.util.List;
import java.util.Map;

public class BindRecordAdapter extends BaseAdapter {

	private LayoutInflater layInflater;
	private List<Map<String,Object>> list;
	public BindRecordAdapter(Context context,List<Map<String,Object>> list){
		this.layInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = null;
		if(convertView == null){
			convertView = layInflater.inflate(R.layout.listitem_bindrecord, null);
			item = new Item();
			item.tvContent = (TextView) convertView.findViewById(R.id.tv_listitem_bindrecord_state);
			item.tvDate = (TextView) convertView.findViewById(R.id.tv_listitem_bindrecord_date);
			item.tvTel = (TextView) convertView.findViewById(R.id.tv_listitem_bindrecord_tel);
			convertView.setTag(item);
		}else{
			item = (Item) convertView.getTag();
		}
		Map<String, Object> map = list.get(position);
		item.tvDate.setText(map.get("datetime").toString());
		item.tvTel.setText(formatClientTel(map.get("tel").toString()));
		//1->已获赠金额		0->未获赠
		if(map.get("state").toString().equals("1")){
			// Only the state label goes through Html.fromHtml to get its green color; the amount
			// follows in plain text, so an amount of 5 shows the green label followed by (5元).
			item.tvContent.setText(Html.fromHtml("<font color=\"#458B00\">已获赠</font>"+"("+map.get("amount").toString()+"元)"));
		}else if(map.get("state").toString().equals("0")){
			item.tvContent.setText("未获赠");
		}
		return convertView;
	}

	class Item{
		TextView tvDate,tvTel,tvContent;
	}
	/**
	 * 将电话号码格式化显示,中间的四位号码不显示
	 * @param tel
	 * @return
	 */
	private String formatClientTel(String tel){
		// Keeps the first three and the last four characters with four asterisks between them, so
		// 12345678901 becomes 123****8901; tel must be at least four characters long or substring
		// throws.
		StringBuilder sb = new StringBuilder();
		sb.append(tel.substring(0, 3));
		sb.append("****");
		int idx = tel.length()-4;
		String rear = tel.subSequence(idx, tel.length()).toString();
		sb.append(rear);
		return sb.toString();
	}
}
