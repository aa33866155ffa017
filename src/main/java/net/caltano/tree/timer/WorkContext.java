/*
 * Tracks the one timed work task that may run at a time, as a process-wide singleton backed by the
 * "work" shared preferences. startWork records the task key and start time and persists both. The
 * remaining time comes from the registered task's duration, and the working, finished and
 * claimable checks build on it. Tasks must be passed to registerWorks before their time can be
 * computed.
 */
package net.caltano.tree.timer;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.caltano.conf.SharedPrefsModel;

public class WorkContext extends SharedPrefsModel {
    private static WorkContext instance;

    public void notifyFinished() {
        if (listener != null && isFinished()) {
            listener.onWorkChanged(getCurrentWork());
        }
    }

    public void registerWorks(List<WorkTask> works) {
        for (int i = 0; i < works.size(); i++) {
            WorkTask task = works.get(i);
            this.works.put(task.getKey(), task);
        }
    }

    public interface WorkListener {
        void onWorkChanged(WorkTask task);
    }

    public void setListener(WorkListener listener) {
        this.listener = listener;
    }

    private WorkListener listener;

    private long startTime;
    private Map<String, WorkTask> works = new HashMap<>();
    private String currentId;

    protected WorkContext(Context context) {
        super(context, "work");
        // Seeding start_time keeps the cast to long from meeting a missing value; current_id has
        // no default and may load as null.
        putIfAbsent("start_time", 0L);
        startTime = (long) get("start_time");
        currentId = (String) get("current_id");
    }

    public static WorkContext getInstance(Context context) {
        if (instance == null) {
            instance = new WorkContext(context);
        }
        return instance;
    }

    // "free" marks the idle state
    public boolean isFree(String id) {
        return id == null || "free".equals(id);
    }

    public boolean isFinished() {
        return currentId != null && !currentId.equals("free") && getRemainingTime() <= 0;
    }

    /**
     * Starts only when nothing is current (null or "free"). A finished but unclaimed task blocks
     * new work until cancelWork clears it.
     */
    public boolean startWork(String workId) {
        if (isFree(currentId)) {
            currentId = workId;
            startTime = System.currentTimeMillis();
            put("start_time", startTime);
            put("current_id", currentId);
            if (listener != null) {
                listener.onWorkChanged(works.get(workId));
            }
            return true;
        }
        return false;
    }

    public boolean isWorking() {
        return currentId != null && !currentId.equals("free") && getRemainingTime() > 0;
    }

    public int getRemainingTime() {
        WorkTask task = works.get(currentId);
        if (task != null) {
            // Duration minus elapsed milliseconds. For example, a task of 60000 started 45000 ms
            // ago gives 15000, and one started 80000 ms ago gives -20000.
            int time = (int) Math.max(task.getTime() - (System.currentTimeMillis() - startTime), Integer.MIN_VALUE);
            Log.d("WorkContext", time + "," + startTime + "," + task.getTime());
            return time;
        }
        return -1;
    }

    public String getCurrentId() {
        // Once the countdown ends this returns "free", so getCurrentWork then looks up the "free"
        // key rather than the finished task.
        return isWorking() ? currentId : "free";
    }

    public WorkTask getCurrentWork() {
        return works.get(getCurrentId());
    }

    public void cancelWork(String key) {
        // Only a matching key clears the state; startTime is left alone until the next startWork
        // overwrites it.
        if (key.equals(currentId)) {
            currentId = null;
            remove("current_id");
        }
    }

    public boolean isCurrent(String key) {
        return key.equals(currentId);
    }

    public boolean isClaimable(String key) {
        return key.equals(currentId) && getRemainingTime() < 0;
    }
}
