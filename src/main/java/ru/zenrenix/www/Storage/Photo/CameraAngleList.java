package ru.zenrenix.www.Storage.Photo;

import java.util.ArrayList;

public class CameraAngleList extends ArrayList<CameraAngle> {
    public CameraAngleList(int capacity) {
        super(capacity);
    }
}
