/*
 * Plain holder for one comment row: the comment's ID, its time and text, the writer's name, device
 * ID and Firebase ID, the poem and author it belongs to, and an image URL, all kept as public
 * strings exactly as passed in.
 */
package com.valtevik.siirler.ListItems;

public class CommentListItem {
    public String ID;
    public String dateTime;
    public String comment;
    public String name;
    public String devID;
    public String poemID;
    public String author;
    public String imageURL;
    public String firebaseID;

    public CommentListItem(String ID, String dateTime, String comment, String name, String devID, String poemID,
                           String author, String imageURL, String firebaseID) {
        this.ID = ID;
        this.dateTime = dateTime;
        this.comment = comment;
        this.name = name;
        this.devID = devID;
        this.poemID = poemID;
        this.author = author;
        this.imageURL = imageURL;
        this.firebaseID = firebaseID;
    }
}
