package com.ixnozo.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixnozo.Activity.CallActivity;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.SplashActivity;
import com.ixnozo.Activity.StudentDetailsActivity;
import com.ixnozo.common.Define;
import com.ixnozo.po.XGNotification;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义消息接收器
 * <p>
 * 如果需要直接弹出Toast消息, 则在该类中增加Toast逻辑即可
 */

public class MessageReceiver extends XGPushBaseReceiver {
    public static final String LogTag = "TPushReceiver";
    /**
     * One Intent per receiver instance, with no extras. Every shown notification broadcasts this
     * same action.
     */
    private Intent intent = new Intent(
			"com.qq.xgdemo.activity.UPDATE_LISTVIEW");

    /**
     * 注册结果
     *
     * @param context  上下文
     * @param errorCode 错误码
     */
    @Override
    public void onRegisterResult(Context context, int errorCode,
                                 XGPushRegisterResult registerResult) {



        // Both arguments are used below, so either being null ends the callback silently.
        if (context == null || registerResult == null) {
            return;
        }
        String text = "";
        // errorCode 0 means success, and only then is the token bound to the application. A failed
        // registration binds nothing and only logs.
        if (errorCode == 0) {
            text = "" + registerResult;
			String token = registerResult.getToken();
			MyApplication application = MyApplication.getInstance();
			application.bindXinGe(token);
        } else {
            text = "" + registerResult + errorCode;
        }



        Log.d(LogTag, text);
        show(context, text);
    }

