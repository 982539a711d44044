/*
 * Common result fields: resultId defaults to "0", and the description and jump URL default to
 * empty.
 */
package com.ixnozo.entity;

public class ResultOfCommonByJson {
	public String resultId ="0";
	public String resultDesc = "";
	public String urlJump = "";
}
