/*
 * Holds a site's name, URL and two flags, all fixed at construction; identity rests on the URL
 * alone, keeping equals and hashCode in step.
 */
package com.torretor.bmcore.model.site;

public class Site {

    private String name;
    private String url;
    private boolean isFavourited;
    private boolean isRecommended;

    public Site(String name, String url, boolean isFavourited, boolean isRecommended) {
        this.name = name;
        this.url = url;
        this.isFavourited = isFavourited;
        this.isRecommended = isRecommended;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFavourited() {
        return isFavourited;
    }

    public boolean isRecommended() {
        return isRecommended;
    }

    @Override
    public boolean equals(Object o) {
        // Name and flags are ignored, so two sites sharing a URL are equal and a HashSet keeps
        // only one.
        if(o instanceof Site){
            Site site = (Site)o;
            return site.getUrl().equals(url);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
