/*
 * Shows the user's saved order-distribution collections and routes add, delete and open actions to
 * the DistribOrdersParamsStorage singleton. The field list is reloaded from storage in onResume
 * and again after each delete, so the rows follow stored state. Rows are addressed by position and
 * turned into collection ids through list.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;

public class DistribOrdersParamsListAct extends CollectionListAct {
    public static void show(Activity activity) {
        CollectionListAct.show(activity, DistribOrdersParamsListAct.class);
    }

    @Override
    protected int getTextNotDataResource() {
        return R.string.distrib_not;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCaption(R.string.distrib);
        setAddBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DistribOrdersParamsStorage.getInstance().addCollection(DistribOrdersParamsListAct.this);
            }
        });
        setDeleteBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row position is read from the clicked delete button's tag and mapped to a
                // collection id through list; after removal, the list is reloaded and redrawn.
                int index = -1;

                if (v.getTag() instanceof Integer)
                    index = (Integer) v.getTag();
                DistribOrdersParamsStorage.getInstance().removeCollection(list.get(index).id);
                list = DistribOrdersParamsStorage.getInstance().getUserList();
                update();
            }
        });
    }

    @Override
    protected void onResume() {
        // Reloaded before super.onResume, so any redraw the base class does on resume already uses
        // fresh data.
        list = DistribOrdersParamsStorage.getInstance().getUserList();
        super.onResume();
    }

    @Override
    protected void onClickItem(int index, View collectionButton) {
        // The tapped position is turned into the collection id, and the storage opens the editor
        // for that id.
        DistribOrdersParamsStorage.getInstance().showCollection(this, list.get(index).id);
    }
}
