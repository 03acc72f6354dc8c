// Stand-in for Google app indexing's AppIndex: analytics, not rebuilt. API is the handle given to the client builder;
// AppIndexApi starts and ends a view action, and records nothing.
package com.google.android.gms.appindexing;

public final class AppIndex {
    public static final Object API = new Object();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }
}
