/*
 * Loads the bind state on create: getContent posts ThirdPartyAccountInfo, and showData parses the
 * reply and fills one row per account through showAccount. Failed loads go to the retry screen,
 * whose retry calls getContent again. Binding WeChat spans several screens: the button marks the
 * app-wide third-party action as Login and starts the authorization, WXEntryActivity leaves a code
 * in MyApplication, and onResume hands it to onBindReturn, which clears the action and the code
 * before posting. QQ binding runs through loginByQQ and the onQQLoginReturn override. postBind
 * shows the reply's description and reloads the state after a success or an unreadable reply.
 */
package com.ixnozo.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.entity.BindThirdPartyInfo;
import com.ixnozo.entity.UserInfo;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds a WeChat or QQ account to the logged-in user. The bind state comes from
 * /http/thirdparty command ThirdPartyAccountInfo; a WeChat code (doBeginBind, returned through
 * WXEntryActivity) or a QQ access token (loginByQQ) is then posted with BindWechat or BindQQ.
 */
public class BindThirdParty extends FragmentActivityBase {

	private TextView mWeChatNickname;
	private TextView mQQNickname;
	private ImageView mWeChatPhoto;
	private ImageView mQQPhoto;
	private Button mBindWeChat;
	private Button mBindQQ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bindthirdparty);
		setCustomTitle(R.string.bindaccountlikewechat);

		mWeChatNickname = (TextView) findViewById(R.id.wechatnickname);
		mQQNickname = (TextView) findViewById(R.id.qqnickname);
		mWeChatPhoto = (ImageView) findViewById(R.id.wechatphoto);
		mQQPhoto = (ImageView) findViewById(R.id.qqphoto);
		mBindWeChat = (Button) findViewById(R.id.bindwechat);
		mBindQQ = (Button) findViewById(R.id.bindqq);

		mBindWeChat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This progress view stays up through the authorization; onBindReturn dismisses it
				// on the way back.
				BindThirdParty.this.showProgress(getResources().getString(R.string.pleasewait));
				// WXEntryActivity then reports a cancel as a cancelled action, not a share.
				MyApplication.getInstance().setThirdPartyAction(Define.ThirdPartyAction.Login.getCode());
				doBeginBind();
			}
		});
		mBindQQ.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loginByQQ();
			}
		});

		getContent();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Coming back from the WeChat authorization: handle the returned code
		if (!mFirstAppear) {
			// Every later resume lands here; with no code waiting, onBindReturn only dismisses the
			// progress and resets the action.
			onBindReturn();
		}
	}

	@Override
	protected void retry() {
		getContent();
	}

	private String getThirdPartyUrl() {
		// Rebuilt on each call from the host and the command name, then given the common URL
		// parameters.
		String url = String.format("%s/http/%s", "https://www.tutorhub.example", Define.COMMAND_GETACCESSTOKEN);
		return appendCommonUrlPara(url);
	}

	private void getContent() {
		HashMap<String, Object> map = new HashMap<>();
		map.put("command", Define.Command.ThirdPartyAccountInfo.getCode());
		HttpUtil.sendPost(getThirdPartyUrl(), map).execute(
				new DataCallBack<String>(BindThirdParty.this, String.class) {
					@Override
					public void onSuccess(String result) {
						showData(result);
					}

					@Override
					public void onFailure(String errorMsg) {
						super.onFailure(errorMsg);
						showErrorWithRetry();
					}
				});
	}

	private void showData(String result) {
		BindThirdPartyInfo info;
		try {
			// Gson throws on malformed JSON, but returns null for an empty reply, so the null
			// check is still needed.
			info = new Gson().fromJson(result, BindThirdPartyInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
			showErrorWithRetry();
			return;
		}
		if (info == null) {
			showErrorWithRetry();
			return;
		}

		// A non-zero resultId shows its description in place of the body; a null description
		// becomes "".
		if (!"0".equals(info.resultId)) {
			showCustomError(Helper.checkStringNull(info.resultDesc));
			return;
		}

		// The body stays hidden until a reply arrives with resultId "0".
		hideIndicator();
		findViewById(R.id.body).setVisibility(View.VISIBLE);

		// As on the login screen, each way is offered only when its app is installed.
		UserInfo weChat = info.weChatUserInfo;
		// The photo field differs by platform (headimgurl for WeChat, figureurl for QQ); an
		// unbound account passes "" because showAccount does not use the URL then.
		showAccount(weChat, weChat == null ? "" : weChat.headimgurl, mWeChatNickname, mWeChatPhoto, mBindWeChat, isWXAppInstalled());
		UserInfo qq = info.qqUserInfo;
		showAccount(qq, qq == null ? "" : qq.figureurl, mQQNickname, mQQPhoto, mBindQQ, isQQAppInstalled());
	}

	/**
	 * A missing user info means the account is not bound yet; only then is the bind button shown.
	 */
	private void showAccount(UserInfo userInfo, String photoUrl, TextView nickname, ImageView photo, Button bind, boolean canBind) {
		if (userInfo == null) {
			nickname.setText("未绑定");
			photo.setVisibility(View.GONE);
			bind.setVisibility(canBind ? View.VISIBLE : View.GONE);
			return;
		}

		nickname.setText(Helper.checkStringNull(userInfo.nickname));
		bind.setVisibility(View.GONE);
		// An empty URL hides the photo rather than handing Picasso nothing to load.
		String url = Helper.checkStringNull(photoUrl);
		if (url.equals("")) {
			photo.setVisibility(View.GONE);
		} else {
			photo.setVisibility(View.VISIBLE);
			Picasso.with(this).load(url).into(photo);
		}
	}

	private void onBindReturn() {
		// Runs on every later resume, even when no bind was started, so dismissing has to be
		// harmless when no progress is shown.
		super.dismissProgress();

		MyApplication app = MyApplication.getInstance();
		// The authorization is over: a later WeChat cancel is a share again.
		app.setThirdPartyAction(Define.ThirdPartyAction.Nothing.getCode());

		String code = app.getWeChatCode();
		if (!code.equalsIgnoreCase("")) {
			// The code is cleared before posting, so a second resume cannot post the same code
			// again.
			app.setWeChatCode("");

			bindWeChat(code);
		}
	}

	private void bindWeChat(String code) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("command", Define.Command.BindWechat.getCode());
		map.put("code", code);
		postBind(map);
	}

	@Override
	public void onQQLoginReturn(Object msg) {
		try {
			// Expects the SDK response to be a JSONObject with access_token; without the key the
			// error is only logged, nothing is posted, and super still runs.
			JSONObject json = (JSONObject) msg;
			String access_token = json.getString("access_token");
			bindQQ(access_token);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.onQQLoginReturn(msg);
	}

	@Override
	public void onCancelQQBind() {
		showTip(R.string.actioncancelled);
	}

	private void bindQQ(String accessToken) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("command", Define.Command.BindQQ.getCode());
		map.put("accesstoken", accessToken);
		postBind(map);
	}

	/**
	 * Both binds share this method, so one progress view and one reload path cover either
	 * platform.
	 */
	private void postBind(HashMap<String, Object> map) {
		showProgress(getResources().getString(R.string.submitting));
		HttpUtil.sendPost(getThirdPartyUrl(), map).execute(
				new DataCallBack<String>(BindThirdParty.this, String.class) {
					@Override
					public void onSuccess(String result) {
						BindThirdParty.this.dismissProgress();
						try {
							JSONObject jo = new JSONObject(result);
							// The description is shown whatever the resultId; only "0" reloads the
							// rows.
							showTip(jo.getString("resultDesc"));
							if ("0".equals(jo.getString("resultId"))) {
								// Returns the screen to its loading state so the reload replaces
								// the rows that are shown.
								showLoding();
								getContent();
							}
						} catch (JSONException e) {
							// An unreadable reply shows the error dialog and still reloads, so the
							// rows follow the server's state.
							e.printStackTrace();
							showErrorTipDialog(R.string.error_network_problem);
							showLoding();
							getContent();
						}
					}

					@Override
					public void onFailure(String errorMsg) {
						super.onFailure(errorMsg);
						BindThirdParty.this.dismissProgress();
						// A failed post leaves the rows as they were.
						showErrorTipDialog(R.string.error_network_problem);
					}
				});
	}
}
