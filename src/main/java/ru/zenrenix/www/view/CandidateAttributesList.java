/*
 * A vertical LinearLayout that builds one CheckBox per candidate attribute and tracks the checked
 * ones. setList rebuilds all the boxes and checks each one whose attribute is already selected, so
 * callers set the selection first. Each box's listener then adds or removes its attribute in
 * selectedAttrList. Callers read the live selection through getSelectedAttrList; the list is
 * returned as it is, so changes made to it later affect the boxes built by the next setList.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.zenrenix.www.Storage.Candidate.Attribute;

/**
 * One check box per candidate attribute. The checked attributes are kept in selectedAttrList,
 * the same objects as in the list.
 */
public class CandidateAttributesList extends LinearLayout {
    private ArrayList<Attribute> list = new ArrayList<>();
    private final ArrayList<Attribute> selectedAttrList = new ArrayList<>();

    public CandidateAttributesList(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CandidateAttributesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public ArrayList<Attribute> getSelectedAttrList() {
        return selectedAttrList;
    }

    public ArrayList<Attribute> getList() {
        return list;
    }

    /**
     * The selection is set before the list: attributes already in selectedAttrList show checked.
     */
    public void setList(ArrayList<Attribute> list) {
        this.list = list;
        // Old boxes are dropped, but selectedAttrList is not cleared, so attributes missing from
        // the new list can stay selected.
        removeAllViews();
        for (final Attribute attr : list) {
            CheckBox checkBox = new CheckBox(getContext());
            // An attribute with no record gets an empty label.
            checkBox.setText(attr.getAttrRecord() != null ? attr.getAttrRecord().getName() : "");
            // contains compares with equals, so the selection must hold the same objects, or equal
            // ones, as the new list.
            checkBox.setChecked(selectedAttrList.contains(attr));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Removing first keeps at most one entry per attribute, even if the listener
                    // reports checked twice in a row.
                    selectedAttrList.remove(attr);
                    if (isChecked) {
                        selectedAttrList.add(attr);
                    }
                }
            });
            addView(checkBox);
        }
    }
}
