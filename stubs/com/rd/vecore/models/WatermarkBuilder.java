// Stand-in for the RD SDK WatermarkBuilder.
package com.rd.vecore.models;

public class WatermarkBuilder {
}
