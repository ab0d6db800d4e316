/*
 * Feeds DrvMessages' templates into CommonListAct. The count and the items are read from the
 * templates list on every call, rows show the string in a stock one-line layout, and a tap sets
 * the result to that string and closes the screen. The screen is started for a result, and an
 * empty list shows the no-templates text.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;

/**
 * The message templates. A tap returns the template's text to the chat screen as the extra
 * "template".
 */
public class TemplatesListAct extends CommonListAct {
    /**
     * The request code the caller's onActivityResult receives with the template.
     */
    private static final int REQUEST_TEMPLATE = 1;

    @Override
    protected Object getListItem(int position) {
        return DrvMessages.getTemplates().get(position);
    }

    @Override
    protected int getListCount() {
        return DrvMessages.getTemplates().size();
    }

    @Override
    protected void onClickItem(int position, View row) {
        // Each template is cast to String, so the templates list must hold strings.
        setResult(Activity.RESULT_OK, new Intent().putExtra("template", (String) getListItem(position)));
        finish();
    }

    @Override
    protected void configureView(int position, View row) {
        ((TextView) row.findViewById(android.R.id.text1)).setText((String) getListItem(position));
    }

    @Override
    protected int getRowLayoutResource() {
        return android.R.layout.simple_list_item_1;
    }

    @Override
    protected int getCaptionResource() {
        return R.string.templates;
    }

    @Override
    protected int getTextNotDataResource() {
        return R.string.s_not_templates;
    }

    public static void show(Activity activity) {
        activity.startActivityForResult(new Intent(activity, TemplatesListAct.class), REQUEST_TEMPLATE);
    }
}
