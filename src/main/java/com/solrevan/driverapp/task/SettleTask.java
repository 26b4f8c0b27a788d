/*
 * Runs two background jobs and builds the receipt text they print. One fetches a customer's extra
 * info for an order, the other sends text to a printer and polls until the print finishes. Each
 * exec method creates a new AsyncTask, since an instance can run only once. The result is handed
 * to the callback on the UI thread after the progress dialog closes. The static and instance
 * helpers format a settled order into a fixed-width receipt.
 */
package com.solrevan.driverapp.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solrevan.driverapp.MyApplication;
import com.solrevan.driverapp.MyConstants;
import com.solrevan.driverapp.model.OrderInfo;
import com.solrevan.driverapp.model.UserOtherInfo;
import com.solrevan.driverapp.util.CreateJsonCmd;
import com.solrevan.driverapp.util.CustomerHttpClient;
import com.solrevan.driverapp.util.PrintManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Runs the verification-code request and the print job off the UI thread. The callBack must be
 * set, which only the two-argument constructor does, or onPostExecute throws.
 */
public class SettleTask {
	private Context context;
	private SettleTaskCallBack callBack;

	public SettleTask(Context context) {
		super();
		this.context = context;
	}

	public SettleTask(Context context, SettleTaskCallBack callBack) {
		super();
		this.callBack = callBack;
		this.context = context;
	}

	public void execPrint(String content, String message) {
		// The content and message are set before execute. The message is passed back unchanged to
		// onPrintResult so the caller can tell jobs apart.
		PrintTask printTask = new PrintTask();
		printTask.setContent(content);
		printTask.setMessage(message);
		printTask.execute();
	}

	public void execGetVeriCode(String url, String driverBh, String agentID, String mobile,
			String orderid, int type, String version) {
		GetvericodeTask task = new GetvericodeTask(url, driverBh, agentID,
				mobile, orderid, type, version);
		task.execute();
	}

	public static interface SettleTaskCallBack {
		void onGetvericodeResult(UserOtherInfo result, boolean needVeriCode);

		void onPrintResult(Boolean result, String message);
	}

