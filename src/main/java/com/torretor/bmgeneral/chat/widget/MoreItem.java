/*
 * Holds one menu button's id, two text/drawable pairs and a status flag. getContent and
 * getDrawableId return the normal pair while status is NORMAL_STATUS and the pressed pair for any
 * other value.
 */
package com.torretor.bmgeneral.chat.widget;

import android.util.Pair;

public class MoreItem {
    public int id;

    public Pair<String, Integer> normalItem;

    public Pair<String, Integer> pressedItem;

    public static final int NORMAL_STATUS = 0;

    public static final int PRESSED_STATUS = 1;

    /**
     * Starts as NORMAL_STATUS; MenuMorePopupWindow sets it when it redraws the button.
     */
    public int status = NORMAL_STATUS;

    /**
     * normalText and normalResId are shown in the normal state, pressedText and pressedResId in the
     * pressed state.
     */
    public static MoreItem createItem(int id, String normalText, int normalResId, String pressedText, int pressedResId) {
        MoreItem item = new MoreItem();
        item.id = id;
        item.normalItem = Pair.create(normalText, normalResId);
        item.pressedItem = Pair.create(pressedText, pressedResId);
        return item;
    }

    public String getContent() {
        return isNormalStatus() ? normalItem.first :  pressedItem.first;
    }

    public int getDrawableId() {
        return isNormalStatus() ? normalItem.second :  pressedItem.second;
    }

    public boolean isNormalStatus() {
        return status == NORMAL_STATUS;
    }
}
