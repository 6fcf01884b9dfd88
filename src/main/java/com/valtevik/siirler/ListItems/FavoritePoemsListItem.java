/*
 * Holds one poem row: the author's ID and name, the poem's name, ID and text, and a like count
 * kept as a string next to a liked flag, each stored in a public field exactly as passed to the
 * constructor.
 */
package com.valtevik.siirler.ListItems;

public class FavoritePoemsListItem {
    public String authorID;
    public String authorName;
    public String poemName;
    public String poemID;
    public String text;
    public String likeCount;
    public boolean isLiked;

    public FavoritePoemsListItem(String authorID, String authorName, String poemName, String poemID, String text,
                                 String likeCount, boolean isLiked) {
        this.authorID = authorID;
        this.authorName = authorName;
        this.poemName = poemName;
        this.poemID = poemID;
        this.text = text;
        this.likeCount = likeCount;
        this.isLiked = isLiked;
    }
}
