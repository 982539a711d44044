/*
 * Loads a teacher's schedule string from the server, shows it in a grid through GraphAdapter, and
 * posts a schedule back after the user confirms. onCreate either rebuilds the grid from a string
 * saved in the instance state or calls getContent, whose callback parses the "schedule" field,
 * fills the grid, reveals the container and hides the indicator. Grid taps go to
 * graphAdapter.reverseItem; the submit button opens a confirmation dialog whose yes button calls
 * submitTutorTime. submitTutorTime posts the value of the static graphData, and showSetTimeResult
 * either shows the server's message or logs the user out.
 */
package com.ixnozo.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.ixnozo.common.GraphAdapter;
import com.ixnozo.common.GraphData;
import com.ixnozo.common.Share;
import com.ixnozo.common.WeekAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTutorTimeActivity extends ActivityBase
{
	/**
	 * Static, so one instance is shared by every instance of this activity and any other class
	 * that references it; submitTutorTime posts its getData() result as "TeacherSchedule".
	 */
	public static GraphData graphData = new GraphData();

	private GridView graphView;
	private Button setDataBtn;

	private GraphAdapter graphAdapter;

	/**
	 * Schedule string as last received from the server or restored from saved state; grid taps do
	 * not change it. Saving it across recreation lets onCreate skip the network fetch.
	 */
	private String originalTutorData;		
	private final String KEY_TUTOR_DATA = "tutor_data";
	private MyApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_tutor_time);
		app = (MyApplication)getApplication();
		getViewFromXml();
		initListener();

		// The saved string is null when nothing had loaded before recreation, and in that case the
		// code falls through to fetching again.
		if (savedInstanceState != null) {
			originalTutorData =	savedInstanceState.getString(KEY_TUTOR_DATA);
			if (originalTutorData != null) {
				graphAdapter.setData(originalTutorData);
				findViewById(R.id.tutor_time_container).setVisibility(View.VISIBLE);
				hideIndicator();
				// Returning here keeps getContent from issuing a second request.
				return;
			}
		}

		getContent(null);
	}

	private void getViewFromXml(){
		graphView = (GridView)findViewById(R.id.tutor_time_graph_grid);
		// A transparent selector removes the default highlight on tapped grid cells.
		graphView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		graphAdapter = new GraphAdapter(this);
		graphView.setAdapter(graphAdapter);

		GridView weekDayGrid = (GridView) findViewById(R.id.tutor_time_week_day_grid);
		WeekAdapter weekAdapter = new WeekAdapter(this);
		weekDayGrid.setAdapter(weekAdapter);
		setDataBtn = (Button)findViewById(R.id.tutor_time_set_data_btn);
	}

	private void initListener(){
		graphView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				graphAdapter.reverseItem(position);
			}
		});

		setDataBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSubmitDialog();
			}
		});

	}

	private void showSubmitDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settutortime);
		builder.setMessage(R.string.inform_set_tutor_time);
		builder.setPositiveButton(R.string.tip_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submitTutorTime();
			}
		});
		builder.setNegativeButton(R.string.tip_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}

	/**
	 * Posts the "teacherinfo" command with the stored username and the password passed through
	 * Security.md5. A response without a readable "schedule" field is handled the same way as a
	 * network failure.
	 */
	private void getContent(String append){

		String dataUrl = "https://%s/http/my";
		String userName = Share.getStringByKey(getApplicationContext(), "username");
		String password = Share.getStringByKey(getApplicationContext(), "password");
		password = Security.md5(password);

		// Fills the host into the %s placeholder of the URL template.
		dataUrl = String.format(dataUrl, "www.tutoring.example");
		GalHttpRequest request = new GalHttpRequest(this, dataUrl);
		request.setPostValueForKey("command", "teacherinfo");
		request.setPostValueForKey("username", userName);
		request.setPostValueForKey("password", password);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String response) {				
				String tutorData = findTutorData(response);
				if (tutorData == null) {
					showErrorWithRetry();
					return;
				}
				graphAdapter.setData(tutorData);
				// Recorded only after a successful parse, so onSaveInstanceState saves null until
				// data has arrived.
				originalTutorData = tutorData;
				findViewById(R.id.tutor_time_container).setVisibility(View.VISIBLE);
				hideIndicator();
			}

			@Override
			public void failed(String error) {
				showErrorWithRetry();
			}
		});	
	}
	/**
	 * Called for the retry path of showErrorWithRetry; it simply repeats the fetch.
	 */
	@Override
	protected void retry() {
		getContent(null);
	}
	
	/**
	 * Returns null when the response is not JSON or has no "schedule" key, because getString
	 * throws JSONException in both cases.
	 */
	private String findTutorData(String response){
		String tutorData = null;		

		try {
			JSONObject jsonObj = new JSONObject(response);
			tutorData = jsonObj.getString("schedule");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return tutorData;
	}

	/**
	 * Sends the current graphData with fresh credentials; the reply goes to showSetTimeResult, and
	 * a network failure only shows a toast.
	 */
	private void submitTutorTime(){
		String userName = Share.getStringByKey(getApplicationContext(), "username");
		String password = Share.getStringByKey(getApplicationContext(), "password");
		password = Security.md5(password);

		String userInfo = "https://www.tutoring.example/http/my";

		GalHttpRequest request = new GalHttpRequest(this, userInfo);
		request.setPostValueForKey("command", "modifyteacherschedule ");
		request.setPostValueForKey("TeacherSchedule", graphData.getData());
		request.setPostValueForKey("username", userName);
		request.setPostValueForKey("password", password);

		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String rawData) {
				showSetTimeResult(rawData);
			}

			@Override
			public void failed(String url) {
				Toast.makeText(SetTutorTimeActivity.this, getString(R.string.set_tutor_time_failed), 
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A resultId of "0" counts as success and shows resultDesc. Any other id, for example
	 * {"resultId":"1"}, clears the logged-in flag and the stored password, marks the application
	 * logged out, asks for a new login and closes the screen. Unparsable JSON shows the failure
	 * toast, and resultDesc stays null, so no second toast appears.
	 */
	private void showSetTimeResult(String response){
		String resultDesc = null;
		try {
			JSONObject jsonObj = new JSONObject(response);
			String	resultId	= jsonObj.getString("resultId");
			//判断是否成功提交
			if ( "0".equals(resultId)){
				resultDesc = jsonObj.getString("resultDesc");
			}
			else{
				Share.saveBooleanByKey(getApplicationContext(), "logined", false);
				Share.saveStringByKey(getApplicationContext(), "password", "");
				app.setLogin(false);
				needReLogin();
				finish();
				return;
			}
		} catch (JSONException exception) {
			exception.printStackTrace();
			Toast.makeText(this, getString(R.string.set_tutor_time_failed),
					Toast.LENGTH_SHORT).show();
		}

		if (resultDesc != null) Toast.makeText(
				this, resultDesc, Toast.LENGTH_SHORT).show();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The value is stored before super runs; a null is stored as null and makes onCreate fetch
		// again.
		outState.putString(KEY_TUTOR_DATA, originalTutorData);
		super.onSaveInstanceState(outState);
	}
}
