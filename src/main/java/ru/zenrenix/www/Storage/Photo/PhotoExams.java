/*
 * Data holder for an inspection: maxPhotoSize in megabytes (0 means no limit), the needPlan flag
 * and the planned angle list.
 */
package ru.zenrenix.www.Storage.Photo;

/**
 * A photo inspection order: the planned camera angles and the largest photo size to send.
 */
public class PhotoExams {
    public float maxPhotoSize = 0f;
    public boolean needPlan = false;
    public CameraAngleList planTasks = null;
}
