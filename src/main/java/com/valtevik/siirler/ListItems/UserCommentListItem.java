/*
 * Holds one of a user's comments with its poem ID, text, name and author ID; these fields keep
 * capitalized names.
 */
package com.valtevik.siirler.ListItems;

public class UserCommentListItem {
    public String PoemID;
    public String Comment;
    public String Name;
    public String AuthorID;

    public UserCommentListItem(String PoemID, String Comment, String Name, String AuthorID) {
        this.PoemID = PoemID;
        this.Comment = Comment;
        this.Name = Name;
        this.AuthorID = AuthorID;
    }
}
