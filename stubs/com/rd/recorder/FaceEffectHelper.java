// Stand-in for the RD SDK face-effect helper: applies nothing.
package com.rd.recorder;

public class FaceEffectHelper {
}
