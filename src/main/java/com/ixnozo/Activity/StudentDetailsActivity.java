/*
 * Shows one student's tutoring request, fetched by its code from the server, and falls back to a
 * locally cached copy when the request fails. onCreate resolves the code and calls getContent,
 * which posts the request. A resultId of "0" makes showData fill the text views, the share fields
 * and the map row, and the raw JSON is then cached under the code. onClick handles the phone, SMS,
 * reservation, back and share buttons. Reservation is gated by canMakeAppointment, whose login
 * dialog leads to onPositiveButtonClicked opening the login screen.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.common.Share;
import com.ixnozo.db.DbHelper;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.squareup.picasso.Picasso;
import com.tencent.tauth.Tencent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentDetailsActivity extends FragmentActivityBase implements
        View.OnClickListener {

	/**
	 * Tag passed to showAlertDialog for the login prompt; onPositiveButtonClicked compares the
	 * returned tag against it before opening the login screen.
	 */
	private int TipTagLogin = 1;

	RelativeLayout mBody;
	Tencent mTencent;

	/**
	 * Set once in onCreate, then reused as the request parameter and cache key on every retry, as
	 * the displayed code, and in the bundles sent to the appointment and login screens.
	 */
	private String mStudentCode = "";

	/**
	 * Filled by showData; onClick dials servicePhone first and serviceMobile as fallback, and only
	 * serviceMobile is used as the SMS recipient.
	 */
	private String servicePhone;
	private String serviceMobile;

	@Override
	public void retry() {
		// Re-sends the same request with the stored code, so a retry can reach the cache fallback
		// again.
		getContent();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.studentdetails);
		// The code must be resolved before getContent runs, since both the request URL and the
		// cache key are built from it.
		mStudentCode = getStudentCode();
		mBody = (RelativeLayout) findViewById(R.id.studentdetailsdata);
		initGesture();
		setCustomTitle(R.string.studentdetails);
		getContent();
	}

	private String getStudentCode() {
		return getOrderCodeCommon();
	}

	/**
	 * Lookup order: a bundle parked on the application object wins and is then cleared, so a later
	 * screen won't pick up the same code; otherwise the "studentcode" query parameter of a
	 * deep-link URI; otherwise the "studentCode" intent extra; with no bundle, URI or extras the
	 * result stays "".
	 */
	private String getOrderCodeCommon() {
		String orderCode = "";
		MyApplication app = MyApplication.getInstance();
		Bundle bundle = app.getBundle();
		if (bundle != null) {
			orderCode = bundle.getString("studentCode", "");
			app.setBundle(null);
		} else {
			// 获取传递的参数
			Uri uri = getIntent().getData();
			if (uri != null) {
				// 拦截处理url
				orderCode = uri.getQueryParameter("studentcode");
			} else {
				if ((getIntent() != null)
						&& (getIntent().getExtras() != null)) {
					orderCode = getIntent().getExtras().getString(
							"studentCode");
				}
			}
		}
		return orderCode;
	}

	protected void getContent() {
		// Copied into a final local so the callbacks below cache and read under the code this
		// request was made with.
		final String studentCode = mStudentCode;
		String url = String.format(
				"%s/http/studentdetails?studentcode=%s", "https://www.tutor.example",
				studentCode);
		// The POST body map stays empty, so the code and the common parameters all travel in the
		// query string.
		url = appendCommonUrlPara(url);
		Map<String, String> parames = new HashMap<String, String>();
		HttpUtil.sendPost(url, parames).execute(
				new DataCallBack<String>(this, String.class) {
					@Override
					public void onSuccess(String result) {
						hideIndicator();
						try {
							JSONObject job = new JSONObject(result);
							String resultId = job.getString("resultId");
							// Only resultId "0" counts as success and reveals the data and button
							// views; any other value shows the server's resultDesc and leaves the
							// views as they were.
							if ("0".equals(resultId)) {
								showData(result);
								findViewById(R.id.studentdetailsdata)
										.setVisibility(View.VISIBLE);
								findViewById(R.id.but_tab)
										.setVisibility(View.VISIBLE);
								// 添加到缓存
								DbHelper.addCache(StudentDetailsActivity.this,
										studentCode, result);
							} else {
								String resultDesc = job
										.getString("resultDesc");
								showTip(resultDesc);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showLoding();
							showErrorWithRetry();
						}
					}

					@Override
					public void onFailure(String error) {
						// After a network failure, a cached response for the same code is rendered
						// as a fresh one would be; with no cache entry the retry screen is shown
						// instead.
						super.onFailure(error);
						// 读取缓存
						String cacheResult = DbHelper.getCache(
								StudentDetailsActivity.this, studentCode);
						if (cacheResult != null) {
							findViewById(R.id.studentdetailsdata)
									.setVisibility(View.VISIBLE);
							findViewById(R.id.but_tab).setVisibility(View.VISIBLE);
							hideIndicator();
							showData(cacheResult);
						} else {
							// 显示加载失败
							showErrorWithRetry();
						}
					}

				});
	}

	/**
	 * Every key is read with getString, which throws JSONException when the key is absent; the
	 * catch then skips all later keys, so views after a missing key keep their earlier text.
	 */
	private void showData(String result) {
		try {
			JSONObject job;
			job = new JSONObject(result);
			servicePhone = job.getString("servicePhone");
			servicePhone = Helper.checkStringNull(servicePhone);
			serviceMobile = job.getString("serviceMobile");
			serviceMobile = Helper.checkStringNull(serviceMobile);
			mShareTitle = job.getString("shareTitle");
			mShareTitle = Helper.checkStringNull(mShareTitle);
			mShareContent = job.getString("shareContent");
			mShareContent = Helper.checkStringNull(mShareContent);
			mShareTargetUrl = job.getString("shareTargetUrl");
			mShareTargetUrl = Helper.checkStringNull(mShareTargetUrl);

			String studentcode = Helper.checkStringNull(mStudentCode);
			Show(R.id.studentcode, studentcode);
			setCustomTitle(studentcode);
			Show(R.id.parentcode,
					Helper.checkStringNull(job.getString("parentCode")));
			Show(R.id.statusName,
					Helper.checkStringNull(job.getString("statusName")));
			String contact = Helper.checkStringNull(job.getString("contact"));
			Show(R.id.contact, contact);
			String addeDetails = Helper.checkStringNull(job
					.getString("addressForDetails"));
			Show(R.id.fastBlockName, addeDetails);
			Show(R.id.subjectName,
					Helper.checkStringNull(job.getString("subjectName")));
			String url = job.getString("urlSubject");
			url = Helper.checkStringNull(url);
			ImageView imgview = (ImageView) findViewById(R.id.subjectIcon);
			// An empty icon URL hides the ImageView; otherwise it is shown and Picasso loads the
			// image into it.
			if (url.equals("")) {
				imgview.setVisibility(View.GONE);
			} else {
				imgview.setVisibility(View.VISIBLE);
				Picasso.with(this).load(url).into(imgview);
			}
			Show(R.id.grade, Helper.checkStringNull(job.getString("grade")));
			Show(R.id.salary,
					Helper.checkStringNull(job.getString("salary")));
			Show(R.id.sex, Helper.checkStringNull(job.getString("sex")));
			Show(R.id.teachersex,
					Helper.checkStringNull(job.getString("teacherSex")));
			Show(R.id.teacherposition,
					Helper.checkStringNull(job.getString("positionNames")));
			Show(R.id.publishdatetime,
					Helper.checkStringNull(job.getString("publishDateTime")));
			Show(R.id.appointmentcount,
					Helper.checkStringNull(job.getString("appointmentCount")));
			Show(R.id.viewedCount,
					Helper.checkStringNull(job.getString("viewedCount")));
			Show(R.id.universityName,
					Helper.checkStringNull(job.getString("universityName")));
			Show(R.id.majorName,
					Helper.checkStringNull(job.getString("majorName")));
			Show(R.id.schedule,
					Helper.checkStringNull(job.getString("schedule")));
			Show(R.id.frequency,
					Helper.checkStringNull(job.getString("frequency")));
			Show(R.id.studentBase,
					Helper.checkStringNull(job.getString("studentBase")));
			Show(R.id.purpose,
					Helper.checkStringNull(job.getString("purpose")));
			Show(R.id.otherRequirement, Helper.checkStringNull(job.getString("otherRequirement")));
			String customerName = job.getString("customerName");
			// The customer block is only ever made visible here, never hidden, so its default
			// visibility comes from the layout.
			if (!customerName.equals("")) {
				// 销售信息
				LinearLayout wrapperCustomer = (LinearLayout) findViewById(R.id.wrapperCustomer);
				wrapperCustomer.setVisibility(View.VISIBLE);
				Show(R.id.customer, Helper.checkStringNull(customerName));
			}

			String strGPS = job.getString("BLatLon");
			// true when no coordinates are available
			boolean hasMap = strGPS.equals("null") || strGPS.equals("") ? Boolean.TRUE: Boolean.FALSE;
			if (hasMap) {
				ImageView ivMap = (ImageView) findViewById(R.id.studentmap);
				ivMap.setVisibility(View.INVISIBLE);
				ImageView ivArrow = (ImageView) findViewById(R.id.imageView1);
				ivArrow.setVisibility(View.INVISIBLE);
			} else {
				initViewMap(strGPS, addeDetails, contact);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void Show(int id, String value) {
		TextView tv = (TextView) findViewById(id);
		tv.setText(value);
	}

	protected void initViewMap(final String bLatLon, String address,
			String contactName) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.mapline);
		// The listener keeps only the coordinate string, so each tap on the row opens the map for
		// the record last shown.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openMap(StudentDetailsActivity.this, bLatLon);
			}
		});
	}

	/**
	 * Helper.getMap builds the map URL from the coordinates; WebWrapperActivity receives it with
	 * openInnerBrowser set to false and a localized title.
	 */
	private void openMap(Context context, String bLatLon) {
		Intent intent = new Intent(context,
				WebWrapperActivity.class);
		String mapUrl = Helper.getMap(context, bLatLon);
		intent.putExtra("mUrl", mapUrl);
		intent.putExtra("openInnerBrowser", false);
		intent.putExtra("title", getResources().getString(R.string.map));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// If both numbers are empty or unset, tapping the phone button does nothing.
		if (v.getId() == R.id.phone) {
			if (servicePhone != null && servicePhone.length() > 0) {
				Helper.dial(servicePhone);
			} else if (serviceMobile != null && serviceMobile.length() > 0) {
				Helper.dial(serviceMobile);
			}
		} else if (v.getId() == R.id.msg) {
			// The SMS screen opens with an empty body, addressed to serviceMobile, or to "" when
			// that is unset.
			String msg="", tel = "";
			if (serviceMobile != null && serviceMobile.length() > 0){
				tel = serviceMobile;
			}			
			Helper.goSendSms(tel, msg);
		} else if (v.getId() == R.id.reservation) {
			// The appointment screen gets the same code with fromHome false.
			if (canMakeAppointment()) {
				Intent intent = new Intent(this, AppointmentStudentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("studentCode", mStudentCode);
				bundle.putBoolean("fromHome", Boolean.FALSE);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} else if (v.getId() == R.id.back) {
			finish();
			return;
		} else if (v.getId() == R.id.imageShare) {
			share();
		} else if (v.getId() == R.id.imageShareByWeChat) {
			share();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request code is forwarded to the base class; other results, including the
		// login screen started with request code 1, are handled only by the lines below.
		if (requestCode == 10103) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		if (resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			String strA = extras.getString("ListenB");
		}
	}

	@Override
	protected void onPositiveButtonClicked(int tag) {
		if (TipTagLogin == tag) {
			Intent intent = new Intent(this, LoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("studentCode", mStudentCode);
			intent.putExtras(bundle);
			// The code is passed along so the login screen has the record being viewed.
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Returns true only when the user is logged in and the parsed usertype has every bit of
	 * Define.USERTYPE_TEACHER set. Not logged in, or an empty usertype, brings up the login dialog
	 * tagged TipTagLogin. A logged-in user without the teacher bit gets the teacher-only tip.
	 */
	private boolean canMakeAppointment() {
		boolean logined = Share.getBooleanByKey(getApplicationContext(),
				"logined");
		if (logined) {
			String usertype = Share.getStringByKey(getApplicationContext(),
					"usertype");
			if ((!"".equals(usertype))) {
				if ((Integer.valueOf(usertype) & Define.USERTYPE_TEACHER) == Define.USERTYPE_TEACHER) {
					return true;
				} else {
					showTip(getResources().getString(R.string.teacheronly));
				}
			} else {
				showAlertDialog(this,
						getResources().getString(R.string.needlogin), TipTagLogin);
			}
		} else {
			// 用户尚未登陆
			showAlertDialog(this, getResources().getString(R.string.needlogin), TipTagLogin);
		}
		return false;
	}

	@Override
	protected String getShareTitle() {
		// The title falls back to an empty string, while the content and target URL below fall
		// back to the site root.
		String ret = (!mShareTitle.equals("") ? mShareTitle : "");
		return ret;
	}

	@Override
	public String getShareContent() {
		String ret = (!mShareContent.equals("") ? mShareContent :  "https://www.tutor.example");
		return ret;
	}

	@Override
	protected String getShareTargetUrl() {
		String ret = (!mShareTargetUrl.equals("") ?  mShareTargetUrl :  "https://www.tutor.example");
		return ret;
	}
}
