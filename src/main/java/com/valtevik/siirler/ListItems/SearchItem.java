/*
 * Holds one search hit: the poem's name and ID and the author's name.
 */
package com.valtevik.siirler.ListItems;

public class SearchItem {
    public String name;
    public String poemID;
    public String authorName;

    public SearchItem(String name, String poemID, String authorName) {
        this.name = name;
        this.poemID = poemID;
        this.authorName = authorName;
    }
}
