final class Engine implements GameConstants {
    public int actionId;          // current action id

    private static boolean loaded;
    public static long lastActionTime;
    private static Engine[] actorPool;
    static Engine bossActor;

    int kind;                     // actor kind
    int posX;                 // world position x
    int posY;                 // world position y
    short[] attributes;              // per-actor state/property attributes
    int[] counters2;              // general-purpose counters & per-instance scratch values
    int speed;
    private long timer;          // countdown timer for this actor
    AudioSpriteManager animator;        // sprite animator of this actor
    private static int[] buffer = new int[4]; // scratch buffer

    // Moves toward the linked actor, waits there, then follows that actor's link to the next one.
    private void tickSwap() {
        short targetId = -1;
        int flags = 3;
        int slot = 0;
        if (kind == 6) {
            targetId = attributes[ 12 ];
        } else if (kind == 27) {
            targetId = attributes[ 10 ];
            // For kind 27 the action id picks both flags and slot, e.g. actionId 0x3f8 gives 11.
            flags = actionId - 0x3f8 + 11;
            slot = flags;
        } else if (kind == 51) {
            targetId = attributes[ 7 ];
            flags = animator.getSequenceIndex();
            slot = flags;
        } else if (kind == 41) {
            targetId = attributes[ 13 ];
            flags = animator.getSequenceIndex();
            slot = flags;
        } else if (kind == 29) {
            targetId = attributes[ 7 ];
            flags = animator.getSequenceIndex();
            slot = flags;
        } else if (kind == 61) {
            targetId = attributes[ 15 ];
            flags = animator.getSequenceIndex();
            slot = flags;
        }
        // No link, or a kind not listed above (targetId stays -1), leaves the actor idle.
        if (targetId <= 0) {
            return;
        }
        Engine target;
        if ((target = findActor( targetId, false )) == null) {
            return;
        }
        if (GameScreen.isForcedMode()) {
            target.setFlag( 0x100000 );
        }
        int distance;
        // The target's attributes[8] is its approach distance, converted to fixed point; zero or
        // negative falls back to the default.
        if (( distance = GameCanvas.toFixed(target.attributes[8]) ) <= 0) {
            distance = GameConstants.DEFAULT_DISTANCE;
        }
        // counters2[3] is the phase: 0 walks to the target, 1 waits there.
        if (counters2[ 3 ] == 0) {
            if (GameScreen.isForcedMode()) {
                flags = -1;
            }
            if (moveTowardTarget( target.posX, target.posY, distance, GameCanvas.mulFixed( distance, GameScreen.speedFactor ), flags, target)) {
                queueAction(slot, 0);
                // The wait length comes from the target, not this actor, and is counted down by
                // frame time.
                timer = target.attributes[7];
                counters2[ 3 ] = 1;
            }
        } else if (counters2[ 3 ] == 1) {
            timer -= GameCanvas.frameElapsed;
            if (timer <= 0L) {
                short nextId;
                Engine nextTarget;
                // The phase returns to walking only if the next actor exists, but the link below
                // is rewritten with nextId either way.
                if ((nextTarget = findActor( nextId = target.attributes[ 6 ], false )) != null) {
                    counters2[ 3 ] = 0;
                }
                if (nextTarget != null && GameScreen.isForcedMode()) {
                    nextTarget.setFlag( 0x100000 );
                }
                if (kind == 6) {
                    attributes[12] = nextId;
                } else if (kind == 27) {
                    attributes[10] = nextId;
                } else if (kind == 51) {
                    attributes[7] = nextId;
                } else if (kind == 56) {
                    attributes[10] = nextId;
                } else if (kind == 41) {
                    attributes[13] = nextId;
                } else if (kind == 29) {
                    attributes[7] = nextId;
                } else if (kind == 61) {
                    attributes[15] = nextId;
                }
            }
        }
    }
}
