/*
 * Runs the login screen: password login posts the typed account to the server and, on success,
 * stores the session and user type through the base activity, then either switches the home tab or
 * finishes with a result. When the username field holds a phone number, a server check decides
 * whether the verification-code button shows and supplies the URL that getVerificationCode posts
 * to. WeChat and QQ logins start in the base class and return through onResume/onBindReturn and
 * onQQLoginReturn. Each third-party reply leads to one of three outcomes: logged in, registration
 * continued in a web page, or an alert that offers registration.
 */
package com.ixnozo.Activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.ixnozo.Fragment.AgreementFragment;
import com.ixnozo.common.CommonUtils;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.common.ProgressView;
import com.ixnozo.common.Share;
import com.ixnozo.entity.BindThirdPartyInfo;
import com.ixnozo.entity.LoginAccountByJsonOnLogin;
import com.ixnozo.entity.SmsVerficationCodeResult;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.GsonUtil;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.util.PermissionUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivityBase {

	/**
	 * Request code that onActivityResult treats as registration; a RESULT_OK reply for it closes
	 * this screen as well.
	 */
	protected static final int REQUEST_CODE_REGISTER = 2;
	private TextView oneKeyLogin;
	Button mButtonGetVerificationCode;
	private Button loginButton;
	private Button loginButtonByWechat;
	private Button LoginButtonByQQ;
	/**
	 * Caller tag taken from the "from" extra; the value "MainActivity" makes onLogined switch the
	 * home tab instead of returning a result.
	 */
	private String from = "";
	/**
	 * Holds the session key from the latest third-party login reply, and isLogin sends it with
	 * password logins; it stays empty until such a reply arrives.
	 */
	private String mSessionKey = "";
	/**
	 * True for password logins, so that a successful reply clears the stored "sessionkey";
	 * onBindReturn sets it back to false before the WeChat login.
	 */
	private boolean mloginByUserName = false;
    protected boolean mNeedContinueToRegister = false;
    protected String mUrlJump = "";
	/**
	 * Set only after a verification-code request succeeds and never reset here; the next password
	 * login sends it as MaybeLoginBySms.
	 */
	protected boolean mMaybeLoginBySms = false;
	/**
	 * Filled from the phone-number check reply; the code button is visible only after a reply with
	 * resultId "0", and that same reply sets this URL.
	 */
	protected String mUrlVerificationCode = "";
	public ProgressView m_pPregressView;

	/**
	 * Tag passed to showAlertDialog so that onPositiveButtonClicked can recognise the registration
	 * prompt.
	 */
	protected static final int TAG_REGISTER = 1;
	private EditText userNameText;
	private EditText passwordText;
	private MyApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);


		app = MyApplication.getInstance();

		hideIndicator();
		// The field keeps its "" default when the extra is absent, so onLogined takes the result
		// branch.
		if (getIntent().getStringExtra("from") != null) {
			from = getIntent().getStringExtra("from");

		}

		userNameText = findViewById(R.id.username);
		userNameText.setText(Share.getStringByKey(getApplicationContext(), "username")+"");
		passwordText = (EditText) findViewById(R.id.password);
		oneKeyLogin = findViewById(R.id.one_key_login);

		loginButton = (Button) findViewById(R.id.loginbutton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkAgreement()) {
					String username = userNameText.getText().toString();
					String pwd = passwordText.getText().toString();
					// With an empty username or password, the keyboard reopens on the username
					// field and no request is sent.
					if (username.length() == 0 || pwd.length() == 0) {
						CommonUtils.showSoftInput(userNameText);
						return;
					}

					CommonUtils.hideSoftInput(LoginActivity.this);
					// Marks this as a password login so that the success handler in isLogin clears
					// the stored session key.
					mloginByUserName = true;
					isLogin(username, pwd);
					return;
				}
			}
		});

		mButtonGetVerificationCode = (Button) findViewById(R.id.buttonGetVerificationCode);
		mButtonGetVerificationCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getVerificationCode();
			}
		});

		// initControls must run before any login button can be used. The phone check runs after
		// the code button is looked up, and it runs once here for the prefilled username before
		// detectInput starts re-checking on every edit.
		initControls();

		showGettingVerificationCodeButton();
		detectInput();


	}

	/**
	 * Returns the state of the agreement checkbox and shows a tip when it is unchecked, so callers
	 * only need to skip their action on false.
	 */
	private boolean checkAgreement() {

		boolean checked = ((CheckBox) findViewById ( R.id.checkboxAgree )).isChecked();

		if(! checked){
			showTip(getResources().getString ( R.string.checkreadandagreeagreement ));
		}
		return checked;
	}

	private void LoadFragment() {
		FragmentManager manager = getSupportFragmentManager ();
		FragmentTransaction transaction = manager.beginTransaction ();
		Fragment fragment = new AgreementFragment ();
		transaction.add ( R.id.fragment, fragment );
		transaction.commit ();
	}

	private void detectInput() {

		userNameText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Every edit re-runs the check, so each change to a phone-shaped input sends a new
				// request to the server.
				showGettingVerificationCodeButton();
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}


	/**
	 * Input that is not a phone number hides the button locally with no request; for phone input,
	 * the server reply decides the button's visibility.
	 */
	private void showGettingVerificationCodeButton() {
		String inputString = userNameText.getText().toString();
		if (Helper.isPhoneNumber(inputString)) {
			loginAccountChanged(inputString);
		}
		else
		{
			mButtonGetVerificationCode.setVisibility(View.GONE);
		}
	}


	/**
	 * Posts the number as "q". Any resultId other than "0" leaves beUserMobile false, which hides
	 * the button while mUrlVerificationCode keeps its previous value.
	 */
	private void loginAccountChanged(String mobile) {
		String url = String.format("%s/ajax/usermobileonlogin","https://www.tutorhub.example");
		url = appendCommonUrlPara(url);

		HashMap<String,Object> map = new HashMap<>();
		map.put("q",mobile);
		HttpUtil.sendPost(url,map).execute(
				new DataCallBack<String>(LoginActivity.this,String.class) {
					@Override
					public void onSuccess(String result) {
						LoginAccountByJsonOnLogin jsonOnLogin = new Gson().fromJson(result,LoginAccountByJsonOnLogin.class);
							boolean beUserMobile =false;
								if(jsonOnLogin.resultId.equals("0")){
									beUserMobile = jsonOnLogin.beUserMobile ;

									mUrlVerificationCode = jsonOnLogin.urlV;
								}
								if(beUserMobile){
									mButtonGetVerificationCode.setVisibility(View.VISIBLE);
								}else{
									mButtonGetVerificationCode.setVisibility(View.GONE);
								}
					}

					@Override
					public void onFailure(String errorMsg) {
						super.onFailure(errorMsg);

					}
				});
			}

	/**
	 * Posts the typed number to the URL from the last phone check, using the LoginMixed code type.
	 * Any reply that reaches onSuccess sets the SMS flag and shows the reply's resultDesc in a
	 * dialog.
	 */
	private void getVerificationCode()
	{

		String url = mUrlVerificationCode;
		url = appendCommonUrlPara(url);

		String mPhoneNumber = userNameText.getText().toString();

		HashMap<String,Object> map = new HashMap<>();
		map.put("mobile",mPhoneNumber);
		map.put("smsVerificationCodeType",Define.EnumSmsVerificationCodeType.LoginMixed.getCode());
		HttpUtil.sendPost(url,map) .execute(
				new DataCallBack<String>(LoginActivity.this,String.class) {
					@Override
					public void onSuccess(String result) {
						mMaybeLoginBySms = true;

						SmsVerficationCodeResult resultGetVerficationCode = new Gson().fromJson(result,SmsVerficationCodeResult.class);
						String mDialogMessage = resultGetVerficationCode.resultDesc;

						showTipDialog(LoginActivity.this,mDialogMessage);
					}

					@Override
					public void onFailure(String errorMsg) {
						super.onFailure(errorMsg);
					}
				});
			}

	public boolean checkPermission(String permission) {
		return ActivityCompat.checkSelfPermission(this,
				permission) == PackageManager.PERMISSION_GRANTED;
	}


	private void beginBind() {

		super.doBeginBind();
	}

	/**
	 * Called from onResume after the first appearance. It closes the progress shown by the WeChat
	 * button and then checks whether an authorization code was stored on the application.
	 */
	private void onBindReturn() {
		super.dismissProgress();

		MyApplication app = MyApplication.getInstance();

		String code = app.getWeChatCode();
		// An empty code means no authorization arrived. Clearing the code before logging in keeps
		// a later resume from sending the same code again.
		if (!code.equalsIgnoreCase("")) {
			app.setWeChatCode("");
			mloginByUserName = false;

			loginByWeChat(code);
		}
	}

	/**
	 * Posts the WeChat code with the LoginByWeChat command and auto-registration enabled; a
	 * failure adds a network-problem toast after the base handling.
	 */
	private void loginByWeChat( String code )
	{
		String url = String.format("%s/http/my","https://www.tutorhub.example");
		url = appendCommonUrlPara(url);

		HashMap<String,Object> map = new HashMap<>();
		map.put("command",Define.Command.LoginByWeChat.getCode());
		map.put("AutoRegisterWhenLoginByThirdPartyFromApp",true);
		map.put("code",code);
		map.put("AssignAuthInfo",false);

		HttpUtil.sendPost(url,map).execute(
				new DataCallBack<String>(LoginActivity.this,String.class) {
					@Override
					public void onSuccess(String result) {
						parserLoginByWeChatResult(result);
					}

					@Override
					public void onFailure(String errorMsg) {
						super.onFailure(errorMsg);
						Toast.makeText(LoginActivity.this.getApplicationContext(), R.string.error_network_problem, Toast.LENGTH_LONG).show();

					}
				});

	}

	private void parserLoginByOneKeyResult( String result )
	{
		try {
			JSONObject jo = new JSONObject(result);
			if (jo.getString("resultId").equalsIgnoreCase("0")) {
				String hasInnerAccount = jo.getString("hasInnerAccount");
				if (Helper.getBoolean(hasInnerAccount)) {
					mSessionKey = jo.getString("sessionKey");
					super.setSessionKey(mSessionKey);
					String UserTypeId = jo.getString("userTypeId");
					super.setLogined(UserTypeId,"","");
					onLogined();
				} else {
					Log.i("dev","else");
					if (jo.getBoolean("needContinueToRegister")) {
						Log.i("dev","needContinueToRegister");
						String jumpUrl = jo.getString("jumpUrl");
						Intent i = new Intent(this, WebWrapperActivity.class);
						i.putExtra("mUrl", jumpUrl);
						i.putExtra("title",getResources().getString(R.string.registerbutton));
						i.putExtra("openInnerBrowser", true);
						startActivity(i);
						finish();
					} else {
						showAlertDialog(this,jo.getString("resultDesc"),TAG_REGISTER);
					}
				}
			}
			else
			{
				super.showTip(jo.getString("resultDesc"));
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}


	/**
	 * A reply missing any key read here throws JSONException, which is only printed, so the user
	 * sees nothing. hasInnerAccount is read as a string and converted by Helper.getBoolean, while
	 * needContinueToRegister must be a JSON boolean.
	 */
	private void parserLoginByWeChatResult( String result ) {
		try {
			JSONObject jo = new JSONObject(result);
			if (jo.getString("resultId").equalsIgnoreCase("0")) {
				if (Helper.getBoolean(jo.getString("hasInnerAccount"))) {
					mSessionKey = jo.getString("sessionKey");
					super.setSessionKey(mSessionKey);
					String UserTypeId = jo.getString("userTypeId");
					// No username or password was typed for a third-party login, so empty strings
					// are stored with the user type.
					super.setLogined(UserTypeId,"","");
					onLogined();
				} else {
					Log.i("dev","else");
					// The server wants registration finished first, so its jumpUrl opens in the
					// in-app web page and this screen closes.
					if (jo.getBoolean("needContinueToRegister")) {
						Log.i("dev","needContinueToRegister");
						String jumpUrl = jo.getString("jumpUrl");
						Intent i = new Intent(this, WebWrapperActivity.class);
						i.putExtra("mUrl", jumpUrl);
						i.putExtra("title",getResources().getString(R.string.registerbutton));
						i.putExtra("openInnerBrowser", true);
						startActivity(i);
						finish();
					} else {
						// The alert carries TAG_REGISTER, so its positive button opens register().
						showAlertDialog(this,jo.getString("resultDesc"),TAG_REGISTER);
					}
				}
			}
			else
			{
				super.showTip(jo.getString("resultDesc"));
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	private void initControls()
	{
		TextView register = (TextView) findViewById(R.id.register);
		// The register link shows only when canShowAccountSystem allows it.
		register.setVisibility(canShowAccountSystem() ? View.VISIBLE : View.GONE);
		super.setHtmlLink(register, getResources().getString(R.string.registeraccount));
		register.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				register();
			}
		});

		TextView getPassword = (TextView) findViewById(R.id.getpassword);
		super.setHtmlLink(getPassword, getResources().getString(R.string.getpassword));
		getPassword.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				goGetPassword();
			}
		});

		// The WeChat button is hidden when the app is absent. A click shows progress before
		// beginBind so that onBindReturn has a dialog to dismiss on return.
		boolean bInstall = super.isWXAppInstalled();
		loginButtonByWechat = (Button) findViewById(R.id.loginbywechat);
		if(bInstall) {
			loginButtonByWechat.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					if (checkAgreement()) {
						LoginActivity.this.showProgress(getResources().getString(R.string.pleasewait));
						beginBind();
					}
				}
			});
			String oldCaption = getResources().getString(R.string.loginbywechat);
			String caption = String.format("%s",oldCaption);
			loginButtonByWechat.setText(caption);
		} else {
			loginButtonByWechat.setVisibility(View.GONE);
		}

		// The QQ button follows the same pattern: it is hidden when the QQ app is absent, and its
		// caption is the QQ label joined with the login label.
		LoginButtonByQQ = (Button) findViewById(R.id.loginbyqq);
		boolean isQQAppInstalled = isQQAppInstalled();
		if (isQQAppInstalled) {
			String caption = String.format("%s%s",getResources().getString(R.string.qq),getResources().getString(R.string.loginbutton));
			LoginButtonByQQ.setText(caption);
			LoginButtonByQQ.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					if (checkAgreement()) {
						loginByQQ();
					}
				}
			});
		} else {
			LoginButtonByQQ.setVisibility(View.GONE);
		}


		// SMS login is not gated by the agreement checkbox, unlike the password, WeChat and QQ
		// buttons.
		Button loinBySms = (Button) findViewById(R.id.loginbydynamicpassword);
		loinBySms.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				loginByDynamicpassword();
			}
		});

		TextView serviceagreement = (TextView)findViewById ( R.id.serviceagreement );
		super.setHtmlLink ( serviceagreement, getResources ().getString ( R.string.serviceagreement ) );
		serviceagreement.setOnClickListener ( new View.OnClickListener() {
			public void onClick(View v) {
			LoginActivity.this.viewServiceAgreement ();
		}
		} );

		TextView privacyagreement = (TextView)findViewById ( R.id.privacyagreement );
		super.setHtmlLink ( privacyagreement, getResources ().getString ( R.string.privacyagreement ) );
		privacyagreement.setOnClickListener ( new View.OnClickListener() {
			public void onClick(View v) {
			LoginActivity.this.viewPrivacyAgreement ();
		}
		} );

	}

	private void viewServiceAgreement()
	{
		Intent i = new Intent(this, WebWrapperActivity.class);
		i.putExtra("mUrl", Helper.getServiceAgreement(this));
		i.putExtra("openInnerBrowser",true);
		i.putExtra("title",getResources().getString(R.string.serviceagreement));
		startActivity(i);
	}

	private void viewPrivacyAgreement()
	{
		Intent i = new Intent(this, WebWrapperActivity.class);
		i.putExtra("mUrl", Helper.getPrivacyAgreement(this));
		i.putExtra("openInnerBrowser",true);
		i.putExtra("title",getResources().getString(R.string.privacyagreement));
		startActivity(i);
	}

	/**
	 * Opens the SMS-login web page and finishes this screen, so the web page replaces it on the
	 * back stack.
	 */
	private void loginByDynamicpassword()
	{
		Intent i = new Intent(this, WebWrapperActivity.class);
		i.putExtra("mUrl", Helper.getloingBySms(this));
		i.putExtra("openInnerBrowser",true);
		i.putExtra("title",getResources().getString(R.string.loginbydynamicpassword));
		startActivity(i);
		finish();
	}


	/**
	 * Opens the web registration screen with empty extras and closes this one.
	 */
	private void register()
	{
		Intent t = new Intent(LoginActivity.this, WebRegisterActivity.class);
		t.putExtras(new Bundle());
		startActivity(t);
		finish();
	}


	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Only registration results are handled here; every other request code goes to the base
		// class.
		switch (requestCode) {
			case REQUEST_CODE_REGISTER:
				if(resultCode == RESULT_OK)
				{
					finish();
				}
				break;
			default:
				super.onActivityResult(requestCode,resultCode,data);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		hideIndicator();

		// Coming back from the WeChat authorization: handle the returned code
		if (!mFirstAppear) {
			onBindReturn();
		}
	}
	/**
	 * Expects msg to be a JSONObject. If it has no access_token, the JSONException is swallowed,
	 * so no progress shows and no request is sent. The base handler runs after this in both cases.
	 */
	@Override
	public void onQQLoginReturn( Object msg )
	{
		try
		{
			JSONObject json = (JSONObject) msg;
			String access_token = json.getString("access_token");
			showProgress(getResources().getString(R.string.logining));
			QQLogin(access_token);
		}
		catch(JSONException e) {}

		super.onQQLoginReturn(msg);
	}

	/**
	 * Posts the QQ access token with the LoginByQQ command and dismisses the progress on both
	 * success and failure.
	 */
	private void QQLogin( String access_token )
	{
		String url = String.format("%s/http/my","https://www.tutorhub.example");
		url = appendCommonUrlPara(url);

		HashMap<String,Object> map = new HashMap<>();
		map.put("command",Define.Command.LoginByQQ.getCode());
		map.put("accesstoken",access_token);
		map.put("AssignAuthInfo",false);
		HttpUtil.sendPost(url,map).execute(
				new DataCallBack<String>(LoginActivity.this,String.class) {
					@Override
					public void onSuccess(String result) {
						LoginActivity.this.dismissProgress();
						parserLoginByQQResult(result);
					}

					@Override
					public void onFailure(String errorMsg) {
						super.onFailure(errorMsg);
						LoginActivity.this.dismissProgress();
					}
				});


	}

	/**
	 * Follows the same three outcomes as the WeChat parser, but maps the reply with Gson into
	 * BindThirdPartyInfo. Any exception, such as a reply without resultId, is only printed.
	 */
	private void parserLoginByQQResult( String result )
	{
		Gson gson = new Gson();

		try {

		BindThirdPartyInfo bindThirdPartyInfo = gson.fromJson(result,BindThirdPartyInfo.class);

			if (bindThirdPartyInfo.resultId.equalsIgnoreCase("0")) {
				if (Helper.getBoolean(bindThirdPartyInfo.hasInnerAccount)) {
					mSessionKey = bindThirdPartyInfo.sessionKey;
					String userTypeId = bindThirdPartyInfo.userTypeId;
					super.setSessionKey(mSessionKey);
					super.setLogined(userTypeId, "", "");
					onLogined();
				} else {
					if (bindThirdPartyInfo.needContinueToRegister) {
						String jumpUrl = bindThirdPartyInfo.jumpUrl;
						Intent i = new Intent(this, WebWrapperActivity.class);
						i.putExtra("mUrl", jumpUrl);
						i.putExtra("title", getResources().getString(R.string.registerbutton));
						i.putExtra("openInnerBrowser", true);
						startActivity(i);
						finish();
					} else {
						showAlertDialog(this, bindThirdPartyInfo.resultDesc, TAG_REGISTER);
					}
				}
			} else {
				super.showTip(bindThirdPartyInfo.resultDesc);
			}



		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Called by the base class to resend the password login with whatever the fields hold now.
	 */
	@Override
	protected void retry()
	{
		isLogin(userNameText.getText().toString(), passwordText.getText().toString());
	}

	/**
	 * Creates a new dialog on each call and stores it in m_pPregressView, which the isLogin
	 * callbacks dismiss; cancelling the dialog only logs.
	 */
	protected void showProgress() {

		m_pPregressView = new ProgressView(this, R.string.logining);
		m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {

			@Override
			public void onCancel(ProgressView progressview) {
				Log.i("progress", "cancel");
			}
		});
		m_pPregressView.show();
	}

	/**
	 * Posts to the login endpoint with the password passed through Security.md5 and Md5Transfered
	 * set to true. It also sends mSessionKey and mMaybeLoginBySms, so earlier third-party or
	 * SMS-code steps affect this request.
	 */
	public void isLogin(final String userName,final String password) {
		final String data = Security.md5(password);
		String url = String.format("%s/http/login","https://www.tutorhub.example");
		url = appendCommonUrlPara(url);

		HashMap<String,Object> map = new HashMap<>();
		map.put("command","login");
		map.put("username",userName);
		map.put("password",data);
		map.put("sessionKey",mSessionKey);
		map.put("MaybeLoginBySms",mMaybeLoginBySms);
		map.put("Md5Transfered",true);
		map.put("AssignAuthInfo",false);


		// The progress must exist before the request goes out, because both callbacks dismiss
		// m_pPregressView.
		showProgress();

		HttpUtil.sendPost(url, map).execute(
				new DataCallBack<String>(LoginActivity.this,String.class) {
					@Override
					public void onSuccess(String result) {
						if ( mloginByUserName ) {
							// The stored "sessionkey" is cleared only for password logins, before
							// isSuccess hands the new key to the base class.
							Share.saveStringByKey(LoginActivity.this.getApplicationContext(), "sessionkey", "");//清空
						}
						m_pPregressView.dismiss();
						isSuccess(result,userName,password);
					}

					@Override
					public void onFailure(String errorMsg) {
						super.onFailure(errorMsg);
						m_pPregressView.dismiss();
						// On failure, shows resultDesc pulled from the error text, then clears the
						// saved password and the logged-in flag.
						Toast.makeText(LoginActivity.this, GsonUtil.getStringFromJSON(errorMsg,"resultDesc"),Toast.LENGTH_SHORT).show();
						Share.saveStringByKey(LoginActivity.this.getApplicationContext(), "password", "");
						Share.saveBooleanByKey(LoginActivity.this.getApplicationContext(), "logined", false);

					}
				});

	}



	static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;

	private void RequestReadphoneSratePermission() {
		// Runtime permission request needed on SDK 23+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermission(this, "android.permission.READ_PHONE_STATE")) {
			PermissionUtils.requestPermission(this, new String[]{"android.permission.READ_PHONE_STATE"}, 19);
		}
	}

	/**
	 * resultDesc is read before the branch, so a reply without it fails even when resultId is "0".
	 * On success, the city, session key and user type are all read before anything is shown or
	 * saved, so a missing key saves nothing. The password passed to setLogined is the typed one,
	 * not the hashed one.
	 */
	public void isSuccess(String response,String userName,String password) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			String resultId = jsonObject.getString("resultId");
			String resultDesc = jsonObject.getString("resultDesc");

			if ("0".equals(resultId)) {
				String userCityName = jsonObject.getString("userCityName");
				String sessionKey = jsonObject.getString("sessionKey");
				String userTypeId = jsonObject.getString("userTypeId");
				Toast.makeText(getApplication(),
						getResources().getString(R.string.loginedsuccessfully),
						Toast.LENGTH_SHORT).show();

				// The city is saved under "usercity" before the base class records the session and
				// the logged-in user.
				Share.saveStringByKey(getApplicationContext(),"usercity",userCityName);
				super.setSessionKey(sessionKey);
				super.setLogined(userTypeId, userName, password);

				onLogined();
			} else {
				Toast.makeText(getApplication(), resultDesc, Toast.LENGTH_SHORT).show();

			}

		}
		catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * When opened from MainActivity, this switches the home screen to its "my" tab and closes.
	 * Otherwise it returns RESULT_OK and copies menuId from the launch extras when any exist; for
	 * example, a launch with menuId 3 returns menuId 3, and a launch with other extras but no
	 * menuId returns 0.
	 */
	private void onLogined() {
		if ("MainActivity".equals(from)) {
			app.getNewHome().setMyTab();
			finish();
		} else {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			if(getIntent().getExtras()!=null){
				bundle.putInt("menuId", getIntent().getExtras().getInt("menuId"));
				intent.putExtras(bundle);
			}

			LoginActivity.this.setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only the registration alert has a positive action here; other tags are ignored.
	 */
	@Override
	protected void onPositiveButtonClicked(int positionTag)
	{
		if(TAG_REGISTER == positionTag){
			register();
		}
	}
}
