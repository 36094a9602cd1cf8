package com.brideno.core;

import java.util.List;

/**
 * One page of VHX comments on a video, with the link to another page.
 */
public class Comments {
    public List<Comment> comments;
    public String prev;
}
