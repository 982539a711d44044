/*
 * Lets the user choose how to pay for a task (Alipay, WeChat or account balance) and then carries
 * out the payment, reading the task id, business type, amount and description from intent extras.
 * Picking a channel in onClick sets mPayType, and the pay button then either posts a balance
 * payment to the server or asks the server for a signed order and hands it to the Alipay or WeChat
 * SDK. Results come back by three routes: the balance HTTP callback, a handler message from the
 * Alipay worker thread, and a "WeChatPayResult" broadcast. Each route sets mSubmtResult before
 * showing a tip dialog, and dismissing that dialog closes the screen with RESULT_OK only when
 * mSubmtResult is true.
 */
package com.ixnozo.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.ixnozo.common.Define.Command;
import com.ixnozo.common.Define.EnumPayBusinessType;
import com.ixnozo.common.Define.EnumThirdPartyPay;
import com.ixnozo.common.PayResult;
import com.ixnozo.common.ProgressView;
import com.ixnozo.entity.PaymentInfo;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class PaymentActivity extends FragmentActivityBase implements
		View.OnClickListener {

	/**
	 * Handles the "WeChatPayResult" broadcast by reading its resultId extra: 0 shows the success
	 * message, -2 shows the cancel message, and any other value shows the failure message. Only
	 * the success case sets mSubmtResult, so only then does dismissing the tip dialog close the
	 * screen with RESULT_OK.
	 */
	public class WeChatPayResultBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle bundle = intent.getExtras();
			int resultId = bundle.getInt("resultId");
			if (resultId == 0) {
				mSubmtResult = true;
				String Text = getResources().getString(R.string.PaidSuccessfully);
				showTipDialog(PaymentActivity.this, Text);
			} else if (resultId == -2) {
				mSubmtResult = false;
				String Text = getResources().getString(R.string.CancelPay);
				showTipDialog(PaymentActivity.this, Text);
			} else {
				mSubmtResult = false;
				String Text = getResources().getString(R.string.FailedToPay);
				showTipDialog(PaymentActivity.this, Text);
			}
		}
	}

	private Button mBtnPlay;
	private RelativeLayout mAliPlay;
	private RelativeLayout mWechatPaly;
	private RelativeLayout mBalance;
	private RelativeLayout mCoupon;
	private LinearLayout mBody;
	private ImageView mAliSelect;
	private ImageView mWechatSelect;
	private ImageView mBalanceSelect;
	private TextView mClose;
	/**
	 * Taken from the server's balance reply, it gates both clicking the balance row and choosing
	 * balance as the preselected channel.
	 */
	private boolean mCanPayByBalance;
	/**
	 * Holds the selected channel code and stays 0 until a channel is selected; the pay button
	 * treats 0 as no selection.
	 */
	private int mPayType;
	private String mAmount;
	/**
	 * Set to true once any payment route reports success, and read by onButtonOfTipDialogClicked
	 * to decide whether to close.
	 */
	private boolean mSubmtResult = false;
	private int mTaskId = 0;
	private WeChatPayResultBroadcastReceiver weChatPayResultBroadcastReceiver;
	IWXAPI api;
	public ProgressView m_pPregressView;
	/**
	 * A value of -1 means no voucher; only values above -1 are sent as voucherId with the balance
	 * or third-party request.
	 */
	private int mVoucherId = -1;
	private TextView mCouponfaceValue;
	/**
	 * Business type from the intent. It decides whether the balance info is fetched (Bill) and
	 * whether the balance section is hidden (Recharge), and it is sent as payTypeId for
	 * third-party payments.
	 */
	private int payTypeId = 1;
	/**
	 * Request code that onActivityResult matches before it reads the voucherId and faceValue
	 * extras.
	 */
	private int Voucher_REQUEST_CODE = 2;
	TextView textView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playment_select);
		// The intent extras are read before any views are set up, because which sections are shown
		// depends on payTypeId.
		mTaskId = getMyTaskId();
		payTypeId = getPayTypeId();
		mBtnPlay = (Button) findViewById(R.id.play);
		mBtnPlay.setOnClickListener(this);
		mBody = (LinearLayout) findViewById(R.id.body);
		mWechatPaly = (RelativeLayout) findViewById(R.id.wechat);
		mWechatPaly.setOnClickListener(this);
		mAliPlay = (RelativeLayout) findViewById(R.id.ali);
		mAliPlay.setOnClickListener(this);
		mCoupon = (RelativeLayout) findViewById(R.id.coupon);
		mCoupon.setOnClickListener(this);
		// For Recharge the balance section is hidden and mBalance is never assigned, so it stays
		// null for that type.
		if (payTypeId == EnumPayBusinessType.Recharge.getCode()) {
			LinearLayout balance_layout = (LinearLayout) findViewById(R.id.balance_layout);
			balance_layout.setVisibility(View.GONE);
		} else {
			mBalance = (RelativeLayout) findViewById(R.id.balance);
			mBalance.setOnClickListener(this);
		}

		mAliSelect = (ImageView) findViewById(R.id.ali_sel);
		mWechatSelect = (ImageView) findViewById(R.id.wechat_sel);
		mBalanceSelect = (ImageView) findViewById(R.id.balance_sel);
		mClose = (TextView) findViewById(R.id.back);
		mClose.setOnClickListener(this);
		String salaryDes = getSalaryDes();
		textView = (TextView) findViewById(R.id.amount_tip);
		textView.setText(salaryDes);
		mCouponfaceValue = (TextView) findViewById(R.id.couponfaceValue);

		// The receiver is registered before any payment can start, so a WeChat result cannot
		// arrive unheard; onDestroy removes it.
		addBroadcastReceiver();
		// Only Bill fetches the balance and default channel, and the body stays hidden until that
		// reply arrives. Other types show the body at once without a coupon row, and mPayType
		// stays 0 until the user picks a channel.
		if (payTypeId == EnumPayBusinessType.Bill.getCode()) {
			getContent();
		} else {
			mBody.setVisibility(View.VISIBLE);
			mCoupon.setVisibility(View.GONE);
		}
		TextView title = (TextView) findViewById(R.id.title);
		if (payTypeId == EnumPayBusinessType.Recharge.getCode()) {
			title.setText(getResources().getString(R.string.payrecharge));
		}
	}

	@Override
	protected void retry() {
		getContent();
		super.retry();
	}

	/**
	 * Posts GetBalance with the amount as a string. On success InitData fills in the balance line
	 * and the preselection, and only then is the body shown.
	 */
	private void getContent() {
		String url = super.appendCommonUrlPara(String.format("%s/http/pay",
				"https://www.tutorapp.example"));

		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("command", Command.GetBalance.getCode());
		values.put("amount", String.valueOf(getSalary()));

		HttpUtil.sendPost(url, values).execute(
				new DataCallBack<String>(this, String.class) {

					@Override
					public void onSuccess(String paramObject) {
						InitData(paramObject);
						mBody.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFailure(String paramObject) {
						super.onFailure(paramObject);
						showErrorWithRetry();
						Toast.makeText(getApplicationContext(),
								R.string.error_network_problem,
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Shows the balance as "myaccount(balanceDesc)" and greys out the balance row when the server
	 * forbids it. It preselects Alipay or WeChat as given; Balance is preselected only if allowed,
	 * otherwise nothing is selected and mPayType stays 0; any other code falls back to WeChat. A
	 * parse exception is dropped, leaving the screen unchanged.
	 */
	private void InitData(String result) {
		try {
			Gson gson = new Gson();
			PaymentInfo info = gson.fromJson(result, PaymentInfo.class);
			mCanPayByBalance = info.canPayByBalance;

			String text = String.format(
					"%s(%s)",
					getResources().getString(R.string.myaccount),
					info.balanceDesc);
			TextView tv = (TextView) findViewById(R.id.balance_text);
			tv.setText(text);
			if (!mCanPayByBalance) {
				mBalance.setEnabled(false);
				mBalance.setBackgroundColor(getResources().getColor(
						R.color.common_sepline_color));
			}
			if (info.defaultThirdPartyPay == EnumThirdPartyPay.Alipay.getCode()) {
				mAliSelect.setImageResource(R.drawable.select);
				mPayType = EnumThirdPartyPay.Alipay.getCode();
			} else if (info.defaultThirdPartyPay == EnumThirdPartyPay.WeChat
					.getCode()) {
				mWechatSelect.setImageResource(R.drawable.select);
				mPayType = EnumThirdPartyPay.WeChat.getCode();
			} else if (info.defaultThirdPartyPay == EnumThirdPartyPay.Balance
					.getCode()) {
				if (mCanPayByBalance) {
					mBalanceSelect.setImageResource(R.drawable.select);
					mPayType = EnumThirdPartyPay.Balance.getCode();
				}
			} else {
				mWechatSelect.setImageResource(R.drawable.select);
				mPayType = EnumThirdPartyPay.WeChat.getCode();
			}
		} catch (Exception ex) {

		}
	}

	private void addBroadcastReceiver() {
		this.weChatPayResultBroadcastReceiver = new WeChatPayResultBroadcastReceiver();
		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("WeChatPayResult");
		// From Android 13 (TIRAMISU), registration takes an export flag, and RECEIVER_NOT_EXPORTED
		// stops the receiver from taking broadcasts sent by other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(this.weChatPayResultBroadcastReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(this.weChatPayResultBroadcastReceiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in addBroadcastReceiver.
		unregisterReceiver(this.weChatPayResultBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK ) {
			if(requestCode == Voucher_REQUEST_CODE){
				// The voucher id arrives as a string extra and is parsed to the int that the
				// payment requests send.
				mVoucherId = Integer.parseInt(data.getStringExtra("voucherId"));
				String faceValue = data.getStringExtra("faceValue");
				String text = String.format(getResources().getString(R.string.voucherfacevalue), faceValue);
				mCouponfaceValue.setText(text);
				// The amount shown is the salary minus the voucher face value, floored at zero.
				// For example, salary 100.0 and faceValue "30" display "70.0". Because the ternary
				// mixes int and double, a negative result such as 20 - 30 displays "0.0", not "0".
				double amount = getSalary() - Double.parseDouble(faceValue);
				String s = String.valueOf((amount < 0.0 ? 0 : amount));
				String salaryDes = getSalaryDes();
				// Keeps only the last character of the original salary description and appends it
				// to the new number.
				salaryDes = salaryDes.substring(salaryDes.length() - 1);
				textView.setText(s + salaryDes);
			}  
		}
	
	}
	
	@Override
	public void onClick(View v) {
		// Each channel click clears the other two selection marks before marking its own, so
		// exactly one mark is shown.
		switch (v.getId()) {
		case R.id.ali:
			mWechatSelect.setImageResource(R.drawable.normal);
			mAliSelect.setImageResource(R.drawable.select);
			mBalanceSelect.setImageResource(R.drawable.normal);
			mPayType = EnumThirdPartyPay.Alipay.getCode();
			break;
		case R.id.wechat:
			mWechatSelect.setImageResource(R.drawable.select);
			mAliSelect.setImageResource(R.drawable.normal);
			mBalanceSelect.setImageResource(R.drawable.normal);
			mPayType = EnumThirdPartyPay.WeChat.getCode();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.balance:
			// A click on a disabled balance row is ignored here as well, so balance cannot be
			// chosen when the server forbids it.
			if (mCanPayByBalance) {
				mWechatSelect.setImageResource(R.drawable.normal);
				mAliSelect.setImageResource(R.drawable.normal);
				mBalanceSelect.setImageResource(R.drawable.select);
				mPayType = EnumThirdPartyPay.Balance.getCode();
			}
			break;
		case R.id.play:
			// Balance goes straight to the server, while Alipay and WeChat first fetch a signed
			// order through getPayString.
			if (mPayType == 0) {
				showTipDialog(this, "请选择一种支付方式");
			} else if (mPayType == EnumThirdPartyPay.Balance.getCode()) {
				payByBalance();
			} else {
				getPayString("0", mPayType, payTypeId);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Posts PayBybalance to the "my" endpoint with the task id and any voucher. A resultId of "0"
	 * sets mSubmtResult; in both cases the server's resultDesc is shown in the tip dialog, and a
	 * reply that cannot be parsed shows the network-error toast.
	 */
	private void payByBalance() {
		String url = super
				.appendCommonUrlPara(String.format("%s/http/my", "https://www.tutorapp.example"));

		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("command", Command.PayBybalance.getCode());
		param.put("id", mTaskId);
		if(mVoucherId > -1)param.put("voucherId", mVoucherId);
		HttpUtil.sendPost(url, param).execute(
				new DataCallBack<String>(this, String.class) {

					@Override
					public void onSuccess(String result) {

						try {
							Gson gson = new Gson();
							PaymentInfo info = gson.fromJson(result,
									PaymentInfo.class);
							if (info.resultId.equals("0")) {
								mSubmtResult = true;
								showTipDialog(PaymentActivity.this,
										info.resultDesc);
							} else {
								showTipDialog(PaymentActivity.this, info.resultDesc);
							}
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									R.string.error_network_problem,
									Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFailure(String paramObject) {
						super.onFailure(paramObject);
						Toast.makeText(getApplicationContext(),
								R.string.error_network_problem,
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Any type other than WeChat sends the Ali command. The progress view is shown before the post
	 * and dismissed in both callbacks, and on success the reply is passed to the SDK that matches
	 * type.
	 */
	private void getPayString(String id, final int type, int paytypeId) {
		String url = super.appendCommonUrlPara(String.format("%s/http/pay",
				"https://www.tutorapp.example"));

		HashMap<String, Object> param = new HashMap<String, Object>();
		if (type == EnumThirdPartyPay.WeChat.getCode()) {
			param.put("command", Command.PayByWeChat.getCode());
		} else {
			param.put("command", Command.PayByAli.getCode());
		}
		param.put("id", mTaskId);
		param.put("payTypeId", paytypeId);
		if(mVoucherId > -1)param.put("voucherId", mVoucherId);
		showProgress();
		HttpUtil.sendPost(url, param).execute(
				new DataCallBack<String>(this, String.class) {

					@Override
					public void onSuccess(String result) {
						m_pPregressView.dismiss();
						if (type == EnumThirdPartyPay.WeChat.getCode()) {
							openWechatpayClient(result);
						} else if (type == EnumThirdPartyPay.Alipay.getCode()) {
							openAlipayClient(result);
						}
					}

					@Override
					public void onFailure(String paramObject) {
						super.onFailure(paramObject);
						m_pPregressView.dismiss();
						Toast.makeText(getApplicationContext(),
								R.string.error_network_problem,
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * The order fields start as empty strings. A non-zero resultId shows the server's message and
	 * returns before the SDK is touched. The payment result does not return here but later through
	 * WeChatPayResultBroadcastReceiver.
	 */
	private void openWechatpayClient(String result) {
		String appId;
		String partnerId = "";
		String prepayId = "";
		String Package = "";
		String nonceStr = "";
		String timeStamp = "";
		String sign = "";
		String extData = "";

		try {
			Gson gson = new Gson();
			PaymentInfo info = gson.fromJson(result, PaymentInfo.class);
			if ("0".equals(info.resultId)) {
				partnerId = info.partnerId;
				prepayId = info.prepayId;
				nonceStr = info.nonceStr;
				sign = info.sign;
				extData = info.extData;
				Package = info.Package;
				timeStamp = info.timeStamp;
			} else {
				showTipDialog(this, info.resultDesc);
				return;
			}
		} catch (Exception ex) {

		}

		// The app id comes from the application object and is registered with the SDK before the
		// request is sent.
		appId = MyApplication.getInstance().getWeChatOpenAppId();
		api = WXAPIFactory.createWXAPI(this, appId, false);
		api.registerApp(appId);
		PayReq req = new PayReq();
		req.appId = appId;
		req.partnerId = partnerId;
		req.prepayId = prepayId;
		req.nonceStr = nonceStr;
		req.timeStamp = timeStamp;
		req.packageValue = Package;
		req.sign = sign;
		req.extData = extData;
		// Without a WeChat app nothing takes the request, and no result would ever come back.
		if (!api.sendReq(req)) {
			showTipDialog(this, getResources().getString(R.string.FailedToPay));
		}
	}

	/**
	 * The what value that marks Alipay result messages for mAlipayHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * Built on the thread that creates the activity, so its handleMessage runs on the UI thread,
	 * where the tip dialog and toasts can be shown.
	 */
	private Handler mAlipayHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);

				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					mSubmtResult = true;
					String Text = getResources().getString(
							R.string.PaidSuccessfully);
					showTipDialog(PaymentActivity.this, Text);
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						// This case shows only a toast, leaving mSubmtResult unchanged and the
						// screen open.
						Toast.makeText(
								PaymentActivity.this,
								getResources().getString(
										R.string.CheckingPaymentResult),
								Toast.LENGTH_SHORT).show();

					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						String Text = getResources().getString(
								R.string.FailedToPay);
						mSubmtResult = false;
						showTipDialog(PaymentActivity.this, Text);
					}
				}
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * On resultId "0" the order string travels in resultDesc. PayTask.pay blocks until the Alipay
	 * flow ends, so it runs on a new thread and its result string is posted back to
	 * mAlipayHandler.
	 */
	private void openAlipayClient(String result) {
		try {
			Gson gson = new Gson();
			PaymentInfo info = gson.fromJson(result, PaymentInfo.class);
			if ("0".equals(info.resultId)) {
				// 完整的符合支付宝参数规范的订单信息
				final String payOrderString = info.resultDesc;

				Runnable payRunnable = new Runnable() {
					@Override
					public void run() {
						// 构造PayTask 对象
						PayTask alipay = new PayTask(PaymentActivity.this);
						// 调用支付接口，获取支付结果
						String result = alipay.pay(
								payOrderString,
								true);

						Message msg = new Message();
						msg.what = SDK_PAY_FLAG;
						msg.obj = result;
						mAlipayHandler.sendMessage(msg);
					}
				};

				Thread payThread = new Thread(payRunnable);
				payThread.start();
			} else {
				hideIndicator();
			}
		} catch (Exception ex) {
		}
	}

	private void submitPayResult() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Each call replaces m_pPregressView, which the getPayString callbacks dismiss; cancelling
	 * only logs.
	 */
	protected void showProgress() {
		m_pPregressView = new ProgressView(this, R.string.submitting);
		m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {

			@Override
			public void onCancel(ProgressView dialog) {
				Log.i("progress", "cancel");
			}
		});
		m_pPregressView.show();
	}

	@Override
	protected void onButtonOfTipDialogClicked() {
		if (mSubmtResult) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Returns 0 when the intent has no extras.
	 */
	private int getMyTaskId() {
		int taskId = 0;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			taskId = bundle.getInt("taskId");
		}

		return taskId;
	}

	/**
	 * Returns 0 when there are no extras, but 1 when there are extras without a "payTypeId" key.
	 */
	private int getPayTypeId() {
		int payTypeId = 0;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			payTypeId = bundle.getInt("payTypeId", 1);
		}

		return payTypeId;
	}

	/**
	 * Returns null when the intent has no extras.
	 */
	private String getSalaryDes() {
		String title = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			title = bundle.getString("salaryDesc");
		}

		return title;
	}

	/**
	 * Bundle.getDouble gives 0.0 when the "salary" key is absent.
	 */
	private double getSalary() {
		double salary = 0;
		Bundle bundle = getIntent().getExtras();
		salary = bundle.getDouble("salary");
		return salary;
	}

	/**
	 * Returns the "Title" extra, or null when the intent has no extras.
	 */
	private String getTitleText() {
		String title = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			title = bundle.getString("Title");
		}

		return title;
	}

}
