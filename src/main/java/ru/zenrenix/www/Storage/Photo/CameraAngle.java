/*
 * Immutable pair of a photo view id and its caption; PhotoTask copies both when it is built.
 */
package ru.zenrenix.www.Storage.Photo;

/**
 * One required shot of a photo inspection: the photo view id and its caption.
 */
public class CameraAngle {
    public final int id;
    public final String name;

    public CameraAngle(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
