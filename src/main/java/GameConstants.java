/**
 * Tuning constants read by Engine. Positions are 8.8 fixed-point pixels; velocities are 8.8
 * fixed-point pixels per second, integrated with the time step GameScreen.timeScale (the frame time
 * in seconds, 8.8), so one pixel per 66 ms frame is 3840. Accelerations are added once per update.
 */
interface GameConstants {
    // Frame-rate factors and timers
    int VELOCITY_SCALE = 16; // frames/s as timeScale counts them: a 66 ms frame is 16/256 s
    /**
     * 15 frames/s matches the 66 ms frame the px/f figures assume.
     */
    int speedScale = 15; // frames/s
    int riseScale = 15; // frames/s
    int CAPTURE_TIME_UNIT = 15; // frames/s
    /**
     * Ten times CAPTURE_TIME_UNIT.
     */
    int DEFAULT_CAPTURE_TIME = 150; // frames (10 s)
    int HIT_STUN_TIME = 30; // frames (2 s)
    // Camera and vertical auto-scroll
    int CAMERA_SPEED_X = 30720; // 120 px/s = 8 px/f
    int CAMERA_SPEED_Y = 38400; // 150 px/s = 10 px/f
    int AIR_CAMERA_SPEED_X = 23040; // 90 px/s = 6 px/f
    int AIR_CAMERA_SPEED_Y = 23040; // 90 px/s = 6 px/f
    /**
     * From rest, the camera reaches CAMERA_SPEED_X after 8 updates (30720 / 3840).
     */
    int CAMERA_ACCEL = 3840; // 15 px/s per frame
    int SCROLL_SPEED = -7680; // -30 px/s = -2 px/f
    int CAMERA_RAISE = 7680; // 30 px/s
    int CAMERA_DROP = 3840; // 15 px/s
    // Gravity, falls, upward launches
    int gravityAlt = 7680; // 2 px/f2
    int gravityLight = 3840; // 1 px/f2
    /**
     * 5760 / 256 = 22.5 px/s added each update.
     */
    int GRAVITY = 5760; // 22.5 px/s per frame = 1.5 px/f2
    /**
     * From rest, GRAVITY reaches this limit within 7 updates (38400 / 5760 = 6.7).
     */
    int maxFallSpeed = 38400; // 150 px/s = 10 px/f
    int fallSpeed = 3840; // 1 px/f
    int fallSpeedAlt = 1920; // 0.5 px/f
    /**
     * GRAVITY cancels this speed in exactly 8 updates (46080 / 5760).
     */
    int JUMP_VELOCITY = -46080; // -180 px/s = -12 px/f
    int TOSS_VEL_Y = -38400; // -10 px/f
    int LAUNCH_VEL_Y = -30720; // -8 px/f
    // Player on the ground and in the air (platform mode)
    int WALK_SPEED = 11520; // 3 px/f
    /**
     * From rest, this reaches runSpeed in 5 updates (19200 / 3840).
     */
    int runAccel = 3840; // 1 px/f per frame
    int runSpeed = 19200; // 75 px/s = 5 px/f
    int uphillSpeed = 7680; // 2 px/f
    int stopDrag = 1920; // 0.5 px/f per frame
    int turnThreshold = 5760; // 1.5 px/f
    int jumpSpeed = 7680; // 2 px/f
    int minTurnSpeed = 7680; // 2 px/f
    int steerSpeed = 960; // 0.25 px/f per frame
    int steerSpeedB = 480; // 0.125 px/f per frame
    int climbSpeed = 7680; // 2 px/f
    int ladderSpeed = 7680; // 2 px/f
    int chaseSpeed = 15360; // 4 px/f
    // Top-down player, ice, pushing
    int CORRIDOR_SPEED = 15360; // 4 px/f
    int SPEED_STEP = 960; // 0.25 px/f per frame
    /**
     * From rest, this reaches WALK_SPEED in 6 updates (11520 / 1920).
     */
    int WALK_ACCEL = 1920; // 0.5 px/f per frame
    int accelStep = 3840; // 1 px/f
    int maxStep = 23040; // 6 px/f
    /**
     * A distance, not a speed: 2560 / 256 = 10 px.
     */
    int TRAIL_SPACING = 2560; // 10 px (distance)
    int speedLow = 23040; // 6 px/f
    int speedHigh = 30720; // 8 px/f
    // Partner (companion)
    int rangeLimit = 15360; // 60 px/s = 4 px/f
    int EDGE_MARGIN = 15360; // = rangeLimit
    int PATH_SPEED = 15360; // = rangeLimit
    int attackRange = 23040; // 6 px/f
    int FOLLOW_DISTANCE = 6144; // 24 px (distance)
    int chaseRange = 40960; // 160 px (distance)
    /**
     * 12288 / 256 = 48 px, four 12-pixel map cells.
     */
    int closeRange = 12288; // 48 px = 4 tiles (distance)
    int spawnOffsetX = 6144; // 24 px (distance)
    int spawnOffsetXAlt = 5120; // 20 px (distance)
    int spawnOffsetY = 4096; // 16 px (distance)
    // Pickups and debris
    int HOMING_SPEED = 61440; // 240 px/s = 16 px/f
    int DEBRIS_SPEED_X_MIN = 3840; // 1 px/f
    int DEBRIS_SPEED_X_MAX = 11520; // 3 px/f
    int DEBRIS_SPEED_Y_MIN = 15360; // 4 px/f (up)
    int DEBRIS_SPEED_Y_MAX = 30720; // 8 px/f (up)
    // Enemies, shots, hits
    int DEFAULT_RANGE = 7680; // 30 px/s = 2 px/f
    int DEFAULT_DISTANCE = 7680; // = DEFAULT_RANGE
    int DEFAULT_SPEED = 7680; // = DEFAULT_RANGE
    int ARCHER_RANGE = 7680; // 2 px/f
    int MAGE_RANGE = 7680; // 2 px/f
    int SPEAR_RANGE = 7680; // 2 px/f
    int TARGET_Y = 11520; // 3 px/f
    int CHASE_SPEED = 11520; // 3 px/f
    int FORMATION_SPEED = 3840; // 1 px/f
    int REGROUP_SPEED = 15360; // 4 px/f
    int SHOT_SPEED = 23040; // 6 px/f
    int stepDistance = 19200; // 5 px/f
    int moveSpeed = 15360; // 4 px/f
    int DASH_SPEED = 30720; // 8 px/f
    int SCATTER_SPEED = 23040; // 6 px/f
    int SCATTER_SPEED_VAR_MIN = 3840; // 1 px/f
    int SCATTER_SPEED_VAR_MAX = 11520; // 3 px/f
    int THROW_SPEED_MIN = 3840; // 1 px/f
    int THROW_SPEED_MAX = 15360; // 4 px/f
    int AIR_DRAG = 960; // 0.25 px/f per frame
    int CHARGE_ACCEL = 1920; // 0.5 px/f per frame
    int LAUNCH_SPEED = -23040; // -6 px/f
    int KNOCKBACK_SPEED = 15360; // 4 px/f
    int BASE_DIST = 7680; // 2 px/f
    /**
     * 3072 / 256 = 12 px, a single map cell.
     */
    int rangeTolerance = 3072; // 12 px = 1 tile (distance)
    // Blocks, platforms, misc. actors
    int MOVE_SPEED = 3840; // 1 px/f (per frame)
    int MAX_SPEED = 15360; // 4 px/f
    int SLIDE_SPEED = 7680; // 2 px/f
    int RIDE_ACCEL = 1920; // 0.5 px/f per frame
    int RIDE_SPEED = 11520; // 3 px/f
    int DROP_SPEED = 7680; // 2 px/f
    int SINK_VELOCITY = 3840; // 1 px/f
    int jumpVelX = 7680; // 2 px/f
    int jumpVelY = -15360; // -4 px/f
}
