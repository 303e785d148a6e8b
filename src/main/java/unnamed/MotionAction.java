package unnamed;

import java.util.HashMap;
import java.util.Map;

/** The motion actions of a segment, by the codes that DataManager stores. */
public enum MotionAction {
    DOWN, UP, MOVE, POINTER_UP, POINTER_DOWN;

    /** From the stored motion codes (1 down, 2 pointer down, 3 move, 4 pointer up, 5 up) to the actions. */
    public static final Map<Integer, MotionAction> byCode = new HashMap<>();

    static {
        byCode.put(1, DOWN);
        byCode.put(2, POINTER_DOWN);
        byCode.put(3, MOVE);
        byCode.put(4, POINTER_UP);
        byCode.put(5, UP);
    }
}
