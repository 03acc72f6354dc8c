// Stand-in for the RD SDK native image reader: there is no engine library, so native_init does
// nothing.
package com.rd.ireader;

public class ExImageReader {

    public static void native_init() {
    }
}
