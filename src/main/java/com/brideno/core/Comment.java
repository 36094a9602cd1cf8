package com.brideno.core;

/**
 * A VHX comment on a video, with its author's name, email and avatar URLs (small, medium,
 * large). Fields that the response lacks stay null.
 */
public class Comment {
    public int id;
    public int video_id;
    public int comments_count;
    public String content;
    public String created_at;
    public String updated_at;
    public String name;
    public String email;
    public String small;
    public String medium;
    public String large;
}
