// Stand-in for the RD SDK MVConfigParser.
package com.rd.vecore.models.internal;

public class MVConfigParser {
}
