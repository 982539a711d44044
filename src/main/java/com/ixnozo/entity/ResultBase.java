/*
 * Request id and command pair, both defaulting to empty, extended by SmsVerficationCodeResult.
 */
package com.ixnozo.entity;

public class ResultBase {
	public String requestId="";
	public String command="";
}
