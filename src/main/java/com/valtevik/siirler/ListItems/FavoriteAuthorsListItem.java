/*
 * Holds one author row. FragmentAuthors fills it from the server's ID, Name and Year, with like
 * count "0" and not liked, and its adapter shows only the name, year and image.
 */
package com.valtevik.siirler.ListItems;

public class FavoriteAuthorsListItem {
    public String authorID;
    public String name;
    public String year;
    public String likeCount;
    public boolean isLiked;

    public FavoriteAuthorsListItem(String authorID, String name, String year, String likeCount, boolean isLiked) {
        this.authorID = authorID;
        this.name = name;
        this.year = year;
        this.likeCount = likeCount;
        this.isLiked = isLiked;
    }
}
