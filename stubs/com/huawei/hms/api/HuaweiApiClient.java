// Stand-in for Huawei HMS (com.huawei.hms.api.HuaweiApiClient): push service client, not rebuilt; only its callback types.
package com.huawei.hms.api;

public abstract class HuaweiApiClient {
    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
