/*
 * Holds a news list together with the login it was loaded for, so a stored list can be matched to
 * the current user.
 */
package ru.zenrenix.www.utils;

import java.util.ArrayList;

import ru.zenrenix.www.Storage.News.NewsItem;

/**
 * The stored news list together with the login it belongs to.
 */
public class NewsListWrapper {
    private String login = "";
    private ArrayList<NewsItem> list = new ArrayList<>();

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public ArrayList<NewsItem> getList() {
        // A null field yields a new empty list that is not stored, so items added to it are lost.
        return list != null ? list : new ArrayList<NewsItem>();
    }

    public void setList(ArrayList<NewsItem> list) {
        this.list = list;
    }
}
