package com.brideno.core;

/**
 * One file of a video on the back end: a rendition whose type is "LD", "SD" or "HD", at url. All
 * fields are strings that default to "" rather than null.
 * <p>
 * This class shares its simple name with java.io.File, so code in this package that means the
 * file system's File must import java.io.File explicitly or name it in full.
 */
public class File {
    String videoFileId = "";
    String appId = "";
    String originalFilename = "";
    String videoId = "";
    String type = "";
    String url = "";
    String size = "";

    public void setVideoFileId(String videoFileId) {
        this.videoFileId = videoFileId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
