/*
 * Immutable value object that carries one integer type code, set when it is constructed.
 */
package com.ixnozo.event;

public class StudentListRefreshEvent {

    private int type;

    public StudentListRefreshEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
