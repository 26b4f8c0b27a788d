/*
 * Lists the driver's account entries page by page and opens TransDetailActivity for a tapped row.
 * InitTask(false) loads the first page and replaces the list and adapter. Each click on the footer
 * view runs InitTask(true), which appends the next page. The tasks share page, list, adapter and
 * the footer view: a short or empty page removes the footer, and onPreExecute puts it back if it
 * is missing.
 */
package com.solrevan.driverapp.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrevan.driverapp.BaseActivity;
import com.solrevan.driverapp.R;
import com.solrevan.driverapp.adapter.TransLogAdapter;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.UtilTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户收支明细列表
 */
public class TransLog1Activity extends BaseActivity implements
		 AdapterView.OnItemClickListener, View.OnClickListener {
	private List<Map<String, Object>> list;
	private ListView listView;
	private TransLogAdapter adapter;
	private View transView;
	private TextView tvTitle, tvNone;

	private String title;
	private UtilTools tools;
	/**
	 * The page number sent to the server. It starts at 1 and grows only after a full page arrives.
	 */
	private int page = 1;
	private View btView;
	private TextView btViewLoadMore;
	private LinearLayout btViewLoading;
	/**
	 * Holds only the most recent task, so onDestroy can reach just that one.
	 */
	private InitTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transcation_log1);
		init();
		addListener();
		// Without a network no task runs, and the list stays empty.
		if (isNetWorkAvailable(this)) {
			task = new InitTask(false);
			task.execute();
		} else {
			showToast("网络不可用");
		}
	}

	private void init() {
		tools = new UtilTools(this);
		getValueFromIntent();
		tvTitle = (TextView) findViewById(R.id.tv_title);
		listView = (ListView) findViewById(R.id.listview_transcation_log1);
		transView = findViewById(R.id.view_transcation_log1);
		btView = getLayoutInflater().inflate(R.layout.list_bootview, null);
		btViewLoadMore = (TextView) btView.findViewById(R.id.tv_load_more);
		btViewLoading = (LinearLayout) btView
				.findViewById(R.id.linear_loading_pro);
		tvNone = (TextView) findViewById(R.id.tv_transcation_log1_none);

		// The footer is added here, before any adapter is set, so the first load already shows its
		// loading indicator.
		listView.addFooterView(btView);

		// transView is hidden here, and no code in this class makes it visible again.
		transView.setVisibility(View.GONE);
		
		initTopBar("收支明细", R.drawable.ic_back, null, this);
	}

	private void initTopBar(String string, int icBack) {
	}

	private void getValueFromIntent() {
		title = getIntent().getStringExtra("title");
	}

	private void addListener() {
		listView.setOnItemClickListener(this);
		btView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each footer click starts a new append task for the current page value.
				task = new InitTask(true);
				task.execute();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A load still running when the screen goes (e.g. rotation) is cancelled and its progress
		// dialog closed, so neither outlives this activity.
		if (task != null) {
			task.cancel(false);
			task.proDialog.dismiss();
		}
	}

	/**
	 * isExpend chooses between appending to the list and replacing it. e is set only for JSON or
	 * null-pointer failures, so onPostExecute can tell a failure from an empty page. The dialog is
	 * created together with the task, so onDestroy can dismiss it.
	 */
	class InitTask extends AsyncTask<Integer, Integer, List<Map<String, Object>>> {
		Exception e;
		boolean isExpend = false;
		int operaType = 3;
		ProgressDialog proDialog = new ProgressDialog(
				TransLog1Activity.this);

		InitTask(boolean isExpend) {
			this.isExpend = isExpend;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// An earlier short or empty page may have removed the footer. It is added back so its
			// loading indicator can show.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(btView);
			}
			proDialog.setMessage("数据加载中...");
			proDialog.show();
			btViewLoading.setVisibility(View.VISIBLE);
			btViewLoadMore.setVisibility(View.GONE);
		}

		@Override
		protected List<Map<String, Object>> doInBackground(Integer... params) {
			try {
				String urlHttp = tools.getHttpUrl();
				// The parameters are the driver number and the page as text, for example "2" for
				// the second page.
				String cmdstr = CreateJsonCmd.createCmd(
						"DRIVERACCOUNTLOG", getDriverBh(), new String[] {
								getDriverBh(), "" + page, },
						getApplicationVersion());

				String strJson = CustomerHttpClient.post(urlHttp, cmdstr);
				// A null or empty body returns null without setting e, so it is handled like an
				// empty page.
				if (strJson != null && !"".equals(strJson)) {
					return json2List(strJson);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				this.e = e;
			} catch (NullPointerException e) {
				e.printStackTrace();
				this.e = e;
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			tvNone.setVisibility(View.GONE);
			btViewLoading.setVisibility(View.GONE);
			btViewLoadMore.setVisibility(View.VISIBLE);
			// A null result with e set means a parse failure. A null result without e means an
			// empty page, or a body that was null or empty: on the first load the list is cleared
			// and the empty message shown; while appending only the footer goes.
			if (result == null) {
				if (e != null) {
					showException(e);
				} else if (!isExpend) {
					listView.setAdapter(null);
					listView.removeFooterView(btView);
					tvNone.setText(getNoneMsgByType());
					tvNone.setVisibility(View.VISIBLE);
				} else {
					listView.removeFooterView(btView);
				}
			} else {
				// Appending relies on list and adapter from an earlier first load that returned
				// rows.
				if (isExpend) {
					for (Map<String, Object> item : result) {
						list.add(item);
					}
					adapter.notifyDataSetChanged();
				} else {
					list = result;
					adapter = getAdapterByType(list);
					listView.setAdapter(adapter);
				}
				// The server page size is taken to be 40: a short page means there is no more
				// data, so the footer goes; a full page advances page for the next footer click. A
				// final page of exactly 40 still leaves the footer, and the next click returns
				// nothing, which only removes the footer.
				if (result.size() < 40) {
					listView.removeFooterView(btView);
				} else {
					page++;
				}
			}
		}
	}

	/**
	 * Expects a top-level JSON array. Each element becomes a map with orderID (from "action"),
	 * datetime, a signed amount and a remark. A missing remark becomes "", while any other missing
	 * key throws. The test is on text, so only exactly "0.0" counts as zero. A non-zero "amount"
	 * gives "-" plus amount; otherwise a non-zero "income" gives "+" plus income; otherwise
	 * "+0.0". For example, amount "12.5" with income "0.0" gives "-12.5".
	 */
	private List<Map<String, Object>> json2List(String jsonStr)
			throws JSONException {
		String datetime, amount, remark, orderID;

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JSONArray jsonArray = new JSONArray(jsonStr);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			try {
				remark = jsonObject.getString("remark");
			} catch (JSONException e) {
				remark = "";
			}
			Map<String, Object> map = new HashMap<String, Object>();
			amount = "+0.0";
			String inCome = jsonObject.getString("income");
			String outPut = jsonObject.getString("amount");
			if (!outPut.equals("0.0")) {
				amount = "-" + outPut;
			} else if (!inCome.equals("0.0")) {
				amount = "+" + inCome;
			}
			orderID = jsonObject.getString("action");
			datetime = jsonObject.getString("dateTime");
			map.put("orderID", orderID);
			map.put("datetime", datetime);
			map.put("amount", amount);
			map.put("remark", remark);
			list.add(map);
		}
		// An empty array returns null, so the caller takes its no-data path.
		if (list.size() == 0) {
			list = null;
		}
		return list;
	}

	private TransLogAdapter getAdapterByType(List<Map<String, Object>> data) {
		return new TransLogAdapter(this, data);
	}

	private String getNoneMsgByType() {
		return "抱歉,没有您的账号交易记录";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes list directly, and the "单号:" prefix is removed from the stored action
		// text before it is passed on as the order id.
		Intent intent = new Intent(this, TransDetailActivity.class);
		intent.putExtra("orderid", list.get(position).get("orderID").toString()
				.replace("单号:", ""));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only the top bar back button is handled; it closes the screen.
		switch (v.getId()) {
			case R.id.btn_include_topbar_back:
				finish();
				break;
	
			default:
				break;
			}
	}
}
