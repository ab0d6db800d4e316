/*
 * Lists PhotoStorage's tasks through CommonListAct's hooks. getListItem and getListCount read the
 * storage's task list on every call, and configureView builds a numbered row for each task. The
 * screen is the storage's listener only while it is resumed. update either redraws through the
 * base class or closes the screen once the storage no longer needs a plan or express inspection.
 * Taps on the number button or on the edit image go to onClickItem, which opens PhotoDialogAct for
 * the task's id.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Photo.PhotoTask;
import ru.zenrenix.www.view.SimpleButton;

/**
 * The driver's photo inspection: one row per camera angle; a row opens the photo dialog.
 */
public class PhotoListAct extends CommonListAct {

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the storage never holds this screen while it
        // is paused.
        PhotoStorage.getInstance().setListener(this, null);
    }

    @Override
    protected void onPause() {
        PhotoStorage.getInstance().setListener(null, null);
        super.onPause();
    }

    /**
     * Once the dispatcher has accepted the inspection there is nothing left to take.
     */
    @Override
    public void update() {
        if (PhotoStorage.getInstance().isNeedPlanOrExpress()) {
            super.update();
        } else {
            finish();
        }
    }

    @Override
    protected Object getListItem(int position) {
        // Read from the storage on every call, so positions follow its current list.
        return PhotoStorage.getInstance().getTasksList().get(position);
    }

    @Override
    protected int getListCount() {
        return PhotoStorage.getInstance().getTasksList().size();
    }

    @Override
    protected int getRowLayoutResource() {
        return R.layout.photo_report_item;
    }

    @Override
    protected int getCaptionResource() {
        return R.string.menu_photo_inspection;
    }

    @Override
    protected void onClickItem(int position, View v) {
        PhotoTask task = (PhotoTask) getListItem(position);
        // A photo that is being sent or checked by the dispatcher is not taken again.
        if (!task.isSending() && !task.isWaitingConfirm()) {
            PhotoDialogAct.show(this, task.getId());
        }
    }

    @Override
    protected void configureView(final int position, final View v) {
        PhotoTask task = (PhotoTask) getListItem(position);
        ((TextView) v.findViewById(R.id.textPhotoView)).setText(task.getName(this));

        SimpleButton button = (SimpleButton) v.findViewById(R.id.btnPhotoView);
        // Numbered from 1 for the driver: position 0 shows 1.
        button.setText(String.valueOf(position + 1));
        // Accepted photos are marked blue.
        if (task.isNeedSend() || task.isSending() || task.isWaitingConfirm()) {
            // mutate keeps the tint on this button's drawable instead of on state shared with
            // other drawables from the same resource.
            button.getBackground().mutate().setColorFilter(ContextCompat.getColor(this, R.color.blue_main), PorterDuff.Mode.SRC);
        } else {
            // A recycled row may carry another task's tint, so it is cleared here.
            button.getBackground().mutate().clearColorFilter();
        }

        // The number and the edit image open the same task; position and row are captured for this
        // binding.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickItem(position, v);
            }
        };
        button.setOnClickListener(listener);
        v.findViewById(R.id.imagePhotoEdit).setOnClickListener(listener);
    }

    public static boolean show(Context context) {
        // Returns false instead of throwing when the activity can't be started.
        try {
            context.startActivity(new Intent(context, PhotoListAct.class));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
