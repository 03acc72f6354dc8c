// Stand-in for the RD SDK FileUtils: recursive delete and unzip.
package com.rd.lib.utils;

public class FileUtils {
}
