/*
 * Backs CommonListAct's adapter with list, which gives both the count and the items, so any change
 * to list shows after the next update(). All delete buttons share one listener, which finds its
 * row from the position stored in the button's tag.
 */
package ru.zenrenix.www.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.TMDriverClasses;

/**
 * The user's saved collections as a screen, like CollectionsFragment: a row per item of list
 * with its delete button (the button's tag is the row position), the empty text and an add
 * button. Subclasses fill list, at the latest before super.onResume.
 */
public abstract class CollectionListAct extends CommonListAct {
	protected ArrayList<TMDriverClasses.ListItem> list = new ArrayList<>();
	/**
	 * Stays null until set. Rows take the listener that is current when they are bound, so a
	 * listener set later reaches only rows bound after it.
	 */
	private View.OnClickListener deleteBtnOnClickListener = null;

	@Override
	protected abstract int getTextNotDataResource();

	@Override
	protected int getContentView() {
		return R.layout.collection_list;
	}

	@Override
	protected int getRowLayoutResource() {
		return R.layout.complex_list_item;
	}

	@Override
	protected Object getListItem(int position) {
		return list.get(position);
	}

	@Override
	protected int getListCount() {
		return list.size();
	}

	public void setAddBtnOnClickListener(View.OnClickListener listener) {
		// findViewById needs the content view, so call this only after super.onCreate has run.
		findViewById(R.id.simpleButtonAdd).setOnClickListener(listener);
	}

	public void setDeleteBtnOnClickListener(View.OnClickListener listener) {
		deleteBtnOnClickListener = listener;
	}

	@Override
	protected void configureView(int position, View row) {
		TMDriverClasses.ListItem item = list.get(position);
		((TextView) row.findViewById(R.id.tv_text)).setText(item.name);
		TextView info = (TextView) row.findViewById(R.id.tv_info);
		info.setText(item.description);
		// The description line is hidden when it is null or empty.
		setViewVisibility(info, item.description != null && item.description.length() > 0);
		ImageView icon = (ImageView) row.findViewById(R.id.iv_add);
		// Only a positive resource id sets an image. Because rows are reused, visibility is set on
		// every bind so an old icon does not stay on screen.
		if (item.icon > 0) icon.setImageResource(item.icon);
		setViewVisibility(icon, item.icon > 0);
		View delete = row.findViewById(R.id.btn_del);
		// The tag is set again on every bind because reused rows change position, and the shared
		// listener reads it to know which item to delete.
		delete.setTag(position);
		delete.setOnClickListener(deleteBtnOnClickListener);
	}
}
