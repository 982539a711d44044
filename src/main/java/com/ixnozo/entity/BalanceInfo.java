/*
 * Public-field holder for a balance result: status id and text, balance text, minSala, unit and a
 * form tip.
 */
package com.ixnozo.entity;

public class BalanceInfo {
    public String resultId;
    
    public String resultDesc;
    
    public String balanceDesc;
    
    public String minSala;
    
    public String moneyUnit;

    public String tipOfForm;
}
