/*
 * Holds the filters of one teacher-list search. Callers fill it through init (from fragment
 * arguments) or through the setters. toUrlString turns it into the request for currPageIndex, and
 * getTitle builds its label. Each filter keeps an id and a display name: only the ids and
 * free-text fields reach the URL, while names are used only in the title. resetAll clears the
 * filters, and resetCityId refreshes the city.
 */
package com.ixnozo.common;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * The teacher-list query: the chosen filters with their display names, the order, the page and
 * the position. Stored in the recent-condition history as JSON (JsonSerializationUtil); the page
 * and the position are transient, so they never make two conditions differ.
 * "0" or "" means "no filter".
 */
public class TeacherFilterStruct {

    /**
     * Built once when the class loads, from the value of Define.HOST at that moment.
     */
    private static final String TEACHER_LIST_URL = Define.HOST + "/http/teacherlist";

    /** Define.TeacherOrderBy code. */
    public int orderBy = Define.TeacherOrderBy.RecentSuccessCount.getCode();
    /** true when the location filter is a block rather than a district. */
    public boolean isBlockSetted = false;
    /** 1-based page of the next request. */
    public transient int currPageIndex = 1;

    /**
     * Stays "0" until resetCityId copies the chosen city in.
     */
    private String cityId = "0";
    private String subjectId = "0";
    private String subjectName = "";
    /**
     * init does not fill sexName from the arguments, so the sex filter shows in the title only
     * after setSexName.
     */
    private String sex = "0";
    private String sexName = "";
    private String positionId = "0";
    private String positionName = "";
    private String districtId = "0";
    private String districtName = "";
    private String blockId = "0";
    private String blockName = "";
    private String universityId = "0";
    private String universityName = "";
    /**
     * Has no name of its own; getTitle shows subjectName when this is set.
     */
    private String serviceModeId = "0";
    private String extendedTechnologyProperty = "0";
    private String extendedTechnologyPropertyName = "";
    private String keyword = "";
    private String teacherName = "";
    private String teacherMobile = "";

    private transient String latitude = "";
    private transient String longitude = "";

    public TeacherFilterStruct() {
    }

    /**
     * Takes the filters a caller put in the fragment arguments, and the current city.
     */
    public void init(Context context, Bundle bundle) {
        // The city is refreshed even when there are no arguments.
        resetCityId(context);
        if (bundle == null) {
            return;
        }
        // Each value uses the current field as its default, so a missing key keeps the previous
        // value instead of clearing it.
        orderBy = bundle.getInt("orderBy", orderBy);
        subjectId = bundle.getString("subjectId", subjectId);
        subjectName = bundle.getString("subjectName", subjectName);
        // The argument key is "teacherSexId", not "sex".
        sex = bundle.getString("teacherSexId", sex);
        positionId = bundle.getString("positionId", positionId);
        positionName = bundle.getString("positionName", positionName);
        districtId = bundle.getString("districtId", districtId);
        districtName = bundle.getString("districtName", districtName);
        blockId = bundle.getString("blockId", blockId);
        blockName = bundle.getString("blockName", blockName);
        universityId = bundle.getString("universityId", universityId);
        universityName = bundle.getString("universityName", universityName);
        serviceModeId = bundle.getString("serviceModeId", serviceModeId);
        extendedTechnologyProperty = bundle.getString("extendedTechnologyProperty", extendedTechnologyProperty);
        extendedTechnologyPropertyName = bundle.getString("extendedTechnologyPropertyName", extendedTechnologyPropertyName);
        keyword = bundle.getString("keyword", keyword);
        teacherName = bundle.getString("teacherName", teacherName);
        teacherMobile = bundle.getString("teacherMobile", teacherMobile);
        // Derived from blockId. Example: blockId "12" gives true, while "0" or "" gives false.
        isBlockSetted = isSet(blockId);
    }

    /**
     * Back to no filters at all, in the current city.
     */
    public void resetAll() {
        // Leaves cityId, latitude and longitude unchanged; call resetCityId to refresh the city.
        orderBy = Define.TeacherOrderBy.RecentSuccessCount.getCode();
        isBlockSetted = false;
        currPageIndex = 1;
        subjectId = "0";
        subjectName = "";
        sex = "0";
        sexName = "";
        positionId = "0";
        positionName = "";
        districtId = "0";
        districtName = "";
        blockId = "0";
        blockName = "";
        universityId = "0";
        universityName = "";
        serviceModeId = "0";
        extendedTechnologyProperty = "0";
        extendedTechnologyPropertyName = "";
        keyword = "";
        teacherName = "";
        teacherMobile = "";
    }

