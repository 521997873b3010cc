/*
 * Wraps a payment result map by copying the values of three known keys into fields. toString
 * renders all three, and getters expose the status and the result.
 */
package com.ralbetor.edu.android.alipay;

import android.text.TextUtils;

import java.util.Map;

public class PayResult {
    private String resultStatus, memo, result;

    /**
     * A null map leaves all three fields null. Keys other than the three names are ignored, and
     * TextUtils.equals tolerates a null key.
     */
    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null)
            return;
        for (String key : rawResult.keySet()) {
            if (TextUtils.equals(key, "resultStatus"))
                resultStatus = rawResult.get(key);
            else if (TextUtils.equals(key, "result"))
                result = rawResult.get(key);
            else if (TextUtils.equals(key, "memo"))
                memo = rawResult.get(key);
        }
    }

    @Override
    public String toString() {
        // For example, status "A", an empty memo and result "x" give
        // resultStatus={A};memo={};result={x}.
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

}
