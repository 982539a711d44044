/*
 * Adds urlV, defaulting to empty, and two boolean flags to the fields of ResultOfCommonByJson.
 */
package com.ixnozo.entity;

public class LoginAccountByJsonOnLogin extends ResultOfCommonByJson{
	public String urlV="";
	public boolean beUserName;
	public boolean beUserMobile;
}
