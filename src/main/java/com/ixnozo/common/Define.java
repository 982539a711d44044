/*
 * Holds app-wide constants: number-coded enums for commands, menus, payment, sharing, push and
 * user modes, plus preference and cache key strings, page URLs, format templates that take a host,
 * and two helpers that read the installed version from PackageManager. Each enum built with a
 * number keeps it in a private field set only by its constructor and returns it from getCode, so
 * callers get the declared number rather than the ordinal. The only mutable state is two non-final
 * static ints, and the helpers need a Context but keep nothing between calls.
 */
package com.ixnozo.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;

public class Define {

    /**
     * Codes are explicit and non-contiguous (3, 4, 12 … 105), so getCode and ordinal() disagree;
     * for example, BindWechat has ordinal 0 but code 3. Reordering the constants therefore leaves
     * every code unchanged, but a new constant needs a number not already used.
     */
    public enum Command{
        BindWechat(3),

        LoginByWeChat(4),

        DownloadTeacherInfo(12),

        DownloadStudentInfo(13),

        SetRadius(17),

        PayByAli(19),
        PayByWeChat(23),
        LoginByQQ(29),
        PayBybalance(30),
        GetBalance(31),
        BindQQ(32),

        /**
         * 获取第三方信息(获取绑定微信和绑定QQ状态)
         */
        ThirdPartyAccountInfo(33),

        AliyunPhoneNumberAuth(37),

        GetMobile(38),

        /**
         * 无痛一键登录
         */
        LoginByOneKey(39),

        /**
         * 电话来电
         */
        CallIncoming(104),

        CloseAccount(105),

        /**
         * The lone semicolon ends the constant list so the field and constructor can follow, and
         * new constants can be added above it without touching any other line.
         */
        ;

        /**
         * Assigned only by the enum constructor, so each constant's code is fixed for the life of
         * the process.
         */
        private int code;

