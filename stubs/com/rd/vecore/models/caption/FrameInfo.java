// Stand-in for the RD SDK caption FrameInfo.
package com.rd.vecore.models.caption;

public class FrameInfo {
}
