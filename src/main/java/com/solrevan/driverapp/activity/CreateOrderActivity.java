/*
 * Collects a customer's name, address, phone number and plate details and submits them as a new
 * order. On start, init posts a message to UIHandler, which launches InitTask to turn the app's
 * last location into an address in the background and fill the address field. The phone field is
 * filled from a manual-entry dialog limited to 11 digits or from the six most recent call-log
 * numbers. Submitting builds a CreateOrderCondition and runs CreateOrderTask when the network is
 * available. Its onPostExecute callback shows a success popup whose dismissal flags the order list
 * for refresh and closes the page.
 */
package com.solrevan.driverapp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.help.CreateOrderTask;
import com.solrevan.driverapp.model.CreateOrderCondition;
import com.solrevan.driverapp.util.UtilTools;
import com.solrevan.driverapp.util.Utils;

import java.lang.reflect.Field;

public class CreateOrderActivity extends BaseActivity implements View.OnClickListener, CreateOrderTask.CreateOrderCallBack
{
	final int msg_1 = 1;
	private EditText etName;
	private EditText etAddr;
	private TextView tvTel;
	private EditText etPlate;
	private EditText etPlNum;
	private Button btnSubmit;
	private UtilTools utilTools;
	
	/**
	 * Built lazily on first success and reused; set back to null when its button dismisses it.
	 */
	private PopupWindow popCreateSuc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createorder);
		init();
	}
	
	private void init()
	{
		initTopBar("创建订单", R.drawable.ic_back, null, this);
		utilTools = new UtilTools(this);
		etName = (EditText) findViewById(R.id.et_activity_createorder_guestname);
		etAddr = (EditText) findViewById(R.id.et_activity_createorder_guestaddr);
		tvTel = (TextView) findViewById(R.id.tv_activity_createorder_mobilenum);
		etPlate = (EditText) findViewById(R.id.et_activity_createorder_plate);
		etPlNum = (EditText) findViewById(R.id.et_activity_createorder_plate_num);
		tvTel.setTextColor(this.getResources().getColor(R.color.black));
		btnSubmit = (Button) findViewById(R.id.btn_activity_createorder_submit);
		btnSubmit.setOnClickListener(this);
		tvTel.setOnClickListener(this);
		// The message is queued on the main looper, so InitTask starts after onCreate returns
		// rather than inside it.
		UIHandler.sendEmptyMessage(msg_1);
	}
	
	@SuppressLint("HandlerLeak")
	Handler UIHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case msg_1:
					// A new InitTask each time, because an AsyncTask instance can execute only
					// once.
					new InitTask().execute();
					break;
			}
		};
	};
	
	private void doSmhWenSuc()
	{
		if(popCreateSuc == null)
		{
			popCreateSuc = utilTools.createPopDialog_style2("成功", "恭喜，订单创建成功!", "确定",
				CreateOrderActivity.this, new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						// Tells the order list to reload before this page closes.
						OrderActivity.IS_NEED_REFRESH = true;
						finish();
					}
				}, true);
		}
		popCreateSuc.showAtLocation(etName, Gravity.CENTER, 0, 0);
	}
	
	private String[] getCallRecord() throws Exception
	{
		ContentResolver cr = getContentResolver();
		// The cursor is closed before each return; a null cursor would throw here, which showRecord
		// catches and reports as no records.
		Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI, new String[]{"number"}, null, null, "date DESC");
		String[] result = null;
		// A count of 0 leaves result null, which showRecord reports as no call records.
		int count = cursor.getCount();
		if(count != 0)
		{
			//最多取最近的6条通话记录
			int size = Math.min(count, 6);
			result = new String[size];
			for(int i = 0;i<size;i++)
			{
				cursor.moveToPosition(i);
				result[i] = cursor.getString(0);
			}
			cursor.close();
			return result;
		}
		cursor.close();
		return result;
	}
	
	private void showRecord()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("通话记录");
		
		final String[] result;
		String[] records = null;
		try 
		{
			records = getCallRecord();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		result = records;
		if(result == null)
		{
			showToast("抱歉，不能获取到您的通话记录!");
		}
		else
		{
			builder.setItems(result, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Removes every "+86" occurrence so a number stored with the country code fits
					// the 11-digit field.
					tvTel.setText(result[which].replace("+86", ""));
				}
			});
			
			builder.show();
		}
	}
	
	private void inputTel()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("手动输入");
		final EditText etItem = new EditText(this);
		// The filter caps typing at 11 characters; the positive button still checks for digits and
		// exact length.
		InputFilter [] filters = {new InputFilter.LengthFilter(11)};
		etItem.setFilters(filters);
		etItem.setBackgroundColor(getResources().getColor(R.color.white));
		etItem.setInputType(InputType.TYPE_CLASS_PHONE); 
		etItem.setTextSize(20);
		etItem.setPadding(8, 12, 8, 12);
		etItem.setHint("输入手机号");
		builder.setView(etItem);
		//通过反射修改 mShowing 来控制点击按钮后对话框是否关闭
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String telNum = etItem.getText().toString().trim();
			    // Example: a 10-digit entry is rejected with a toast, and the dialog stays open
			    // for correction.
			    if(Utils.isNumber(telNum) && telNum.length() == 11)
			    {
			    	tvTel.setText(telNum);
			    	try 
			        {
						Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
				        field.setAccessible(true);  
		                // Setting mShowing to true lets the automatic dismiss after this click
		                // close the dialog.
		                field.set(dialog, true);
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
			    }
			    else
			    {
			    	showToast("手机号码必须是11位数字。");
			    	try
			    	{
						Field field=dialog.getClass().getSuperclass().getDeclaredField("mShowing");
						field.setAccessible(true);
			    		// With mShowing false, the automatic dismiss after the click does not
			    		// close the dialog, so the user can fix the number.
			    		field.set(dialog, false);
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
			    }
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try 
		        {
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");   
			        field.setAccessible(true);  
	                // Restored to true so cancel closes the dialog even after an earlier invalid
	                // entry left it false.
	                field.set(dialog, true);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.btn_include_topbar_back:
				finish();
				break;
			case R.id.tv_activity_createorder_mobilenum:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("手机号");
				builder.setItems(new String[]{"手动输入", "从通话记录选取"}, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// which follows the item order: 0 is manual entry, 1 is the call log.
						switch(which)
						{
							case 0:
								inputTel();
								break;
							case 1:
								showRecord();
								break;
						}
					}
				});
				builder.show();
				break;
			case R.id.btn_activity_createorder_submit:
				//姓名为空时使用统一的默认姓名
				String name = etName.getText().toString();
				if("".equals(name.trim()))
					name = "未登记客户";
				CreateOrderCondition condition = new CreateOrderCondition();
				condition.setName(name);
				// The phone is not validated here; it is whatever the picker put in the view, or
				// its initial text.
				condition.setTel(tvTel.getText().toString());
				condition.setPlate(etPlate.getText().toString());
				condition.setPlNum(etPlNum.getText().toString());
				String addr = etAddr.getText().toString();
				// An empty address is sent as the text "null" rather than an empty string.
				if(addr == null || addr.equals(""))
					addr = "null";
				condition.setAddr(addr);
				condition.setDriverBh(getDriverBh());
				if(isNetWorkAvailable(CreateOrderActivity.this))
					new CreateOrderTask(CreateOrderActivity.this, CreateOrderActivity.this).execute(condition);
				else
					showToast("网络不可用");
				break;
				
			// Dismissing fires the popup's dismiss listener, which flags the refresh and finishes;
			// clearing the field makes any later success build a fresh popup.
			case R.id.btn_pop_dialog_style2_pos:
				if(popCreateSuc != null)
				{
					popCreateSuc.dismiss();
					popCreateSuc = null;
				}
				break;
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		finish();
	}
	
	class InitTask extends AsyncTask<Integer, String, String>
    { 
        @Override
		protected String doInBackground(Integer... params) 
        {
        	String address = ""; 
			try 
			{
				// Any failure leaves the empty string, so onPostExecute clears the address field
				// rather than leaving it untouched.
				address = getLocation(MyApplication.getInstance().getBdLocation()); 
			} 
			catch (Exception e) 
			{  
				e.printStackTrace(); 
			}
			return address;
		}
        
        @Override  
        protected void onPostExecute(String result) 
        { 
			super.onPostExecute(result);  
			etAddr.setText(result); 
        }
    }

	@Override
	public void onPostExecute(Integer result) 
	{
		// null and any nonzero code are both treated as failure; only 0 means the order was
		// created.
		if(result == null)
		{
			showToast("创建失败!");
		}
		else
		{
			if(result == 0)
			{
				doSmhWenSuc();
			}
			else
			{
				showToast("创建失败!");
			}
		}
	}
}
