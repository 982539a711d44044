/*
 * Adds status fields, a resend interval in seconds, and optional details and action text to
 * ResultBase.
 */
package com.ixnozo.entity;

public class SmsVerficationCodeResult extends ResultBase {
	public String resultId="";
	public String resultDesc="";
	public int intervalOfGetSmsVerificationCodeBySecond = 0;
	public boolean showDetails = false;
	public String details = "";
	public String actionText = "";	 
}
