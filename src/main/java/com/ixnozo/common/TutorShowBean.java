package com.ixnozo.common;

import java.io.Serializable;

/**
 * One show handed to TutorShowActivity: its id and medium type (Define.MeduimType).
 */
public class TutorShowBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private int code;

    public TutorShowBean(String id, int mediumTypeId) {
        this.id = id;
        this.code = mediumTypeId;
    }

    public String getId() {
        return id;
    }

    public int getCode() {
        return code;
    }
}
