package com.torretor.bmcore.manager.badword;

import com.torretor.bmcore.manager.IManager;

import java.util.Set;

/**
 * IBadWordManager introduces the requirements for different manger implementations.
 */
public interface IBadWordManager extends IManager {



    public Set<String> getBadwords();

    /**
     * Bad words joined with '|', or null until the first one is parsed.
     */
    public String getBadwordsPattern();

    public String getReplacement(String word);

    public void downloadBadWordMap();
}
