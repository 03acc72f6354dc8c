// Stand-in for the RD SDK custom-source recorder: encodes nothing.
package com.rd.recorder;

public class CustomSourceRecorder implements com.rd.recorder.api.IRecorderSourceCustom {
}
