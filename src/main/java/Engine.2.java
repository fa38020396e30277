import javax.microedition.lcdui.Image;

final class Engine implements GameConstants {
   public static boolean isDebugMode;
   public static int anchorX;
   public static int anchorY;
   public static boolean paused = false;
   public int actionId;
   private static boolean loaded;
   private static boolean dirty;
   private static boolean flagTouchingRight;
   private static boolean canAct;
   private static boolean finishedFlag;
   public int direction;
   private static int[] mapCoords;
   private static int[] altPixels;
   private static int frameWidthA;
   private static int frameHeightA;
   private static int altWidth;
   private static int altHeight;
   public static long lastActionTime;
   /**
    * Each row holds 5 ints, with room for 100 rows.
    */
   private static int[][] objectTable = new int[100][5];
   private static int[] difficultySpeeds = new int[]{30, 40};
   private static int[] accelSteps = new int[]{10, 10};
   private static int[] animTable = new int[]{0, 0, 78, 78, 94, 0, 0, 0, 0};
   private static int[] gridRowOffsets = new int[]{0, 6, 10, 12};
   private static int[] gridColumnOffsets = new int[]{0, 1, 5, 14, 18, 20, 32, 20, 60, 65, 68, 14, 69, 75, 71, 71};
   private static Engine[] actorPool;
   public static Engine activeObject;
   public static boolean alarmPlayed;
   static int originX;
   static int originY;
   static Engine bossActor;
   private static byte[] byteBuffer;
   Engine escort;
   private Engine prevSibling;
   static Engine allHead;
   int kind;
   int posX;
   int posY;
   int tileX;
   int tileY;
   int cooldown;
   private int cycleDelay;
   int flags;
   short[] attributes;
   int[] counters2;
   private int[][] cellGrid;
   private int chargeLevel;
   int speed;
   private int animStep;
   private int animTimer;
   private long timer;
   AudioSpriteManager animator;
   private SpriteData animator2;
   int actionPoints = 0;
   public static Engine defaultObject;
   public static Engine enemyRef;
   private static Engine activePlayer;
   static Engine player;
   static Engine partner;
   public static int activeCount;
   public Engine target;
   private static Engine explosionEffect;
   public int[] bounds;
   private int[] attackBoundsC;
   private static int[] buffer = new int[4];
   private int moveMode = 1;
   public static short[] dirTable = new short[10];

   // Removes this actor from the global doubly linked actor list
   private void unlink2() {
      // With no previous node, this actor was the head, so allHead moves to the next one. escort
      // is the forward link and prevSibling the backward one.
      if (this.prevSibling != null) {
         this.prevSibling.escort = this.escort;
      } else {
         allHead = this.escort;
      }

      if (this.escort != null) {
         this.escort.prevSibling = this.prevSibling;
      }

      // Links are cleared so the actor can be relinked without stale neighbours.
      this.escort = null;
      this.prevSibling = null;
   }

   /**
    * Looks up an actor by id. An id of 0 or less always gives null. A new actor is spawned only
    * when none exists, create is true, attributes exist, and attrs[4] does not have both 0x8000
    * and 0x2000 set.
    */
   public static Engine findActor(int id, boolean create) {
      Engine actor = null;
      short[] attrs;
      if (id > 0 && (actor = (Engine)Game.actorsById.get(new Integer(id))) == null && create
            && (attrs = (short[])Game.attributesById.get(new Integer(id))) != null
            && !((attrs[4] & 0x8000) != 0 && (attrs[4] & 0x2000) != 0)) {
         actor = spawnFromAttributes(attrs);
      }

      return actor;
   }

   /**
    * An id of 0 or less gives null without a lookup.
    */
   public static short[] lookupAttributes(int id) {
      return id > 0 ? (short[])Game.attributesById.get(new Integer(id)) : null;
   }

