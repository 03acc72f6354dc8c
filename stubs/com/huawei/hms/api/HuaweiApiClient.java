// Stand-in for Huawei HMS (com.huawei.hms.api.HuaweiApiClient): push service client, not rebuilt; connect() asks no
// HMS service.
package com.huawei.hms.api;

import android.content.Context;

public abstract class HuaweiApiClient {
    private Context context;

    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Empty, unlike HMS, which connects to the HMS service; no connection callback runs.
     */
    public void connect() {
    }

    public static class Builder {
        private final HuaweiApiClient client = new HuaweiApiClient() {
        };

        public Builder(Context context) {
            client.context = context;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public HuaweiApiClient build() {
            return client;
        }
    }
}
