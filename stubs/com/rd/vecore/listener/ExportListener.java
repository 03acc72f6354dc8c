// Stand-in for the RD SDK ExportListener: export progress and result callbacks.
package com.rd.vecore.listener;

public interface ExportListener {
    void onExportStart();

    /** Returns false to cancel the export. */
    boolean onExporting(int progress, int max);

    void onExportEnd(int result);
}
