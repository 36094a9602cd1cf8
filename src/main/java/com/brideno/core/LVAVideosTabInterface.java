package com.brideno.core;

/**
 * A tab that holds an array of videos and their download state.
 */
public interface LVAVideosTabInterface {

    void updateFileSize(String urlBeingDownloaded, int fileLength);

    int isVideoDownloaded(int index);

    LVAVideo getVideo(int index);

    int videoCount();

    void printFileSizes();
}
