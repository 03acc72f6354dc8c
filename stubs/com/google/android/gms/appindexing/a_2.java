// Stand-in for Google app indexing's Action (obfuscated name a_2 as the app uses it): a user action on a Thing; its
// builder a_2.a_3(type): a(thing), b(actionStatus) and a() to build.
package com.google.android.gms.appindexing;

public class a_2 {
    private final String type;
    private final d object;
    private final String status;

    a_2(String type, d object, String status) {
        this.type = type;
        this.object = object;
        this.status = status;
    }

    public static class a_3 {
        private final String type;
        private d object;
        private String status;

        public a_3(String type) {
            this.type = type;
        }

        public a_3 a(d object) {
            this.object = object;
            return this;
        }

        public a_3 b(String status) {
            this.status = status;
            return this;
        }

        public a_2 a() {
            return new a_2(type, object, status);
        }
    }
}
