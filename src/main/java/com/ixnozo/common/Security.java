package com.ixnozo.common;

public class Security {

    /**
     * Twenty colon-separated uppercase hex bytes, the length of a SHA-1 digest.
     */
    public final static String SHA1 = "D5:90:E6:39:9A:A1:DF:A7:26:26:58:12:7F:BF:E5:BB:94:EA:9B:8A";
}
