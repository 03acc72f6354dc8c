// Stand-in for the RD SDK MediaType.
package com.rd.vecore.models;

public enum MediaType {
    MEDIA_VIDEO_TYPE, MEDIA_IMAGE_TYPE
}
