// Stand-in for the RD SDK custom data interface.
package com.rd.recorder;

public interface ICustomData {
}
