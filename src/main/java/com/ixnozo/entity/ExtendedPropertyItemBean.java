/*
 * An id and name pair, the item type of ExtendedPropertyInfo.list.
 */
package com.ixnozo.entity;

public class ExtendedPropertyItemBean{
    public int id;
    public String name;
}
