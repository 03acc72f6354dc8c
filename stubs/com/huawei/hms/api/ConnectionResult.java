// Stand-in for Huawei HMS (com.huawei.hms.api.ConnectionResult): result of a failed HMS connection.
package com.huawei.hms.api;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
