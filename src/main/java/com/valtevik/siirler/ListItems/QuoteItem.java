/*
 * Holds one quote: the poem it comes from, its text, its like count as a string and whether it is
 * liked.
 */
package com.valtevik.siirler.ListItems;

public class QuoteItem {
    public String poemID;
    public String text;
    public String likeCount;
    public boolean isLiked;

    public QuoteItem(String poemID, String text, String likeCount, boolean isLiked) {
        this.poemID = poemID;
        this.text = text;
        this.likeCount = likeCount;
        this.isLiked = isLiked;
    }
}
