package unnamed;

public abstract class InputSourceUtils {
    /**
     * The first flag ends up in the highest bit: packBits(true, false, true) is binary 101, which
     * is 5. No flags give 0; beyond 64 flags the earliest are shifted out.
     */
    public static long packBits(boolean... bits) {
        long value = 0;
        for (final boolean bit : bits) {
            value = (value << 1) + (bit ? 1 : 0);
        }
        return value;
    }

    /**
     * Anything outside 1 to 4 maps to 0.
     */
    public static int sanitizeLevel(int level) {
        switch (level) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Only exact values match, so a combined bitmask not listed here maps to 0. A source of 0 maps
     * to 17, not 0.
     */
    public static int sourceToCategory(final int sources) {
        // keys are InputDevice source constants
        switch (sources) {
            case 0:
                return 17;
            case 1:
                return 20;
            case 2:
                return 16;
            case -256:
                return 22;
            case 4:
                return 14;
            case 8:
                return 15;
            case 16:
                return 19;
            case 255:
                return 18;
            case 257:
                return 9;
            case 513:
                return 13;
            case 1025:
                return 12;
            case 4098:
                return 2;
            case 8194:
                return 8;
            case 16386:
                return 5;
            case 49154:
                return 21;
            case 65540:
                return 1;
            case 131076:
                return 7;
            case 1048584:
                return 3;
            case 2097152:
                return 4;
            case 4194304:
                return 6;
            case 16777232:
                return 10;
            case 33554433:
                return 11;
        }
        return 0;
    }
}
