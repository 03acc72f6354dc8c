// Stand-in for the RD SDK Watermark.
package com.rd.vecore.models;

public class Watermark {
}
