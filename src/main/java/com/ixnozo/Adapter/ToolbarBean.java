/*
 * Plain holder for one tag, made of an integer id and a display name, as stored in the listTag
 * arrays of the teacher classes.
 */
package com.ixnozo.Adapter;

public class ToolbarBean {
    public int tagId; // 标签id
    public String tagName; // 标签名称
}
