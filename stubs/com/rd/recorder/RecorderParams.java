// Stand-in for the RD SDK RecorderParams: recording parameters.
package com.rd.recorder;

public class RecorderParams {
}