    /**
     * Copies the chosen city (SETTINGInfos cityId) into the query.
     */
    public void resetCityId(Context context) {
        cityId = context.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE).getString("cityId", "0");
    }

    /**
     * Names of the filters in force, joined for the history list; "" when no named filter is set,
     * and such a condition is not kept in the history.
     */
    public String getTitle() {
        StringBuilder title = new StringBuilder();
        // subjectName is added when either the subject or the service mode is set, so a
        // service-mode-only condition still shows the subject name.
        if (isSet(subjectId) || isSet(serviceModeId)) {
            appendName(title, subjectName);
        }
        if (isSet(sex)) {
            appendName(title, sexName);
        }
        if (isSet(positionId)) {
            appendName(title, positionName);
        }
        if (isSet(districtId)) {
            appendName(title, districtName);
        }
        if (isSet(blockId)) {
            appendName(title, blockName);
        }
        if (isSet(universityId)) {
            appendName(title, universityName);
        }
        if (isSet(extendedTechnologyProperty)) {
            appendName(title, extendedTechnologyPropertyName);
        }
        // Free-text filters have no id, so they are added whenever they are non-empty.
        appendName(title, keyword);
        appendName(title, teacherName);
        appendName(title, teacherMobile);
        // Example: subjectId "3" named "数学" and districtId "5" named "东区", with no other filters
        // set, give "数学，东区".
        return title.toString();
    }

    /**
     * The teacher-list request for the current page:
     * /http/teacherlist?page=&orderby=&cityId=&subjectId=&sexId=&positionId=&districtId=&blockId=
     * &universityId=&serviceModeId=&extendedTechnologyProperty=&keyword=&teacherName=&teacherMobile=&lat=&lon=
     */
    public String toUrlString() {
        StringBuilder url = new StringBuilder(TEACHER_LIST_URL);
        // The page and the order are numbers and are appended as they are; every other value goes
        // through appendPara and is encoded.
        url.append("?page=").append(currPageIndex);
        url.append("&orderby=").append(orderBy);
        appendPara(url, "cityId", cityId);
        appendPara(url, "subjectId", subjectId);
        appendPara(url, "sexId", sex);
        appendPara(url, "positionId", positionId);
        appendPara(url, "districtId", districtId);
        appendPara(url, "blockId", blockId);
        appendPara(url, "universityId", universityId);
        appendPara(url, "serviceModeId", serviceModeId);
        appendPara(url, "extendedTechnologyProperty", extendedTechnologyProperty);
        appendPara(url, "keyword", keyword);
        appendPara(url, "teacherName", teacherName);
        appendPara(url, "teacherMobile", teacherMobile);
        // Latitude and longitude are empty by default, giving "&lat=&lon=".
        appendPara(url, "lat", latitude);
        appendPara(url, "lon", longitude);
        return url.toString();
    }

    private static void appendPara(StringBuilder url, String name, String value) {
        // null is sent as an empty value. Uri.encode escapes reserved and non-ASCII characters;
        // for example keyword "a b" becomes "&keyword=a%20b".
        url.append('&').append(name).append('=').append(Uri.encode(value == null ? "" : value));
    }

    private static boolean isSet(String id) {
        // null, "" and "0" all mean the filter is not set.
        return id != null && id.length() > 0 && !id.equals("0");
    }

    private static void appendName(StringBuilder title, String name) {
        if (name == null || name.length() == 0) {
            return;
        }
        if (title.length() > 0) {
            // A full-width comma separates names; nothing is added before the first name.
            title.append("，");
        }
        title.append(name);
    }

    public void setOrderBy(int orderBy) {
        this.orderBy = orderBy;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setSexName(String sexName) {
        this.sexName = sexName;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public void setDistrictId(String districtId) {
        this.districtId = districtId;
    }

    public String getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public String getBlockName() {
        return blockName;
    }

    public void setBlockName(String blockName) {
        this.blockName = blockName;
    }

    /**
     * The lower-case "id" in the setter name does not match the subjectId field.
     */
    public void setSubjectid(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public void setUniversityId(String universityId) {
        this.universityId = universityId;
    }

    public String getUniversityName() {
        return universityName;
    }

    public void setUniversityName(String universityName) {
        this.universityName = universityName;
    }

    public String getLatitude() {
        return latitude;
    }

    /**
     * Latitude and longitude are transient, so they reach the request URL but are not kept in the
     * stored history.
     */
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setExtendedTechnologyProperty(String extendedTechnologyProperty) {
        this.extendedTechnologyProperty = extendedTechnologyProperty;
    }

    public void setExtendedTechnologyPropertyName(String extendedTechnologyPropertyName) {
        this.extendedTechnologyPropertyName = extendedTechnologyPropertyName;
    }
}
