package cn.com.seltevo.portal.client;

/**
 * Callbacks of the keep-alive task. They run on the task's own thread, except onTaskDone, which
 * runs on the thread that calls PortalManager.stopUpdateTask.
 */
public interface UpdateTaskHandler {
    void onTaskStarted();

    /**
     * A keep-alive failed; the task has already stopped sending.
     */
    void onTaskException(Exception ex);

    void onTaskDone();
}
