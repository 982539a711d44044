/*
 * Checks the server for a newer app version and hands the download to a background service.
 * onCreate either starts the download at once when the intent asks for it, or posts a version
 * query. getServerVerCode parses the reply into the newVer fields, then doUpdate compares
 * newVerCode with the installed code and shows either a confirm dialog or a tip. The base class's
 * dialog callbacks finish the flow: the positive button calls downFile with the stored url, while
 * the negative button or dismissing the tip finishes the activity. update builds an install intent
 * for the downloaded package file, using a content URI on Android N and later.
 */
package com.ixnozo.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ixnozo.common.CommonProgressDialog;
import com.ixnozo.common.Define;
import com.ixnozo.common.DownLoadAPKUtils;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends FragmentActivityBase {
	private static final String TAG = "Update";
	private Handler handler = new Handler();
	/**
	 * Stays 0 until a server reply is parsed; doUpdate runs only after parsing has filled it.
	 */
	private int newVerCode = 0;
	private String newVerName = "";
	private String newVerSummary = "";
	private String url = "";
	public ProgressDialog pBar;
	/**
	 * Carries the current progress count inside messages handled by mHandler.
	 */
	public class MessageItem {
		int currCount;
	}
	CommonProgressDialog mProgressDialog;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update);
		setCustomTitle(R.string.checkupdate);
		
		// A direct download skips the version check and uses the update_url extra rather than the
		// server's fileUrl.
		if (ifDirectlyDownload()) {
			Bundle bundle = getIntent().getExtras();
			String url = bundle.getString("update_url");
			downFile(url);
		} else {
			getContent();
		}
		
	}
	
	private Boolean ifDirectlyDownload() {
		Boolean ifDirectDownload = false;
		// Extras can be null when the activity is started without any, and then false is returned.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// getBoolean yields false when the key is missing.
			ifDirectDownload = bundle.getBoolean("update_directDownLoad");
		}
		return ifDirectDownload;
	}

	private void doUpdate(){
		int verCode = Define.getVerCode(this);
		// The comparison is strictly greater: server 12 against installed 12 falls through to the
		// already-latest message.
		if(newVerCode> verCode){
			doNewVersionUpdate();
		}
		else{
			notNewVersionShow();
		}
	}
	
	@Override
	public void retry() {
		getContent();
	}

	private void getContent() {

		String HttpUrl = String.format("%s/http/version", "https://www.tutorhub.example");
		HttpUrl = super.appendCommonUrlPara(HttpUrl);
		HashMap<String, Object> paramObj = new HashMap<String, Object>();
		paramObj.put("command", Define.Command.BindWechat.getCode());
		HttpUtil.sendPost(HttpUrl, paramObj).execute(
				new DataCallBack<String>(UpdateActivity.this, String.class) {
					@Override
					public void onSuccess(String content) {

						// getServerVerCode both parses the reply and asks for the dialog, so the
						// indicator is hidden only after that; a parse error shows the retry view
						// instead.
						boolean ok = getServerVerCode(content);
						if (ok) {
							hideIndicator();
						} else {
							showErrorWithRetry();
						}
					}

					@Override
					public void onFailure(String errorMsg) {
						super.onFailure(errorMsg);
						showErrorWithRetry();
					}
				});
	
	}

	/**
	 * All four keys must be present and of the right type. A missing one throws JSONException and
	 * returns false, leaving the fields set before it with their new values.
	 */
	private boolean getServerVerCode(String content){
		try {
			JSONObject obj = new JSONObject(content);
			newVerCode = obj.getInt("versionCode");  
			newVerName = obj.getString("versionName");
			newVerSummary = obj.getString("versionSummary");
			url = obj.getString("fileUrl");
			// Runs inside the try so it sees the fields just assigned.
			doUpdate();
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private void notNewVersionShow() {
		String verName = Define.getVerName(this);
		String str = getResources().getString(R.string.belatestversion);
		// The resource string holds a placeholder that is filled with the installed version name.
		str = String.format(str, verName);
		super.showTipDialog(this, str);
	}
	
	@Override
	protected void onPositiveButtonClicked(int id) {
		// url is the server's fileUrl, still empty if no reply has been parsed.
		downFile(url);
	}
	
	@Override
	protected void onNegativeButtonClicked(int id) {
		finish();
	}
	
	@Override
	protected void onButtonOfTipDialogClicked() {
		finish();
	}
	
	private void doNewVersionUpdate(){
		int verCode = Define.getVerCode(this);
		String verName = Define.getVerName(this);
		String str = getResources().getString(R.string.newversionsumary);
		// Placeholders are filled with the new name and then the summary; the dialog id passed is
		// 0.
		str = String.format(str, newVerName, newVerSummary);
		super.showAlertDialog(this, str, 0);
	}
	
	private void showProgressDialog() {
		mProgressDialog = new CommonProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.downloading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		mProgressDialog.show();
	}
		
	/**
	 * The DownLoadAPKUtils service does the download and receives the url under "path". The
	 * activity finishes right after starting it, so no progress is shown here.
	 */
	void downFile(final String url) {
		Toast.makeText(this, R.string.startdownload, Toast.LENGTH_SHORT).show();
		Intent updateIntent = new Intent(this, DownLoadAPKUtils.class);
		updateIntent.putExtra("path", url);
		startService(updateIntent);
		finish();
	}
	/**
	 * A message with what 0 carries a MessageItem whose currCount becomes the dialog progress;
	 * showProgressDialog must have created mProgressDialog first.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
			    
				MessageItem item = (MessageItem)msg.obj;
				int currCount = item.currCount;
				mProgressDialog.setProgress(currCount);
			}
		}
	};
	
	void downloadFinished() {
		// Posting through the handler created with the activity runs the dialog cancel and the
		// install start on that handler's thread.
		handler.post(new Runnable() {
			public void run() {
				mProgressDialog.cancel();
				update();
			}
		});
		
	}
	
	void update() {
		Intent intent = new Intent();
		// The package file is expected at the external storage root under this fixed name.
		File file = new File(Environment.getExternalStorageDirectory(), "TutorHub.apk");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// From Android N, file URIs cannot be passed to other apps, so a FileProvider URI with
		// authority package name plus ".fileprovider" and a read grant is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri contentUri = FileProvider.getUriForFile(UpdateActivity.this, getApplicationContext().getPackageName() + ".fileprovider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
		} else {
			String type = getMIMEType(file);
			intent.setDataAndType(Uri.fromFile(file), type);
		}
		
        // When no app handles the intent, the exception is caught and a short toast is shown.
        try {
            startActivity(intent);
        } catch (Exception e) {
        	e.printStackTrace();
            Toast.makeText(UpdateActivity.this, "没有找到打开此类文件的程序", Toast.LENGTH_SHORT).show();
        }
	}
	
	public String getMIMEType(File file) { 
		String fName = file.getName();
		// Takes the lowercased text after the last dot, e.g. "X.APK" gives "apk"; with no dot,
		// lastIndexOf returns -1 and the whole name is used.
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase(); 
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(end); 
	}	
}
