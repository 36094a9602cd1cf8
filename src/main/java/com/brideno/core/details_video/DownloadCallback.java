/*
 * Callbacks for a download's start, percentage progress and final result.
 */
package com.brideno.core.details_video;

public interface DownloadCallback {
    void startDownload();
    void downloadProgress(Integer i);
    void complete(String result);
}
