/*
 * Keeps one static, per-login list of news items that is read from a file on first access and
 * written back after each change. setNewsList merges a full list received from elsewhere into the
 * stored one, while setNewsItem stores or updates a single item. showNews either opens the viewer
 * or marks the item read and asks the network for it. The list, the loaded flag, the owning login
 * and the optional list screen are static state shared by every method. Each public accessor loads
 * the file first if that has not yet happened.
 */
package ru.zenrenix.www.Storage.News;

import android.os.Handler;
import android.os.Message;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.IOnClickListener;
import ru.zenrenix.www.ui.NewsAct;
import ru.zenrenix.www.ui.NewsListAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.NewsListWrapper;
import ru.zenrenix.www.utils.Utils;

public class News {
    /**
     * save writes Gson JSON text here and load reads it back, both through the Utils
     * serializable-file helpers.
     */
    private static final String FILE_NAME = "driver_news.xml";
    /**
     * Kept in sort() order: items with changeTimeSec 0 come first, then the rest from newest to
     * oldest.
     */
    private static ArrayList<NewsItem> fullNewsArray = new ArrayList<>();
    private static NewsListAct newsListActivity;

    /**
     * Login that owns fullNewsArray. It is set from the file by load and updated by setNewsList,
     * which compares it with Preferences.getLogin() to detect a switch of user.
     */
    private static String login = "";
    /**
     * Set only by load, and set even when reading fails, so a bad file is not retried. clearNews
     * leaves it untouched.
     */
    private static boolean loaded = false;

