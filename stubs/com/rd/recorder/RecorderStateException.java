// Stand-in for the RD SDK RecorderStateException.
package com.rd.recorder;

public class RecorderStateException extends Exception {
}
