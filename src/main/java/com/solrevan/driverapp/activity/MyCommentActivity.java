/*
 * Shows the driver's work page: a header filled from shared preferences and the launching intent,
 * and below it a comment list loaded page by page in the background. init binds the views, fills
 * the header, starts the avatar download and fires CommentTask for page 1. Taps on the footer's
 * loading text fire further pages. The page field is shared state: each execute call passes its
 * current value and post-increments it, and onPostExecute steps it back when a request returns
 * nothing. Loaded comments are appended to listCommnet, which the adapter displays.
 */
package com.solrevan.driverapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.adapter.CommentAdapter;
import com.solrevan.driverapp.model.Comment;
import com.solrevan.driverapp.util.AsyncBitmapLoader;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.UtilTools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MyCommentActivity extends BaseActivity implements  AsyncBitmapLoader.ImageCallBack,
View.OnClickListener {
	ListView listView;
	RatingBar ratingBar;
	private LinearLayout layPro;

	ImageView imgAvatar;

	TextView tvName;
	TextView tvBalance;
	TextView tvDriverBh;

	TextView tvInCome1;
	TextView tvInCome2;

	private TextView tvLoad;
	 private LinearLayout layNoComment;
	 /**
	  * Next page number to request. It starts at 1 and is advanced by execute(page++) before the
	  * task runs, so during onPostExecute it is one past the page just loaded.
	  */
	 int page=1;
	private View loadingView;
	/**
	 * Backing list handed to the adapter. Tasks append to it and then notify the adapter; it is
	 * only assigned once, in init.
	 */
	private List<Comment> listCommnet;
	
	CommentAdapter adapter;
	private UtilTools tools;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycomment);
		init();
				
				
	}

	private void init() {
		tools=new UtilTools(this);
		
		initTopBar("我的工作信息", R.drawable.ic_back, null, this);
		
		tvName = (TextView) findViewById(R.id.tv_activity_mycomment_name);
		tvBalance = (TextView) findViewById(R.id.tv_activity_mycomment_balance);
		tvDriverBh = (TextView) findViewById(R.id.tv_activity_mycomment_driverbh);
		tvInCome1 = (TextView) findViewById(R.id.tv_activity_mycomment_income_yestoday);
		tvInCome2 = (TextView) findViewById(R.id.tv_activity_mycomment_income_month);
		ratingBar = (RatingBar) findViewById(R.id.rating_activity_mycomment);
		imgAvatar = (ImageView) findViewById(R.id.img_activity_mycomment_avatar);
		listView = (ListView) findViewById(R.id.listview_activity_mycomment);
		layNoComment = (LinearLayout) findViewById(R.id.linear_activity_mycomment_nocomment);

		// The footer holds both a spinner (layPro) and a tap-to-load text (tvLoad), and tasks
		// toggle which of the two is visible.
		loadingView = getLayoutInflater().inflate(R.layout.loading, null);
		tvLoad = (TextView) loadingView.findViewById(R.id.tv_loading);
		tvLoad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Requests the current page and advances the counter for the next tap.
				new CommentTask().execute(page++);
			}
		});
		layPro = (LinearLayout) loadingView.findViewById(R.id.linear_loading_pro);			
		listView.addFooterView(loadingView);
		listCommnet=new ArrayList<>();
		adapter=new CommentAdapter(this, listCommnet);
		listView.setAdapter(adapter);
		
		int rating = getIntFromShared(
				"int_driverlevel", 5);

		// The stored level is halved for the star bar: level 7 gives 3.5 stars, and the default 5
		// gives 2.5.
		ratingBar.setRating((float) (rating / 2.0));

		Intent intent = getIntent();

		// Balance and income values arrive as strings in the launching intent and are shown in
		// blue with a yuan suffix.
		tvDriverBh.setText(Html.fromHtml("<font color=\"#436EEE\">"
				+ intent.getStringExtra("balance") + "元</font>"));
		tvInCome1.setText(Html
				.fromHtml("昨日收入:<font color=\"#436EEE\"> <br/>"
						+ intent.getStringExtra("income_yestoday") + "元</font>"));
		tvInCome2.setText(Html
				.fromHtml("本月收入:<font color=\"#436EEE\"> <br/>"
						+ intent.getStringExtra("income_month") + "元</font>"));
		tvBalance.setText(Html.fromHtml("<font color=\"#436EEE\">"
				+ getDriverBh() + "</font>"));
		tvName.setText(getStringFromShared(
				"str_username", ""));
		
		String avatar = getStringFromShared(
				"sp_str_avatarurl", "null");

		// The default string "null" means no avatar path is stored, so no download is started.
		if (!"null".equals(avatar)) {

			String IMGURL = tools.getIMGUrl() + avatar;

			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			// A non-null return is shown at once. This activity is also passed as the callback, so
			// imageLoad sets the avatar when the loader delivers a bitmap later.
			Bitmap bitmapAvatar = asyncBitmapLoader.loadBitmap(imgAvatar, IMGURL,
					this);

			if (bitmapAvatar != null) {
				imgAvatar.setImageBitmap(bitmapAvatar);
			}
		}
		
		// This is the first page request. Afterwards page is 2, which onPostExecute uses to
		// recognise the first load.
		new CommentTask().execute(page++);
		
		
	}
	
	
	
	@Override
	public void imageLoad(ImageView imageView, Bitmap bitmap) {
				// Ignores the view it is given and targets imgAvatar, the only image this activity
				// loads.
				if (bitmap != null) {
					imgAvatar.setImageBitmap(bitmap);
				} 
			}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_include_topbar_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	 /**
	  * Fetches one page of comments, taking the page number as its single argument. The result is
	  * null on any exception or an empty reply.
	  */
	 class CommentTask extends AsyncTask<Integer, Integer, List<Comment>> {
	        @Override
	        protected  void  onPreExecute(){
	            super.onPreExecute();
	            // The spinner shows while the request runs and the tap text is hidden, so the
	            // footer cannot start a second request in the meantime.
	            layPro.setVisibility(View.VISIBLE);
				tvLoad.setVisibility(View.GONE);
	        }

	        @Override
	        protected List<Comment> doInBackground(Integer... params) {
	            try {
	                // The page number, sent as text, is the only command parameter.
	                String cmdstr = CreateJsonCmd.createCmd("COMMENTLIST", getDriverBh(), new String[]{params[0]+""},getApplicationVersion());
	                String httpUrl = tools.getHttpUrl();
	                String strJson = CustomerHttpClient.post(httpUrl,cmdstr);
	                if(strJson != null && !"".equals(strJson)){
	                    Type listType = new TypeToken<List<Comment>>(){}.getType();
	                    Gson gson = new Gson();
	                    // The reply is parsed directly as a JSON array of Comment objects. A
	                    // malformed reply throws, is caught below, and ends as null.
	                    return gson.fromJson(strJson, listType);
	                }
	            }catch (Exception e){
	                e.printStackTrace();
	            }
	            return null;
	        }

	        @Override
	        protected void onPostExecute(List<Comment> result) {
	            super.onPostExecute(result);
	            if(result != null){
	                // page == 2 means the first page was just requested. An empty first page steps
	                // page back to 1 and replaces the list with the no-comment view.
	                if(result.size() == 0 && page == 2){
	                    page--;
	                    layNoComment.setVisibility(View.VISIBLE);
	                    listView.setVisibility(View.GONE);
	                }else if(result.size()< 10){
	                    showToast("评论已完全加载");
	                    listView.removeFooterView(loadingView);
	                }
	                else{
	                	// A full page re-enables the tap-to-load text for the next page.
	                	tvLoad.setVisibility(View.VISIBLE);
	    				layPro.setVisibility(View.GONE);
	                }


	                for (int i=0;i < result.size(); i++){
	                    listCommnet.add(result.get(i));
	                }
	                adapter.notifyDataSetChanged();
	            }else{
	                // A null result undoes the increment, so the same page is asked for again. If
	                // that leaves page at 1, the first load failed and the no-comment view
	                // replaces the list.
	                page--;
	                listView.removeFooterView(loadingView);
	                if(page == 1){
	                    layNoComment.setVisibility(View.VISIBLE);
	                    listView.setVisibility(View.GONE);
	                }
	            }
	        }
	    }



}
