/*
 * Plain record of one news item. Reading the stored list depends on these field names, so renaming
 * a field changes the stored format.
 */
package ru.zenrenix.www.Storage.News;

/**
 * One news record. The field names are the JSON keys of the stored list (driver_news.xml).
 */
public class NewsItem {
    public int id = 0;
    public int version = 0;
    /** Unread. Items of the server's list arrive unread. */
    public boolean isNew = true;
    /** Unix seconds of the last change; 0 sorts first. */
    public long changeTimeSec = 0;
    public String header = "";
    /** HTML. Empty until the item itself has been requested. */
    public String body = "";
}