    /**
     * 反注册结果
     *
     * @param context  上下文
     * @param errorCode 错误码
     */
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "";
        } else {
            text = "" + errorCode;
        }
        Log.d(LogTag, text);
        show(context, text);
    }

    /**
     * 设置标签结果
     *
     * @param context  上下文
     * @param errorCode 错误码
     * @param tagName   标签名
     */
    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"";
        } else {
            text = "\"" + tagName + "\"" + errorCode;
        }
        Log.d(LogTag, text);
        show(context, text);
    }

    /**
     * 删除标签结果
     *
     * @param context  上下文
     * @param errorCode 错误码
     * @param tagName   标签名
     */
    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"";
        } else {
            text = "\"" + tagName + "\"" + errorCode;
        }
        Log.d(LogTag, text);
        show(context, text);
    }

    /**
     * 消息处理
     *
     * @param context 上下文
     * @param message 消息
     */
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        String text = "" + message.toString();



        // "" and 0 mean "not given", and both must change before any action below runs. getString
        // returns a string or throws, so phone is never null when compared.
        String phone = "";
        int businessType = 0;
        String customContent = message.getCustomContent();
        if (customContent != null && customContent.length() != 0) {
            try {
                // businessType is read before phone. A payload with businessType but no phone
                // keeps the type, phone stays "" and the check below skips it. A missing or
                // non-integer businessType aborts both reads and leaves the type at 0.
                JSONObject obj = new JSONObject(customContent);
                if (!obj.isNull("key")) {
                    String value = obj.getString("key");
                    Log.d(LogTag, "get custom value:" + value);
                }

                //业务类型
                businessType = obj.getInt("businessType");
                //拨打电话
                phone = obj.getString("phone");



            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //业务类型不为0且有电话号码时处理
        if(businessType != 0 && !phone.equals("")){
        	//提醒预约、新生订单不处理
			if(Define.PushBusinessType.Appointment.getCode() != businessType &&
				Define.PushBusinessType.NewStudentOrder.getCode() != businessType){
				//提醒
				if(Define.PushBusinessType.Remind.getCode() == businessType){
					//修改主页提醒、我的中的提示
					MyApplication application = MyApplication.getInstance();
					// Remind only raises the unread flag and Call opens the call screen.
					// Appointment, NewStudentOrder and any other code do nothing.
					application.setHasUnreadMessage(true);
				}else if(Define.PushBusinessType.Call.getCode() == businessType){
					startCallActivity(context, phone);
				}
			}
        }
        Log.d(LogTag, text);
        show(context, text);
    }
    private void startCallActivity(Context context,String phone){
    	Intent mIntent = new Intent();
    	mIntent.setClass(context, CallActivity.class);
		// A receiver context is not an Activity, so without a new-task flag startActivity throws.
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mIntent.putExtra("phone", phone);
		context.startActivity(mIntent);

		//打开通话界面
    }



    /**
     * 通知被展示
     *
     * @param context  上下文
     * @param notifyishowedresult 对应的通知推送的具体内容
     */
    @Override
    public void onNotifactionShowedResult(Context context,
                                          XGPushShowedResult notifyishowedresult) {
    	

		if (context == null || notifyishowedresult == null) {
			return;
		}
		XGNotification XGNotification = new XGNotification();
		XGNotification.setMsg_id(notifyishowedresult.getMsgId());
		XGNotification.setTitle(notifyishowedresult.getTitle());
		XGNotification.setContent(notifyishowedresult.getContent());
		XGNotification.setNotificationActionType(notifyishowedresult.getNotificationActionType());
		XGNotification.setActivity(notifyishowedresult.getActivity());
		// Uses the default locale and time zone. The pattern always yields 19 characters, date and
		// time separated by one space.
		XGNotification.setUpdate_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(Calendar.getInstance().getTime()));

		// Sent only after both null checks pass, once per shown notification.
		context.sendBroadcast(intent);
		String text = "";
        text = notifyishowedresult.toString();
    	show(context, text);
    }

    /**
     * 通知被点击的回调
     *
     * @param context  上下文
     * @param message 点击的消息
     */
    @Override
    public void onNotifactionClickedResult(Context context,
                                           XGPushClickedResult message) {
        if (context == null || message == null) {
            return;
        }
        String text = "";


		int businessType = 0;
		String customContent = message.getCustomContent();
		String phone = "";
		String studentCode = "";
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					Log.d(LogTag, "get custom value:" + value);
				}

				//业务类型
				businessType = obj.getInt("businessType");
				// phone and studentCode are optional here, so if either is absent it stays ""
				// instead of throwing. Only a missing businessType ends parsing early, and then
				// all three keep their defaults.
				if( !obj.isNull("phone")){
					phone = obj.getString("phone");
				}
				if( !obj.isNull("studentCode")){
					studentCode = obj.getString("studentCode");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

        // Any other action type leaves text empty, but it is still logged and the notify-bar
        // handler still runs.
        if (message.getActionType() == XGPushClickedResult.NOTIFACTION_CLICKED_TYPE) {
        	//view action
            text = "\u0368" + message;
        } else if(message.getActionType() == XGPushClickedResult.NOTIFACTION_DELETED_TYPE){
        	//delete action
        	text = "" +  message;
        }
        Log.d(LogTag, text);
        show(context, text);
		startAcrivityOnClickNotifyBar(message,context,businessType,studentCode,phone);
    }

	private void startAcrivityOnClickNotifyBar(XGPushClickedResult message,Context context,int businessType,String studentCode,String phone){
		if(businessType != 0){
			if(Define.PushBusinessType.Appointment.getCode() != businessType &&
				Define.PushBusinessType.NewStudentOrder.getCode() != businessType){
				Define.PushBusinessType.Remind.getCode();
			}else if(!studentCode.equals("")){
				openStudentOrderDetails(context, studentCode);
			}else{
				openStudentOrderList(context, businessType);
			}
		}
	}

	//打开我的订单->新生订单列表页面
	private void openStudentOrderList(Context context, int businessType){
		Bundle bundle = new Bundle();
		bundle.putBoolean("fromPush", true);
		bundle.putInt("businessType", businessType);

		MyApplication application = MyApplication.getInstance();
		// The bundle is stored on the application before the launch, so fromPush and businessType
		// are already set when SplashActivity starts.
		application.setBundle(bundle);

		Intent launch = new Intent();
		// Needed because the context here is a receiver, not an Activity.
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch.setClass(context, SplashActivity.class);
		context.startActivity(launch);
	}

	//打开学生详情页面
	private void openStudentOrderDetails(Context context, String studentCode){
		Bundle bundle = new Bundle();
		bundle.putBoolean("fromPush", true);
		bundle.putString("studentCode", studentCode);

		MyApplication application = MyApplication.getInstance();
		// The intent carries no extras, so studentCode reaches the screen only through the
		// application bundle.
		application.setBundle(bundle);

		Intent launch = new Intent();
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch.setClass(context, StudentDetailsActivity.class);
		context.startActivity(launch);
	}

	private void show(Context context, String text) {
	}

}
