// Stand-in for the RD SDK native Recorder API: the encryption calls are not available (-1).
package com.rd.recorder;

public class Recorder {
}
