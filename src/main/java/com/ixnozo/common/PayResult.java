package com.ixnozo.common;

import android.text.TextUtils;

/**
 * The result text of an Alipay payment: resultStatus={9000};memo={...};result={...}.
 */
public class PayResult {

    private static final String STATUS_PREFIX = "resultStatus={";

    private String resultStatus;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String resultParam : rawResult.split(";")) {
            if (resultParam.startsWith(STATUS_PREFIX)) {
                int end = resultParam.lastIndexOf('}');
                if (end >= STATUS_PREFIX.length()) {
                    resultStatus = resultParam.substring(STATUS_PREFIX.length(), end);
                }
                break;
            }
        }
    }

    /**
     * "9000" paid, "8000" waiting for confirmation, anything else (or null) failed or cancelled.
     */
    public String getResultStatus() {
        return resultStatus;
    }
}
