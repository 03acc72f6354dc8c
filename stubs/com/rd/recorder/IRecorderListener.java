// Stand-in for the RD SDK recorder engine listener interface.
package com.rd.recorder;

public interface IRecorderListener {
}
