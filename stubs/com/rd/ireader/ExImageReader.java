// Stand-in for the RD SDK native image reader: native_init does nothing.
package com.rd.ireader;

public class ExImageReader {
}
