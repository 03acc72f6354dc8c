// Stand-in for Google app indexing's AppIndex (obfuscated name b_2 as the app uses it): analytics, not rebuilt.
// a = the API handle given to the client builder; c = the index API whose a(client, action) starts and
// b(client, action) ends a view action; both record nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.c_2;

public class b_2 {
    public static final Object a = new Object();
    public static final b_2 c = new b_2();

    private b_2() {
    }

    public void a(c_2 client, a_2 action) {
    }

    public void b(c_2 client, a_2 action) {
    }
}
