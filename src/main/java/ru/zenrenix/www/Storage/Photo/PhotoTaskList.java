/*
 * A list of photo tasks that can count how many are accepted but not yet sent.
 */
package ru.zenrenix.www.Storage.Photo;

import java.util.ArrayList;

public class PhotoTaskList extends ArrayList<PhotoTask> {

    /**
     * Photos that are taken and accepted, that is, waiting to be sent.
     */
    public int getReadyPhotoCount() {
        int count = 0;
        for (PhotoTask task : this) {
            if (task.isNeedSend()) {
                count++;
            }
        }
        return count;
    }
}
