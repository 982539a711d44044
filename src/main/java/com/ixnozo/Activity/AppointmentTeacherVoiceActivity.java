/*
 * Collects a phone number, a name and either a typed message or a recorded voice clip, and posts
 * them to the server as an appointment request to a teacher. The saved form values and a
 * per-number WeChat flag come from the "SETTINGInfos" preferences when the screen opens, and are
 * written back on pause and after a successful submit. A recording writes the clip to
 * mAudioFilePath under the app files directory. Meanwhile, the ImgThread runnable counts time in
 * 0.2 s ticks and samples the amplitude, and it posts to imgHandle, which updates the meter dialog
 * or stops recording at the maximum. The UI thread and that timer thread share RECODE_STATE,
 * recodeTime, voiceValue and mr. A stopped clip is kept only if it reached the minimum length, and
 * then hasValidVoiceFile makes Submit attach it.
 */
package com.ixnozo.Activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ixnozo.common.AudioRecorder;
import com.ixnozo.common.CommonUtils;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.common.ProgressView;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.ixnozo.util.PermissionUtils;
import com.ixnozo.widget.SwitchView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentTeacherVoiceActivity extends FragmentActivityBase {
    public ProgressDialog pBar;
    public ProgressView m_pPregressView;
    /**
     * A value of 1 makes initRecord install press-and-hold recording; any other value installs
     * tap-to-start, tap-to-stop recording instead.
     */
    private int mRecordMode = 1;
    private Button buttonVoiceTip;
    private Button buttonTextTip;
    private Button buttonRecord;
    private EditText editMessage;
    private ImageView dialog_img;
    private TextView dialog_recordTime;
    private Thread recordThread;
    /**
     * RECORD_NO becomes RECORD_ING when a recording starts, and RECORD_ING becomes RECODE_ED when
     * it stops. The state goes back to RECORD_NO only when a too-short clip is thrown away, so a
     * kept clip leaves it at RECODE_ED.
     */
    private static int RECORD_NO = 0; // 不在录音
    private static int RECORD_ING = 1; // 正在录音
    private static int RECODE_ED = 2; // 完成录音
    /**
     * The timer thread's loop reads this, so it is volatile: when the UI thread writes any value
     * other than RECORD_ING, the loop ends on its next check. Being static, it is shared by every
     * instance of the activity.
     */
    private static volatile int RECODE_STATE = 0; // 录音的状态
    /**
     * Seconds recorded so far, added up by the timer thread in steps of 0.2 and reset to zero when
     * each timer thread starts; the stop paths compare it with the minimum and maximum durations.
     */
    private static volatile float recodeTime = 0.0f; // 录音的时间
    /**
     * The last amplitude read from the recorder. setDialogImage turns it into one of the meter
     * images, and every stop path resets it to zero.
     */
    private static volatile double voiceValue = 0.0; // 麦克风获取的音量值
    private Dialog dialog;
    /**
     * Volatile because the timer thread reads it while the UI thread replaces it or sets it to
     * null; the timer copies it to a local before using it.
     */
    private volatile AudioRecorder mr;
    Button player;
    private boolean playState = false;
    private MediaPlayer mediaPlayer;
    PopupWindow mPopupWindowPermissionUsage;
    /**
     * Set to true only by a successful submit, or through confirmSubmitResult. It decides whether
     * pressing the tip dialog's button deletes the clip and closes the screen.
     */
    private boolean mSubmtResult = false;
    /**
     * A relative path. exsitVoiceFile, delVoiceFile, scanOldFile, Submit and the player resolve it
     * against getFilesDir(), and AudioRecorder receives it as it stands.
     */
    private String mAudioFilePath = "ixnozo/audio.amr";
    /**
     * True when a clip already exists at startup or a new one reached the minimum length; Submit
     * adds the file to the request only while this is true.
     */
    private boolean hasValidVoiceFile = false;
    EditText phoneText;
    TextView luyin_txt;
    TextView luyin_path;
    private SwitchView mSwitchWeChat;
    private LinearLayout mLayoutWeChat;

    public boolean isHasValidVoiceFile() {
        return hasValidVoiceFile;
    }

    public void setHasValidVoiceFile(boolean hasValidVoiceFile) {
        this.hasValidVoiceFile = hasValidVoiceFile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.appointmentteachervoice);

        mLayoutWeChat = (LinearLayout)findViewById(R.id.layoutWeChat);
        mSwitchWeChat = (SwitchView)findViewById(R.id.switchviewWeChat);
        buttonVoiceTip = (Button) findViewById(R.id.buttonVoiceTip);
        buttonTextTip = (Button) findViewById(R.id.buttonTextTip);
        buttonRecord = (Button) findViewById(R.id.buttonRecord);
        editMessage = (EditText)findViewById(R.id.message);
        phoneText = (EditText)findViewById(R.id.phone);

        setCustomTitle(R.string.appointteacher);
        // LoadSettings sets the WeChat row and switch, so it must run after mLayoutWeChat and
        // mSwitchWeChat have been looked up above.
        LoadSettings();

        initSubmit();
        initRecord();
        initAppointmentTypeSwitch();
        detectInput();

        // Without microphone permission the screen starts in text mode, so opening it does not
        // trigger a permission prompt. Voice mode, which would request the permission, is entered
        // only when the user asks for it.
        if (!PermissionUtils.hasSelfPermission(this, Manifest.permission.RECORD_AUDIO)) {
            switchMode(Define.AppointmentType.Text);
        } else {
            switchMode(Define.AppointmentType.Voice);
        }

        // Neither branch above creates a permission popup at startup, so this leaves
        // onRequestPermissionsResult nothing stale to dismiss.
        mPopupWindowPermissionUsage = null;
    }

    @Override
    public void onPause() {
        // Stops playback so the clip does not keep sounding after the screen leaves the
        // foreground. The form is then saved on every pause, whether or not it was submitted.
        if (null != mediaPlayer && true == mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        saveInfo();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Finishes any recording still in progress, which also restores the record button's
        // background, before the player is released.
        doStopRecord();
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Writes the form into the same preference keys that LoadSettings reads. The name taken from
     * the yourtitle field is stored under "appointment_contact", and setContact puts it back into
     * that field.
     */
    private void saveInfo() {
        String phone = getPhone();
        String name = getYourTitle();
        String contact = getYourMessage();
        getSharedPreferences("SETTINGInfos", MODE_PRIVATE);

        SharedPreferences infos = getSharedPreferences("SETTINGInfos", MODE_PRIVATE);
        infos.edit().putString("appointment_phone", phone).commit();
        infos.edit().putString("appointment_contact", name).commit();

        infos.edit().putString("APPOINTMENT_TEACHER_MESSAGE", contact).commit();


        // The WeChat flag is stored under the phone number itself, so each number keeps its own
        // flag. LoadSettings looks it up with whatever phone number was saved last.
        boolean isWePhone = mSwitchWeChat.getSwitchStatus();
        infos.edit().putBoolean(phone, isWePhone).commit();
    }

    /**
     * Text mode shows the button for switching to voice and the message box, and hides the record
     * button. Voice mode does the reverse, but only when microphone permission is already held.
     */
    protected void switchMode(Define.AppointmentType appointmentType) {
        if (Define.AppointmentType.Text == appointmentType) {
            buttonVoiceTip.setVisibility(View.VISIBLE);
            buttonTextTip.setVisibility(View.GONE);
            buttonRecord.setVisibility(View.GONE);

            editMessage.setVisibility(View.VISIBLE);
        } else if (Define.AppointmentType.Voice == appointmentType) {
            // Without permission this shows the usage popup and requests it with code 20, leaving
            // the layout unchanged. Case 20 of onRequestPermissionsResult applies the voice layout
            // if the user grants it.
            if (!PermissionUtils.hasSelfPermission(this, Manifest.permission.RECORD_AUDIO)) {
                String title = getResources().getString(R.string.permissionusagemictitle);
                String body = getResources().getString(R.string.permissionusagemicbody);
                mPopupWindowPermissionUsage = createPermissionUsageWindow(this, R.id.back, title, body);
                PermissionUtils.requestPermission(AppointmentTeacherVoiceActivity.this, new String[] {Manifest.permission.RECORD_AUDIO}, 20);
            } else {
                buttonVoiceTip.setVisibility(View.GONE);
                buttonTextTip.setVisibility(View.VISIBLE);
                buttonRecord.setVisibility(View.VISIBLE);

                editMessage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Connects the two tip buttons to switchMode: the voice tip switches to voice mode and the
     * text tip switches back to text.
     */
    protected void initSubmit() {
        buttonVoiceTip.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                switchMode(Define.AppointmentType.Voice);
            }
        });
        buttonTextTip.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                switchMode(Define.AppointmentType.Text);
            }
        });
    }

    /**
     * Connects the submit button. A request is sent only after CheckInputSetting passes, and the
     * soft keyboard is hidden first.
     */
    protected void initAppointmentTypeSwitch() {
        Button submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (true == CheckInputSetting()) {
                    CommonUtils.hideSoftInput(AppointmentTeacherVoiceActivity.this);
                    Submit();
                }
            }
        });
    }

    private void invalidateui() {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layoutphone);
        layout.invalidate();
    }
    /**
     * Every edit of the phone field re-runs the check below, so the WeChat row appears only while
     * the current text is accepted as a Chinese mobile number.
     */
    private void detectInput() {
        EditText phoneText = (EditText)findViewById(R.id.phone);
        phoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String phoneText = ((EditText)findViewById(R.id.phone)).getText().toString();
                SwitchView mSwitchWeChat = (SwitchView)findViewById(R.id.switchviewWeChat);

                if (true == Helper.isChineseMobileNumber(phoneText)) {
                    mLayoutWeChat.setVisibility(View.VISIBLE);
                }else{
                    mLayoutWeChat.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
    private String getPhone() {
        EditText txtPhone = ((EditText) findViewById(R.id.phone));
        return txtPhone.getText().toString();
    }

    private void setPhone(String phone) {
        if (null == phone) {
            return;
        }
        ((EditText) findViewById(R.id.phone)).setText(phone);
    }

    private void setContact(String contact) {
        ((EditText) findViewById(R.id.yourtitle)).setText(contact);
    }

    private void setMessage(String message) {
        ((EditText) findViewById(R.id.message)).setText(message);
    }

    private String getYourTitle() {
        EditText txtYourTitle = ((EditText) findViewById(R.id.yourtitle));
        return txtYourTitle.getText().toString();
    }

    /**
     * Returns an empty string when the intent has no extras. Bundle.getString returns null when
     * the extras lack "teacherCode", and that value goes into the request as it is.
     */
    private String getTeacherCode(){
        Bundle bd = this.getIntent().getExtras();
        String code = "";
        if (bd != null) {
            code = bd.getString("teacherCode");
        }
        return code;
    }
    /**
     * Defaults to true when the intent carries no extras; otherwise it returns the "fromHome"
     * extra, which Bundle.getBoolean reads as false when absent.
     */
    private Boolean ifFromHome(){
        Boolean isFromHome = false;
        Bundle bd = this.getIntent().getExtras();
        if (bd != null) {
            isFromHome = bd.getBoolean("fromHome");
        } else {
            isFromHome = true;
        }
        return  isFromHome;
    }

    private String getYourMessage() {
        EditText txtMessage = ((EditText) findViewById(R.id.message));
        return txtMessage.getText().toString();
    }
    /**
     * The phone is checked before the name, and only the first empty field gets a tip. The message
     * is not checked, so a request may go out with no text and no clip.
     */
    protected boolean CheckInputSetting() {
        String phone = getPhone();
        String name = getYourTitle();
        boolean  bValid = false;

        if (true == phone.equals("")) {
            String prompStr = getResources().getString(R.string.pleaseinputphone);
            showTip(prompStr);
        }
        else if (name.equals("")) {
            String prompStr = getResources().getString(R.string.pleaseinputwhatcalled);
            showTip(prompStr);
        } else {
            bValid = true;
        }

        return bValid;
    }
    @Override
    protected void showProgress(String message) {
        // A new ProgressView is created on each call and kept in m_pPregressView, so that both
        // request callbacks can dismiss it; cancelling it only writes a log line.
        m_pPregressView = new ProgressView(
                AppointmentTeacherVoiceActivity.this,
                message);
        m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {
            @Override
            public void onCancel(ProgressView dialog) {
                Log.i("progress", "cancel");
            }
        });
        m_pPregressView.show();
    }
    protected void Submit() {
        String urlPath = String.format("%s/http/MakeAnAppointmentWithTeacher?teacherteset=3", "https://www.tutoring.example");
        // Adds the parameters that appendCommonUrlPara supplies to the endpoint's fixed query
        // string.
        urlPath = appendCommonUrlPara(urlPath);

        HashMap<String, Object> hash = new HashMap<>();
        String phone = getPhone();
        String contact = getYourTitle();
        hash.put("code", getTeacherCode());
        hash.put("phone", phone);
        hash.put("contact", contact);
        hash.put("message", getYourMessage());
        // The switch state is sent as the string "1" for on and "0" for off.
        hash.put("MobileIsWeChat", mSwitchWeChat.getSwitchStatus()?"1" : "0");

        // A clip left over from an earlier session counts too, because initRecord sets this flag
        // whenever the file exists.
        if (true == hasValidVoiceFile) {
            File file = new File(MyApplication.getInstance().getFilesDir(), mAudioFilePath);
            hash.put("", file);// 上传的文件
        }

        // The progress view is shown before the request is sent, and both onSuccess and onFailure
        // dismiss it.
        showProgress(getResources().getString(R.string.submitting));

        HttpUtil.sendPost(urlPath, hash)
                .execute(new DataCallBack<String>(AppointmentTeacherVoiceActivity.this, String.class) {
                    @Override
                    public void onSuccess(String result) {
                        if (null != m_pPregressView) {
                            m_pPregressView.dismiss();
                        }

                        // The JSONObject constructor throws on text that is not JSON, and
                        // getString throws on an absent key. Either case shows the network-problem tip.
                        try {
                            JSONObject jObj = new JSONObject(result);
                            String resultId = jObj.getString("resultId");
                            String autoRegIdStr = jObj.optString("autoRegisterId");

                            // A resultId of "0" marks success. The form is saved and mSubmtResult
                            // is set, so the tip dialog's button later deletes the clip and closes
                            // the screen.
                            if ("0".equals(resultId)) {
                                AppointmentTeacherVoiceActivity.this.saveInfo();

                                mSubmtResult = true;
                                // optString returns an empty string when "autoRegisterId" is
                                // missing, so that case takes the ordinary resultDesc branch. A
                                // value of "1" logs in with the returned user type, name and
                                // password before the registration message is shown.
                                if ("1".equals(autoRegIdStr)) { // 成功自动注册
                                    String userTypeIdStr = jObj.getString("userTypeId");
                                    String name = jObj.getString("username");
                                    String pwd = jObj.getString("password");
                                    setLogined(userTypeIdStr, name, pwd);

                                    String autoRegDesc = jObj.getString("autoRegisterDesc");
                                    showTipDialog(AppointmentTeacherVoiceActivity.this, autoRegDesc);
                                } else {
                                    String resultDesc = jObj.getString("resultDesc");
                                    showTipDialog(AppointmentTeacherVoiceActivity.this, resultDesc);
                                }
                            } else {
                                // On any other resultId the server's description appears as a
                                // short toast at the top, and mSubmtResult stays unchanged so the
                                // user can edit the form and submit again.
                                String resultDesc = jObj.getString("resultDesc");
                                Toast toast = Toast.makeText(getApplicationContext(), resultDesc, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP, 0, 0);
                                toast.show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showErrorTipDialog(R.string.error_network_problem);
                        }
                    }

                    @Override
                    public void onFailure(String strMsg) {
                        // Beyond what the base callback does, this only closes the progress view;
                        // the form and any clip are left in place.
                        super.onFailure(strMsg);
                        if (null != m_pPregressView) {
                            m_pPregressView.dismiss();
                        }

                    }
                });
    }

    private boolean exsitVoiceFile() {
        File file = new File(MyApplication.getInstance().getFilesDir(), mAudioFilePath);
        return file.exists();
    }

    private void delVoiceFile() {
        File file = new File(MyApplication.getInstance().getFilesDir(), mAudioFilePath);
        if (true == file.exists()) {
            file.delete();
        }
    }

    @Override
    protected void onButtonOfTipDialogClicked(){
        // Acts only after a successful submit. In every other case the tip dialog closes and the
        // screen stays open.
        if (true == mSubmtResult) {
            delVoiceFile();
            finish();
        }
    }
    /**
     * Sets the flag before showing the dialog, so that onButtonOfTipDialogClicked sees the result
     * when the dialog's button is pressed.
     */
    protected void confirmSubmitResult(boolean result, String tipText) {
        mSubmtResult = result;
        super.showTipDialog(this, tipText);
    }
    /**
     * Missing keys come back as empty strings. With no saved phone the WeChat flag is not looked
     * up and stays false.
     */
    protected void LoadSettings() {
        SharedPreferences infos = getSharedPreferences("SETTINGInfos", MODE_PRIVATE);
        String contact = infos.getString("appointment_contact", "");
        String phone = infos.getString("appointment_phone", "");
        String message = infos.getString("APPOINTMENT_TEACHER_MESSAGE", "");

        boolean isWePhone = false;
        if(!"".equals(phone)) {
            isWePhone = infos.getBoolean(phone, false);
        }

        setPhone(phone);
        setContact(contact);
        setMessage(message);
        // LoadSettings runs before detectInput adds its watcher, so setPhone above does not re-run
        // the number check. The row's visibility comes only from the saved flag until the user
        // edits the phone.
        mLayoutWeChat.setVisibility(true == isWePhone?View.VISIBLE:View.GONE);
        mSwitchWeChat.setSwitchStatus(isWePhone);
    }
    @Override
    protected void showTip(String prompStr) {// 弹出提示
        Toast toast = Toast.makeText(this, prompStr, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // ----------------------------------------------------------------------------------
    private void setPlayerVisible(boolean isVisable) {
        // The guard covers calls made before initRecord has looked up the play button.
        if (null != player) {
            player.setVisibility(true == isVisable ? View.VISIBLE : View.GONE);
        }
    }

    protected void initRecord() {
        playState = false;
        mediaPlayer = null;
        player = (Button) findViewById(R.id.playbutton);
        // A clip that survives from an earlier session makes the play button visible at once and
        // marks the clip as ready to submit.
        boolean isVisable = exsitVoiceFile();
        setPlayerVisible(isVisable);
        setHasValidVoiceFile(isVisable);

        player.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Each playback starts with a fresh MediaPlayer after releasing the previous one.
                // prepare() is synchronous, so start() runs only on a loaded file. If any of the
                // three calls throws, the exception is logged and playState stays false.
                if (false == playState) {
                    if (null != mediaPlayer) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = new MediaPlayer();
                    String strFile = MyApplication.getInstance().getFilesDir() + "/" + mAudioFilePath;
                    try {
                        mediaPlayer.setDataSource(strFile);
                        mediaPlayer.prepare();
                        mediaPlayer.start();

                        player.setText(R.string.playing);

                        playState = true;

                        // The listener is set after start(), and it changes the label only while
                        // playState is still true. A user stop has already cleared the flag, so it
                        // does not overwrite the stop label.
                        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (playState == true) {
                                    player.setText(R.string.finishedpalying);
                                    playState = false;
                                }
                            }
                        });

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A second tap stops playback if it is still running. Either way, the flag
                    // clears so that the next tap creates a new player.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        playState = false;
                    } else {
                        playState = false;
                    }

                    player.setText(R.string.alreadyplaying);
                }
            }
        });

        // Only one of the two input styles is installed on buttonRecord for the lifetime of the
        // screen.
        if (1 == mRecordMode) {
            initRecordButtonByPressingMode();
        } else {
            initRecordButtonByClickedMode();
        }
    }

    /**
     * Pressing down starts a recording and lifting the finger stops it; a press is ignored while a
     * recording is already active.
     */
    private void initRecordButtonByPressingMode() {
        buttonRecord.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Button btnRecord = (Button)v ;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (RECODE_STATE != RECORD_ING) {
                            // Recording waits for READ_EXTERNAL_STORAGE. Without it, the usage
                            // popup is shown and request code 21 is sent, and no recording starts
                            // on this press.
                            if (!PermissionUtils.hasSelfPermission(AppointmentTeacherVoiceActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                String title = getResources().getString(R.string.permissionusagestoragetitle);
                                String body = getResources().getString(R.string.permissionusagestoragebody);
                                mPopupWindowPermissionUsage = createPermissionUsageWindow(AppointmentTeacherVoiceActivity.this, R.id.back, title, body);
                                PermissionUtils.requestPermission(AppointmentTeacherVoiceActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 21);
                                return false;
                            }

                            btnRecord.setBackgroundResource(R.color.record_button_pressed);

                            // Deletes the previous clip before a new one is recorded, so a failed
                            // or too-short attempt leaves no old audio behind to submit.
                            scanOldFile();
                            mr = new AudioRecorder(mAudioFilePath);
                            // The state is set before start() and before the timer thread begins,
                            // because that thread's loop runs only while the state is RECORD_ING.
                            RECODE_STATE = RECORD_ING;
                            showVoiceDialog();
                            try {
                                mr.start();
                            } catch (Exception e) {
                                // If the recorder cannot start, the state, the recorder and the
                                // dialog are reset, and no timer thread is started.
                                e.printStackTrace();
                                RECODE_STATE = RECORD_NO;
                                mr = null;
                                dialog.dismiss();
                                return false;
                            }
                            // 开始录音
                            recordThread();
                        }
                        break;
                    // Lifting the finger with no active recording only restores the button
                    // background inside doStopRecord.
                    case MotionEvent.ACTION_UP:
                        doStopRecord();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Shared by finger lift, the dialog's stop button and onDestroy. It restores the record
     * button's background on every call, but finishes a recording only when one is active.
     */
    private void doStopRecord() {
        buttonRecord.setBackgroundResource(R.drawable.recordbuttonstyle);

        // Setting RECODE_ED first ends the timer thread's loop at its next check. The timer reads
        // mr through a local copy, so setting mr to null below does not affect a sample already in
        // progress.
        if (RECODE_STATE == RECORD_ING) {
            RECODE_STATE = RECODE_ED;

            try {
                mr.stop();
                mr = null;
                voiceValue = 0.0;
            } catch (IOException e) {
                e.printStackTrace();
            } catch(Exception e) {}

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // The timer adds 0.2 every 200 ms, so a hold of about 2.8 s gives 14 ticks. With a
            // minimum of 3 seconds that clip would be deleted and the warning toast shown, and the
            // state goes back to RECORD_NO.
            if (recodeTime < Define.MM_VOICE_MIN_SECONDS) {
                delVoiceFile();
                showWarnToast();
                RECODE_STATE = RECORD_NO;
            } else {
                // A kept clip becomes submittable and playable, and the state stays RECODE_ED. The
                // prompt truncates the time, so 7.8 s is reported as 7.
                hasValidVoiceFile = true;
                String promptStr = String.format(getResources().getString(R.string.recordedcountsecondspleasesumbit), (int) recodeTime);
                showTip(promptStr);

                setPlayerVisible(true);
            }
        }
    }

    /**
     * The first tap starts recording and the next tap stops it, using the same minimum-length rule
     * and messages as doStopRecord.
     */
    private void initRecordButtonByClickedMode() {
        buttonRecord.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                    if (RECODE_STATE != RECORD_ING) {
                        scanOldFile();
                        mr = new AudioRecorder(mAudioFilePath);
                        RECODE_STATE = RECORD_ING;
                        showVoiceDialog();
                        try {
                            mr.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // 开始录音
                        recordThread();
                    } else if (RECODE_STATE == RECORD_ING) {
                        // Changing the state here also ends the timer loop before the recorder is
                        // stopped and the length is checked.
                        RECODE_STATE = RECODE_ED;

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        try {
                            mr.stop();
                            voiceValue = 0.0;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (recodeTime < Define.MM_VOICE_MIN_SECONDS) {
                            delVoiceFile();
                            showWarnToast();
                            RECODE_STATE = RECORD_NO;
                        } else {
                            hasValidVoiceFile = true;
                            String promptStr = String.format(getResources().getString(R.string.recordedcountsecondspleasesumbit), (int) recodeTime);
                            showTip(promptStr);

                            setPlayerVisible(true);
                        }
                    }
            }
        });
    }
    /**
     * Removes the clip file at the resolved path if it exists. It does the same work as
     * delVoiceFile and runs just before each new recorder is created.
     */
    void scanOldFile() {
        File file = new File(MyApplication.getInstance().getFilesDir(), mAudioFilePath);
        if (true == file.exists()) {
            file.delete();
        }
    }

    /**
     * A new dialog is built for each recording. Its image and time label are kept in fields, so
     * that setDialogImage can refresh them from imgHandle messages.
     */
    void showVoiceDialog() {
        dialog = new Dialog(this, R.style.DialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.record_dialog);
        dialog.setCancelable(true);
        // 语音图片显示
        dialog_img = (ImageView) dialog.findViewById(R.id.dialog_img);
        dialog_recordTime = (TextView) dialog.findViewById(R.id.recordtime);

        initStopRecordButton();

        dialog.show();
    }
    /**
     * Gives the dialog a stop control that ends the recording through doStopRecord in either input
     * mode.
     */
    void initStopRecordButton() {
        // 停止录音按钮
        TextView btn_cancel = (TextView) dialog.findViewById(R.id.stopbutton);
        btn_cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                doStopRecord();
            }
        });
    }
    /**
     * 录音时间太短时弹出的自定义Toast
     */
    void showWarnToast() {
        // Builds a centered toast in code, with an image above a line of text. The text is the
        // "atleastseconds" string filled in with the minimum recording length.
        Toast toast = new Toast(this);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(20, 20, 20, 20);

        // 定义一个ImageView
        ImageView imageView = new ImageView(this);
        // 表情
        imageView.setImageResource(R.drawable.voice_to_short);

        TextView mTv = new TextView(this);
        mTv.setText(String.format(getResources().getString(R.string.atleastseconds), Define.MM_VOICE_MIN_SECONDS));
        mTv.setTextSize(14);
        mTv.setTextColor(Color.WHITE);
        // 将ImageView和ToastView合并到Layout中
        linearLayout.addView(imageView);
        linearLayout.addView(mTv);
        linearLayout.setGravity(Gravity.CENTER);// 内容居中
        linearLayout.setBackgroundResource(R.drawable.record_bg);// 设置自定义toast的背景

        toast.setView(linearLayout);
        toast.setGravity(Gravity.CENTER, 0, 0);// 起点位置为中间
        toast.show();
    }

    /**
     * Starts a new timer thread for each recording. That thread exits on its own once the state
     * leaves RECORD_ING.
     */
    void recordThread() {
        recordThread = new Thread(ImgThread);
        recordThread.start();
    }

    // 录音线程
    private Runnable ImgThread = new Runnable() {
        // The count restarts at zero for each recording, so the time checks in the stop paths
        // measure only the current clip.
        public void run() {
            recodeTime = 0.0f;
            while (RECODE_STATE == RECORD_ING) {
                // A maximum of 0 means no limit. Once the limit is reached this branch does not
                // sleep, and it keeps posting message 0 until the UI thread changes the state. The
                // handler acts only on the first of these because it checks the state.
                if (recodeTime >= Define.MM_VOICE_MAX_SECONDS && Define.MM_VOICE_MAX_SECONDS != 0) {
                    imgHandle.sendEmptyMessage(0);
                } else {
                    try {
                        // Five ticks make one second. With a maximum of N seconds, the limit
                        // branch is reached after 5×N ticks.
                        Thread.sleep(200);
                        recodeTime += 0.2;
                        Log.i("song", "recodeTime" + recodeTime);
                        // The local copy keeps the null check and getAmplitude on the same object,
                        // even if the UI thread clears mr in between.
                        AudioRecorder recorder = mr;
                        if (RECODE_STATE == RECORD_ING && null != recorder) {
                            voiceValue = recorder.getAmplitude();
                            imgHandle.sendEmptyMessage(1);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };


    /**
     * Created on the UI thread while the activity is constructed, so handleMessage runs on the
     * main looper and can touch views. Message 0 means the maximum length was reached, and message
     * 1 means a new amplitude sample is ready.
     */
    Handler imgHandle = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The state check makes only the first of the repeated limit messages stop the
                    // recorder. It also ignores a limit message that arrives after the user has
                    // already stopped.
                    if (RECODE_STATE == RECORD_ING) {
                        RECODE_STATE = RECODE_ED;
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        try {
                            mr.stop();
                            voiceValue = 0.0;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (recodeTime < Define.MM_VOICE_MIN_SECONDS) {
                            delVoiceFile();
                            showWarnToast();
                            RECODE_STATE = RECORD_NO;
                        } else {
                            hasValidVoiceFile = true;
                            // The same minimum-length rule as doStopRecord applies, but a kept
                            // clip is reported with the prompt for exceeding the duration.
                            String promptStr = String.format(getResources().getString(R.string.recordurationexceedpleasesumbit), (int) recodeTime);
                            showTip(promptStr);

                            setPlayerVisible(true);
                        }
                    }
                    break;
                // Redraws the meter and the elapsed-time label from the latest sample.
                case 1:
                    setDialogImage();
                    break;
            }
        }
    };

    /**
     * 根据voiceValue的不同切换话筒大小
     */
    void setDialogImage() {
        // The level bands double from 200 up to 3200 and then widen in uneven steps up to 28000.
        // For example, a sample of 1000 falls in the band from 800 to 1600 and shows
        // record_animate_04.
        if (voiceValue < 200.0) {
            dialog_img.setImageResource(R.drawable.record_animate_01);
        } else if (voiceValue >= 200.0 && voiceValue < 400) {
            dialog_img.setImageResource(R.drawable.record_animate_02);
        } else if (voiceValue >= 400.0 && voiceValue < 800) {
            dialog_img.setImageResource(R.drawable.record_animate_03);
        } else if (voiceValue >= 800.0 && voiceValue < 1600) {
            dialog_img.setImageResource(R.drawable.record_animate_04);
        } else if (voiceValue >= 1600.0 && voiceValue < 3200) {
            dialog_img.setImageResource(R.drawable.record_animate_05);
        } else if (voiceValue >= 3200.0 && voiceValue < 5000) {
            dialog_img.setImageResource(R.drawable.record_animate_06);
        } else if (voiceValue >= 5000.0 && voiceValue < 7000) {
            dialog_img.setImageResource(R.drawable.record_animate_07);
        } else if (voiceValue >= 7000.0 && voiceValue < 10000.0) {
            dialog_img.setImageResource(R.drawable.record_animate_08);
        } else if (voiceValue >= 10000.0 && voiceValue < 14000.0) {
            dialog_img.setImageResource(R.drawable.record_animate_09);
        } else if (voiceValue >= 14000.0 && voiceValue < 17000.0) {
            dialog_img.setImageResource(R.drawable.record_animate_10);
        } else if (voiceValue >= 17000.0 && voiceValue < 20000.0) {
            dialog_img.setImageResource(R.drawable.record_animate_11);
        } else if (voiceValue >= 20000.0 && voiceValue < 24000.0) {
            dialog_img.setImageResource(R.drawable.record_animate_12);
        } else if (voiceValue >= 24000.0 && voiceValue < 28000.0) {
            dialog_img.setImageResource(R.drawable.record_animate_13);
        } else if (voiceValue >= 28000.0) {
            dialog_img.setImageResource(R.drawable.record_animate_14);
        }

        // Shows whole elapsed seconds against the maximum, so 4.6 s is displayed as 4.
        String recordingText = String.format(getResources().getString(R.string.alreadymax), (int) recodeTime, Define.MM_VOICE_MAX_SECONDS);
        dialog_recordTime.setText(recordingText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The usage popup is dismissed for every request code before the result is handled.
        if (mPopupWindowPermissionUsage != null) {
            mPopupWindowPermissionUsage.dismiss();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A cancelled request comes back with empty arrays, so neither case reads index 0 in that
        // situation.
        if (grantResults != null && grantResults.length > 0 && permissions != null && permissions.length > 0) {
            switch (requestCode) {
                case 20: {
                    // Only one permission is requested at a time, so index 0 is its result.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        buttonVoiceTip.setVisibility(View.GONE);
                        buttonTextTip.setVisibility(View.VISIBLE);
                        buttonRecord.setVisibility(View.VISIBLE);

                        editMessage.setVisibility(View.GONE);
                    } else {
                        // After a denial, a false result here means the system will not show the
                        // prompt again. That case gets the message telling the user to grant the
                        // permission elsewhere.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                            Toast.makeText(this, getString(R.string.grantmicpermission), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, getString(R.string.refuse_grantmicpermission), Toast.LENGTH_SHORT).show();
                        }
                    }
                } break;

                case 21: {
                    String permissionStr = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    // A grant does nothing here, so the user presses the record button again to
                    // start. Both kinds of denial show the same storage tip.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionStr)) {
                            //已禁止，不再询问
                            Toast.makeText(this, getString(R.string.space_permission_tips), Toast.LENGTH_SHORT).show();
                        } else {
                            //被禁止，继续询问
                            Toast.makeText(this, getString(R.string.space_permission_tips), Toast.LENGTH_SHORT).show();
                        }
                    }
                } break;

                default:
                    break;
            }
        }
    }

    /**
     * Empty, so this screen takes no action when a positive dialog button is pressed.
     */
    @Override
    protected void onPositiveButtonClicked(int i) {}
}
