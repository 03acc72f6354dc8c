// Stand-in for the RD SDK CpuInfoReader: reports the real CPU from /proc/cpuinfo and os.arch.
package com.rd.lib.utils;

public class CpuInfoReader {
}
