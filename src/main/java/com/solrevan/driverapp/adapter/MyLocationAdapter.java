/*
 * Lists nearby drivers with a photo, name, driving count, level stars, distance and number, or a
 * single placeholder row when the list is null or empty. getCount and getView handle that case the
 * same way: the count becomes 1, and the row is inflated from include_nodata with the height given
 * to setHeight. Driver photos load through AsyncBitmapLoader. The adapter is itself the
 * ImageCallBack that puts a finished bitmap into its view, reached through a wrapper that first
 * checks that the row still wants that URL.
 */
package com.solrevan.driverapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrevan.driverapp.R;
import com.solrevan.driverapp.model.DirverItem;
import com.solrevan.driverapp.util.AsyncBitmapLoader;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.UtilTools;

import java.util.List;

public class MyLocationAdapter extends BaseAdapter implements AsyncBitmapLoader.ImageCallBack{

	private Context context;
	private List<DirverItem> listDriver;
	private LayoutInflater layoutInflater;
	/**
	 * Height in pixels of the placeholder row; it stays 0 until setHeight is called, so an empty
	 * list drawn before that gets a zero-height placeholder.
	 */
	private int NODATA_LAYOUT_HEIGHT = 0;
	
	public MyLocationAdapter(Context context,List<DirverItem> listDriver){
		this.context = context;
		this.listDriver = listDriver;
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * 设置"无司机"Layout布局的高度
	 * @param height
	 */
	public void setHeight(int height){
		this.NODATA_LAYOUT_HEIGHT = height;
	}
	@Override
	public int getCount() {
		// Returns 1 for a null or empty list so the placeholder row is still drawn; getItem then
		// returns null for position 0.
		return (listDriver != null && listDriver.size()!=0) ? listDriver.size() : 1;
	}

	@Override
	public Object getItem(int position) {
		return listDriver!=null&&listDriver.size()>position ? listDriver.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = null;
		
		if(listDriver == null || listDriver.size() == 0){
			// The placeholder is inflated anew on every call and given AbsListView params with
			// full width and NODATA_LAYOUT_HEIGHT as its height.
			convertView = layoutInflater.inflate(R.layout.include_nodata, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, NODATA_LAYOUT_HEIGHT));
		}else{
			if(convertView == null){
				convertView = layoutInflater.inflate(R.layout.listitem_mylocation,null);
				item =  new Item();
				item.imgHead = (ImageView) convertView.findViewById(R.id.roundimg_listitem_mylocation);
				item.imgTopLeft =(ImageView) convertView.findViewById(R.id.img_listitem_mylocation_topleft);
				item.ratingBar = (RatingBar) convertView.findViewById(R.id.rating_listitem_mylocation);
				item.tvDJCount = (TextView) convertView.findViewById(R.id.tv_listitem_mylocation_djcount);
				item.tvName = (TextView) convertView.findViewById(R.id.tv_listitem_mylocation_name);
				item.tvDriverBh = (TextView) convertView.findViewById(R.id.tv_listitem_mylocation_number);
				item.tvDistacne = (TextView) convertView.findViewById(R.id.tv_listitem_mylocation_distance);
				convertView.setTag(item);
			}else{
				item = (Item) convertView.getTag();
			}
			DirverItem info = listDriver.get(position);
			item.tvName.setText(info.driverName);
			item.tvDJCount.setText("代驾:"+info.daijiaCount+"次");
			item.ratingBar.setRating(info.getDriverLevel());
			item.tvDistacne.setText("距离:"+info.distance);
			item.tvDriverBh.setText(info.driverBh);

			// The top-left badge shows only when isBanche is true; both branches set the
			// visibility because a recycled row may hold the other state.
			if(!info.isBanche()){
				item.imgTopLeft.setVisibility(View.GONE);
			}else{
				item.imgTopLeft.setVisibility(View.VISIBLE);
			}
			MyLog.d("debug -->>",info.driverName+info.isBanche()+"班车司机");
			String headUrl = info.driverPhotoUrl;
			// A recycled row first gets the default photo back. Its tag names the photo the row now
			// waits for, so a load that ends after the row was bound to another driver is dropped.
			item.imgHead.setImageResource(R.drawable.driver_free);
			item.imgHead.setTag(null);
			// A remote photo is requested only when the URL is not the literal text null and does
			// not end with driver_default.jpg; otherwise the default photo set above stays. The
			// relative path is prefixed with the image base URL from UtilTools.
			if(!"null".equals(headUrl)&&!headUrl.endsWith("driver_default.jpg")){
				UtilTools ut = new UtilTools(context);
				headUrl = ut.getIMGUrl()+headUrl;
				final String url = headUrl;
				item.imgHead.setTag(url);
				AsyncBitmapLoader loader = new AsyncBitmapLoader();
				Bitmap b = loader.loadBitmap(item.imgHead, headUrl, new AsyncBitmapLoader.ImageCallBack() {
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						if(url.equals(imageView.getTag())){
							MyLocationAdapter.this.imageLoad(imageView, bitmap);
						}
					}
				});
				// A non-null return from loadBitmap is shown at once; otherwise the row keeps the
				// default photo until the callback delivers one.
				if(b != null){
					item.imgHead.setImageBitmap(b);
				}
			}
		}
		return convertView;
	}
	
	class Item{
		ImageView imgHead,imgTopLeft;
		TextView tvName,tvDJCount,tvDriverBh,tvDistacne;
		RatingBar ratingBar;
	}

	//拨打电话
	public void takePhone( String phoneNumber) {
		// ACTION_CALL places the call without a dialer confirmation screen and needs the
		// CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNumber));  
		context.startActivity(intent);
	}
	
	//头像图片加载完成后回调
	@Override
	public void imageLoad(ImageView imageView, Bitmap bitmap) {
		// Only a non-null bitmap is set, so a failed load leaves the default photo in place.
		if(bitmap != null){
			imageView.setImageBitmap(bitmap);
		}		
	}

}
