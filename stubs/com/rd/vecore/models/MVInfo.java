// Stand-in for the RD SDK MVInfo: a registered MV (theme) package.
package com.rd.vecore.models;

public interface MVInfo {
    int getId();

    String getName();

    String getPath();
}
