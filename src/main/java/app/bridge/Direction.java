package app.bridge;

/**
 * Maps direction codes to their opposite and to a sign. Codes 1 and 2 pair up, as do 3 and 4; any
 * other code has no opposite and gives 0.
 */
public final class Direction {
    public static final Direction INSTANCE = new Direction();

    private Direction() {
    }

    public static final int getOpposite(int direction) {
        if (direction == 1) {
            return 2;
        }
        if (direction == 2) {
            return 1;
        }
        if (direction == 3) {
            return 4;
        }
        return direction == 4 ? 3 : 0;
    }

    /**
     * Returns -1 only for 1 and 3; every other value, 0 and unknown codes included, gives +1.
     */
    public static final int getSign(int direction) {
        return (direction == 1 || direction == 3) ? -1 : 1;
    }
}
