/*
 * A list type of CameraAngle, so the plan's angles can be read into a named list class.
 */
package ru.zenrenix.www.Storage.Photo;

import java.util.ArrayList;

public class CameraAngleList extends ArrayList<CameraAngle> {
    /** For Gson: the dispatcher's photo inspection comes as JSON. */
    public CameraAngleList() {
    }

    public CameraAngleList(int capacity) {
        super(capacity);
    }
}
