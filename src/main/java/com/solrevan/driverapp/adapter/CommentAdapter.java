/*
 * Shows a list of Comment objects in rows inflated from listitem_comment, each with the content,
 * creation time, a masked client tel and a star rating. getView reuses recycled rows through the
 * Item holder kept as the view tag and fills it from the Comment at the given position.
 */
package com.solrevan.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrevan.driverapp.R;
import com.solrevan.driverapp.model.Comment;

import java.util.List;

public class CommentAdapter extends BaseAdapter {

	private LayoutInflater layInflater;
	private List<Comment> list;
	
	public CommentAdapter(Context context,List<Comment> list){
		this.layInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup arg2) {
		Item item = null;
		if(convertview == null){
			convertview = layInflater.inflate(R.layout.listitem_comment, null);
			item = new Item();
			item.ratingBar = (RatingBar) convertview.findViewById(R.id.ratingbar_listitem_comment);
			item.tvContent = (TextView) convertview.findViewById(R.id.tv_listitem_comment_content);
			item.tvDate = (TextView) convertview.findViewById(R.id.tv_listitem_comment_date);
			item.tvTel = (TextView) convertview.findViewById(R.id.tv_listitem_comment_tel);
			convertview.setTag(item);
		}else{
			item = (Item) convertview.getTag();
		}
		
		Comment comment = list.get(position);
		item.tvContent.setText(comment.getContent());
		item.tvDate.setText(comment.getCreateTime());
		item.tvTel.setText(formatClientTel(comment.getClientTel()));
		//Rate of StarBar->1,2,3,4,5
		float rate = (float) (comment.getScore()/2.0);
		// The score is halved into stars, so a score of 7 shows 3.5 stars, while a score that
		// gives zero is shown as five full stars instead of an empty bar.
		item.ratingBar.setRating(rate==0?5:rate);
		return convertview;
	}

	class Item{
		RatingBar ratingBar;
		TextView tvTel,tvContent,tvDate;
	}
	
	/**
	 * 将电话号码格式化显示,中间的四位号码不显示
	 * @param tel
	 * @return
	 */
	private String formatClientTel(String tel){
		// Keeps the first three characters, adds four asterisks, then the last four characters, so
		// 12345678901 gives 123****8901; a tel shorter than four characters makes substring throw.
		StringBuilder sb = new StringBuilder();
		sb.append(tel.substring(0, 3));
		sb.append("****");
		int idx = tel.length()-4;
		String rear = tel.subSequence(idx, tel.length()).toString();
		sb.append(rear);
		return sb.toString();
	}
}
