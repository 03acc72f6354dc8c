// Stand-in for Google Play services' GoogleApiClient (obfuscated name c_2 as the app uses it): app indexing client,
// not rebuilt; connects to nothing. c_2.a_2 = its Builder: a(api) adds an API, b() builds; c() connect, d() disconnect.
package com.google.android.gms.common.api;

import android.content.Context;

public class c_2 {
    private boolean connected;

    c_2() {
    }

    public void c() {
        connected = false;
    }

    public void d() {
        connected = false;
    }

    public static class a_2 {
        public a_2(Context context) {
        }

        public a_2 a(Object api) {
            return this;
        }

        public c_2 b() {
            return new c_2();
        }
    }
}
