// Stand-in for the RD SDK IAnchor: asked whether a failed live push may be retried.
package com.rd.recorder;

public interface IAnchor {
    boolean canRepush();
}
