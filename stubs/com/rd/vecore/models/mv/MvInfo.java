// Stand-in for the RD SDK MvInfo.
package com.rd.vecore.models.mv;

public class MvInfo extends com.rd.vecore.models.internal.MVConfig {
}
