// Stand-in for the RD SDK LiveConfig: live recording settings.
package com.rd.recorder;

public class LiveConfig {
}
