// Stand-in for Google app indexing's Thing (obfuscated name d as the app uses it): the indexed object; its builder
// d.a_2: c(name), b(url) and b() to build.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class d {
    private final String name;
    private final Uri url;

    d(String name, Uri url) {
        this.name = name;
        this.url = url;
    }

    public static class a_2 {
        private String name;
        private Uri url;

        public a_2 c(String name) {
            this.name = name;
            return this;
        }

        public a_2 b(Uri url) {
            this.url = url;
            return this;
        }

        public d b() {
            return new d(name, url);
        }
    }
}
