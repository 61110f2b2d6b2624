/*
 * Copies the three entries of a payment result map at construction. A missing key makes its getter
 * return null, and a null map throws.
 */
package com.lanbero.gamesdk.plugin.ali;

import java.util.Map;

/**
 * Reads the map that PayTask.payV2 returns.
 */
public class PayResult {
    private final String resultStatus;
    private final String result;
    private final String memo;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
