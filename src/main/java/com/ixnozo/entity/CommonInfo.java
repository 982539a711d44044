/*
 * Holds a result id and an array of CommonItemBean entries.
 */
package com.ixnozo.entity;

public class CommonInfo {
	public String resultId;
	public CommonItemBean[] list;
}
