/*
 * One named URL entry, with flags for highlighting and for requiring login.
 */
package com.ixnozo.entity;

public class CommonItemBean{
    public String name;
    public String url;
    public boolean highLight;
    public boolean needLogin;
}
