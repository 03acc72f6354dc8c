// Stand-in for the RD SDK on-screen-display builder.
package com.rd.recorder;

public class OSDBuilder {
}
