// Stand-in for the RD SDK caption TimeArray.
package com.rd.vecore.models.caption;

public class TimeArray {
}
