/*
 * Public-field holder for a byte userModeId with status id and description that default to empty.
 */
package com.ixnozo.entity;

public class UserSettingResult{
	public byte userModeId;
	public String resultId="";
	public String resultDesc="";	
}
