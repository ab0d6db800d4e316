/*
 * Tracks one camera shot through a small integer state machine. It maps the shot to a per-id JPEG
 * file in app storage, which the camera writes and PhotoStorage reads, and decodes a reduced
 * preview of that file. The sending and waiting confirm states can be set only from inside the
 * package, where PhotoStorage drives the send; the earlier states are set from outside.
 */
package ru.zenrenix.www.Storage.Photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

/**
 * One shot to take. States: waiting execution -> execution (the camera is open) -> waiting send
 * (photo taken) -> need send (accepted) -> sending -> waiting confirm.
 */
public class PhotoTask {
    private static final int WAITING_EXECUTION = 0;
    private static final int EXECUTION = 1;
    private static final int WAITING_SEND = 2;
    private static final int NEED_SEND = 3;
    private static final int SENDING = 4;
    private static final int WAITING_CONFIRM = 5;

    private static final int PREVIEW_SIZE = 800;

    private final int id;
    private final String name;
    /**
     * plan and express are kept as given; PhotoStorage builds the driver's tasks with plan true
     * and express false.
     */
    private final boolean plan;
    private final boolean express;
    /**
     * Every task starts in waiting execution. The setters jump straight to a state without
     * checking the current one.
     */
    private int state = WAITING_EXECUTION;

    public PhotoTask(CameraAngle angle, boolean plan, boolean express) {
        this.id = angle.id;
        this.name = angle.name;
        this.plan = plan;
        this.express = express;
    }

    public int getId() {
        return id;
    }

    public String getName(Context context) {
        return (name == null || name.isEmpty()) ? context.getString(R.string.s_unknown_angle) : name;
    }

    public boolean isExecution() {
        return state == EXECUTION;
    }

    public void setExecution() {
        state = EXECUTION;
    }

    public void setWaitingExecution() {
        state = WAITING_EXECUTION;
    }

    public void setWaitingSend() {
        state = WAITING_SEND;
    }

    public boolean isNeedSend() {
        return state == NEED_SEND;
    }

    public void setNeedSend() {
        state = NEED_SEND;
    }

    public boolean isSending() {
        return state == SENDING;
    }

    void setSending() {
        state = SENDING;
    }

    void setWaitingConfirm() {
        state = WAITING_CONFIRM;
    }

    public boolean isWaitingConfirm() {
        return state == WAITING_CONFIRM;
    }

    /**
     * The file the camera app writes the photo to.
     */
    File getFile() {
        // Falls back to internal storage when external files are unavailable. The name depends
        // only on id, so tasks with equal ids share one file, and a new shot overwrites the old
        // one.
        File dir = Core.getApplication().getExternalFilesDir(null);
        if (dir == null) {
            dir = Core.getApplication().getFilesDir();
        }
        return new File(dir, "photo_" + id + ".jpg");
    }

    public Uri getUri() {
        return Uri.fromFile(getFile());
    }

    /**
     * A photo has been taken.
     */
    public boolean isValid() {
        // A missing file has length 0, so a task counts as taken only once its file has content.
        return getFile().length() > 0;
    }

    /**
     * The photo scaled down by powers of two to about PREVIEW_SIZE pixels on its longer side.
     */
    public Bitmap getPreviewPhoto() {
        String path = getFile().getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first decode reads only the dimensions. The sample size then doubles while halving
        // once more would still leave at least PREVIEW_SIZE. For example, at 4000x3000, 4000/2 and
        // 4000/4 are at least 800 but 4000/8 is not, so sample size 4 decodes about 1000x750.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= PREVIEW_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
