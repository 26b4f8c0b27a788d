/*
 * Shows the user's orders, one row per OrderInfo, with addresses, customer details, plate, a start
 * or settle button and a block listing drivers bound for the same destination. getView binds each
 * row and attaches MyOnClickListener instances, which act according to the id of the clicked view.
 * The show-more link toggles a hidden block. The start button looks up its order by the position
 * stored in its tag and hands it to MyOrderHelp. For status 3 the button's action depends on
 * isOrderDriving, which queries the local mileage_resume table on every bind.
 */
package com.solrevan.driverapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.db.MySQLiteOpenHelper;
import com.solrevan.driverapp.help.MyOrderHelp;
import com.solrevan.driverapp.model.OrderInfo;
import com.solrevan.driverapp.myenum.UserType;
import com.solrevan.driverapp.util.MyLog;
import com.solrevan.driverapp.util.StaticTools;
import com.solrevan.driverapp.util.Utils;

import java.util.List;

public class MyOrderAdapter extends BaseAdapter {

	private List<OrderInfo> mListOrder;
	private Context mContext;
	private LayoutInflater mInflater;
	
	public MyOrderAdapter(Context context,List<OrderInfo> mListOrder) {
		super();
		this.mListOrder = mListOrder;
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mListOrder.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the OrderInfo, so code that needs the order reads
		// mListOrder directly.
		return position;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup arg2) {
		MyLog.d("debug -->>", "getView .. in .. ");
		Item item = null;
		if(convertview != null){
			item = (Item) convertview.getTag();
		}else{
			convertview = mInflater.inflate(R.layout.listitem_myorder, null);
			item = new Item();
			item.tvCompanyName = (TextView) convertview.findViewById(R.id.tv_listitem_myorder_company_name);
			// The company name's visibility is set only when a row is first inflated, from
			// MyConstants.isShow_company_name, and is not reapplied when a recycled row is
			// rebound.
			if(MyConstants.isShow_company_name){
				item.tvCompanyName.setVisibility(View.VISIBLE);
			}else{
				item.tvCompanyName.setVisibility(View.GONE);
			}
			item.tvOrderId = (TextView) convertview.findViewById(R.id.tv_listitem_myorder_orderid);
			item.tvTime = (TextView) convertview.findViewById(R.id.tv_listitem_myorder_time);
			item.tvStartAddr = (TextView) convertview.findViewById(R.id.tv_listitem_myorder_start_addr);
			item.tvEndAddr = (TextView) convertview.findViewById(R.id.tv_listitem_myorder_end_addr);
			item.tvUserType = (TextView) convertview.findViewById(R.id.tv_listitem_myorder_usertype);
			item.tvUser = (TextView) convertview.findViewById(R.id.tv_listitem_myorder_username);
			item.tvTel = (TextView) convertview.findViewById(R.id.tv_listitem_myorder_tel);
			item.tvRemark = (TextView) convertview.findViewById(R.id.tv_listitem_myorder_remark);
			item.tvPlate = (TextView) convertview.findViewById(R.id.tv_listitem_myorder_plate);
			item.tvStartDJ = (TextView) convertview.findViewById(R.id.tv_listitem_myorder_startdj);
			item.tvPlNum = (TextView) convertview.findViewById(R.id.tv_listitem_myorder_plate_num);
			item.tvShowMore = (TextView) convertview.findViewById(R.id.tv_listitem_myorder_showmore);
			
			item.laySameDes = (LinearLayout) convertview.findViewById(R.id.linear_listitem_myorder_same_des);
			item.layShowMore = (LinearLayout) convertview.findViewById(R.id.linear_listitem_myorder_showmore);
			item.layHidden = (LinearLayout) convertview.findViewById(R.id.linear_listitem_myorder_hidden);
			item.laySameDesParent = (LinearLayout) convertview.findViewById(R.id.linear_listitem_myorder_same_des_parent);
			item.viewSameDesParent = convertview.findViewById(R.id.view_listitem_myorder_same_des_parent);
			convertview.setTag(item);
		}
		
		OrderInfo mOrderInfo = mListOrder.get(position);
		final int user_type = mOrderInfo.user_type;
		String plate = mOrderInfo.plate;
		String plate_num = mOrderInfo.plate_num;
		// True when the order carries drivers bound for the same destination; it decides below
		// whether that block is shown and refilled.
		boolean isSameDes = mOrderInfo.hasSameDesDrivers();
		
		item.tvCompanyName.setText(MyConstants.company_name);
		item.tvOrderId.setText(mOrderInfo.orderid);
		item.tvTime.setText(mOrderInfo.daijiatime);
		item.tvStartAddr.setText(StaticTools.formatString(mOrderInfo.startaddress));
		item.tvEndAddr.setText(StaticTools.formatString(mOrderInfo.endaddress));
		item.tvUserType.setText(UserType.getUserType(mOrderInfo.user_type));
		item.tvUser.setText(mOrderInfo.contact);
		item.tvTel.setText(mOrderInfo.tel);
		item.tvRemark.setText(mOrderInfo.remark);
		// A new listener is made on each bind and tied to this row's own hidden block, which it
		// shows or hides on click.
		item.tvShowMore.setOnClickListener(new MyOnClickListener(item.layHidden));
		
		item.tvTel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dials whatever text the tel view currently shows, which is the order's tel set
				// above.
				String num = ((TextView) v).getText().toString();
				takePhone(num);
			}
		});
		
		// The bounds must be set explicitly because setCompoundDrawables, unlike
		// setCompoundDrawablesWithIntrinsicBounds, draws nothing without them.
		Drawable drawable = mContext.getResources().getDrawable(R.drawable.icon_do_tel);  
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());  
		item.tvTel.setCompoundDrawables(null, null, drawable, null);
		
		
		//联系人企业名称加括号
		String companyClientFull = "";
		// A client company name that is blank or the literal text null yields an empty string; any
		// other name is trimmed and wrapped in parentheses, so X gives (X).
		if(!mOrderInfo.companyClientName.trim().equals("") && !mOrderInfo.companyClientName.trim().equals("null")){
			companyClientFull = "("+mOrderInfo.companyClientName.trim()+")";
		}
		
		// For status 3, the button opens driving if a mileage record shows driving has started.
		// Otherwise it becomes a settle button that opens fee entry. A recycled row starts from the
		// start button's own background.
		item.tvStartDJ.setBackgroundResource(R.drawable.selector_btn_green);
		// The tag carries the list position so MyOnClickListener can fetch this row's OrderInfo
		// when the button is tapped.
		item.tvStartDJ.setTag(position);
		if(mOrderInfo.status == 3){
			if(isOrderDriving(mOrderInfo.orderid)){
				item.tvStartDJ.setOnClickListener(new MyOnClickListener(MyOnClickListener.OPERATYPE_DRIVING));
			}else{
				item.tvStartDJ.setBackgroundResource(R.drawable.selector_btn_settle);
				item.tvStartDJ.setOnClickListener(new MyOnClickListener(MyOnClickListener.OPERATYPE_FILLFEE));
			}
		}else{
			// Every status other than 3 opens driving.
			item.tvStartDJ.setOnClickListener(new MyOnClickListener(MyOnClickListener.OPERATYPE_DRIVING));
		}
		item.tvPlate.setText(plate);
		item.tvPlNum.setText(plate_num);
		
		// The same-destination block and its companion view are hidden or shown together.
		if(!isSameDes){
			item.laySameDesParent.setVisibility(View.GONE);
			item.viewSameDesParent.setVisibility(View.GONE);
		}else{
			item.laySameDesParent.setVisibility(View.VISIBLE);
			item.viewSameDesParent.setVisibility(View.VISIBLE);
			//将同终点的司机加入到Layout中
			addSameDesDrvier(mOrderInfo,item.laySameDes);
		}
		
		
		return convertview;
	}

	class Item{
		TextView tvCompanyName,tvOrderId,tvTime,tvStartAddr,tvEndAddr;
		TextView tvUser,tvUserType,tvTel,tvRemark,tvStartDJ,tvPlate,tvPlNum,tvShowMore;
		LinearLayout laySameDes,layShowMore,layHidden,laySameDesParent;
		View viewSameDesParent;
	}
	
	/**
	 * Plays one of two roles depending on the constructor. Built with a view, it is the show-more
	 * handler and toggles that view. Built with an operation type, it is the start-button handler.
	 * onClick picks the role by the clicked view's id, so each instance must be attached to the
	 * matching view.
	 */
	class MyOnClickListener implements View.OnClickListener{

		public static final int OPERATYPE_DRIVING = 1;// 代驾中
		public static final int OPERATYPE_FILLFEE = 2;// 结束代驾
		private int operaType;
		private View view;
		
		MyOnClickListener(int operaType){
			this.operaType = operaType;
		}
		
		MyOnClickListener(View view){
			this.view = view;
		}
		@Override
		public void onClick(View v) {
			MyOrderHelp mOrderHelp;
			OrderInfo orderInfo;
			switch (v.getId()) {
			case R.id.tv_listitem_myorder_showmore:
				//隐藏或显示
				int img_res = 0;
				// Text and visibility switch together, and the arrow is then chosen from the
				// resulting visibility, so an expanded block shows the up arrow. A block that is
				// INVISIBLE matches neither branch and keeps its state, and its arrow then points
				// down.
				if(view.getVisibility() == View.VISIBLE){
					((TextView) v).setText("查看更多");
					view.setVisibility(View.GONE);
				}else if(view.getVisibility() ==View.GONE){
					((TextView) v).setText("收起");
					view.setVisibility(View.VISIBLE);
				}
								
				if(view.getVisibility() == View.VISIBLE){
					img_res = R.drawable.arrow_up;
				}else{
					img_res = R.drawable.arrow_down;
				}
				Drawable drawable = mContext.getResources().getDrawable(img_res);  
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());  
				((TextView) v).setCompoundDrawables(null, null, drawable, null);
				
				break;
				
			case R.id.tv_listitem_myorder_startdj:
				mOrderHelp = new MyOrderHelp(mContext, null);
				// The position tag set in getView picks the order; any operaType other than
				// OPERATYPE_FILLFEE goes to driving.
				orderInfo = mListOrder.get((Integer) v.getTag());
				if(operaType == OPERATYPE_FILLFEE){
					mOrderHelp.gotoFillFee(orderInfo);
				}else{
					mOrderHelp.gotoDriving(orderInfo);
				}
				break;

			default:
				break;
			}
		}
		
	}
	
	/**
	 * 订单是否已开始代驾(里程记录中order_state为1)
	 * @param orderId
	 * @return
	 */
	public boolean isOrderDriving(String orderId){
		MySQLiteOpenHelper dbHelper = null;
		SQLiteDatabase database = null;
		Cursor cursor = null;
		boolean isExist = false;
		try{
			// Counts mileage records for this order whose order_state is 1, with the order id
			// bound as a query argument rather than joined into the SQL.
			String sql = "select count(order_id) from mileage_resume where order_id = ? and order_state = 1;";
			dbHelper = new MySQLiteOpenHelper(mContext);
			database =  dbHelper.getReadableDatabase();
			cursor  = database.rawQuery(sql, new String[]{String.valueOf(orderId)});
			if(cursor != null){
				if(cursor.moveToFirst()){
					int count = cursor.getInt(0);
					// Only a count of exactly one gives true; zero or several matching records
					// give false, and so does a SQLiteException.
					if(count == 1){
						isExist = true;
					}
				}
			}
		}catch(SQLiteException e){
			e.printStackTrace();
		}finally{
			// The helper, database and cursor are passed to Utils.closeDataBase on every path,
			// including when opening failed and some of them are still null.
			Utils.closeDataBase(dbHelper, database, cursor);
		}
		return isExist;
	}
	
	/**
	 * 填写同终点司机信息
	 * @param mOrderInfo
	 * @param layout
	 */
	void  addSameDesDrvier(OrderInfo mOrderInfo,LinearLayout layout){
			
		
			// Replaces the layout's rows with one horizontal row per same-destination driver, so a
			// recycled row keeps none of another order's. Tapping the row dials that driver's
			// registered phone.
			layout.removeAllViews();
			// Each driver gets one row holding its name, its tel in a hidden second view and a
			// call icon.
			for(int i=0;i<mOrderInfo.sameDesDrivers.size();i++){
				//只可以水平
				LinearLayout layouth = createLayout(LinearLayout.HORIZONTAL);
				layouth.setPadding(0, 3, 0, 3);
				
				TextView tvName = new TextView(mContext);
				TextView tvNum = new TextView(mContext);
				TextView tvCall = new TextView(mContext);
				tvCall.setBackgroundResource(R.drawable.icon_do_tel);
				
				final String tel = mOrderInfo.getSameDesDrivers().get(i).getRegistTel();
				tvName.setText(mOrderInfo.getSameDesDrivers().get(i).getName());
				tvNum.setText(tel);
				tvNum.setVisibility(View.GONE);
				
				layouth.addView(tvName);
				layouth.addView(tvNum);
				layouth.addView(tvCall);
				
				tvName.setTextColor(Color.BLACK);
				tvNum.setTextColor(Color.BLACK);
				
				layout.addView(layouth);
				// Row ids are the loop index, so they run from 0 to the list size minus one within
				// this layout.
				layouth.setId(i);
				
				layouth.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						takePhone(tel);
					}
				});
			}
	}
	
	/**
	 * 生成LinearLayout
	 * @param iOrientation
	 * @return
	 */
	public LinearLayout createLayout(int iOrientation){
		// Builds a LinearLayout in the adapter's context that fills the parent's width, wraps its
		// content's height and has the given orientation.
		LinearLayout layout = new LinearLayout(mContext);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(lp);
		layout.setOrientation(iOrientation);
		return layout;
	}
	
	/**
	 * 拨打电话号码
	 * @param phoneNum
	 */
	private void takePhone( String phoneNum ){
        // ACTION_CALL places the call directly and needs the CALL_PHONE permission.
        Intent intent=new Intent();  
        intent.setAction(Intent.ACTION_CALL);  
        intent.setData(Uri.parse("tel:"+phoneNum));  
        mContext.startActivity(intent);
	}
	
	/**
	 * 刷新OrderActivity
	 */
	private void sendRefreshAction(){
        // Sends a broadcast with the android.intent.action.ORDER_LIST action and no extras, which
        // reaches receivers registered for that action string.
        Intent intent=new Intent();  
        intent.setAction("android.intent.action.ORDER_LIST");
        mContext.sendBroadcast(intent);
	}

}
