package unnamed;

/**
 * Runs one engine task (ChessScreen.runEngineTask) on its own thread, so the screen keeps
 * drawing while the computer thinks. pollThinking checks isDone every frame.
 */
public final class AiThread extends Thread {
    /** Volatile so the frame loop sees the end of the task, and the aiMove written before it. */
    private static volatile boolean done = true;
    /**
     * The thread of the last task started, kept so that begin can join it before starting the next
     * one.
     */
    private static AiThread worker;
    private int task;

    private AiThread(int task) {
        this.task = task;
    }

    /**
     * Starts a task. The done flag is cleared before returning, because pollThinking runs later in
     * the same frame and must not take a stale result. A previous task still running (the player
     * left the screen while it thought) is waited for, so two searches never share the position.
     */
    public static void begin(int task) {
        if (worker != null) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                // The old task ends on its own; starting the new one is still right.
            }
        }
        done = false;
        worker = new AiThread(task);
        worker.start();
    }

    public static boolean isDone() {
        return done;
    }

    public void run() {
        try {
            ChessScreen.runEngineTask(this.task);
        } finally {
            // This runs in finally, so a task that throws still sets done and the frame loop stops
            // waiting.
            done = true;
        }
    }
}
