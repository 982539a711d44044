/*
 * Plain holder for a teacher list result: a record count kept as a string and an array of
 * TeacherListAdapter entries.
 */
package com.ixnozo.Adapter;

public class TeacherAdapter
{
	public String recordCount;

	public TeacherListAdapter[] list;
}
