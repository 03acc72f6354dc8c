// Stand-in for the RD SDK IAnchor interface.
package com.rd.recorder;

public interface IAnchor {
}
