/*
 * Registration or login outcome in which every string field defaults to empty and
 * needContinueToRegister defaults to false.
 */
package com.ixnozo.entity;

public class RegisterLoginResult{
	public String resultId="";
	public String resultDesc="";	
	public boolean needContinueToRegister=false;
	public String jumpUrl="";
	public String sessionKey="";
	public String userName = "";
	public String password = "";
	public int userTypeId;
}
