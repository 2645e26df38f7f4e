package com.torretor.bmcore.model.room;

/**
 * A room category, shown as a header row in the room list.
 */
public class Cate {

    private int cateID;
    private String cateName;

    public Cate(int cateID, String cateName) {
        this.cateID = cateID;
        this.cateName = cateName;
    }

    public int getCateID() {
        return cateID;
    }

    public String getCateName() {
        return cateName;
    }
}
