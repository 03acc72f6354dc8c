// Stand-in for the RD SDK MVConfig.
package com.rd.vecore.models.internal;

public class MVConfig {
}
