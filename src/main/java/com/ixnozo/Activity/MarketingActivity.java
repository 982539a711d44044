/*
 * Imports teacher, student and parent-marketing records from a remote service into the device's
 * contacts, one page at a time. Each download button checks, in order, that no run is in progress,
 * that page size and page index are positive, for teachers and students that a partner ID and key
 * are set, and that contact read/write permission is granted. If permission is missing, the button
 * requests it and the run resumes in onRequestPermissionsResult. A successful HTTP callback starts
 * a worker thread, which parses the JSON and inserts or updates one contact per number, pausing
 * between records. Progress text reaches the status line through mHandler, and the shared
 * mInProgress flag blocks new runs and the back key until a worker or failure callback clears it.
 */
package com.ixnozo.Activity;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ixnozo.common.CommonUtils;
import com.ixnozo.common.ContactUtil;
import com.ixnozo.common.Define;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.util.PermissionUtils;
import com.ixnozo.widget.SwitchView;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketingActivity extends FragmentActivityBase {

    public final static boolean RELEASE = true;

	/**
	 * Only MESSAGE_DOWNLOAD is acted on by mHandler; messages with other codes, such as the
	 * MESSAGE_EXCEPTION posts from the SMS runnables, reach handleMessage and are dropped without
	 * effect.
	 */
	public final static int MESSAGE_SENTONE = 1;
	public final static int MESSAGE_SENT_FINISHED = 2;
	public final static int MESSAGE_SENT_NONE = 3;
	public final static int MESSAGE_ERROR_VALIDATION = 4;
	public final static int MESSAGE_MARK = 5;
	public final static int MESSAGE_EXCEPTION = 6;
	public final static int MESSAGE_SENT_CUSTOM_NONE = 7;
	public final static int MESSAGE_LOG = 8;
	public final static int MESSAGE_DOWNLOAD = 9;
	/**
	 * Milliseconds each Process method sleeps between records, skipped after the last one; a
	 * 50-record page adds 49 × 100 = 4.9 s. The sleep is also where an interrupt from preFinished
	 * surfaces and ends the loop.
	 */
	public static final int CONTACT_OP_INTERVAL = 100;

	/**
	 * Values stored in ContactInfo.target; AddContact and updateContact use them to decide that QQ
	 * and WeChat rows are written only for teachers and students, and photo data only for
	 * teachers.
	 */
	private int ToTeacher = 1;
	private int ToStudent = 2;
	private int ToMarkeing = 3;
	/**
	 * Gates the photo and photo-hash rows written for teachers in both AddContact and
	 * updateContact.
	 */
	private boolean mEnablePhoto = true;
	
	/**
	 * Label searched for by getContactFieldValue when it looks for a custom-type phone row on a
	 * raw contact.
	 */
	private String CustomPhotoMd5 = "PhotoMd5";

	private String TAG="MarketingActivity";

	/**
	 * Holds the most recently started worker, replaced by every successful download callback, so
	 * preFinished can interrupt it.
	 */
	private Thread mThread;

	/**
	 * Built with the no-argument constructor while the activity is being created, so it is bound
	 * to the main looper; worker threads post status text here because only the main thread may
	 * touch the TextView.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_DOWNLOAD) {
				String content = (String) msg.obj;
				ShowDownloadStatus(content);
				Log.v(TAG, content);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, otherwise Android throws;
		// setContentView in turn must precede LoadSettings and Init, which look up views in the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.marketing);
		setCustomTitle(R.string.marktingfeature);

		LoadSettings();
		
		this.Init();
		
		// 隐藏软件盘
	    CommonUtils.hideSoftInput(this);
	}
	
	@Override
	public void onResume() {
		// Reloads partner ID and key on every resume so values changed in SecurityActivity take
		// effect as soon as the user returns.
		LoadSecuritySetting();
		super.onResume();
	};
	
	private void processRole() {
    	// The user type is a bit mask; the admin layout is shown when either the admin or the
    	// follow-up bit is set, and hidden otherwise.
    	int typeId = Integer.valueOf(MyApplication.getInstance().getUserTypeId());
    	
    	View linearAdmin = findViewById(R.id.LinearLayoutAdmin);
    	if (linearAdmin != null) {
    		if ((typeId & Define.USERTYPE_ADMIN) > 0
    			|| (typeId & Define.USERTYPE_FOLLOWUP) > 0) {
    			linearAdmin.setVisibility(View.VISIBLE);
    		} else {
    			linearAdmin.setVisibility(View.GONE);
    		}
    	}
	}
	
	// 初始化时输入框获得焦点，光标不显示后的闪烁
    private void setFocus() {
    	// Keeps the soft keyboard hidden when the window first gets focus, even though an input
    	// field takes focus.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    protected void Init() {
    	this.processRole();
    	
    	// 老师下载按钮
    	final Button buttonDownloadTeacher = (Button)findViewById(R.id.downloadteacher);
    	// Teacher download: the gates run in the order in-progress, parameters, security,
    	// permission, and the first failing gate shows its own tip and stops. Request code 16 is
    	// mapped back to this download in onRequestPermissionsResult.
    	buttonDownloadTeacher
    	.setOnClickListener(new View.OnClickListener() {
    		
    		public void onClick(View view) {
    			if (!checkPrevoiusOpeation() || !checkPara()) {
    				return;
    			}
    			
    			if (!checkSecurity() ) {
    				return;
    			}
    			
    			//检测是否有读、写通讯录的权限
        		if (!PermissionUtils.hasSelfPermission(MarketingActivity.this, Manifest.permission.READ_CONTACTS) 
        				|| !PermissionUtils.hasSelfPermission(MarketingActivity.this, Manifest.permission.WRITE_CONTACTS)) {
        			PermissionUtils.requestPermission(MarketingActivity.this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 16);
        			return;
        		}
        		
        		// 隐藏软件盘
        	    CommonUtils.hideSoftInput(MarketingActivity.this);
        	    // Set before the request so a second tap is rejected by checkPrevoiusOpeation; it
        	    // is cleared by the worker thread when processing ends or by onFailure.
        	    mInProgress = true;
    			
    			// Persists the current page size, page index and duplicate-check switch so
    			// LoadSettings restores them on the next launch.
    			SaveDownloadCount();
    			try {
					DownloadTeachersOnClick();
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    	});

    	// 学生下载按钮
    	final Button buttonDownloadStudent = (Button)findViewById(R.id.downloadstudent);
    	// Student download: same gates and order as the teacher button, with request code 17 for
    	// the permission round trip.
    	buttonDownloadStudent
    	.setOnClickListener(new View.OnClickListener() {
    		
    		public void onClick(View view) {
    			if (!checkPrevoiusOpeation() || !checkPara()) {
    				return;
    			}
    			
    			if (!checkSecurity() ) {
    				return;
    			}
    			
    			//检测是否有读、写通讯录的权限
        		if (!PermissionUtils.hasSelfPermission(MarketingActivity.this, Manifest.permission.READ_CONTACTS) 
        				|| !PermissionUtils.hasSelfPermission(MarketingActivity.this, Manifest.permission.WRITE_CONTACTS)) {
        			PermissionUtils.requestPermission(MarketingActivity.this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 17);
        			return;
        		}
        		
        		// 隐藏软件盘
        	    CommonUtils.hideSoftInput(MarketingActivity.this);
        	    mInProgress = true;
    			
    			SaveDownloadCount();
    			try {
					DownloadStudentsOnClick();
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    	});
        
    	// 营销下载按钮
        final Button buttonDownloadMarketing = (Button)findViewById(R.id.downloadmarketing);
        // Marketing download skips checkSecurity, because its request carries the base class's
        // common URL parameters instead of the partner ID and key; request code 18 resumes it
        // after permission is granted.
        buttonDownloadMarketing
        .setOnClickListener(new View.OnClickListener() {
        	
        	public void onClick(View view) {
        		if (!checkPrevoiusOpeation() || !checkPara()) {
    				return;
    			}
        		
        		//检测是否有读、写通讯录的权限
        		if (!PermissionUtils.hasSelfPermission(MarketingActivity.this, Manifest.permission.READ_CONTACTS) 
        				|| !PermissionUtils.hasSelfPermission(MarketingActivity.this, Manifest.permission.WRITE_CONTACTS)) {
        			PermissionUtils.requestPermission(MarketingActivity.this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 18);
        			return;
        		}
        		
        		// 隐藏软件盘
        	    CommonUtils.hideSoftInput(MarketingActivity.this);
        		
        		SaveDownloadCount();
        		mInProgress = true;
    			
    			// Called directly rather than through runnableDownLoadMarketing; problems thrown
    			// while building or sending the request are shown on the status line.
    			downLoadMarketing();
        	}
        });
    	
        setFocus();
    }

	@Override
	public void onClick(View view) {
		// The security icon opens SecurityActivity; every other view id falls through to the base
		// class handler.
		if (view.getId() == R.id.imageSecurity) {
			settingSecurity();
		} else {
			super.onClick(view);
		}
	}

	protected void settingSecurity() {
		Intent intent = new Intent(this, SecurityActivity.class);
    	startActivity(intent);
	}
    
    /**
     * Fails when either the partner ID or the key is an empty string, with the same tip for both
     * cases; values come from LoadSecuritySetting.
     */
    protected boolean checkSecurity() {
    	boolean ret = true;
    	if ("".equals(this.mParterId)) {
    		super.showTip(R.string.pleasesettingsecurity);
    		ret = false;
    	} else if ("".equals(mSecurityKey)) {
    		super.showTip(R.string.pleasesettingsecurity);
    		ret = false;
    	}
    	
    	return ret;
    }
    
	protected boolean checkPrevoiusOpeation() {
		boolean ret = true;
		if (this.mInProgress) {
			super.showTip(R.string.waitforpreviousoperation);
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Parses the trimmed page-index field; empty or non-numeric text gives 0, which checkPara then
	 * rejects. For example, " 3 " gives 3 and "abc" gives 0.
	 */
	private int getPageIndex() {
		int pageIndex = 0;
		EditText editText = (EditText)findViewById(R.id.downloadpageindex);
		String contentString = editText.getText().toString();
		try {
			pageIndex = Integer.parseInt(contentString.trim());
		} catch (Exception e) {
			pageIndex = 0;
		}
		
		return pageIndex;
	}
	
	/**
	 * Same parsing for the page-size field: "20" gives 20, and an empty field gives 0.
	 */
	private int getPageSize() {
		int pageSize = 0;
		EditText editText = (EditText)findViewById(R.id.downloadcount);
		String contentString = editText.getText().toString();
		try {
			pageSize = Integer.parseInt(contentString.trim());
		} catch (Exception e) {
			pageSize = 0;
		}
		
		return pageSize;
	}
	
	/**
	 * Written by the UI thread (buttons, permission result, failure callbacks) and by worker
	 * threads (end of processing); read by checkPrevoiusOpeation, back handling and preFinished.
	 */
	private boolean mInProgress = false;
	/**
	 * Consulted only for marketing items; teacher and student processing look up an existing
	 * contact unconditionally.
	 */
	private boolean mCheckRepeated = false;
	public static final String CHECKREPEATED = "checkrepeated";
	
	/**
	 * Shows the saved flag on the switch; toggling changes only the field, and the new value is
	 * persisted at the next SaveDownloadCount.
	 */
	private void initCheckRepeated() {
		SharedPreferences prefs = MarketingActivity.this.getSharedPreferences(SETTING_INFOS, Context.MODE_PRIVATE);
		mCheckRepeated = prefs.getBoolean(CHECKREPEATED, false);
		
		SwitchView switchView = (SwitchView)findViewById(R.id.switchviewCheck);
		switchView.setSwitchStatus(mCheckRepeated);
		switchView.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {
			
			public void onSwitchChanged(boolean on) {
				mCheckRepeated = on;
			}
		});
	}
	
	private boolean checkRepeated() {
		return mCheckRepeated;
	}
	
	protected boolean CheckInput() {
        return true;
	}
    
	/**
	 * Page size is checked first, so when both fields are 0 only the page-size tip is shown.
	 */
	protected boolean checkPara() {
		boolean ret = true;
		int pagesize = getPageSize();
		int pageindex = getPageIndex();
		if (pagesize <= 0) {
			super.showTip(R.string.inputpagesize);
			ret = false;
		} else if (pageindex <= 0) {
			super.showTip(R.string.inputpageindex);
			ret = false;
		}
		
		return ret;
	}
	
    /**
     * Preference file and keys for the download settings. Partner ID and key are read under the
     * literal keys in LoadSecuritySetting, not under PARTERNID and SECURITYKEY.
     */
    public static final String SETTING_INFOS = "SETTINGInfos";
	public static final String PARTERNID = "parternid";
	public static final String SECURITYKEY = "securitykey";
	public static final String SMSCOUNT = "smscount";
	public static final String DOWNLOADCOUNT = "downloadcount";
	public static final String DOWNLOADPAGEINDEX = "downloadpageindex";
	public static final String SMS_CONTENT = "sms_content";
	public static final int SMSCONTENT_MINLEN = 20;
	public static final int SMS_FETCH_COUNT = 50;
	public static final int SMS_INTERVAL = 30000;
	/**
	 * Defaults written into the fields by LoadSettings when no saved value exists: 100 records per
	 * page, starting at page 1.
	 */
	private int mSmsCount = 10;
	private int mDownloadCount = 100;
	private int mDownloadPageIndex = 1;
	private String mSmsContent = "";
	private String mParterId = "", mSecurityKey="";

	/**
	 * Values are stored as strings because LoadSettings reads them back with getString and
	 * parseInt. commit writes synchronously on the calling thread, and each of the three values
	 * gets its own edit.
	 */
	protected void SaveDownloadCount() {
		SharedPreferences prefs = MarketingActivity.this.getSharedPreferences(SETTING_INFOS, Context.MODE_PRIVATE);
        int pagesize = getPageSize();
        String smsCount = pagesize + "";
        prefs.edit().putString(DOWNLOADCOUNT, smsCount).commit();
        mDownloadCount = pagesize;
        
        // pageindex
        int pageindex = getPageIndex();
        String downloadpageindex = pageindex + "";
        prefs.edit().putString(DOWNLOADPAGEINDEX, downloadpageindex).commit();
        mDownloadPageIndex = pageindex;
        
        // repeated
        boolean checkrepeated = mCheckRepeated;
        prefs.edit().putBoolean(CHECKREPEATED, checkrepeated).commit();
	}
	
	/**
	 * Re-reads the text field rather than the saved preference, so the request uses whatever is on
	 * screen at that moment.
	 */
	protected int GetDownloadCount() {
		mDownloadCount = getPageSize();
		return mDownloadCount;
	}
	
	protected int GetDownloadPageIndex() {
		mDownloadPageIndex = getPageIndex();
		return mDownloadPageIndex;
	}
	
	protected void LoadSecuritySetting() {
		SharedPreferences prefs = MarketingActivity.this.getSharedPreferences(SETTING_INFOS, Context.MODE_PRIVATE);
		
		mParterId = prefs.getString("PARTNER_ID", "");
        mSecurityKey = prefs.getString("SECURITY_CODE", "");
	}
	
	/**
	 * A saved count or index fills both the field and its member; otherwise the default member
	 * value is shown. parseInt expects the digit strings that SaveDownloadCount writes.
	 */
	protected void LoadSettings() {
		SharedPreferences prefs = MarketingActivity.this.getSharedPreferences(SETTING_INFOS, Context.MODE_PRIVATE);
		
		LoadSecuritySetting();
        
        EditText editText = (EditText) this.findViewById(R.id.downloadcount);
        String downloadcount = prefs.getString(DOWNLOADCOUNT, "");
        if ("" != downloadcount) {
        	mDownloadCount = Integer.parseInt(downloadcount);
        	editText.setText(downloadcount);
        } else {
        	editText.setText(String.valueOf(mDownloadCount));
        }
        
        editText = (EditText) this.findViewById(R.id.downloadpageindex);
        String downloadpageindex = prefs.getString(DOWNLOADPAGEINDEX, "");
        if ("" != downloadpageindex) {
        	mDownloadPageIndex = Integer.parseInt(downloadpageindex);
        	editText.setText(downloadpageindex);
        } else {
        	editText.setText(String.valueOf(mDownloadPageIndex));
        }
        
        initCheckRepeated();
	}
	
	/**
	 * Runs SendSms and turns each checked failure into a MESSAGE_EXCEPTION post carrying the
	 * exception text.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			try {
				SendSms();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(MESSAGE_EXCEPTION, e.getMessage()).sendToTarget();
			} catch (JSONException e) {
				mHandler.obtainMessage(MESSAGE_EXCEPTION, e.getMessage()).sendToTarget();
				e.printStackTrace();
			} catch (InterruptedException e) {
				mHandler.obtainMessage(MESSAGE_EXCEPTION, e.getMessage()).sendToTarget();
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				mHandler.obtainMessage(MESSAGE_EXCEPTION, e.getMessage()).sendToTarget();
			}
		}
	};
	
	public void SendSms() throws IOException, JSONException, InterruptedException, IllegalArgumentException 
	{
	}
	
	Runnable runnableCustom = new Runnable() {
		public void run() {
			try {
				SendCustomSms();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(MESSAGE_EXCEPTION, e.getMessage()).sendToTarget();
			} catch (JSONException e) {
				mHandler.obtainMessage(MESSAGE_EXCEPTION, e.getMessage()).sendToTarget();
				e.printStackTrace();
			} catch (InterruptedException e) {
				mHandler.obtainMessage(MESSAGE_EXCEPTION, e.getMessage()).sendToTarget();
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				mHandler.obtainMessage(MESSAGE_EXCEPTION, e.getMessage()).sendToTarget();
			}
		}
	};
	
	
	public void SendCustomSms() throws IOException, JSONException, InterruptedException, IllegalArgumentException 
	{
	}

	public void MarkSent(String address) {
	}
	
	public void MarkCustomSent(String address) {
	}
	
	/**
	 * Worker for a teacher response: setResponse must be called before the thread starts. run
	 * clears mInProgress after ProcessTeachers returns or throws JSON or interrupt errors, which
	 * lets the user start the next download.
	 */
	public class MyProcessTeacherThread implements Runnable {
		byte[] response = null;
		
		public void setResponse(byte[] response){  
		      this.response = response;
		}
		
		@Override
		public void run() {
			
			try {
				ProcessTeachers(response);
			} catch (JSONException e) {
				mInProgress = false;
				e.printStackTrace();
			} catch (InterruptedException e) {
				mInProgress = false;
				e.printStackTrace();
			}
	        
			mInProgress = false;
		}
	}
	
	/**
	 * Same worker shape for student responses, delegating to ProcessStudents.
	 */
	public class MyProcessStudentThread implements Runnable {
		byte[] response = null;
		
		public void setResponse(byte[] response){  
		      this.response = response;
		}
		
		@Override
		public void run() {
			
			try {
				ProcessStudents(response);
			} catch (JSONException e) {
				mInProgress = false;
				e.printStackTrace();
			} catch (InterruptedException e) {
				mInProgress = false;
				e.printStackTrace();
			}
	        
			mInProgress = false;
		}
	}
	
	/**
	 * Same worker shape for marketing responses; run uses only the response bytes.
	 */
	public class MyProcessMarkeintThread implements Runnable {
		byte[] response = null;
		private String name;
		
		public void setName(String name){  
		      this.name = name;
		}
		
		public void setResponse(byte[] response){  
		      this.response = response;
		}
		
		@Override
		public void run() {
			
			try {
				ProcessＭarketing(response);
			} catch (JSONException e) {
				mInProgress = false;
				e.printStackTrace();
			} catch (InterruptedException e) {
				mInProgress = false;
				e.printStackTrace();
			}
	        
			mInProgress = false;
		}
	}
	
	/**
	 * Runnable form of the marketing download that also saves the settings first; any exception's
	 * message is shown on the status line through mHandler.
	 */
	Runnable runnableDownLoadMarketing = new Runnable() {
		public void run() {
			SaveDownloadCount();
			try {
				DownloadMarktingParent();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
			} catch (JSONException e) {
				mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
				e.printStackTrace();
			} catch (InterruptedException e) {
				mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
			} catch (Exception e) {
				mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
			}
		}
	};
	
	private void downLoadMarketing() {
        try {
			DownloadMarktingParent();
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
		} catch (JSONException e) {
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
			e.printStackTrace();
		} catch (InterruptedException e) {
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
		} catch (Exception e) {
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, e.getMessage()).sendToTarget();
		}
	}
	
	protected void ShowTotalProgress(String content) {
		TextView textView = (TextView) this.findViewById(R.id.totalstatus);
		textView.setText(content);
	}
	
	/**
	 * Prefixes the text with the current time, for example "14:05:09 开始下载老师信息". java.sql.Date
	 * extends java.util.Date, so SimpleDateFormat accepts it. It must run on the main thread,
	 * which is why workers reach it through mHandler.
	 */
	protected void ShowDownloadStatus(String content) {
		TextView textView = (TextView) this.findViewById(R.id.download_status);
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		textView.setText(sdf.format(new Date(System.currentTimeMillis())) + " " + content);
	}
	
	protected void ShowSentSmsContent(String content) {
		
	}
	
	/**
	 * Builds a query string with the teacher command code, partner ID, the key passed through
	 * Security.md5, page size and page, then posts it with an empty body. On success the response
	 * bytes go to a new worker thread; on failure a network error is shown and mInProgress is
	 * cleared.
	 */
	protected void DownloadTeachersOnClick() throws IOException, JSONException, InterruptedException, IllegalArgumentException 
	{
		mHandler.obtainMessage(MESSAGE_DOWNLOAD, "开始下载老师信息").sendToTarget();
		
		int command = Define.Command.DownloadTeacherInfo.getCode();
		
		String parterid = mParterId;
		
		String securitykey = mSecurityKey;
		int count = GetDownloadCount();
		int pageIndex = GetDownloadPageIndex();
		String encryptionSecurityKey = Security.md5(securitykey);
		String query = String.format("%s/http/my?command=%d&partnerid=%s&securitykey=%s&pageSize=%d&page=%d", "https://www.tutorapp.example", command, parterid, encryptionSecurityKey, count, pageIndex);
		
		HashMap<String, Object> paramsPost = new HashMap<String, Object>();
		HttpUtil.sendPost(query, paramsPost).execute(new DataCallBack<String>(MarketingActivity.this, String.class) {
			
			@Override
			public void onSuccess(String result) {
				MyProcessTeacherThread theRunnable = new MyProcessTeacherThread();
				theRunnable.setResponse(result.getBytes());
		        
				mThread = new Thread(theRunnable);
		        mThread.start();
			}
			
			@Override
			public void onFailure(String errorMsg) {
				super.onFailure(errorMsg);
				ShowDownloadStatus(getResources().getString(R.string.error_network_problem));
				mInProgress = false;
			}
		});
	}
	
	/**
	 * Identical to the teacher download except for the command code and the worker type that
	 * processes the response.
	 */
	protected void DownloadStudentsOnClick() throws IOException, JSONException, InterruptedException, IllegalArgumentException 
	{
		mHandler.obtainMessage(MESSAGE_DOWNLOAD, "开始下载客户信息").sendToTarget();
		
		int command = Define.Command.DownloadStudentInfo.getCode();
		String parterid = mParterId;
		
		String securitykey = mSecurityKey;
		int count = GetDownloadCount();
		int pageIndex = GetDownloadPageIndex();
		String encryptionSecurityKey = Security.md5(securitykey);
		String query = String.format("%s/http/my?command=%d&partnerid=%s&securitykey=%s&pageSize=%d&page=%d", "https://www.tutorapp.example", command, parterid, encryptionSecurityKey, count, pageIndex);
		
		HashMap<String, Object> paramsPost = new HashMap<String, Object>();
		HttpUtil.sendPost(query, paramsPost).execute(new DataCallBack<String>(MarketingActivity.this, String.class) {
			
			@Override
			public void onSuccess(String result) {
				MyProcessStudentThread theRunnable = new MyProcessStudentThread();
				theRunnable.setResponse(result.getBytes());
		        
				mThread = new Thread(theRunnable);
		        mThread.start();
			}
			
			@Override
			public void onFailure(String errorMsg) {
				super.onFailure(errorMsg);
				ShowDownloadStatus(getResources().getString(R.string.error_network_problem));
				mInProgress = false;
			}
		});
	}
	
	/**
	 * A resultId of 0 means success, and the page's records are in "list"; any other resultId
	 * shows the server's resultDesc instead. The loop takes recordCount as the number of entries
	 * to read from the list.
	 */
	private void ProcessTeachers(byte[] response) throws JSONException, InterruptedException {
		String responstString = new String(response);
		JSONObject jResult = new JSONObject(responstString);
		int resultId = jResult.getInt("resultId");
		if (0 == resultId) {
			int recordCount = jResult.getInt("recordCount");
			int totalCount = jResult.getInt("totalCount");
			String statusMessage = String.format("[%d]项信息被获取到。", recordCount);
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, statusMessage).sendToTarget();
		
			JSONArray jArray = (JSONArray) jResult.get("list");
			
			for (int j = 0; j < recordCount; j++) {
				JSONObject item = (JSONObject)jArray.opt(j);
				
				String teacherCode = item.getString("teacherCode");
				String mobile = item.getString("mobile");
				String phone = item.getString("phone");
				String name = item.getString("name");
				String location = item.getString("location");
				String qq = item.getString("qq");
				String weChat = item.getString("weChat");
				String thumbnailDownloadPath = item.getString("thumbnailDownloadPath");
				String photoMd5 = item.getString("photoMd5");
				
				String replaceNull = "";
				mobile = mobile == null? replaceNull: mobile;
				phone = phone == null? replaceNull: phone;
				qq = qq == null? replaceNull: qq;
				weChat = weChat == null? replaceNull: weChat;
				teacherCode = teacherCode == null? replaceNull: teacherCode;
				thumbnailDownloadPath = thumbnailDownloadPath == null? replaceNull: thumbnailDownloadPath;
				photoMd5 = photoMd5 == null? replaceNull: photoMd5;
				
				// The lookup runs before mobile falls back to phone. With mobile "" and phone
				// "12345", the mobile search is skipped, "12345" is searched as a work number, and
				// a newly added contact stores "12345" as its mobile.
				String rowid = getContactId3(mobile, phone);
				
				ContactInfo contactInfo = new ContactInfo();
				contactInfo.target = ToTeacher;
				// 没有手机号码时用固定电话代替
				if (mobile.equals("")) {
					mobile = phone;
				}
				contactInfo.teacherCode = teacherCode;
				contactInfo.mobile = mobile;
				// The teacher code is appended directly to the name, so name "Name" with code
				// "T01" gives the contact name "NameT01".
				contactInfo.name = name + teacherCode;
				contactInfo.phone = phone;
				contactInfo.location = location;
				contactInfo.qq = qq;
				contactInfo.weChat = weChat;
				contactInfo.thumbnailDownloadPath = thumbnailDownloadPath;
				contactInfo.photoMd5 = photoMd5;
				
				// An empty rowid means no raw contact matched, so a new one is created. Otherwise
				// the stored photo hash is read first so updateContact can leave an unchanged
				// photo alone.
				if (rowid.equals("")) {
					 AddContact(contactInfo);
					 // Counters read record-on-page, records-on-page and server total; the third
					 // record of a 20-record page out of 135 shows "[3/20/135老师]".
					 statusMessage = String.format("[%d/%d/%d老师]%s,%s已被添加到手机联系人中", (j + 1), recordCount, totalCount, name, mobile);
				} else {
					 contactInfo.exsitPhotoMd5 = getContactFieldValueOfCustomIm(rowid);
					 updateContact(rowid, contactInfo);
					 statusMessage = String.format("[%d/%d/%d老师]%s,%s已更新", (j + 1), recordCount, totalCount, name, mobile);
				}
				
				 mHandler.obtainMessage(MESSAGE_DOWNLOAD, statusMessage).sendToTarget();
			     Log.v(TAG, statusMessage);
				
				 // If preFinished interrupted the thread, this sleep throws InterruptedException,
				 // which ends the loop early; the worker's catch then clears mInProgress.
				 if (j != recordCount - 1) {
					Thread.sleep(CONTACT_OP_INTERVAL);
				}
			}
			
			statusMessage = String.format("完毕,[%d]项老师已更新或增加。", recordCount);
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, statusMessage).sendToTarget();
		} else {
			String responstString1 = (String)jResult.get("resultDesc");
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, responstString1).sendToTarget();
		}
	}
	
	/**
	 * Follows the same success/failure shape as ProcessTeachers, but sets no teacher code or photo
	 * and does not substitute phone for an empty mobile.
	 */
	private void ProcessStudents(byte[] response) throws JSONException, InterruptedException {
		String responstString = new String(response);
		JSONObject jResult = new JSONObject(responstString);
		int resultId = jResult.getInt("resultId");
		if (0 == resultId) {
			int recordCount = jResult.getInt("recordCount");
			int totalCount = jResult.getInt("totalCount");
			
			JSONArray jArray = (JSONArray) jResult.get("list");
			
			for (int j = 0; j < recordCount; j++) {
				JSONObject item = (JSONObject)jArray.opt(j);
				String mobile = item.getString("mobile");
				String phone = item.getString("phone");
				String name = item.getString("name");
				String location = item.getString("location");
				String subjectName = item.getString("subjectName");
				String qq = item.getString("qq");
				String weChat = item.getString("weChat");
				String replaceNull = "";
				mobile = mobile == null? replaceNull: mobile;
				phone = phone == null? replaceNull: phone;
				qq = qq == null? replaceNull: qq;
				weChat = weChat == null? replaceNull: weChat;
				
				String statusMessage;
				String rowid = getContactId3(mobile, phone);
				
				ContactInfo contactInfo = new ContactInfo();
				contactInfo.target = ToStudent;
				// The name combines name, subject and location with underscores, for example
				// "Name_Math_CityA".
				contactInfo.name = name + "_" + subjectName + "_" + location;
				contactInfo.mobile = mobile;
				contactInfo.phone = phone;
				contactInfo.location = location;
				contactInfo.qq = qq;
				contactInfo.weChat = weChat;
				
				if (rowid.equals("")) {
					 AddContact(contactInfo);
					 statusMessage = String.format("[%d/%d/%d客户]%s,%s已添加手机联系人中", (j + 1), recordCount, totalCount, name, mobile);
				} else {
					 updateContact(rowid, contactInfo);
					 statusMessage = String.format("[%d/%d/%d客户]%s,%s已更新", (j + 1), recordCount, totalCount, name, mobile);
				}
				
				 mHandler.obtainMessage(MESSAGE_DOWNLOAD, statusMessage).sendToTarget();
				
				 if (j != recordCount - 1) {
					Thread.sleep(CONTACT_OP_INTERVAL);
				}
			}
			
			String statusMessage = String.format("完毕,[%d]项客户已更新或增加。", recordCount);
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, statusMessage).sendToTarget();
		} else {
			String responstString1 = (String)jResult.get("resultDesc");
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, responstString1).sendToTarget();
		}
	}
	
	/**
	 * Unlike the teacher and student downloads, the command, count and page go in the POST body,
	 * and the URL only gets the common parameters added by the base class.
	 */
	protected void DownloadMarktingParent() throws IOException, JSONException, InterruptedException, IllegalArgumentException 
	{
		mHandler.obtainMessage(MESSAGE_DOWNLOAD, "开始下载营销(家长)信息").sendToTarget();
		
		int count = GetDownloadCount();
		int pageIndex = GetDownloadPageIndex();
		
		String strUrl = String.format("%s/http/my", "https://www.tutorapp.example");
		strUrl = super.appendCommonUrlPara(strUrl);
		HashMap<String, Object> paramsPost = new HashMap<String, Object>();
		paramsPost.put("command", "getmarktingparentinfolist");
		paramsPost.put("count", count);
		paramsPost.put("page", pageIndex);
		
		HttpUtil.sendPost(strUrl, paramsPost).execute(new DataCallBack<String>(MarketingActivity.this, String.class) {
			
			@Override
			public void onSuccess(String result) {
				MyProcessMarkeintThread theRunnable = new MyProcessMarkeintThread();
				theRunnable.setResponse(result.getBytes());
		        
				mThread = new Thread(theRunnable);
		        mThread.start();
			}
			
			@Override
			public void onFailure(String errorMsg) {
				super.onFailure(errorMsg);
				ShowDownloadStatus(getResources().getString(R.string.error_network_problem));
				mInProgress = false;
			}
		});
	}
	
	/**
	 * Each record can produce up to two contacts, one for each non-empty mobile, and each contact
	 * is named by the WeChat name paired with that number. The record's own name appears only in
	 * the progress text.
	 */
	private void ProcessＭarketing(byte[] response) throws JSONException, InterruptedException {
		String responstString = new String(response);
		JSONObject jResult = new JSONObject(responstString);
		int resultId = jResult.getInt("resultId");
		if (0 == resultId) {
			int recordCount = jResult.getInt("recordCount");
			
			JSONArray jArray = (JSONArray) jResult.get("list");
			
			for (int j = 0; j < recordCount; j++) {
				JSONObject item = (JSONObject)jArray.opt(j);
				
				String name = item.getString("name");
				
				String mobileOne = item.getString("mobileOne");
				String weChatNameOne = item.getString("weChatNameOne");
				
				String mobileTwo = item.getString("mobileTwo");
				String weChatNameTwo = item.getString("weChatNameTwo");
				
				String replaceNull = "";
				mobileOne = mobileOne == null? replaceNull: mobileOne;
				
				if (!mobileOne.equals("")) {
					int ret = ProccessMarketingItem(mobileOne, weChatNameOne);
					// Both numbers of the same record report the same [j+1/recordCount] counter,
					// so one record can produce two lines with equal numbering.
					notifyMarketingLog(ret, name, mobileOne, j, recordCount);
				}
				
				replaceNull = "";
				mobileTwo = mobileTwo == null? replaceNull: mobileTwo;
				if (!mobileTwo.equals("")) {
					int ret = ProccessMarketingItem(mobileTwo, weChatNameTwo);
					notifyMarketingLog(ret, name, mobileTwo, j, recordCount);
				}
				
				 if (j != recordCount - 1) {
					Thread.sleep(CONTACT_OP_INTERVAL);
				}
			}
			
			String statusMessage = String.format("完毕,[%d]项营销数据已更新或增加。", recordCount);
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, statusMessage).sendToTarget();
		} else {
			String responstString1 = (String)jResult.get("resultDesc");
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, responstString1).sendToTarget();
		}
	}
	
	// ret: 1 表示新增, 其他表示更新
	private void notifyMarketingLog(int ret, String name, String mobileOne, int j, int recordCount) {
		if (1 == ret) {
			String statusMessage = String.format("[%d/%d营销]%s,%s已添加。", (j + 1), recordCount, name, mobileOne);
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, statusMessage).sendToTarget();
		} else {
			String statusMessage = String.format("[%d/%d营销]%s,%s已更新。", (j + 1), recordCount, name, mobileOne);
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, statusMessage).sendToTarget();
		}
	}
	
	/**
	 * Returns 1 when a contact was inserted and 2 when one was updated. With the duplicate check
	 * switched off, no lookup runs, so downloading the same page twice inserts every number twice.
	 * Only the mobile is searched because phone is left empty.
	 */
	private int ProccessMarketingItem(String mobile, String name) {
		int ret = 1;
		ContactInfo contactInfo = new ContactInfo();
		contactInfo.target = ToMarkeing;
		contactInfo.name = name;
		contactInfo.mobile = mobile;
		contactInfo.phone = "";
		
		
		String rowid = "";
		if (checkRepeated()) {
			rowid = getContactId3(mobile, "");
		}
		
		if (rowid.equals("")) {
			AddContact(contactInfo);
		} else {
			updateContact(rowid, contactInfo);
			ret = 2;
		}
		
		return ret;
	}
	
	/**
	 * Scans every aggregate contact and runs one phone query per contact, comparing numbers as
	 * exact strings. It returns the first matching contact _id, which is an aggregate ID rather
	 * than a raw_contact_id, or "" when nothing matches.
	 */
	public String GetContactId2(String address, String secondary) {
		String result = "";

		ContentResolver cr = getBaseContext().getContentResolver();
		Uri uriContact = Uri.parse("content://com.android.contacts/contacts");
		Cursor c = cr.query(uriContact, null, null, null, null);
 	
		while (c.moveToNext())
		{
			boolean matched = false;
	        String strContactId = c.getString(c.getColumnIndex("_id"));
	        String strName = c.getString(c.getColumnIndex("display_name"));
	     
			Cursor phones = cr.query(CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = "+ strContactId, null, null);
			while(phones.moveToNext())
			{
				String strPhoneNumber = phones.getString(phones.getColumnIndex("data1"));
				// Empty stored numbers are skipped, so an empty address or secondary never matches
				// a contact that has a blank phone row.
				if (!"".equals(strPhoneNumber)) {
					if (strPhoneNumber.equals(address) || strPhoneNumber.equals(secondary)) {
						result = strContactId;
						matched = true;
						break;
					}
				}
			}
			phones.close();
			
			if (matched) {
				break;
			}
		}
		c.close();
		
		return result;
	}
	
	/**
	 * Returns the raw_contact_id of the first matching phone row, ordered by raw_contact_id, or ""
	 * when nothing matches. The number must match data1 exactly, with no normalisation. The
	 * address is only looked up as a mobile-type number.
	 */
	public String getContactId3(String address, String secondary) {
		String ret = "";
		boolean found = false;
		
		if (!address.equals("")) {
			// Arguments bind, in order, the phone mimetype, the type stored in data2, and the
			// number stored in data1.
			String []selectionArgsArray = new String[]{CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(CommonDataKinds.Phone.TYPE_MOBILE), address};
			Cursor cur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,     
	          	new String[]{"raw_contact_id", "data1"},
	          	"mimetype = ? AND data2=? AND data1=?", selectionArgsArray, "raw_contact_id");
			if(cur != null && cur.moveToFirst()) {
				// Column 0 is raw_contact_id because it comes first in the projection.
				int idCol = 0;

				ret = cur.getString(idCol);
				Log.v("contactid", ret);
				found = true;
	        }
			cur.close();
		}
		
		// The secondary number is tried only when the address lookup found nothing, and it matches
		// only a phone row of work type.
		if (!found && !secondary.equals("")) {
			String []selectionArgsArray = new String[]{CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(CommonDataKinds.Phone.TYPE_WORK), secondary};
			Cursor cur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,     
	          	new String[]{"raw_contact_id", "display_name", "data1"},
	          	"mimetype = ? AND data2=? AND data1=?", selectionArgsArray, "raw_contact_id");
			if(cur != null && cur.moveToFirst()) {
				int idCol = 0;

				ret = cur.getString(idCol);
				Log.v("contactid", ret);
	        }
			cur.close();
		}
			
		return ret;
	}
	
	public class MessageItem {
		String content;
		int total;
		int index;
		String mobile;
	}
	
	/**
	 * Every string defaults to "", so the equals("") checks in AddContact and updateContact are
	 * safe for fields a processor never sets, such as qq for marketing. target defaults to the
	 * teacher value, and exsitPhotoMd5 is filled only for teacher updates.
	 */
	public class ContactInfo {
		String teacherCode = "";// 老师编码
		String studentCode = "";// 客户编码
		String name = "";// 姓名
		String mobile = "";// 手机号码
		String phone = "";// 家庭、固定电话号码
		String location = "";// 所在地
		String qq = "";// qq号
		String weChat = "";// 微信号
		String thumbnailDownloadPath = "";// 头像缩略图url
		String photoMd5 = "";
		String exsitPhotoMd5 = "";
		int target = 1; //target: 1, teacher; 2, student; 3, marketing.
	}
	
	/**
	 * Inserts an empty raw contact to obtain its ID, then adds each non-empty field as its own
	 * data row through ContactUtil. For example, a student with an empty QQ gets no QQ row.
	 */
	public void AddContact(ContactInfo contactInfo) {
		ContentValues values = new ContentValues();

        Uri rawContactUri = getBaseContext().getContentResolver().insert(RawContacts.CONTENT_URI, values);
        String rawContactId = String.valueOf(ContentUris.parseId(rawContactUri));
        
        String name = contactInfo.name;
        if (!name.equals("")) {
        	ContactUtil.insertGivenName(MarketingActivity.this, rawContactId, name);
        }
        
        String mobile = contactInfo.mobile;
        if (!mobile.equals("")) {
        	ContactUtil.insertMobile(MarketingActivity.this, rawContactId, mobile);
        }
        
        String phone = contactInfo.phone;
        if (!phone.equals("")) {
        	ContactUtil.insertPhone(MarketingActivity.this, rawContactId, phone);
        }
        
        if (ToTeacher == contactInfo.target || ToStudent == contactInfo.target) {
            String weChat = contactInfo.weChat;
            if (!weChat.equals("")) {
            	ContactUtil.insertWeChat(MarketingActivity.this, rawContactId, weChat);
            }
            
            String qq = contactInfo.qq;
            if (!qq.equals("")) {
            	ContactUtil.insertQq(MarketingActivity.this, rawContactId, qq);
            }
        }
        
        // The hash row written here is what getContactFieldValueOfCustomIm later reads back, so it
        // lets the next download detect whether the teacher's photo has changed.
        if (mEnablePhoto && ToTeacher == contactInfo.target) {
            String photoMd5 = contactInfo.photoMd5;
            if (!photoMd5.equals("")) {
            	ContactUtil.insertMyIm(MarketingActivity.this, rawContactId, photoMd5);
            }
            
            String thumbnailDownloadPath = contactInfo.thumbnailDownloadPath;
            if (!thumbnailDownloadPath.equals("")) {
            	ContactUtil.insertPhoto(MarketingActivity.this, rawContactId, thumbnailDownloadPath);
            }
        }
	}
	
	/**
	 * Selects IM data rows on the raw contact that have custom type, the label "MyIm" and the
	 * custom protocol "MyIm". When several rows match, the last one read wins; when none match,
	 * the result is "". The display name is only logged.
	 */
	private String getContactFieldValueOfCustomIm(String rowid) {
		String result = "";
	    StringBuilder where = new StringBuilder();

	    where.append(ContactsContract.Data.RAW_CONTACT_ID + "=?");
	    where.append(" AND " + ContactsContract.Data.MIMETYPE + " = ?");
	    where.append(" AND " + CommonDataKinds.Im.TYPE + "=?");
	    where.append(" AND " + CommonDataKinds.Im.LABEL + "=?");
	    where.append(" AND " + CommonDataKinds.Im.PROTOCOL + "=?");
	    where.append(" AND " + CommonDataKinds.Im.CUSTOM_PROTOCOL + "=?");

	    String[] selectionArgs = new String[]{rowid, CommonDataKinds.Im.CONTENT_ITEM_TYPE, String.valueOf(CommonDataKinds.Im.TYPE_CUSTOM), "MyIm", String.valueOf(CommonDataKinds.Im.PROTOCOL_CUSTOM), "MyIm"};
	    Cursor cur = getContentResolver().query(ContactsContract.Data.CONTENT_URI,     
	          null,
	          where.toString(),
	          selectionArgs,
	          ContactsContract.Data.RAW_CONTACT_ID);

	    while (cur.moveToNext()) {
	    	String displayName = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
	    	result = cur.getString(cur.getColumnIndex(CommonDataKinds.Im.DATA1));
	    	Log.v("DISPLAY NAME", displayName);
	    }
	    cur.close();
		
	    return result;
	}
	
	/**
	 * Same pattern for phone rows of custom type labelled with CustomPhotoMd5; the number of the
	 * last matching row is returned, or "" when none match.
	 */
	private String getContactFieldValue(String rowid) {
		String result = "";
		
	    StringBuilder where = new StringBuilder();

	    where.append(ContactsContract.Data.RAW_CONTACT_ID + "=?");
	    where.append(" AND " + ContactsContract.Data.MIMETYPE + " = ?");
	    where.append(" AND " + ContactsContract.CommonDataKinds.Phone.TYPE + "=?");
	    where.append(" AND " + ContactsContract.CommonDataKinds.Phone.LABEL + "=?");

	    String[] selectionArgs = new String[]{rowid, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(CommonDataKinds.Phone.TYPE_CUSTOM), CustomPhotoMd5};
	    Cursor cur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,     
	          null,
	          where.toString(),
	          selectionArgs,
	          ContactsContract.Data.RAW_CONTACT_ID);

	    while (cur.moveToNext()) {
	    	String displayName = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
	    	result = cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.NUMBER));
	    	Log.v("DISPLAY NAME", displayName);
	    }
			
		return result;
	}
	
	/**
	 * For each field, an existing row gets an update queued in operationList, while a missing row
	 * is inserted immediately through ContactUtil. Empty values are passed through, unlike in
	 * AddContact: for a marketing contact the phone row is inserted or updated with "".
	 */
	private void updateContact(String rowid, ContactInfo contactInfo) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		
        String name = contactInfo.name;
        if (ContactUtil.exsitGivenName(MarketingActivity.this, rowid)) {
        	ContactUtil.updateGivenName(rowid, name, operationList);
        } else {
        	ContactUtil.insertGivenName(MarketingActivity.this, rowid, name);
        }
        
        String mobile = contactInfo.mobile;
        if (ContactUtil.exsitMobile(MarketingActivity.this, rowid)) {
        	ContactUtil.updateMobile(rowid, mobile, operationList);
        } else {
        	ContactUtil.insertMobile(MarketingActivity.this, rowid, mobile);
        }
        
        String phone = contactInfo.phone;
        if (ContactUtil.exsitPhone(MarketingActivity.this, rowid)) {
        	ContactUtil.updatePhone(rowid, phone, operationList);
        } else {
        	ContactUtil.insertPhone(MarketingActivity.this, rowid, phone);
        }
        
        // QQ and WeChat are touched only for teachers and students, matching AddContact.
        if (ToTeacher == contactInfo.target || ToStudent == contactInfo.target) {
            String qq = contactInfo.qq;
            if (ContactUtil.exsitQq(MarketingActivity.this, rowid)) {
            	ContactUtil.updateQq(rowid, qq, operationList);
            } else {
            	ContactUtil.insertQq(MarketingActivity.this, rowid, qq);
            }
            
            String weChat = contactInfo.weChat;
            if (ContactUtil.exsitWeChat(MarketingActivity.this, rowid)) {
            	ContactUtil.updateWeChat(rowid, weChat, operationList);
            } else {
            	ContactUtil.insertWeChat(MarketingActivity.this, rowid, weChat);
            }
        }
        
        if (mEnablePhoto && ToTeacher == contactInfo.target) {
            String photoMd5 = contactInfo.photoMd5;
            
            if (ContactUtil.exsitMyIm(MarketingActivity.this, rowid)) {
            	ContactUtil.updateMyIm(rowid, photoMd5, operationList);
            } else {
            	ContactUtil.insertMyIm(MarketingActivity.this, rowid, photoMd5);
            }
            
            // The photo changes only when both the new hash and URL are non-empty. If a photo
            // already exists, it is replaced only when the new hash differs, ignoring case, from
            // exsitPhotoMd5, which was read before the hash row above was queued. For example,
            // stored "AB12" and new "ab12" leaves the photo as it is.
            String photoMd5New = contactInfo.photoMd5;
            String thumbnailDownloadPathNew = contactInfo.thumbnailDownloadPath;
            if (!photoMd5New.equals("") && !contactInfo.thumbnailDownloadPath.equals("")) {
            	if (ContactUtil.exsitPhoto(MarketingActivity.this, rowid)) {
            		// 头像的md5有变化时才更新头像
        			if (!photoMd5New.equalsIgnoreCase(contactInfo.exsitPhotoMd5)) {
        				ContactUtil.updatePhoto(MarketingActivity.this, rowid, thumbnailDownloadPathNew, operationList);
        			}
            	} else {
            		
            		ContactUtil.insertPhoto(MarketingActivity.this, rowid, thumbnailDownloadPathNew);
            	}
            }
        }
        
		try {
			// All queued updates are applied in one batch. If the batch fails, a status message is
			// posted, while inserts made earlier in this method remain in place.
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (Exception e) {
			mHandler.obtainMessage(MESSAGE_DOWNLOAD, String.format("更新%s %s时发生异常", contactInfo.name, contactInfo.mobile)).sendToTarget();
		}
	}
	
	/**
	 * Uses the provider's PhoneLookup filter, which matches numbers by the provider's phone-number
	 * rules rather than by exact string like getContactId3. Uri.encode keeps characters such as
	 * '+' intact in the path.
	 */
	public boolean contactExists(String number) {
		  boolean ret = false;
	      Context context = getBaseContext();
	      
	      Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	      String []projections = {         
	    	          ContactsContract.PhoneLookup._ID,
	    	        ContactsContract.PhoneLookup.NUMBER,
	    	        ContactsContract.PhoneLookup.DISPLAY_NAME
	    	};

	      Cursor cur =  context.getContentResolver().query(contactUri,projections, null, null,null);        

	      try {
	    	      ret = cur.moveToFirst();
	      } finally{
	            if (cur != null) {
	                 cur.close();
	            }

	      }
    
	      return ret;
	}
	
	@Override
	protected void preFinished() {
		if (mInProgress) {
			// 如果mThread的调用了InterruptedException，则结束循环(我们在中间不可能陷入长时间的阻塞操作，因此充分的利用这个异常
			mThread.interrupt();
		}
	}
	
	@Override
	protected boolean processBack() {
		// Returns true in both branches, so the base class treats the back action as handled;
		// while a run is active it only shows the not-finished dialog.
		if (mInProgress) {
			super.showAlertDialog(MarketingActivity.this, (String) getResources().getText(R.string.operationnotend), 0);
		} else {
			finish();
		}
		return true;
	}
	
	// 监听返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the first back event, not auto-repeats. During a run it shows the dialog
		// and returns false. Any other key also returns false without reaching the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (mInProgress) {
				super.showAlertDialog(MarketingActivity.this, (String) getResources().getText(R.string.operationnotend), 0);
				return false;
			}
			else return super.onKeyDown(keyCode, event);
		}

		return false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first grant result is checked, which is READ_CONTACTS in every request made
		// here. On a grant, the steps the button skipped are redone: hide keyboard, mark in
		// progress, save settings. Then the request code selects the download.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// 隐藏软件盘
    	    CommonUtils.hideSoftInput(this);
    	    mInProgress = true;
    	    SaveDownloadCount();
			switch (requestCode) {
			case 16 :
				// 下载老师
				try {
					DownloadTeachersOnClick();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 17 :
				//获取权限成功
				try {
					DownloadStudentsOnClick();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 18 :
				//获取权限成功
				downLoadMarketing();
				break;
			}
		} else {
			// shouldShowRequestPermissionRationale returns false when the user has chosen not to
			// be asked again, so the two denial cases show different tip strings.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
				Toast.makeText(this, getString(R.string.contact_permission_tips), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getString(R.string.refuse_contact_permission_tips), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
