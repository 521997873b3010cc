/*
 * Runs the checkout screen, either to pay an existing order or to top up the wallet, as chosen by
 * the intent's mode extra. Alipay works as a chain of steps. For a top-up, the server first
 * creates a recharge order whose id replaces orderId. The server then signs an Alipay order
 * string, the Alipay SDK runs on its own thread, and its result comes back through
 * payResultHandler. An Alipay success status, or an "ok" status delivered to onNewIntent, leads to
 * queryPayResult, which confirms the shared orderId with the server before leaving the screen.
 */
package com.ralbetor.edu.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.alipay.PayResult;
import com.ralbetor.edu.android.network.NetUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayActivity extends BaseActivity	{

	/**
	 * Read from the intent extra "mode" in onCreate and defaults to 0 when absent. 0 pays the
	 * order named by the extras, and 1 tops up the wallet by an amount typed into chargeInput.
	 */
	private  int payMode = 0;
	private String payPrice;
	/**
	 * Comes from the intent for order payment, or is overwritten by the id the recharge call
	 * returns. The Alipay request, the WeChat request, sendWechatPay's extData and queryPayResult
	 * all read it from here.
	 */
	private String orderId;

	private AccountManager accountManager;
	private IWXAPI wxApi;

	/**
	 * Looked up only when payMode is 1, and submitCharge reads it. onAlipayClick calls
	 * submitCharge only in that mode.
	 */
	private EditText chargeInput;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pay);
		accountManager = AccountManager.getInstance(this);
		payMode = getIntent().getIntExtra("mode", 0);

		wxApi = WXAPIFactory.createWXAPI(this,null);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");

		if (payMode == 0) {
			setTitleRes(R.string.title_pay);
			((TextView)findViewById(R.id.tv_pay_type)).setText("订单金额");
			findViewById(R.id.rl_wallet).setVisibility(View.VISIBLE);
		} else {
			((TextView)findViewById(R.id.tv_pay_type)).setText("充值金额");
			setTitleRes(R.string.title_charge);
			findViewById(R.id.tv_charge_hint).setVisibility(View.VISIBLE);
		}

		payPrice = getIntent().getStringExtra("payprice");
		orderId = getIntent().getStringExtra("orderid");
		// An order payment cannot go ahead without both price and id, so the screen closes. The
		// return keeps the rest of setup from running on a finishing activity. Top-up mode is
		// exempt because its id arrives later from the server.
		if ((payMode == 0) && (TextUtils.isEmpty(payPrice) || TextUtils.isEmpty(orderId))) {
			showToast("订单错误");
			finish();
			return;
		}

		findViewById(R.id.rl_alipay).setTag("1");
		// In top-up mode this row starts the recharge chain; otherwise it pays the existing order
		// directly.
		findViewById(R.id.rl_alipay).setOnClickListener(v -> onAlipayClick(v));
		// The WeChat row is hidden, but it stays wired to onWechatPayClick.
		findViewById(R.id.rl_wxpay).setVisibility(View.GONE);
		findViewById(R.id.rl_wxpay).setTag("2");
		findViewById(R.id.rl_wxpay).setOnClickListener(v -> onWechatPayClick(v));
		findViewById(R.id.rl_wallet).setTag("3");

		if (payMode == 1) {
			chargeInput = (EditText)findViewById(R.id.et_charge);
			chargeInput.setVisibility(View.VISIBLE);
			findViewById(R.id.tv_pay_price).setVisibility(View.GONE);
			findViewById(R.id.rl_wallet).setVisibility(View.GONE);
		} else {
			// Only order payment shows the wallet row, so the balance is fetched only then. The
			// price label is prefixed with the yuan sign, so "25.00" shows as "￥25.00".
			loadWalletBalance();
			((TextView)findViewById(R.id.tv_pay_price)).setText(PAY_PRICE_PRE + payPrice);
		}

	}


	private static final String PAY_PRICE_PRE = "￥";


	private void loadWalletBalance() {

			// Each call builds a new task because an AsyncTask can execute only once. This is why
			// the retry listener calls this method again instead of reusing the task.
			AsyncTask<String, Integer, String> balanceTask = new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				return request(params);
			}

			@Override
			protected void onPostExecute(String s) {
				handleResponse(s);
			}

			protected void handleResponse(String s) {
				super.onPostExecute(s);
				try {
					JSONObject responseObject = new JSONObject(s);
					// A success code shows the balance and removes any retry listener left by an
					// earlier failure. Any other code shows the server's message instead.
					if (responseObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
						((TextView)findViewById(R.id.tv_wallet_remain)).setText("余额：" + responseObject.getJSONObject("data").getString("balance") + "元");
						findViewById(R.id.tv_wallet_remain).setOnClickListener(null);
					} else {
						((TextView)findViewById(R.id.tv_wallet_remain)).setText("余额：" + responseObject.getString("msg"));
					}
				} catch (Exception e) {
					// Any failure to read the reply, such as text that is not JSON or lacks ret,
					// turns the label into a tap-to-retry prompt.
					e.printStackTrace();
					((TextView)findViewById(R.id.tv_wallet_remain)).setText("点击查看余额");
					findViewById(R.id.tv_wallet_remain).setOnClickListener(v -> refresh(v));
				}
			}

			private void refresh(View v) {
				loadWalletBalance();
			}

			protected String request(String... params) {
				return NetUtil.httpPost(PayActivity.this, "App.User.DeLiAccount", null);
			}
		};

		// The thread pool lets this run alongside the other tasks rather than queuing behind them
		// on the default serial executor.
		balanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}


	private void submitCharge() {

		String money = chargeInput.getText().toString().trim();
		// Input is refused if it is empty, not parseable as a float, below 1 or above 100000. For
		// example, "0.5" and "abc" get different toasts, while "50" passes.
		if (money.length() == 0) {
			showToast("请输入充值金额");
			return;
		}
		try {
			float payMoney = Float.parseFloat(money);
			if (payMoney < 1.0f || payMoney > 100000.0f) {
				showToast("请输入正确的金额");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast("输入格式有误");
			return;
		}

		AsyncTask<String, Integer, String> payTask = new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				return request(params);
			}

			@Override
			protected void onPostExecute(String s) {
				handleResponse(s);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading();
			}

			protected void handleResponse(String s) {
				super.onPostExecute(s);
				hideLoading();
				try {
					JSONObject responseObject = new JSONObject(s);
					if (responseObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
						JSONObject dataObject = responseObject.getJSONObject("data");
						// The new recharge order replaces orderId, so the later confirmation
						// queries this order rather than any id from the intent.
						orderId = dataObject.getString("orderid");
						requestAlipayOrder(orderId);
					} else {
						showToast(responseObject.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToastRes(R.string.error_network_fail);
				}
			}

			protected String request(String... params) {
				Map<String, String> payParams = new HashMap<>();
				payParams.put("uToken", accountManager.getAccount().getUToken());
				// The trimmed text is sent as typed, not the parsed float, so "50.0" reaches the
				// server as "50.0".
				payParams.put("money", money);
				return NetUtil.httpPost(PayActivity.this, "App.User.Recharge", payParams);
			}
		};

		payTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * The parameter shadows the field, so the task sends the id passed in at call time even if
	 * orderId changes while it runs.
	 */
	private void requestAlipayOrder(final String orderId) {

		AsyncTask<String, Integer, String> requestOrderTask = new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				return request(params);
			}

			@Override
			protected void onPostExecute(String s) {
				handleResponse(s);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading();
			}

			protected void handleResponse(String s) {
				super.onPostExecute(s);
				hideLoading();
				try {
					JSONObject responseObject = new JSONObject(s);
					if (responseObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
						// The data field is the signed order string, which is handed unchanged to
						// the Alipay SDK.
						startAlipayPay(responseObject.getString("data"));
					} else {
						showToast(responseObject.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToastRes(R.string.error_network_fail);
				}
			}

			protected String request(String... params) {
				Map<String, String> payParams = new HashMap<>();
				payParams.put("orderid", orderId);
				return NetUtil.httpPost(PayActivity.this, "App.deLiPay.AliPay", payParams);
			}
		};

		requestOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	private void onAlipayClick(View v) {
		if (payMode == 1) {
			submitCharge();
		} else {
			requestAlipayOrder(orderId);
		}
	}


	/**
	 * Asks the server for WeChat payment parameters for orderId and passes them to sendWechatPay.
	 * A completed payment is confirmed only when onNewIntent later receives status "ok".
	 */
	private void onWechatPayClick(View v) {

		AsyncTask<String, Integer, String> payTask = new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				return request(params);
			}

			@Override
			protected void onPostExecute(String s) {
				handleResponse(s);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading();
			}

			protected void handleResponse(String s) {
				super.onPostExecute(s);
				hideLoading();
				try {
					JSONObject responseObject = new JSONObject(s);
					if (responseObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
						sendWechatPay(responseObject.getJSONObject("data"));
					} else {
						showToast(responseObject.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToastRes(R.string.error_network_fail);
				}
			}

			protected String request(String... params) {
				Map<String, String> payParams = new HashMap<>();
				payParams.put("orderid", orderId);
				return NetUtil.httpPost(PayActivity.this, "App.DeLiPay.WechatPay", payParams);
			}
		};

		payTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * payV2 blocks until the user leaves the Alipay flow, so it runs on a new thread. The result
	 * is posted to payResultHandler instead of touching views from that thread.
	 */
	private void startAlipayPay(final String orderString) {

		Runnable payRunnable = () -> runAlipaySdk(orderString);
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	private void runAlipaySdk(final String orderString) {

		PayTask alipay = new PayTask(this);
		final Map<String, String> result = alipay.payV2(orderString, true);
		Log.i("msp", result.toString());

		Message msg = new Message();
		// 1 is the only code handleMessage reacts to.
		msg.what = 1;
		msg.obj = result;
		payResultHandler.sendMessage(msg);
	}


	/**
	 * Created during field initialisation on the main thread, so its messages are handled there.
	 * Status 9000 triggers server confirmation, 8000 does nothing, and any other status shows a
	 * toast with the code and calls onPayFailed.
	 */
	private Handler payResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);

				payResult.getResult();    // 同步返回需要验证的信息

				String resultStatus = payResult.getResultStatus();

				if (TextUtils.equals(resultStatus, "9000")) {
					// 判断resultStatus 为9000则代表支付成功
					runOnUiThread(() -> handlePaySuccess());
				} else if (TextUtils.equals(resultStatus, "8000")) {
					// 判断resultStatus 为“8000”则代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
				} else {
					// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
					Toast.makeText(PayActivity.this, "支付失败" + resultStatus, Toast.LENGTH_SHORT).show();
					runOnUiThread(() -> handlePayFailure());
				}

			}
		}

		private void handlePaySuccess() {
			queryPayResult();
		}

		private void handlePayFailure() {
			onPayFailed();
		}
	};


	private void queryPayResult() {
		try {
			// The map is filled now, so the query uses orderId as it stands at call time; the
			// task's own arguments are ignored.
			final Map<String, String> params = new HashMap<>();
			params.put("orderid", orderId);
			AsyncTask<String, Integer, String> queryOrderTask = new AsyncTask<String, Integer, String>() {
				@Override
				protected String doInBackground(String... params) {
					return request(params);
				}

				@Override
				protected void onPostExecute(String s) {
					handleResponse(s);
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					showLoading("正在查询支付结果");
				}

				protected void handleResponse(String s) {
					hideLoading();
					try {
						JSONObject responseObject = new JSONObject(s);
						// Once the server confirms, a top-up opens the wallet screen and an order
						// payment opens the order list, and this screen closes. An unconfirmed
						// order keeps the user here and shows the server's message.
						if (responseObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
							if (payMode == 1) {
								Intent intent = new Intent(PayActivity.this, WalletActivity.class);
								intent.addFlags(0x00020000);
								startActivity(intent);
							} else {
								Intent intent = new Intent(PayActivity.this, OrderListActivity.class);
								startActivity(intent);
							}
							finish();
						} else {
							showToast(responseObject.getString("msg"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						showToastRes(R.string.pay_failed);
					}
				}

				protected String request(String... p) {
					return NetUtil.httpPost(PayActivity.this, "App.DeLiPay.Ok", params);
				}
			};

			queryOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			e.printStackTrace();
			showToastRes(R.string.pay_failed);
		}
	}


	/**
	 * Returns false without contacting WeChat when the app is not installed or any of the seven
	 * required fields is missing from data. Otherwise it returns whatever sendReq reports.
	 */
	public boolean sendWechatPay(JSONObject data) {
		if (!wxApi.isWXAppInstalled()) {
			Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
			return false;
		}
		PayReq request = new PayReq();
		try {
			request.appId = data.getString("appid");
			request.partnerId = data.getString("partnerid");
			request.prepayId = data.getString("prepayid");
			request.nonceStr = data.getString("noncestr");
			request.timeStamp = data.getString("timestamp");
			request.packageValue = data.getString("package");
			request.sign = data.getString("sign");
			// extData carries the activity's local class name and the order id, for example ending
			// in "_123" for order 123. WeChat passes it back with the payment response.
			request.extData = "pay_" + getLocalClassName() + "_" + orderId;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return wxApi.sendReq(request);
	}


	/**
	 * setIntent keeps getIntent in step with the latest delivery. Only status "ok" starts the
	 * server check; any other status, or none, is ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		boolean ok = "ok".equals(intent.getStringExtra("status"));
		if (ok) queryPayResult();
	}


	/**
	 * Called from payResultHandler for any Alipay status other than 9000 or 8000.
	 */
	private void onPayFailed() {
	}
}
