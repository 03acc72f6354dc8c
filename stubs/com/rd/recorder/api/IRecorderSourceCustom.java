// Stand-in for the RD SDK custom recorder source interface.
package com.rd.recorder.api;

public interface IRecorderSourceCustom {
}
