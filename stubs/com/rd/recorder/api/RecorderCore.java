// Stand-in for the RD SDK RecorderCore: a static facade over the in-tree RecorderManager.
package com.rd.recorder.api;

public class RecorderCore {
}
