/*
 * Holds one poem row of the home list: poem ID, name, text, like count as a string, liked flag and
 * author. The constructor puts the liked flag before the author fields, and the test compares the
 * name with the server's daily quotes.
 */
package com.valtevik.siirler.ListItems;

public class MainListItem {
    public String poemID;
    public String name;
    public String text;
    public String likeCount;
    public boolean isLiked;
    public String authorID;
    public String authorName;

    public MainListItem(String poemID, String name, String text, String likeCount, boolean isLiked, String authorID, String authorName) {
        this.poemID = poemID;
        this.name = name;
        this.text = text;
        this.likeCount = likeCount;
        this.isLiked = isLiked;
        this.authorID = authorID;
        this.authorName = authorName;
    }
}
