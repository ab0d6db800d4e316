package ru.zenrenix.www.Storage.Photo;

import android.content.Context;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Candidate.Candidate;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.interfaces.UpdateValueListener;

/**
 * The driver's photo inspection (the plan from the dispatcher) and, while a candidate fills in
 * the worksheet, the candidate's photo tasks.
 */
public class PhotoStorage {
    private static PhotoStorage instance;

    private PhotoExams photoExams;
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
        tasks.clear();
        if (exams != null && exams.planTasks != null) {
            for (CameraAngle angle : exams.planTasks) {
                tasks.add(new PhotoTask(angle, true, false));
            }
        }
        if (updateListener != null) {
            updateListener.update();
        }
    }

    /**
     * null ends the candidate's photo inspection.
     */
    public void refreshCandidateTaskList(PhotoTaskList list) {
        candidateTasks = list;
        if (list == null) {
            candidateExams = null;
        }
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
        throw new UnsupportedOperationException("gap");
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
        throw new UnsupportedOperationException("gap");
    }
}
