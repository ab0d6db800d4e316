/*
 * The adapter asks the subclass for the count, the items and the row binding every time it needs
 * them. onCreate sets the content view, the optional caption and the adapter, and passes item
 * clicks on to onClickItem. update() notifies the adapter, toggles the empty text and plays any
 * pending animation once. Subclasses change their data and then call update(), or leave it to
 * onResume.
 */
package ru.zenrenix.www.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;

/**
 * A list screen: the content view holds a ListView R.id.linearLayout and may hold a TextView
 * R.id.tv_no_data for the empty list. Rows come from getRowLayoutResource and are bound by
 * configureView; update() redraws them and runs on every resume.
 */
public abstract class CommonListAct extends CommonAct implements UpdateListener {

	/**
	 * Row views are reused through convertView, so configureView must set every property it
	 * touches or old values will show.
	 */
	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return getListCount();
		}

		@Override
		public Object getItem(int position) {
			return getListItem(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids do not stay with an item when the data
			// changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Passing the parent with false gives the row the list's layout params without
			// attaching it, which the adapter must not do.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(getRowLayoutResource(), parent, false);
			configureView(position, convertView);
			return convertView;
		}
	};

	/** Played on the list at the next update(). */
	private Animation animation = null;

	protected abstract Object getListItem(int position);

	protected abstract int getListCount();

	protected abstract void onClickItem(int position, View row);

	protected abstract void configureView(int position, View row);

	protected abstract int getRowLayoutResource();

	protected int getContentView() {
		return R.layout.common_list;
	}

	/** 0: no caption. */
	protected int getCaptionResource() {
		return 0;
	}

	/** 0: no text for the empty list. */
	protected int getTextNotDataResource() {
		return 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentView());
		if (getCaptionResource() != 0) setCaption(getCaptionResource());
		// The content view must contain a ListView with this id; the cast and setAdapter depend on
		// it.
		ListView listView = (ListView) findViewById(R.id.linearLayout);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onClickItem(position, view);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		update();
	}

	@Override
	public void update() {
		adapter.notifyDataSetChanged();
		View noData = findViewById(R.id.tv_no_data);
		if (noData instanceof TextView) {
			// The text is set on every update; a resource of 0 keeps whatever text the layout has.
			if (getTextNotDataResource() != 0) ((TextView) noData).setText(getTextNotDataResource());
			// The empty text shows only when getListCount() returns 0.
			setViewVisibility(noData, getListCount() == 0);
		}
		if (animation != null) {
			findViewById(R.id.linearLayout).startAnimation(animation);
			// Cleared so the animation plays once; later updates do not replay it.
			animation = null;
		}
	}

	/** The list fades in at the next update. */
	protected void setAnimBlink() {
		animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(300);
	}

	/** The list slides in from the left at the next update. */
	protected void setAnimInLeft() {
		setAnimSlide(-1f);
	}

	/** The list slides in from the right at the next update. */
	protected void setAnimInRight() {
		setAnimSlide(1f);
	}

	private void setAnimSlide(float fromX) {
		// fromX -1 starts one parent width to the left and 1 starts one to the right; the list
		// moves to 0 in 300 ms and y does not change.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		animation.setDuration(300);
	}
}
