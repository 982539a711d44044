package com.ixnozo.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixnozo.Activity.MyApplication;
import com.tencent.android.tpush.XGPushManager;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: text checks, the common URL parameters, push on/off,
 * dialling and the web page addresses built from Define.
 */
public class Helper {

    private static final String SETTING_INFOS = "SETTINGInfos";
    private static final String KEY_HAS_RUN = "hasRun";

    /**
     * null and the literal "null" (a JSON null read with getString) become "", any other text is
     * returned as it is.
     */
    public static String checkStringNull(String str) {
        if (str == null || str.equals("null")) {
            return "";
        }
        return str;
    }

    /**
     * Appends the current city (SETTINGInfos cityId, "0" when none is chosen) and the terminal
     * type, with "?" or "&" depending on whether the url already holds a query.
     */
    public static String appendCommonUrlPara(String url, Context context) {
        String cityId = context.getSharedPreferences(SETTING_INFOS, Context.MODE_PRIVATE).getString("cityId", "0");
        String flag = url.contains("?") ? "&" : "?";
        return url + flag + "cityId=" + Uri.encode(cityId) + "&terminateType=" + Define.TERMINATE_TYPE;
    }

    /**
     * Accept-Language value of the default locale, such as "zh-CN".
     */
    public static String getLanguageEnv() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (country == null || country.length() == 0) {
            return language;
        }
        return language + "-" + country;
    }

    /**
     * Registers this device for push; the token reaches MessageReceiver.onRegisterResult.
     */
    public static void startPush(Context context) {
        XGPushManager.registerPush(context);
    }

    public static void stopPush(Context context) {
        XGPushManager.unregisterPush(context);
    }

    /**
     * The user mode saved from the web page (Define.EnumUserModeId); none saved yet counts as
     * Guest (0).
     */
    public static int getUserModeId(Context context) {
        int modeId = Share.getIntByKey(context, "usermode");
        if (modeId == -1) {
            return Define.EnumUserModeId.Guest.getCode();
        }
        return modeId;
    }

    /**
     * true on the first call after installation only; the run is recorded at once.
     */
    public static boolean firstRun(Context context) {
        boolean hasRun = Share.getBooleanByKey(context, KEY_HAS_RUN);
        if (!hasRun) {
            Share.saveBooleanByKey(context, KEY_HAS_RUN, true);
        }
        return !hasRun;
    }

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    public static void dial(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getInstance().startActivity(intent);
    }

    /**
     * Opens the SMS screen for the number (may be empty) with the body filled in.
     */
    public static void goSendSms(String tel, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + tel));
        intent.putExtra("sms_body", body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getInstance().startActivity(intent);
    }

    /**
     * Sizes a list placed inside a scroll view to the full height of its rows and dividers, so it
     * does not scroll by itself. Call it after the adapter is set.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int dividers = count > 0 ? listView.getDividerHeight() * (count - 1) : 0;
        params.height = totalHeight + dividers;
        listView.setLayoutParams(params);
    }

    /**
     * "true" (any case) and "1" are true, anything else false.
     */
    public static boolean getBoolean(String value) {
        if (value == null) {
            return false;
        }
        value = value.trim();
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    private static final Pattern PHONE_NUMBER = Pattern.compile("^1\\d{10}$");
    private static final Pattern CHINESE_MOBILE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * An 11-digit number starting with 1, the form of a mobile login name.
     */
    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE_NUMBER.matcher(text.trim()).matches();
    }

    /**
     * A mainland mobile number: 11 digits, "1" then 3-9.
     */
    public static boolean isChineseMobileNumber(String text) {
        return text != null && CHINESE_MOBILE_NUMBER.matcher(text.trim()).matches();
    }

    public static String getServiceAgreement(Context context) {
        return String.format(Define.URL_SERVICEAGREEMENT, Define.HOST);
    }

    public static String getPrivacyAgreement(Context context) {
        return String.format(Define.URL_PRIVACYAGREEMENT, Define.HOST);
    }

    public static String getloingBySms(Context context) {
        return String.format(Define.URL_LOINGBYSMS, Define.HOST);
    }

    public static String getMyUrl(Context context) {
        return String.format(Define.URL_MY, Define.HOST);
    }

    public static String getModifyResumeUrl(Context context) {
        return String.format(Define.URL_MODIFYRESUME, Define.HOST);
    }

    public static String getVoucherUrl(Context context) {
        return String.format(Define.URL_VOUCHER, Define.HOST);
    }

    public static String getPushUrl(Context context) {
        return String.format(Define.URL_PUSH, Define.HOST);
    }

    public static String getUserModeUrl(Context context) {
        return String.format(Define.URL_USERMODE, Define.HOST);
    }

    public static String getDiscoveryUrl(Context context) {
        return String.format(Define.URL_DISCOVERY, Define.HOST);
    }

    public static String getMyBillUrl(Context context) {
        return String.format(Define.URL_MYBILL, Define.HOST);
    }

    public static String getPushMessage(Context context) {
        return String.format(Define.URL_PUSHMESSAGE, Define.HOST);
    }

    public static String getWallet(Context context) {
        return String.format(Define.URL_WALLET, Define.HOST);
    }

    public static String getContactUsUrl(Context context) {
        return String.format(Define.URL_CONTACTUS, Define.HOST);
    }

    public static String getAgreementUrl(Context context) {
        return String.format(Define.URL_AGREEMENT, Define.HOST);
    }

    public static String getSubjectUrl(Context context) {
        return String.format(Define.URL_SUBJECT, Define.HOST);
    }

    public static String getStudentLessonRecordUrl(Context context) {
        return String.format(Define.URL_STUDENT_LESSONRECORD, Define.HOST);
    }

    public static String getTeacherLessonRecordUrl(Context context) {
        return String.format(Define.URL_TEACHER_LESSONRECORD, Define.HOST);
    }

    public static String getAdminLessonRecordUrl(Context context) {
        return String.format(Define.URL_ADMIN_LESSONRECORD, Define.HOST);
    }

    public static String getRegisterUrl(Context context) {
        return String.format(Define.URL_REGISTER, Define.HOST);
    }

    /**
     * Admin page with a teacher's contact numbers.
     */
    public static String getViewTeacherContactInfoUrl(Context context, String teacherCode) {
        return String.format(Define.URL_ViewTeacherContactInfoUrl, Define.HOST, teacherCode);
    }

    /**
     * Admin page that turns an appointment into a student order.
     */
    public static String getMakeOrderUrl(Context context, int appointmentId) {
        return String.format(Locale.US, Define.URL_MAKE_ORDER, Define.HOST, appointmentId);
    }

    /**
     * Map page around a "lat,lon" position.
     */
    public static String getMap(Context context, String bLatLon) {
        return String.format(Define.URL_MAP, Define.HOST, bLatLon);
    }
}
