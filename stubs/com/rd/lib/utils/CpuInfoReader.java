// Stand-in for the RD SDK CpuInfoReader: reports the machine's real CPU, read from /proc/cpuinfo
// and the os.arch property.
package com.rd.lib.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class CpuInfoReader {
    private static String cpuInfo = "";
    private static String arch = "";

    /** Reads /proc/cpuinfo and os.arch; returns the cpuinfo text (empty when unreadable). */
    public static String readCpuAllInfo() {
        arch = String.valueOf(System.getProperty("os.arch")).toLowerCase(Locale.US);
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            // no /proc here: only os.arch is known
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        cpuInfo = sb.toString();
        return cpuInfo;
    }

    private static String getArch() {
        if (arch.isEmpty()) {
            readCpuAllInfo();
        }
        return arch;
    }

    /** True for an ARM CPU (arm, armv7, aarch64/arm64), by os.arch or the cpuinfo fields. */
    public static boolean isARMCPU() {
        String a = getArch();
        if (a.startsWith("arm") || a.startsWith("aarch64")) {
            return true;
        }
        if (a.contains("86") || a.contains("amd64") || a.contains("x64")) {
            return false;
        }
        String info = cpuInfo.toLowerCase(Locale.US);
        return info.contains("cpu architecture") || info.contains("aarch64") || info.contains("armv");
    }
}
