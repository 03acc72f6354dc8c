// Stand-in for the RD SDK VideoConfig: export and probe settings.
package com.rd.vecore.models;

public class VideoConfig {
}
