/*
 * Lists the news items held by the News storage class. It reads the count and each item from News
 * whenever the list asks, rather than keeping its own copy. Tapping a row passes its position to
 * News.showNews. While resumed, the screen registers itself with News, and it clears that
 * registration only when it finishes. New items show a "!" badge in place of their body and time.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.Storage.News.NewsItem;
import ru.zenrenix.www.utils.Utils;

public class NewsListAct extends CommonListAct {

    @Override
    protected Object getListItem(int position) {
        // May return null; configureView() then shows "-" as the title and leaves the other views
        // unchanged.
        return News.getNews(position);
    }

    @Override
    protected int getListCount() {
        return News.getNewsListSize();
    }

    @Override
    protected void onClickItem(int position, final View v) {
        News.showNews(position);
    }

    @Override
    protected void configureView(int position, final View v) {
        final NewsItem item = (NewsItem) getListItem(position);

        final TextView name = (TextView) v.findViewById(R.id.tv_text);
        name.setText(item != null? item.header: "-");

        if (item != null) {
            final TextView tvInfo = (TextView) v.findViewById(R.id.tv_info);
            // New items hide the body and time and show the badge, and read items do the reverse.
            setViewVisibility(tvInfo, !item.isNew);
            tvInfo.setText(item.body);

            final TextView tvBadge = (TextView) v.findViewById(R.id.badge_text);
            tvBadge.setVisibility(item.isNew ? View.VISIBLE : View.GONE);
            tvBadge.setText("!");

            final TextView time = (TextView) v.findViewById(R.id.tv_time);
            setViewVisibility(time, !item.isNew);
            // changeTimeSec holds Unix seconds, which Utils formats as text for this context.
            time.setText(Utils.unixDate2Text(this, item.changeTimeSec));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        News.setNewsListActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The registration stays while the screen is only paused and is dropped once it finishes.
        if (isFinishing()) News.setNewsListActivity(null);
    }

    public static boolean show(final Context context) {
        try {
            Intent intent = new Intent(context, NewsListAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
        }
        return false;
    }

    @Override
    protected int getCaptionResource() {
        return R.string.news;
    }

    @Override
    protected int getRowLayoutResource() {
        return R.layout.row_news;
    }

    @Override
    protected int getTextNotDataResource() {
        return R.string.s_not_news;
    }
}
