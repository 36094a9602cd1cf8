package com.brideno.core;

import java.util.List;

/**
 * One page of VHX comments on a video, with the links to the pages before and after it.
 */
public class Comments {
    public List<Comment> comments;
    public String prev;
    public String next;
}
