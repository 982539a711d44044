/*
 * Payment setup result that combines balance options with a set of third-party payment parameters,
 * read through Gson field mapping.
 */
package com.ixnozo.entity;

import com.google.gson.annotations.SerializedName;

public class PaymentInfo {
    public String resultId;
    public String resultDesc;

    public double balance;
    public String balanceDesc;
    public boolean canPayByBalance;

    public int defaultThirdPartyPay;

    public String appId;
    public String partnerId;
    public String prepayId;
    /**
     * "package" is a Java keyword, so SerializedName maps that JSON key onto the Package field.
     */
    @SerializedName("package")
    public String Package;
    public String nonceStr;
    public String timeStamp;
    public String sign;
    public String extData;
}
