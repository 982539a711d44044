package com.ixnozo.entity;

/**
 * One teacher-list order from /http/SellerOrderByList: the orderby code and its name.
 */
public class SortJson {

    private int id;
    private String name;

    public int getid() {
        return id;
    }

    public String getname() {
        return name;
    }
}
