package unnamed;

/** One run of the device checks; finish() ends the detection that is running. */
public final class DetectionTask {
    private static DetectionTask running;

    public boolean emulator;
    public boolean finished;

    public DetectionTask() {
        running = this;
    }

    public static void finish() {
        if (running == null) return;
        running.finished = true;
        running = null;
    }
}
