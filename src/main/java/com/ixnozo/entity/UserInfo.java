/*
 * Public-field holder for a nickname and several image URL fields.
 */
package com.ixnozo.entity;

public class UserInfo {
    public String nickname;
    public String headImageUrl;
    public String figureurl;
    public String headimgurl;
}
