// Stand-in for the RD SDK ExportListener.
package com.rd.vecore.listener;

public interface ExportListener {
}