    /**
     * Reconciles with the incoming list: stored ids that are missing from it are dropped, ids
     * whose version differs are replaced, and unknown ids are appended. Example: stored {1 v1, 2
     * v1} and incoming {2 v2, 3 v1} give {2 v2, 3 v1}. Items whose version is unchanged keep the
     * stored object, so their local isNew flag and body survive.
     */
    public static void setNewsList(ArrayList<NewsItem> newsArray) {
        try {
            if (fullNewsArray == null) {
                fullNewsArray = new ArrayList<>();
            }

            if (!loaded) {
                load();
            }

            // The stored list belongs to a different login, so it is emptied and every incoming
            // item is added as new.
            if (!Preferences.getLogin().equals(login)) {
                fullNewsArray.clear();
            }

            for (int i = 0; i < fullNewsArray.size(); i++) {
                boolean exists = false;
                for (int j = 0; j < newsArray.size(); j++) {
                    if (newsArray.get(j).id == fullNewsArray.get(i).id) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    fullNewsArray.remove(i);
                    // Step back because remove shifted the next element into slot i, which would
                    // otherwise be skipped.
                    i--;
                }
            }

            for (int i = 0; i < newsArray.size(); i++) {
                boolean exists = false;
                for (int j = 0; j < fullNewsArray.size(); j++) {
                    if (fullNewsArray.get(j).id == newsArray.get(i).id) {
                        if (fullNewsArray.get(j).version != newsArray.get(i).version) {
                            // A zero change time makes the updated item sort to the top with the
                            // other unstamped items.
                            newsArray.get(i).changeTimeSec = 0;
                            fullNewsArray.set(j, newsArray.get(i));
                        }
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    fullNewsArray.add(newsArray.get(i));
                }
            }

            // The login is updated only after the merge, so the check above and this one compare
            // the same values.
            if (!Preferences.getLogin().equals(login)) {
                login = Preferences.getLogin();
            }
            save();

            if (newsListActivity != null) {
                newsListActivity.update();
            }

            sort();
            // This may announce unread items, which includes any incoming items marked new.
            sayCheckNews();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public static void clearNews() {
        fullNewsArray.clear();
    }

    public static int getNewsListSize() {
        if (!loaded) {
            load();
        }
        // Returns 0 if fullNewsArray has been set to null, instead of failing.
        return fullNewsArray != null ? fullNewsArray.size() : 0;
    }

    public static NewsItem getNews(int pos) {
        if (!loaded) {
            load();
        }
        if (fullNewsArray != null && pos >= 0 && pos < fullNewsArray.size()) {
            return fullNewsArray.get(pos);
        } else {
            return null;
        }
    }

    /**
     * Returns the first unread item in sorted order, or the first item if all are read. Returns
     * null when the list is empty.
     */
    public static NewsItem getLastNews() {
        if (!loaded) {
            load();
        }
        if (!fullNewsArray.isEmpty()) {
            for (int i = 0; i < fullNewsArray.size(); i++) {
                if (fullNewsArray.get(i).isNew) {
                    return fullNewsArray.get(i);
                }
            }
            return fullNewsArray.get(0);
        } else {
            return null;
        }
    }

    public static int getUnreadCount() {
        if (!loaded) {
            load();
        }
        int count = 0;
        for (NewsItem news : fullNewsArray) {
            if (news.isNew) {
                ++count;
            }
        }
        return count;
    }

    public static void setNewsListActivity(NewsListAct act) {
        newsListActivity = act;
    }

    /**
     * When there are unread items, this refreshes the open list screen. Otherwise it shows a
     * message after 1000 ms that counts the unread items, and clicking it opens the list. The
     * count is read again when the message fires.
     */
    private static void sayCheckNews() {
        if (!loaded) {
            load();
        }
        if (getUnreadCount() > 0) {
            if (newsListActivity != null) {
                newsListActivity.update();
            } else {
                // The no-argument Handler binds to the calling thread's Looper, so this path must
                // run on a thread that has one.
                new Handler() {
                    public void handleMessage(Message msg) {
                        Core.showMessage(
                                String.format(
                                        Core.getString(R.string.unread_news),
                                        News.getUnreadCount()
                                ),
                                3,
                                new IOnClickListener() {
                                    @Override
                                    public void onClick() {
                                        NewsListAct.show(Core.getMainActivity());
                                    }
                                }
                        );
                    }
                }.sendEmptyMessageDelayed(0, 1000);
            }
        }
    }

    /**
     * Stores the list together with the current login, so load can restore which user it belongs
     * to. Failures are only logged.
     */
    private static void save() {
        try {
            NewsListWrapper wrapper = new NewsListWrapper();
            wrapper.setLogin(Preferences.getLogin());
            wrapper.setList(fullNewsArray);
            Utils.saveFileBySerializable(FILE_NAME, new GsonBuilder().create().toJson(wrapper));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Clears the list first, so a repeated load does not duplicate entries. If the file is missing
     * or cannot be parsed, the list stays empty, and the login is overwritten from the file only
     * when parsing succeeds.
     */
    private static void load() {
        fullNewsArray.clear();
        try {
            String serializedNews = (String) Utils.loadFileBySerializable(FILE_NAME);
            if (serializedNews != null) {
                NewsListWrapper newsWrapper =
                        new GsonBuilder().create().fromJson(serializedNews, NewsListWrapper.class);
                login = newsWrapper.getLogin();
                fullNewsArray.addAll(newsWrapper.getList());
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        loaded = true;
        sort();
    }

    /**
     * The built item starts as new. If the id already exists, it counts as new only when its
     * version differs from the stored one. Example: stored id 5 is at v2 and v2 arrives, so isNew
     * is false and showNews opens the viewer instead of requesting it again.
     */
    public static void setNewsItem(int id, int version, int time, String text, String html) {
        if (!loaded) {
            load();
        }

        NewsItem item = new NewsItem();
        item.id = id;
        item.version = version;
        item.isNew = true;
        item.changeTimeSec = time;
        item.header = text;
        item.body = html;

        boolean exists = false;
        for (int i = 0; i < fullNewsArray.size(); i++) {
            if (fullNewsArray.get(i).id == id) {
                item.isNew = fullNewsArray.get(i).version != item.version;
                fullNewsArray.set(i, item);
                exists = true;
                break;
            }
        }

        if (!exists) {
            fullNewsArray.add(item);
        }

        save();
        if (newsListActivity != null) {
            newsListActivity.update();
        }

        showNews(item);
    }

    /**
     * Replaces by id or appends, then saves. Unlike the other overload, it does not refresh the
     * screen, re-sort or show anything.
     */
    public static void setNewsItem(NewsItem item) {
        if (!loaded) {
            load();
        }

        for (int i = 0; i < fullNewsArray.size(); i++) {
            if (fullNewsArray.get(i).id == item.id) {
                fullNewsArray.set(i, item);
                save();
                return;
            }
        }

        fullNewsArray.add(item);
        save();
    }

    private static void sort() {
        Collections.sort(fullNewsArray, new Comparator<NewsItem>() {
            @Override
            public int compare(NewsItem lhs, NewsItem rhs) {
                if (lhs.changeTimeSec == 0 && rhs.changeTimeSec == 0) {
                    return 0;
                }
                if (lhs.changeTimeSec == 0) {
                    return -1;
                }
                if (rhs.changeTimeSec == 0) {
                    return 1;
                }
                if (lhs.changeTimeSec > rhs.changeTimeSec) {
                    return -1;
                }
                if (lhs.changeTimeSec < rhs.changeTimeSec) {
                    return 1;
                }

                return 0;
            }
        });
    }

    /**
     * An out-of-range pos gives null from getNews, and showNews ignores it.
     */
    public static void showNews(int pos) {
        showNews(getNews(pos));
    }

    private static void showNews(NewsItem item) {
        if (item != null) {
            // An unread item, or one with an empty body, is marked read, saved and requested again
            // by id. Only an item that is already read and has a body is opened.
            if (item.isNew || item.body.length() <= 0) {
                item.isNew = false;
                save();
                updateNewsListActivity();

                Network.getInstance().sendNewsItemReq(item.id);
            } else {
                NewsAct.show(
                        Core.getMainActivity(),
                        item.header,
                        item.body,
                        Utils.unixDate2Text(Core.getMainActivity(), item.changeTimeSec)
                );

                // Sorts again after the viewer is opened.
                sort();
            }
        }
    }

    private static void updateNewsListActivity() {
        if (newsListActivity != null) {
            newsListActivity.update();
        }
    }

}
