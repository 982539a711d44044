/*
 * Public-field result of binding a third-party account, with UserInfo for each of the two
 * providers plus session and jump details.
 */
package com.ixnozo.entity;

public class BindThirdPartyInfo {
    public String resultId;
    public String resultDesc;
    public String hasInnerAccount;
    public UserInfo weChatUserInfo;
    public UserInfo qqUserInfo;
    public boolean needContinueToRegister;
    public String userTypeId;
    public String sessionKey;
    public String jumpUrl;
}
