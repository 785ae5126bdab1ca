package se.cytatia.bim.ticket;

/**
 * The direction in which a ticket pattern moves, in degrees. The order is stored (as the
 * ordinal) with each pattern, so it must stay as it is.
 */
public enum AnimationDirection {
    MOVE_0_DEG(0),
    MOVE_45_DEG(45),
    MOVE_90_DEG(90),
    MOVE_135_DEG(135),
    MOVE_180_DEG(180),
    MOVE_225_DEG(225),
    MOVE_270_DEG(270),
    MOVE_315_DEG(315);

    private final int value;

    AnimationDirection(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
