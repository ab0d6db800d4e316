/*
 * Holds two photo task sets in one shared instance. The driver's set is rebuilt from each exam in
 * setData; the candidate's set comes through refreshCandidateTaskList and is preferred by
 * getTasksList and getTaskByID while present. Accepted driver tasks are marked sending and sent by
 * checkNeedSendTask, then moved to waiting confirm by setPhotoReceived, and these changes call the
 * update listener. Candidate photos are read one at a time by getCandidatePhotos and then marked
 * by markNextPhotoSending. Photos over the exam's size limit are recompressed before they are
 * returned.
 */
package ru.zenrenix.www.Storage.Photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Candidate.Candidate;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.utils.Logger;

/**
 * The driver's photo inspection (the plan from the dispatcher) and, while a candidate fills in
 * the worksheet, the candidate's photo tasks.
 */
public class PhotoStorage {
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static PhotoStorage instance;

    private PhotoExams photoExams;
    /**
     * Final and never replaced, only cleared and refilled, so references to it stay current.
     */
    private final PhotoTaskList tasks = new PhotoTaskList();
    private PhotoExams candidateExams;
    private PhotoTaskList candidateTasks;
    private UpdateListener updateListener;
    private UpdateValueListener sendResultListener;

    public static PhotoStorage getInstance() {
        if (instance == null) {
            instance = new PhotoStorage();
        }
        return instance;
    }

    /**
     * One pair of listeners at a time: a new call replaces the old pair, and null turns a callback
     * off.
     */
    public void setListener(UpdateListener updateListener, UpdateValueListener sendResultListener) {
        this.updateListener = updateListener;
        this.sendResultListener = sendResultListener;
    }

    /**
     * A candidate's exam only gives the photo size; its tasks come in refreshCandidateTaskList.
     * The driver's exam replaces the driver's tasks with one per planned angle.
     */
    public void setData(PhotoExams exams, boolean isCandidate) {
        if (isCandidate) {
            candidateExams = exams;
            return;
        }
        photoExams = exams;
        // Old tasks are dropped even when the new exam is null, so every task starts again in the
        // waiting execution state.
        tasks.clear();
        if (exams != null && exams.planTasks != null) {
            for (CameraAngle angle : exams.planTasks) {
                tasks.add(new PhotoTask(angle, true, false));
            }
        }
        update();
    }

    /**
     * null ends the candidate's photo inspection: its tasks are dropped, so that a new worksheet
     * builds them again.
     */
    public void refreshCandidateTaskList(PhotoTaskList list) {
        // Clearing the old list in place also empties it for any screen still holding that list. A
        // non-null list just replaces the old one and keeps candidateExams.
        if (list == null && candidateTasks != null) {
            candidateTasks.clear();
            candidateExams = null;
        }
        candidateTasks = list;
    }

    private boolean isCandidatePhoto() {
        return Preferences.showDriverCandidateAuth() && Candidate.INSTANCE.photoViewsSize() > 0;
    }

    public boolean isNeedPlanOrExpress() {
        return isCandidatePhoto() || (photoExams != null && photoExams.needPlan);
    }

    public PhotoTaskList getTasksList() {
        return candidateTasks != null ? candidateTasks : tasks;
    }

    /**
     * Candidate tasks are searched first, so an id present in both sets returns the candidate's
     * task; returns null when neither set has it.
     */
    public PhotoTask getTaskByID(int id) {
        if (candidateTasks != null) {
            for (PhotoTask task : candidateTasks) {
                if (task.getId() == id) {
                    return task;
                }
            }
        }
        for (PhotoTask task : tasks) {
            if (task.getId() == id) {
                return task;
            }
        }
        return null;
    }

    public String getTextForWarning(Context context) {
        return context.getString(R.string.s_photo_inspection_warning);
    }

    /**
     * The JPEG of the next accepted candidate photo, no larger than the exam's photo size.
     */
    public byte[] getCandidatePhotos() {
        // Only the first task in the need send state is read, and it stays in that state.
        // markNextPhotoSending must follow, or the next call returns the same photo. An empty
        // array means no photo is waiting.
        for (PhotoTask task : candidateTasks) {
            if (task.isNeedSend()) {
                return getPhotoBytes(task, candidateExams.maxPhotoSize);
            }
        }
        return new byte[0];
    }

    public void markNextPhotoSending() {
        if (candidateTasks == null) {
            return;
        }
        for (PhotoTask task : candidateTasks) {
            if (task.isNeedSend()) {
                task.setSending();
                return;
            }
        }
    }

    /**
     * Sends the driver's accepted photos to the dispatcher.
     */
    public void checkNeedSendTask() {
        // Each accepted task moves to sending before its request is made, so a second call does
        // not send it again. The photo is Base64 encoded without line breaks.
        for (PhotoTask task : tasks) {
            if (task.isNeedSend()) {
                task.setSending();
                Network.getInstance().sendPhotoExamPhoto(task.getId(), Base64.encodeToString(getPhotoBytes(task, photoExams.maxPhotoSize), Base64.NO_WRAP));
            }
        }
        update();
    }

    /**
     * The dispatcher has the photo of this angle and checks it.
     */
    public void setPhotoReceived(int id) {
        // Only a task in the sending state moves on. The result listener is still told the id when
        // no task matched.
        for (PhotoTask task : tasks) {
            if (task.getId() == id && task.isSending()) {
                task.setWaitingConfirm();
            }
        }
        if (sendResultListener != null) {
            sendResultListener.update(id);
        }
        update();
    }

    private void update() {
        if (updateListener != null) {
            updateListener.update();
        }
    }

    /**
     * The photo file, recompressed at half the size and less until it is no larger than
     * maxPhotoSize megabytes (0: any size).
     */
    private static byte[] getPhotoBytes(PhotoTask task, float maxPhotoSize) {
        File file = task.getFile();
        byte[] bytes = new byte[(int) file.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.error(e);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        // Each pass decodes the original file at the current sample size, starting at 2, and
        // compresses it as JPEG at quality 90. It stops once the result fits or the file can't be
        // decoded. For example, maxPhotoSize 1.5 gives a limit of 1572864 bytes; a larger photo is
        // tried at sample size 2, then 4, 8 and so on.
        while (maxPhotoSize > 0 && bytes.length > maxPhotoSize * 1024 * 1024) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            if (bitmap == null) {
                break;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            bytes = out.toByteArray();
            options.inSampleSize *= 2;
        }
        return bytes;
    }
}
