package unnamed;

/** One run of the device checks; finish() ends the detection that is running. */
public final class DetectionTask {
    private static DetectionTask running;

    public boolean emulator;

    public DetectionTask() {
        running = this;
    }

    public static void finish() {
        running = null;
    }
}
