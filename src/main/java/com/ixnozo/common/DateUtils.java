package com.ixnozo.common;

import java.util.Date;

/**
 * Readable distance of a past moment from now.
 */
public class DateUtils {

    private static final long ONE_MINUTE = 60 * 1000L;
    private static final long ONE_HOUR = 60 * ONE_MINUTE;
    private static final long ONE_DAY = 24 * ONE_HOUR;

    /**
     * "刚刚" under a minute, then "n分钟前", "n小时前", "n天前".
     */
    public static String fromToday(Date date) {
        long delta = new Date().getTime() - date.getTime();
        if (delta < ONE_MINUTE) {
            return "刚刚";
        }
        if (delta < ONE_HOUR) {
            return (delta / ONE_MINUTE) + "分钟前";
        }
        if (delta < ONE_DAY) {
            return (delta / ONE_HOUR) + "小时前";
        }
        return (delta / ONE_DAY) + "天前";
    }
}