	public class GetvericodeTask extends
			AsyncTask<String, String, UserOtherInfo> {

		String url;
		String driverBh;
		String agentID;
		String mobile;
		String orderid;
		int type;
		String version;

		GetvericodeTask(String url, String driverBh, String agentID,
				String mobile, String orderid, int type, String version) {
			this.url = url;
			this.driverBh = driverBh;
			this.agentID = agentID;
			this.mobile = mobile;
			this.orderid = orderid;
			this.type = type;
			this.version = version;
		}

		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setMessage("正在获取信息...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

		}

		@Override
		protected UserOtherInfo doInBackground(String... params) {
			try {
				// The parameters are sent in the order agent id, mobile, order id, then type as a
				// string.
				String cmdstr = CreateJsonCmd
						.createCmd("GETUSEROTHERINFO",
								driverBh,
								new String[] { agentID, mobile, orderid, type+"" },
								version);
				String str = CustomerHttpClient.post(url, cmdstr);
				// An empty or null reply reaches the callback as a null result.
				if (str == null || "".equals(str))
					return null;

				Type listType = new TypeToken<UserOtherInfo>() {
				}.getType();
				Gson gson = new Gson();
				// Gson maps the JSON reply onto UserOtherInfo. Malformed JSON throws, is caught
				// below, and yields null.
				return gson.fromJson(str, listType);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(UserOtherInfo result) {
			super.onPostExecute(result);
			if (mProgressDialog != null)
				mProgressDialog.dismiss();

			// needVeriCode is true only when the request was made with type 1.
			callBack.onGetvericodeResult(result, type == 1 ? true : false);
		}
	}

	public class PrintTask extends AsyncTask<String, String, Boolean> {
		private ProgressDialog mProgressDialog;

		private PrintManager printManaer;
		private String message;
		public void setMessage(String message) {
			this.message = message;
		}
		private String content;
		public void setContent(String content) {
			this.content = content;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The printer manager is built on the UI thread here, then used from doInBackground
			// and released in onPostExecute.
			printManaer = new PrintManager(context,
					(MyApplication) context.getApplicationContext());

			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setMessage("打印中...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				Boolean printed = printManaer.print(content);
				// Only null counts as an immediate failure. Any non-null value, false included,
				// goes on to the polling loop.
				if (printed == null) {
					return false;
				} else {
					int i = 0;
					// This polls up to 21 times (i = 0 to 20), sleeping 1 s after each unfinished
					// check, which is about 21 s before giving up. It succeeds only when FinishCmd
					// and RcvState both return 1. An interrupted sleep is logged and the loop goes
					// on.
					do {
						if (printManaer.FinishCmd() == 1) {
							Log.d("TAG", "printManaer.FinishCmd() .. in .. ");
							if (printManaer.RcvState() == 1) {
								Log.d("TAG", "printManaer.RcvState() .. in .. ");
								printManaer.PowerOff();
								return true;
							}
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ite) {
							ite.printStackTrace();
						}

						i++;
					} while (i <= 20);
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// PowerOff and destroy run on every outcome, including after the success path has
			// already powered off.
			printManaer.PowerOff();
			if (mProgressDialog != null)
				mProgressDialog.dismiss();

			printManaer.destroy();

			callBack.onPrintResult(result, message);
		}
	}

	/**
	 * Reads the argument as seconds and wraps hours at 24. For example, 3725 gives "1 小时2 分钟5 秒"
	 * and 90000 gives 1 hour.
	 */
	public static String int2String(int seconds) {
		String str = "";
		int hor = (seconds / 60 / 60) % 24;
		int min = (seconds / 60) % 60;
		int s = seconds % 60;
		str += hor + " 小时";
		str += min + " 分钟";
		str += s + " 秒";

		return str;
	}

	/**
	 * Builds the receipt body line by line. payWay is inserted unchanged on its own line, and
	 * _totalAmount is printed twice, as the total and as the amount due. The five trailing
	 * newlines leave blank lines after the service-phone footer.
	 */
	public String getPrintContent(OrderInfo orderInfo, String driverName,
			String payWay, double _totalAmount) {

		String line = "................................";

		String str = "";
		str += getPrintTitle();
		str += "\n" + line;
		str += "\n订单编号：" + orderInfo.orderid;
		str += "\n代驾司机：" + driverName;
		str += "\n开始时间："
				+ getDateStr(orderInfo.startTime);
		str += "\n代驾里程：" + orderInfo.distacne + "公里";
		str += "\n代驾用时：" + int2String(orderInfo.djTimeInMissis);
		str += "\n等待用时：" + int2String(orderInfo.waitTimeInMillis);
		str += "\n代驾金额：" + orderInfo.djPrice + "元";
		str += "\n等待金额：" + orderInfo.waitPrice + "元";
		str += "\n  总金额：" + _totalAmount + "元";
		str += "\n";
		str += payWay;
		str += "\n    应付：" + _totalAmount + "元";
		str += "\n" + line;

		str += "\n客服电话：" + MyConstants.client_phone;

		str += "\n\n\n\n\n";
		return str;
	}

	private String getPrintTitle() {
		String title = MyConstants.company_name + "服务凭证";
		String space = "";
		// Left-pads the title to 16 characters, so a 10-character title gets 6 spaces. A title of
		// 16 or more gets none.
		for (int i = 0; i < (16 - title.length()); i++) {
			space += " ";
		}
		title = space + title;
		return title;
	}

	private String getDateStr(String longTime) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Expects epoch milliseconds as text. If parsing fails, the input string is returned
			// unchanged.
			Date dt = new Date(Long.parseLong(longTime));
			longTime = sdf.format(dt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return longTime;
	}

}