        Command(int code) {
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * Codes start at 1, so each is ordinal + 1; a lookup by code must compare getCode rather than
     * index values() directly.
     */
    public enum TestAction {
        HeartBeat(1),//心跳
        RestartService(2),//重启服务
        ;

        private int code;
        TestAction(int code) {
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * Bill and Recharge map to 1 and 2, so a received code of 0 or 3 matches no constant, and a
     * lookup that loops over values() will find nothing.
     */
    public enum EnumPayBusinessType {
        Bill(1),//账单
        Recharge(2),//充值
        ;

        private int code;
        EnumPayBusinessType(int code) {
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * Balance has code 3. This is a different type from Command.PayBybalance (30), even though the
     * two names overlap.
     */
    public enum EnumThirdPartyPay{
        Alipay(1),
        WeChat(2),
        Balance(3),
        ;

        private int code;

        EnumThirdPartyPay(int code) {
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * The codes skip 1, 17 and 23 to 33, so they cannot index values(); for example, Location is
     * ordinal 15 but code 18, and UserMode is ordinal 21 but code 35.
     */
    public enum MyMenuIndex{
        FavoriteTeacherList(2),
        ToBePaidList(3),
        SetTutorTime(4),
        TryTeachingList(5),
        AppointmentListToTeacher(6),
        Push(7),
        DownloadMarketing(8),
        OtherFeature(9),
        ModifyResume(10),
        TutorShow(11),
        StudentTutorHistory2(12),
        Message(13),
        BindThirdParty(14),
        Voucher(15),
        Discovery(16),
        Location(18),
        Prepaid(19),
        Mybill(20),
        Specialsetting(21),
        More(22),

        GetBaseCity(34),
        UserMode(35),

        ;

        private int code;

        MyMenuIndex(int code) {
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * The codes run 1 to 11 without gaps, each equal to ordinal + 1; Logout is ordinal 10, code
     * 11. CloseAccount here (10) is a separate constant from Command.CloseAccount (105).
     */
    public enum OtherMenuIndex{
        ReviewHistory(1),
        Setting(2),
        ContactUs(3),
        Update(4),
        About(5),
        Feedback(6),
        SelectCity(7),
        Agreement(8),
        Recommend(9),
        CloseAccount(10),
        Logout(11),
        ;

        private int code;

        OtherMenuIndex(int code) {
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * NoReviewed (3) is declared before NotBeTeacher (2), so compareTo and values() follow
     * declaration order, which is the reverse of numeric order.
     */
    public enum TeacherStatus{
        NoReviewed(3),
        NotBeTeacher(2),
        ;

        private int code;

        TeacherStatus(int code) {
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * The codes 1 to 6 follow declaration order, so sorting by code and by ordinal give the same
     * sequence.
     */
    public enum ShareItem{
        Moments(1),
        WeChat(2),
        QQ(3),
        Qzone(4),
        Weibo(5),
        CopyLink(6),
        ;

        private int code;

        ShareItem(int code) {
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * Call has code 4. It is a different type and number from Command.CallIncoming (104).
     */
    public enum PushBusinessType{
        /**
         * 预约
         */
        Appointment(1),

        /**
         * 学生订单
         */
        NewStudentOrder(2),

        /**
         * 即将到来的课程提醒
         */
        Remind(3),

        /**
         * 电话来电
         */
        Call(4),
        ;

        private int code;

        PushBusinessType(int code) {
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * Codes 1 to 3 follow declaration order; the constant names are used as written.
     */
    public enum MeduimType{
        Photo(1),
        Audio(2),
        Vidoe(3),
        ;

        private int code;

        MeduimType(int code) {
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * This enum has no numeric code, so only name() and ordinal() identify a constant; reordering
     * changes ordinal() and the order of values().
     */
    public static enum LoadType {
        Init, PULL_TO_REFRESH, PULL_TO_LOADMORE
    }

    /**
     * Like LoadType, this enum has no code. The semicolon after the closing brace is an empty
     * member declaration and has no effect.
     */
    public enum AppointmentType{
        Text, Voice
    };

    /**
     * The codes are not in declaration order (5, 9, 3), so sorting by getCode puts
     * TotalSuccessCount first while values() puts Distance first.
     */
    public static enum TeacherOrderBy{
        Distance(5),
        RecentSuccessCount(9),
        TotalSuccessCount(3),
        ;

        private int code;
        public int getCode(){
            return code;
        }
        TeacherOrderBy(int code){
            this.code = code;
        }
    }

    /**
     * Nothing has code 0 and ordinal 0, and the others match their ordinals too (Share 1, Login
     * 2).
     */
    public enum ThirdPartyAction{

        Nothing(0),

        Share(1),

        Login(2),

        ;
        private int code;

        ThirdPartyAction(int code) {
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * Codes 1 to 8 are contiguous, then jump to 100 and 101, so a code of 9 to 99 matches no
     * constant.
     */
    public static enum EnumMarketType {
        Tencent(1),
        ThreeSixZero(2),
        HuaWei(3),
        XiaoMi(4),
        Google(5),
        Baidu(6),
        Oppo(7),
        Vivo(8),
        OfficalSite(100),
        Dev(101),
        ;

        private int code;
        public int getCode(){
            return code;
        }
        EnumMarketType(int code){
            this.code = code;
        }
    }

    /**
     * The codes 0 to 4 equal each ordinal, which is the only enum here besides ThirdPartyAction
     * where the two agree for every constant.
     */
    public enum SubCommand{
        Init(0),
        Add(1),
        Delete(2),
        Update(3),
        List(4),
        ;

        private int code;

        SubCommand(int code) {
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * The single constant has code 7, so code 7 is the only value that maps back to this type.
     */
    public static enum EnumSmsVerificationCodeType {
        LoginMixed(7),
        ;

        private int code;

        EnumSmsVerificationCodeType(int code){
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * Student (1) and Teacher (2) have the same numbers as USERTYPE_STUDENT and USERTYPE_TEACHER
     * below, so the two can be compared as plain ints.
     */
    public static enum EnumUserModeId {
        Guest(0),
        Student(1),
        Teacher(2),
        ;

        private int code;

        EnumUserModeId(int code){
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * Holds one constant, Feed, with code 2.
     */
    public static enum EnumItemType {
        Feed(2),
        ;

        private int code;

        EnumItemType(int code){
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    /**
     * Log tag used by getVerCode and getVerName when the package lookup fails.
     */
    private static final String TAG = "Config";

    /**
     * The share constants below are built from HOST. Because they are compile-time constant
     * expressions, javac inlines them into the classes that use them, so changing HOST requires
     * recompiling those classes.
     */
    public static final String HOST = "https://www.tutoring.example";
    public static final String DEFAULT_SHARE_TITLE = "";
    public static final String DEFAULT_SHARE_TARGET_URL = HOST;
    public static final String DEFAULT_SHARE_LOGO = HOST + "/logo/share.png";
    public static final String DEFAULT_SHARE_CONTENT = HOST;
    public static final String DEFAULT_SHARE_STUDENT_DETAILS_CONTENT = HOST;

    public static final String Extra_UseLocalCityId = "useLocalCityId";

    public static final String DEFAULT_CITY_ID = "255";
    /**
     * Maximum count, stored as an int limit; it has the same value as MAX_COUNT_CITY_HISTORY, but
     * the two are separate fields.
     */
    public static final int CACHE_RECENT_CONDITION_MAX = 10;
    public static final String CACHE_RECENT_CONDITIONLIST_SEPTOKEN = "____&&&____";
    public static final int SEARCH_SUBJECTCATEGORY = 1;

    /**
     * Same string as the literal package name used in getVerCode and getVerName; changing one does
     * not change the other.
     */
    public static final String PACKAGE_NAME = "com.ixnozo.Activity";
    public static final String SYS_PACKAGE = "com.ixnozo";

    public static final String APP_DIR = "ixnozo";

    public static final int DEVICE_TYPE = 3;

    /** 终端类型:Android(4) */
    public static final int TERMINATE_TYPE = 4;

    public static final String INSERT_NO_PREFERENCE = "InsertNoPreference";

    public static final String SECURITY_CODE = "SECURITY_CODE";

    /**
     * 20 × 60 × 1000 = 1,200,000, which is twenty minutes when read as milliseconds.
     */
    public static final int LOCATION_SCAN_INTERVAL = 20 * 60 * 1000;

    public static final int MAP_ZOOM = 14;

    public static final int VIBRATE_ACCELERATION = 15;

    // 缓存
    public static final String CACHE_POSITION_LIST = "PositionList";
    public static final String CACHE_CITY_LIST = "CityList";
    public static final String CACHE_SUBJECT_LIST = "SubjectList";
    public static final String CACHE_SUBJECT_CATETORY_LIST = "SubjectCategoryList";
    public static final String CACHE_DISTRICT_LIST = "DistrictList";
    public static final String CACHE_RECENT_CITY_LIST = "RecentCityList";
    public static final String CACHE_TEACHER_LIST = "TeacherList";
    public static final String CACHE_STUDENT_LIST = "StudentList";
    public static final String CACHE_FAVORITE_LIST = "FavoriteList";
    public static final String CACHE_RECENT_CONDITIONLIST = "RecentCondtionList";
    public static final String CACHE_PENDING_FEEDBACK_CONTENT = "PendingFeedbackContent";
    public static final String CACHE_ABOUT = "About";
    public static final String CACHE_SEARCH = "Search";
    public static final String CACHE_STUDETN = "Student";
    public static final String CACHE_MY_PAY = "CacheMyPay";
    public static final String CACHE_MY_TRY_TEACHING = "CacheMyTryTeaching";
    public static final String CACHE_APPOINTMENT_LIST_TO_TEACHER = "CacheAppointmentListToTeacher";
    public static final String CACHE_NEARBY_TEACHER_LIST = "NearbyTeacherList";

    public static final String CACHE_CONTACT_US = "ContactUs";
    public static final String SAVE_USERTYPE = "SaveUserType";
    public static final String USERTYPEID = "UserTypeId";

    /**
     * Key string; the numeric user types follow.
     */
    public static final String USERTYPE = "usertype";
    /**
     * The values 1, 2, 4, 32 and 256 are distinct powers of two, so they can be OR-ed and tested
     * as bit flags; for example, 1 | 2 = 3 sets both student and teacher.
     */
    public static final int USERTYPE_STUDENT = 1;
    public static final int USERTYPE_TEACHER = 2;
    public static final int USERTYPE_ADMIN = 4;

    public static final int USERTYPE_SALES = 32;
    public static final int USERTYPE_FOLLOWUP = 256;

    // 版本更新
    public static final String UPDATE_SAVENAME = "IxnoZo.apk";
    public static final String UPDATE_URL = "update_url";
    public static final String UPDATE_DIRECTLY_DOWNLOAD = "update_directDownLoad";
    public static final String UPDATE_BACK_FROM_SELECT_CITY = "update_back_from_select_city";
    // 找回密码页、注册页
    public static final String GET_PASSWORD_URL = HOST + "/m/getpassword";
    public static final String REGISTER_URL = HOST + "/m/register";

    // 针对一些特殊设置
    public static final String SPECIALLY_SETTING = "Specially_Setting";

    //受邀
    public static final String RECOMMEND = "RECOMMEND";
    //是否已经提交过受邀
    public static final String RECOMMEND_SET_ALREADY = "RECOMMEND_SET_ALREADY";

    //来电监控
    public static final String INCOMING_CALL_MONITORING = "Incoming_Call_Monitoring";
    //来电监听弹窗显示
    public static final String INCOMING_CALL_POPUP_SHOW = "Incoming_Call_Popup_Show";

    public static final String AGREEMENT = "agreement";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String PASSWORDOFMD5 = "passwordofmd5";
    public static final String PARTNER_ID = "PARTNER_ID";
    public static final String LOGINED = "logined";
    public static final String USERMODE = "usermode";
    public static final String USERCITY = "usercity";
    public static final String SESSIONKEY = "sessionkey";
    public static final String WECHATCODE = "wechatcode";

    /**
     * These templates are for String.format: the first %s takes a host such as HOST, which has no
     * trailing slash, matching the leading "/" of each path.
     */
    public static final String URL_REGISTER = "%s/m/Register?container=1";
    public static final String URL_SETREGISTERTYPE = "%s/m/SetUserType?container=1";
    public static final String URL_MAKE_ORDER = "%s/m/admin/student/makeorder?appointmentId=%d";
    public static final String URL_ADMIN_LESSONRECORD = "%s/m/admin/studentlist?commission=1&container=1";
    /**
     * Takes two strings: the host, then the code value placed after "code=".
     */
    public static final String URL_ViewTeacherContactInfoUrl = "%s/m/admin/teacher/contact?code=%s";//管理员查看老师的联系电话
    public static final String URL_LOINGBYSMS = "%s/m/loginBySms?container=1";
    public static final String URL_MY = "%s/m/my";
    public static final String URL_MODIFYRESUME = "%s/m/teacher/EditResumeIndex?container=1";
    public static final String URL_TEACHER_LESSONRECORD = "%s/m/teacher/tracelist?container=1";
    public static final String URL_STUDENT_LESSONRECORD = "%s/m/student/orderlist?container=1";
    public static final String URL_ORDERLIST = "%s/m/Student/OrderList?container=1";
    public static final String URL_DISCOVERY = "%s/m/discovery?container=1";
    public static final String URL_NEARBY = "%s/m/teacher/Nearby?container=1";
    public static final String URL_PRIVACYAGREEMENT = "%s/m/privacy?container=1";
    public static final String URL_SERVICEAGREEMENT = "%s/m/serviceagreement?container=1";
    public static final String URL_CONTACTUS = "%s/m/contactus?container=1";
    public static final String URL_VOUCHER = "%s/m/voucherlist?container=1";
    public static final String URL_PUSH = "%s/m/push?container=1";
    public static final String URL_PUSHMESSAGE = "%s/m/MessageList?container=1";
    public static final String URL_WALLET = "%s/m/prepaidlist?container=1";
    public static final String URL_MYBILL = "%s/m/billlist?container=1";
    public static final String URL_AGREEMENT ="%s/m/agreementindex?container=1";
    /**
     * Takes two strings, host then the coordinate text, which is inserted as-is without URL
     * encoding by format.
     */
    public static final String URL_MAP = "%s/m/map?container=1&baidulatlon=%s";
    public static final String URL_SUBJECT = "%s/m/subject?container=1";
    public static final String URL_USERMODE = "%s/m/setusermode?container=1";

    public static final int NORMAL_ITEM_COLOR = Color.WHITE; // 列表常规状态下的背景色
    /**
     * "#E5E5E5" has no alpha digits, so parseColor gives the opaque value 0xFFE5E5E5. It is
     * evaluated when the class initializes, unlike the compile-time constants.
     */
    public static final int SELECTED_ITEM_COLOR = Color.parseColor("#E5E5E5");

    public static final String BuglyAppId = "BUGLY_APP_ID";

    public static final String QQOpenAppId = "QQ_OPEN_APP_ID";

    public static final String MiPushAppId = "MIPUSH_APP_ID";
    public static final String MiPushAppKey = "MIPUSH_APP_KEY";

    public static final String APPOINTMENT_STUDENT_MESSAGE = "APPOINTMENT_STUDENT_MESSAGE";
    public static final String APPOINTMENT_TEACHER_MESSAGE = "APPOINTMENT_TEACHER_MESSAGE";
    public static final String APPOINTMENT_PHONE = "appointment_phone";
    public static final String APPOINTMENT_CONTACT = "appointment_contact";

    /**
     * Not final, so any code can change it at runtime and later readers see the new value.
     */
    public static int MAX_COUNT_CITY_HISTORY = 10;

    /**MM*/
    public static final String MM_VOICE_CONTENT_TYPE = "audio/amr";
    public static final String MM_VOICE_PARA_NAME = "audio";
    public static final String MM_VOICE_EXT = ".amr";
    /**
     * Built from MM_VOICE_EXT, giving "random.amr".
     */
    public static final String MM_VOICE_RANDOM_FILE_NAME = "random" + MM_VOICE_EXT;
    public static final int MM_VOICE_MIN_SECONDS = 10;
    /**
     * Not final, unlike MM_VOICE_MIN_SECONDS, so it can be reassigned at runtime; the shown values
     * give a 10 to 60 second range.
     */
    public static int MM_VOICE_MAX_SECONDS = 60;

    public static final String COMMAND_GETSESSIONKEY = "getsessionkey";
    public static final String COMMAND_STUDENTTUTORHISTORY = "studenttutorhistory";
    /**
     * The value "myorderasstudent" differs from the field name; go by the string when matching.
     */
    public static final String COMMAND_STUDENTTUTORHISTORY2 = "myorderasstudent";
    public static final String COMMAND_UPLOAD_PHOTO = "uploadphoto";
    public static final String COMMAND_APPOINTMENTLISTTOTEACHER = "appointmentlisttoteacher";
    //第三方登录、绑定、取消绑定、获取第三方信息
    public static final String COMMAND_GETACCESSTOKEN = "thirdparty";

    public static final String SETTING_INFOS = "SETTINGInfos";

    public static final String CHECKSHOWONLYMY = "showonlymy";

    public static final String COMMAND_SET_STUDENT_OPINION = "setstudentopinion";
    public static final String COMMAND_MESSAGELIST = "messagelist";

    /**
     * Looks up package "com.ixnozo.Activity" through the given Context's PackageManager and
     * returns its versionCode. It returns -1 when the package is not found, after logging the
     * exception message.
     */
    public static int getVerCode(Context context) {
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo("com.ixnozo.Activity", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return verCode;
    }

    /**
     * Same lookup as getVerCode but returns versionName, or an empty string when the package is
     * not found.
     */
    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo("com.ixnozo.Activity", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return verName;
    }

    public static String getAppName(Context context) {
        String verName = "";
        return verName;
    }

}
