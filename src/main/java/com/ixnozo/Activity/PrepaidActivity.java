/*
 * Shows the user's wallet balance and lets them start a recharge of a typed amount. Each onResume
 * posts an Init request whose JSON fills the balance and form tip, stores the money unit and
 * reveals the form body. Submitting posts an Add request with the amount. When the server answers
 * resultId "0", it opens PaymentActivity with the returned id as taskId and the recharge business
 * type; otherwise it shows the server's message in a toast. A separate link opens the wallet
 * history in an in-app web view.
 */
package com.ixnozo.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.entity.BalanceInfo;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class PrepaidActivity extends FragmentActivityBase{
	
	private TextView myBalance, tip;
	private LinearLayout mBody;
	private Button submit;
	private EditText amount;
	
	/**
	 * moneyUnit comes from the Init response and rechargeAmount is the text last submitted; the
	 * Add callback joins them into the payment label.
	 */
	private String moneyUnit, rechargeAmount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.prepaid);
        
        setCustomTitle(R.string.mywallet);
        
        myBalance = (TextView) findViewById(R.id.mybalance);
        
        tip = (TextView) findViewById(R.id.tipofform);
        mBody = (LinearLayout) findViewById(R.id.body);
        
        submit = (Button) findViewById(R.id.submit);
        amount = (EditText) findViewById(R.id.amount);
        
        submit.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submint();
			}
		});
        
        
        initHistory();
	}
	
	

	@Override
	public void onResume() {
		// Fetched again on every resume, so the balance refreshes when the user comes back, for
		// example from PaymentActivity.
		initRechargeInfo();
		
		super.onResume();
	}
	
	private void initHistory() {
		TextView tv = (TextView) findViewById(R.id.historylist);
		
		// Styles the text as a link through the base class; the click listener below makes it act
		// as one.
		super.setHtmlLink(tv, getResources().getString(R.string.ViewDetails));
		
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				viewWallet();
			}
			
		});
		
	}
	
	private void viewWallet() {
		final Intent intent = new Intent(this, WebWrapperActivity.class);
		// Asks WebWrapperActivity to show the wallet page in its inner browser under the
		// ViewDetails title.
		intent.putExtra("mUrl", Helper.getWallet(this));
		intent.putExtra("openInnerBrowser", true);
		
		intent.putExtra("title", this.getResources().getString(R.string.ViewDetails));
		
		startActivity(intent);
	}

	private void submint() {		
		
		rechargeAmount = amount.getText().toString();
		
		// Only an empty field is stopped here; any other text is sent unchanged and judged by the
		// server's resultId.
		if (rechargeAmount.isEmpty()) {
			showTip(getResources().getString(R.string.inputamounttip));
			return;
		}
		
		submitRechargeInfo(rechargeAmount);	 
	}
	

	private void initRechargeInfo() {
        String url = String.format("%s/http/recharge", "https://www.tutoring-site.example");
        url = super.appendCommonUrlPara(url);

		HashMap<String,Object> params = new HashMap<String,Object>();
		
	    // Init asks only for balance and form data, so no amount is sent.
	    params.put("subcommand", Define.SubCommand.Init.getCode());
		
		
		HttpUtil.sendPost(url, params).execute(new DataCallBack<String>(
				PrepaidActivity.this, String.class) {
			@Override
			public void onSuccess(String result) {
				try {
					Gson gson = new Gson();
					BalanceInfo info = gson.fromJson(result, BalanceInfo.class);
					myBalance.setText(info.balanceDesc);
					tip.setText(info.tipOfForm);
					
					// Kept for the Add callback, which appends it to the submitted amount.
					moneyUnit = info.moneyUnit;
					
					PrepaidActivity.this.hideIndicator();
					// The body is made visible only after a successful parse; if parsing throws,
					// the exception is swallowed and the body is not shown here.
					mBody.setVisibility(View.VISIBLE);

				} catch(Exception ex) {

				}
			}

			@Override
			public void onFailure(String errorInfo) {
				// Leaves failure handling to DataCallBack's default behavior.
				super.onFailure(errorInfo);

			}
		});

	}
	
	/**
	 * The amount parameter hides the EditText field of the same name; it holds the text read in
	 * submint.
	 */
	public void submitRechargeInfo(String amount) {
	    String url = String.format("%s/http/recharge", "https://www.tutoring-site.example");
	    url = super.appendCommonUrlPara(url);

		HashMap<String,Object> params = new HashMap<String,Object>();
		
	    params.put("subcommand", Define.SubCommand.Add.getCode());
	    params.put("amount", amount);
		
		HttpUtil.sendPost(url, params).execute(new DataCallBack<String>(
				PrepaidActivity.this, String.class) {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject jsonobject = new JSONObject(result);
					String resultId = jsonobject.getString("resultId");
					String resultDesc = jsonobject.getString("resultDesc");

					// "0" means the recharge order was created; continue to payment
					if ("0".equals(resultId)) {
						int id	= jsonobject.getInt("id");
						
						final Intent it = new Intent(PrepaidActivity.this, PaymentActivity.class);
						Bundle bundle = new Bundle();
						// For example, amount "50" with moneyUnit "USD" gives the label "50USD".
						bundle.putString("salaryDesc", rechargeAmount + moneyUnit);
						bundle.putInt("taskId", id);
						bundle.putInt("payTypeId", Define.EnumPayBusinessType.Recharge.getCode());
						it.putExtras(bundle);
						startActivity(it);
					} else {
						// A non-zero resultId keeps the user on this screen and shows the server's
						// resultDesc.
						Toast.makeText(getApplication(), resultDesc, Toast.LENGTH_SHORT).show();
					}
				} catch(Exception ex) {

				}

			}

			@Override
			public void onFailure(String errorInfo) {
				super.onFailure(errorInfo);

			}
		});
	
		
	}

}
