// Stand-in for the RD SDK RecorderConfig: a fluent holder of camera recording settings.
package com.rd.recorder.api;

public class RecorderConfig {
}