   /**
    * The tile coordinates are derived from the new pixel position. The animator, when present, is
    * placed relative to originX and originY, so those must already hold the current origin.
    */
   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
      this.tileX = Util.toTile(this.posX);
      this.tileY = Util.toTile(this.posY);
      if (this.animator != null) {
         this.animator.moveTo(this.tileX - originX, this.tileY - originY);
      }

   }

   /**
    * Sets up an actor by kind after its attributes are in place. Every path ends by recomputing
    * bounds and hit box, except kind 59 with attributes[11] other than 1, which returns early and
    * skips both.
    */
   private void updateState4() {
      // Game.difficulty indexes a two-entry table, so it must be 0 or 1. The same holds for
      // accelSteps.
      this.actionPoints = difficultySpeeds[Game.difficulty];
      this.animStep = 0;
      // This is set before the switch so each kind can keep or override it.
      if (this.hasFlag(4)) {
         this.cooldown = 101;
      }

      switch(this.kind) {
      case 0:
         this.queueAction(this.attributes[6], 0);
         // With flag 4 set and attributes[8] <= 0, the 101 set above is kept.
         if (this.attributes[8] > 0 || !this.hasFlag(4)) {
            this.cooldown = this.attributes[8];
         }

         this.moveMode = 2;
         if (this.hasStateBit(1)) {
            this.counters2[0] = 1;
         }

         if (Game.hasExtraEffects()) {
            this.setFlag(1048576);
            if (this.attributes[7] == 35) {
               this.cooldown = 102;
            }
         }
         break;
      case 1:
         this.setFlag(256);
         this.queueAction(this.attributes[6], 2);
         // With attributes[6] equal to 0, no images or sprite are loaded and defaultObject is not
         // set.
         if (this.attributes[6] == 0) {
            this.changeState(393216, 38);
         } else {
            defaultObject = this;
            activeCount = 5;
            this.cellGrid = new int[20][5];
            Image frameImage;
            frameWidthA = (frameImage = Game.loadImage(Game.imageSets[11], 0, 0, 0)).getWidth();
            frameHeightA = frameImage.getHeight();
            // One int per pixel with row stride equal to the width. A 16x8 frame needs 128
            // entries. The arrays are static, so the latest actor of this kind replaces them.
            mapCoords = new int[frameWidthA * frameHeightA];
            Game.getRgb(frameImage, mapCoords, 0, frameWidthA, 0, 0, frameWidthA, frameHeightA);
            Image altImage;
            altWidth = (altImage = Game.loadImage(Game.imageSets[11], 1, 0, 0)).getWidth();
            altHeight = altImage.getHeight();
            altPixels = new int[altWidth * altHeight];
            Game.getRgb(altImage, altPixels, 0, altWidth, 0, 0, altWidth, altHeight);
            this.loadSprite(Resources.spriteTables[1], 0);
            // Flag 4 makes this actor the player here, but in kind 2 flag 4 makes it the partner.
            if (this.hasFlag(4)) {
               this.changeState(393216, 0);
               this.direction = 0;
               player = this;
            } else {
               this.setState(327680, 200, 0);
               partner = this;
            }
         }
         break;
      case 2:
         enemyRef = this;
         this.setFlag(256);
         // Flag 1 is saved and handed back to setMoving afterwards, so probing frame rects of
         // sequence 37 leaves it as it was. The loop stops at the first frame whose buffer[0]
         // differs from buffer[2]. The shared static buffer is overwritten.
         boolean savedFlag = this.hasFlag(1);
         this.setMoving(false);
         this.animator.play(37, 1);
         int frameCount = this.animator.getFrameCount();

         for(int frame = 0; frame < frameCount; ++frame) {
            this.animator2.getFrameRect(37, frame, 1, buffer, this.flags);
            if (buffer[0] != buffer[2]) {
               break;
            }
         }

         this.setMoving(savedFlag);
         this.queueAction(this.attributes[6], 2);
         this.cellGrid = new int[20][5];
         this.loadSprite(Resources.spriteTables[1], 0);
         if (this.hasFlag(4)) {
            this.changeState(524288, 15);
            partner = this;
            this.direction = 0;
         } else {
            player = this;
            this.setState(65536, 0, 0);
         }

         this.animStep = 48;
         break;
      case 3:
         this.setFlag(256);
         break;
      case 4:
         if (Game.hasExtraEffects()) {
            this.setFlag(1048576);
         }

         this.setFlag(64);
         break;
      case 6:
         if (!this.hasFlag(4)) {
            // animTable has 9 entries, so attributes[11] must be in 0..8.
            this.queueAction(animTable[this.attributes[11]], 2);
            this.loadSprite(Resources.spriteTables[2], 1);
         } else {
            this.loadSprite(Resources.spriteTables[2], 0);
            this.direction = this.attributes[14];
            this.queueAction(this.attributes[6], 0);
            this.changeState(393216, 1000);
         }

         // The base range is 180 when state bit 1 is set or the type is 8, 150 for type 7, and 110
         // otherwise.
         if (!this.hasStateBit(1) && this.attributes[11] != 8) {
            if (this.attributes[11] == 7) {
               this.counters2[2] = 150;
            } else {
               this.counters2[2] = 110;
            }
         } else {
            this.counters2[2] = 180;
         }

         // The range is raised to cover the larger magnitude of the two offsets. This must happen
         // before they are turned into absolute positions below.
         if (Util.magnitude(this.attributes[7]) > this.counters2[2]) {
            this.counters2[2] = Util.magnitude(this.attributes[7]);
         }

         if (Util.magnitude(this.attributes[8]) > this.counters2[2]) {
            this.counters2[2] = Util.magnitude(this.attributes[8]);
         }

         // The offsets in attributes[7] and [8] are rewritten in place into absolute tile X
         // positions. For example, tileX 40 and an offset of -30 give 10. Running this setup twice
         // on the same array shifts them twice.
         this.attributes[7] += this.tileX;
         this.attributes[8] += this.tileX;
         this.timer = 1000L;
         if (this.attributes[11] == 4) {
            this.moveMode = 2;
         } else if (this.attributes[11] == 0 && this.hasFlag(4)) {
            this.actionPoints = 60;
         }
         break;
      case 7:
         this.queueAction(this.attributes[6], 2);
         this.loadSprite(Resources.spriteTables[5], 0);
         break;
      case 8:
         this.queueAction(this.attributes[6], 2);
         this.loadSprite(Resources.spriteTables[11], 1);
         this.actionPoints = 1;
         break;
      case 9:
         this.loadSprite(Resources.spriteTables[4], 0);
         break;
      case 10:
         this.loadSprite(Resources.spriteTables[3], 0);
         if (this.attributes[6] == 0) {
            this.setState(0, 1007, 0);
         }

         this.queueAction(this.attributes[6], 0);
         break;
      case 11:
         this.queueAction(this.attributes[6], 0);
         this.animTimer = this.attributes[7];
         this.loadSprite(Resources.spriteTables[10], 0);
         if (this.attributes[7] == 1) {
            this.setState(0, 1005, 0);
            this.moveMode = 10;
         }
         break;
      case 15:
         this.cooldown = 150;
         this.queueAction(this.attributes[6], 0);
         break;
      case 16:
         this.queueAction(this.attributes[6], 2);
         this.loadSprite(Resources.spriteTables[8], 1);
         if (Game.hasExtraEffects()) {
            this.setFlag(1048576);
         }
         break;
      case 20:
         if (Game.hasExtraEffects()) {
            this.setFlag(1048576);
         }

         if (this.animator2 != null) {
            this.queueAction(this.attributes[6], 0);
         }
         break;
      case 21:
         this.queueAction(this.attributes[6], 0);
         this.loadSprite(Resources.spriteTables[13], 1);
         break;
      case 23:
         this.queueAction(this.attributes[6], 2);
         this.counters2[0] = 255;
         break;
      case 24:
         this.loadSprite(Resources.spriteTables[16], 0);
         break;
      case 26:
         this.queueAction(this.attributes[6], 0);
         this.loadSprite(Resources.spriteTables[18], 1);
         this.attributes[7] += this.tileX;
         this.attributes[8] += this.tileX;
         if (this.hasFlag(4)) {
            this.changeState(393216, 1000);
            this.actionPoints = 60;
         }
         break;
      case 27:
         this.queueAction(this.attributes[6], 2);
         this.loadSprite(Resources.spriteTables[19], 1);
         // Bounds must be computed before their edge is copied. Flag 1 selects bounds[2],
         // otherwise bounds[0].
         this.computeBounds();
         this.counters2[4] = !this.hasFlag(1) ? this.bounds[0] : this.bounds[2];
         this.counters2[5] = !this.hasFlag(1) ? this.bounds[0] : this.bounds[2];
         if (this.actionId == 1022) {
            this.timer = (long)this.attributes[12];
         } else if (this.actionId == 1027) {
            this.timer = 30L;
            this.counters2[6] = this.tileX;
            this.counters2[7] = this.tileY - this.attributes[15];
            this.counters2[8] = 0;
            this.counters2[9] = -90;
         }
         break;
      case 28:
         this.queueAction(this.attributes[6], 0);
         this.actionId = 1003;
         break;
      case 29:
         this.queueAction(this.attributes[6], 2);
         this.loadSprite(Resources.spriteTables[21], 1);
         this.cooldown = 82;
         if (this.attributes[9] != -1) {
            this.setState(0, 1005, 0);
         }
         break;
      case 30:
         this.setFlag(256);
         break;
      case 31:
         this.queueAction(this.attributes[6], 0);
         this.loadSprite(Resources.spriteTables[22], 1);
         break;
      case 33:
         this.queueAction(this.attributes[6], 0);
         this.loadSprite(Resources.spriteTables[24], 1);
         this.timer = (long)this.attributes[7];
         break;
      case 34:
         this.actionPoints = 1;
         if (!this.hasFlag(4)) {
            this.queueAction(this.attributes[6], 0);
            this.loadSprite(Resources.spriteTables[23], 1);
            this.timer = (long)this.attributes[8];
            if (this.actionId == 1000) {
               // With accelSteps at 10, this gives 20.
               this.actionPoints = accelSteps[Game.difficulty] << 1;
            }
         }
         break;
      case 36:
         activePlayer = this;
         player = this;
         this.setFlag(256);
         this.loadSprite(Resources.spriteTables[27], 0);
         this.animStep = 48;
         // explosionEffect is static, so only the first actor of this kind creates it. Later ones
         // reuse it.
         if (explosionEffect == null) {
            (explosionEffect = createActor(15, 24, player.tileX, player.tileX, 0, 0, 0)).setFlag(this.flags);
            explosionEffect.timer = 3000L;
         }
         break;
      case 37:
         if (this.attributes[6] <= 2) {
            this.queueAction(0, 0);
         } else {
            this.queueAction(this.attributes[6], 0);
         }

         this.loadSprite(Resources.spriteTables[26], 1);
         this.queueAction(this.attributes[6], 0);
         this.setFlag(1048576);
         if (this.attributes[6] == 7) {
            this.animStep = 36;
         }
         break;
      case 38:
         this.loadSprite(Resources.spriteTables[28], 0);
         this.setFlag(64);
         break;
      case 39:
         this.loadSprite(Resources.spriteTables[29], 0);
         this.animStep = 48;
         this.timer = 5000L;
         break;
      case 40:
         this.queueAction(this.attributes[6], 0);
         this.loadSprite(Resources.spriteTables[30], 1);
         this.animStep = 36;
         this.setFlag(1048640);
         this.setVelX(Util.toFixed(this.attributes[7]));
         this.setVelY(Util.toFixed(this.attributes[8]));
         break;
      case 41:
         if (this.hasFlag(16384)) {
            break;
         }

         if (this.attributes[10] == 11) {
            this.queueAction(this.attributes[6], 0);
         } else {
            // gridColumnOffsets has 16 entries, so attributes[10] must be 0..15. Type 11 uses
            // attributes[6] instead.
            this.queueAction(gridColumnOffsets[this.attributes[10]], 0);
         }

         this.loadSprite(Resources.spriteTables[31], 1);
         if (this.hasFlag(4)) {
            this.direction = this.attributes[11];
            if (this.attributes[10] == 11) {
               this.cycleDelay = 102;
            }
         } else if (this.actionId == 1004) {
            this.cooldown = 79;
         }

         if (this.actionId != 1009 && this.actionId != 1010) {
            break;
         }

         this.timer = (long)this.attributes[8];
         this.counters2[4] = this.posX;
         this.counters2[5] = this.posY;
         break;
      case 42:
         this.queueAction(this.attributes[6], 0);
         this.loadSprite(Resources.spriteTables[32], 1);
         this.timer = 0L;
         this.cooldown = 80;
         break;
      case 43:
         // gridRowOffsets has 4 entries, so attributes[10] must be 0..3.
         this.queueAction(gridRowOffsets[this.attributes[10]], 0);
         this.loadSprite(Resources.spriteTables[33], 1);
         this.timer = (long)this.attributes[8];
         if (this.attributes[10] == 2) {
            int speedX = Util.toFixed(this.attributes[13]);
            // Flag 1 reverses the horizontal speed.
            this.setVelX(this.hasFlag(1) ? -speedX : speedX);
         }

         // Type 1 turns attributes[11] and [12] into absolute rows. Types 2 and 3 turn them into
         // absolute columns. Like kind 6, this is done in place.
         if (this.attributes[10] == 1) {
            this.attributes[11] += this.tileY;
            this.attributes[12] += this.tileY;
         } else if (this.attributes[10] == 2 || this.attributes[10] == 3) {
            this.attributes[11] += this.tileX;
            this.attributes[12] += this.tileX;
         }
         break;
      case 44:
         this.queueAction(this.attributes[6], 0);
         this.loadSprite(Resources.spriteTables[34], 0);

         for(int i = 0; i < 10; ++i) {
            // setState runs once for every entry of dirTable equal to speed, so duplicate entries
            // repeat it.
            if (this.speed == dirTable[i]) {
               this.setState(0, 1002, 0);
            }
         }
         break;
      case 45:
         this.queueAction(this.attributes[6], 0);
         if (this.attributes[6] <= 3) {
            this.queueAction(0, 0);
         }

         this.loadSprite(Resources.spriteTables[35], 1);
         if (this.actionId == 1000) {
            this.queueAction(this.attributes[6], 0);
         }

         if (this.actionId == 1002) {
            this.cooldown = 149;
         } else {
            this.cooldown = 79;
         }
         break;
      case 46:
         this.actionPoints = 1;
         this.queueAction(this.attributes[6], 0);
         this.loadSprite(Resources.spriteTables[36], 1);
         if (this.attributes[6] == 9 || this.attributes[6] == 7) {
            this.setFlag(1048576);
         }

         this.animStep = 36;
         break;
      case 47:
         this.queueAction(this.attributes[6], 0);
         this.setFlag(64);
         break;
      case 48:
         this.queueAction(this.attributes[6], 0);
         this.setFlag(64);
         if (this.animator.getSequenceIndex() == 1) {
            this.cooldown = 150;
         }
         break;
      case 49:
         if (this.attributes[6] == 55) {
            this.queueAction(this.attributes[6], 0);
         } else {
            this.actionPoints = this.attributes[9];
            if (this.hasFlag(4)) {
               this.counters2[0] = 58;
               this.counters2[1] = 53;
            } else {
               this.counters2[0] = 59;
               this.counters2[1] = 67;
            }
         }

         this.cooldown = 100;
         break;
      case 50:
         this.queueAction(this.attributes[6], 0);
         this.loadSprite(Resources.spriteTables[38], 1);
         break;
      case 52:
         this.setFlag(4194304);
         if (this.attributes[7] == 0) {
            this.hasFlag(1);
            this.counters2[1] = Util.scale(this.attributes[14]) / 10;
         }

         int activeSlots = 0;

         for(int slot = 0; slot < 4; ++slot) {
            if (this.attributes[slot + 8] > 0) {
               ++activeSlots;
            }
         }

         // Precedence makes this (angleRange / activeSlots) << 1, which is twice one slot's share
         // of the range. With 4 active slots that is half the range. At least one of
         // attributes[8..11] must be positive, or the division by zero throws ArithmeticException.
         this.counters2[2] = Util.normalizeAngle(Util.angleRange / activeSlots << 1);
         break;
      case 53:
         // With flag 16384 set, the setup is skipped, but bounds and hit box are still recomputed
         // below.
         if (this.hasFlag(16384)) {
            break;
         }

         this.actionId = 1000;
         this.actionPoints = 0;
         this.direction = 0;
         this.setFlag(32);
         // The hit box must exist before it is split. counters2[0] is a quarter of its width and
         // counters2[1] a fifth of its height.
         this.computeHitBox();
         this.counters2[0] = (this.attackBoundsC[2] - this.attackBoundsC[0]) / 4;
         this.counters2[1] = (this.attackBoundsC[3] - this.attackBoundsC[1]) / 5;

         // Creates attributes[9] children, each with one follower that targets it. Each child's
         // cycleDelay is one more than this actor's.
         for(int n = 0; n < this.attributes[9]; ++n) {
            Engine child;
            (child = createActor(53, 166, this.tileX, this.tileY, 0, 0, 0)).setFlag(292);
            child.actionId = 1005;
            child.cycleDelay = this.cycleDelay + 1;
            child.cooldown = 101;
            child.target = this;
            Engine follower;
            (follower = createActor(15, 22, 0, 0, 0, 0, 0)).target = child;
            follower.setFlag(288);
            follower.actionId = 1000;
         }
         break;
      case 54:
         this.queueAction(this.attributes[6], 0);
         this.loadSprite(Resources.spriteTables[39], 1);
         break;
      case 55:
         if (this.hasFlag(4)) {
            this.changeState(393216, 1000);
            this.changeState2(0, this.direction, 0);
            this.actionPoints = 20;
         }
         break;
      case 57:
         this.queueAction(this.attributes[6], 0);
         if (this.hasStateBit(1)) {
            this.actionId = 1001;
            this.cycleDelay = 101;
            if (this.attributes[6] == 1) {
               this.setFlag(32);
            }
         } else if (this.hasStateBit(4)) {
            this.actionId = 1002;
         } else {
            this.actionId = 1000;
            this.cycleDelay = 102;
         }

         this.moveMode = 2;
         break;
      case 58:
         this.queueAction(this.attributes[6], 0);
         this.loadSprite(Resources.spriteTables[42], 1);
         this.setFlag(1048576);
         // Flag 1 gives positive X velocity, and flag 2 gives negative Y velocity.
         this.setVelX((this.hasFlag(1) ? 1 : -1) * Util.toFixed(this.attributes[8]));
         this.setVelY((!this.hasFlag(2) ? 1 : -1) * Util.toFixed(this.attributes[9]));
         break;
      case 59:
         if (this.attributes[11] != 1) {
            return;
         }

         this.queueAction(this.attributes[6], 0);
         this.loadSprite(Resources.spriteTables[43], 1);
         this.timer = (long)this.attributes[8];
         this.actionPoints = 30;
         this.counters2[4] = this.posX;
         this.counters2[5] = this.posY;
         break;
      case 61:
         if (this.attributes[12] == 2 || this.attributes[12] == 3) {
            this.queueAction(this.attributes[6], 0);
            this.changeState(393216, 1000);
            this.actionPoints = 60;
            this.timer = (long)this.attributes[8];
            this.direction = this.attributes[13];
            break;
         }

         this.queueAction(this.attributes[6], 0);
         this.loadSprite(Resources.spriteTables[44], 1);
         this.timer = 1000L;
         if (Game.hasExtraEffects()) {
            this.setFlag(1048576);
         }
         break;
      case 64:
         if (this.attributes[12] != 1) {
            break;
         }

         // activeObject is cleared before the pool is built and set to this actor only after
         // arrangeUnits.
         if (activeObject != null) {
            activeObject = null;
         }

         this.actionPoints = 60;
         this.queueAction(this.attributes[6], 1);
         this.loadSprite(Resources.spriteTables[45], 1);
         int poolSize = this.attributes[8] * this.attributes[9];
         // The pool is static and sized from attributes[8] * attributes[9] only while it is still
         // null. A later actor of this kind reuses the first array whatever its own product is. A
         // product of zero or less leaves the pool unallocated.
         if (poolSize > 0 && actorPool == null) {
            actorPool = new Engine[poolSize];
         }

         this.direction = this.attributes[10];
         if (actorPool != null) {
            int length = actorPool.length;

            // Every slot but the middle one gets a new unit
            for(int index = 0; index < length; ++index) {
               // Shift binds looser than minus, so this is (length - 1) >> 1. With length 5, index
               // 2 is skipped; with length 4, index 1 is. That slot is not filled here.
               if (index != length - 1 >> 1) {
                  actorPool[index] = createActor(6, this.animator.getSequenceIndex(), 0, 0, this.flags, 0, 15);
                  actorPool[index].changeState(393216, 1043);
                  actorPool[index].attributes[11] = -1;
               }
            }

            arrangeUnits(this, 1043);
         }

         activeObject = this;
         this.timer = 2000L;
         break;
      default:
         if (this.animator2 != null) {
            this.queueAction(this.attributes[6], 0);
         }
      }

      this.computeBounds();
      this.computeHitBox();
   }

   static int computeCode(int value) {
      return Util.mix(value, Game.mixKey);
   }

   /**
    * Draws through the animator. Kinds 6 and 61 always draw with chargeLevel reset to 0.
    */
   private void cleanupSounds() {
      if (this.kind == 61 || this.kind == 6) {
         this.chargeLevel = 0;
      }

      // The push here and the pop after drawing test the same field, which draw cannot change.
      // Each push is therefore matched by exactly one pop.
      if (this.chargeLevel != 0) {
         Util.pushState(11);
         Util.setStateParam(11, 1, this.chargeLevel);
         Util.setStateParam(11, 2, -1);
      }

      this.animator.draw();
      if (this.chargeLevel != 0) {
         Util.popState();
      }

   }

   /**
    * Only the anchor and debug flag are reset. paused and the other statics keep their values.
    */
   public static void resetGlobals() {
      anchorX = 0;
      anchorY = 0;
      isDebugMode = false;
   }
}
