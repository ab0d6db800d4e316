/*
 * Provides a list screen for user-defined collections, backed by an ICollectionAction that each
 * subclass sets in its constructor: OrderFilterStorage for filters and DistribOrdersParamsStorage
 * for distribution parameters. onResume loads the list from action.getUserList(), and update()
 * switches between the ListView and the empty-state text. The inner ListAdapter reads the
 * fragment's current list through getListCount and getListItem. A tap on a row opens that
 * collection by id. The delete button asks for confirmation, then removes the collection, reloads
 * the list and calls update(). Subclasses also supply the add-button text, the caption and the
 * empty-state text.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.interfaces.ICollectionAction;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.view.SimpleButton;

public abstract class CollectionsFragment extends CommonFragment implements UpdateListener{
    /**
     * Replaced as a whole by getUserList() on resume and after a deletion. The adapter holds no
     * copy, so a new list is seen on the next notifyDataSetChanged.
     */
    protected ArrayList<TMDriverClasses.ListItem> list = new ArrayList<>();
    /**
     * Must be assigned before onViewCreated and onResume, because the add button, the list reload,
     * opening and deleting all call through it. Both subclasses set it in their constructors.
     */
    protected ICollectionAction action;
    protected ListAdapter adapter;

    protected int getListCount() {
        return list.size();
    }

    abstract String getAddButtonText();

    /**
     * String resource id of the screen caption, one per subclass.
     */
    abstract int getCation();

    abstract int getNotDataText();

    protected TMDriverClasses.ListItem getListItem(int position) {
        return list.get(position);
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collections, container, false);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ListAdapter(this);
        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);


        final SimpleButton addButton = view.findViewById(R.id.simpleButtonAdd);
        // For filters this is btn_add, a space and the lowercased filter word, all shown
        // uppercased.
        addButton.setText(getAddButtonText().toUpperCase());
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.addCollection(getActivity());
            }
        });

        TextView noData = view.findViewById(R.id.noData);
        noData.setText(getNotDataText());
    }

    public void onResume() {
        super.onResume();
        // Reloading on every resume makes the list reflect the storage's current contents each
        // time the fragment comes back.
        list = action.getUserList();
        update();
    }

    public void update() {
        View rootView = getView();
        // update() can be called when the view does not exist yet or no longer exists, and then it
        // does nothing.
        if (rootView == null) return;
        ListView listView = rootView.findViewById(R.id.listView);
        // With a non-empty list the ListView is shown and refreshed. With an empty one it is
        // hidden and the noData text shown instead, and the adapter is not notified.
        if (getListCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.noData).setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        } else {
            listView.setVisibility(View.GONE);
            getView().findViewById(R.id.noData).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called for every bind of a recycled row, so all listeners and visibilities are set again
     * here to drop state left from the previous item.
     */
    private void configureItem(View v, final TMDriverClasses.ListItem item, final  int position) {
        ImageView iv_add = (ImageView) v.findViewById(R.id.iv_add);
        // Hidden first, then shown again further down only when the item has an icon.
        setViewVisibility(iv_add, false);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.showCollection(getActivity(), item.id);
            }
        });


        View del = v.findViewById(R.id.btn_del);
        // The tag records the row's position. The delete handler itself uses the captured position
        // and item.
        del.setTag(position);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The question text is built from the item at this position when the button is
                // clicked, while the removal below uses the id of the item captured when the row
                // was bound.
                String msg = String.format(getString(R.string.s_deletion_question), getListItem(position).toString());
                new DialogMsg(getActivity()).showMessageWithOkAndCancel(R.string.s_deletion_title, msg, new DialogMsg.IDialogQuestionListener() {
                    @Override
                    public void onResult(boolean result) {
                        // Only a confirmed dialog deletes. The list is then fetched again and
                        // update() re-chooses between the list and the empty-state view.
                        if (result) {
                            action.removeCollection(item.id);
                            list = action.getUserList();
                            update();
                        }
                    }
                });
            }
        });

        // For a null item the row's text is left as it was and update() runs to re-check the list
        // state.
        if (item != null) {
            ((TextView) v.findViewById(R.id.tv_text)).setText(item.name);
            TextView desc = (TextView) v.findViewById(R.id.tv_info);
            if (TextUtils.isEmpty(item.description)) {
                desc.setVisibility(View.GONE);
            } else {
                desc.setText(item.description);
                desc.setVisibility(View.VISIBLE);
            }


            ImageView iv = (ImageView) v.findViewById(R.id.iv_add);
            // A positive icon value is used as a drawable resource. Zero or less hides the image.
            if (iv != null && item.icon > 0) {
                iv.setImageResource(item.icon);
                iv.setVisibility(View.VISIBLE);
            } else if (iv != null) {
                iv.setVisibility(View.GONE);
            }
            // Highlighted items get the green row selector and the others the default one, set on
            // every bind so recycled rows do not keep the wrong background.
            v.setBackgroundResource(item.highlighted ? R.drawable.sel_row_green : R.drawable.sel_row);

        } else {
            update();
        }
    }


    /**
     * Delegates count and items to the fragment, so assigning a new list to the field is enough
     * for the adapter to use it.
     */
    private class ListAdapter extends BaseAdapter {
        private CollectionsFragment fragment;

        public ListAdapter(CollectionsFragment fragment) {
            this.fragment = fragment;
        }

        public int getCount() {
            return fragment.getListCount();
        }

        public Object getItem(int position) {
            return fragment.getListItem(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = fragment.getLayoutInflater().inflate(R.layout.complex_list_item, null);

            // The position is passed on so the delete dialog can look up the item's text when
            // clicked.
            fragment.configureItem(convertView, getListItem(position), position);
            return convertView;
        }
    }

    public static class FiltersFragment extends CollectionsFragment{

        public FiltersFragment() {
            // Filters are read, added, shown and removed through the OrderFilterStorage singleton.
            action = OrderFilterStorage.getInstance();
        }

        @Override
        String getAddButtonText() {
            return getString(R.string.btn_add) + " " + getString(R.string.filter).toLowerCase();
        }

        @Override
        int getCation() {
            return R.string.my_filters;
        }

        @Override
        int getNotDataText() {
            return R.string.filter_not;
        }
    }

    public static class DistribsFragment extends CollectionsFragment{

        public DistribsFragment() {
            // Distribution parameter sets go through the DistribOrdersParamsStorage singleton.
            action = DistribOrdersParamsStorage.getInstance();
        }

        @Override
        String getAddButtonText() {
            return getString(R.string.add_distribs);
        }

        @Override
        int getCation() {
            return R.string.my_distribs;
        }

        @Override
        int getNotDataText() {
            return R.string.distrib_not;
        }
    }


}
