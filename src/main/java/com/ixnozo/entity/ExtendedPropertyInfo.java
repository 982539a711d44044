/*
 * Holds a record count and an array of id/name property items.
 */
package com.ixnozo.entity;

public class ExtendedPropertyInfo {
    public int recordCount;
    public ExtendedPropertyItemBean[] list;
}
