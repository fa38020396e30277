import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas. The first frames load the tables, the save record, the sprites and the state
 * tables, then a level; every frame after that steps the actors, moves the camera and draws the
 * tile layers, the actors, the HUD and the fade. Level packs are "/l" plus the level number.
 */
final class GameScreen extends GameCanvas {

    /**
     * This frame's time step, the frame time in seconds in 8.8 fixed point: 66 ms gives 16.
     * Velocities in pixels per second times timeScale give the move of one frame. Never 0.
     */
    static int timeScale = 1;
    static int difficulty;
    static int levelIndex;
    /**
     * 0 side view with gravity, 1 the top-down mode.
     */
    static int playMode;
    static int worldWidth;
    static int worldHeight;
    static int backgroundWidth;
    /**
     * Collision grid, one code per 12-pixel cell, mapWidth by mapHeight cells.
     */
    static byte[] mapTiles;
    static int mapWidth;
    static int mapHeight;
    /**
     * Levels are numbered below levelCount; the level packs that exist chain by their exits.
     */
    private static final int levelCount = 19;
    /**
     * The level this one's exit leads to, from its header.
     */
    private static int nextLevel;
    /**
     * Per level: bit i set makes tile layer i follow the camera.
     */
    static int[] layerMasks = new int[levelCount];
    /**
     * 3 while an event walks the player to its target.
     */
    static int gamePhase;
    /**
     * The level's actor specs by id, and the live actors by id.
     */
    static Hashtable scriptById;
    static Hashtable scriptCache;
    /**
     * Specs of the actors spawned at run time, each holding its slot here in its last element.
     */
    static short[][] scripts;
    static int scriptCount;
    /**
     * Next id for a spawned actor. Each load restarts it at the level's first free id, so the ids
     * logged at a checkpoint name the same actors again.
     */
    static short nextId;
    /**
     * The state table of each table index; a table is rows of 7 ints.
     */
    static int[][] stateTables;
    private static int[] spriteOfKind;
    static Font[] sprites;
    /**
     * Freezes animation and blinking while set.
     */
    static boolean frozen;
    private static boolean scrolling;
    /**
     * 12 while loading, 0 while playing, 2 asks for the level to restart.
     */
    static int state = 12;
    /**
     * The fade: pendingAction is what the dark screen leads to (6 the next level), phase is 1
     * while fully dark and 2 once a warp ended it, phaseStep is the fade level (0 when no fade
     * runs) and phaseTicks counts the frames since the fade began.
     */
    static int pendingAction = -1;
    static int phase;
    static int phaseStep;
    static int phaseTicks;
    private static int fadeDirection;
    private static int darkFrames;
    private static final int fadeSteps = 8;
    static int sceneFlag;
    static int captureTimer;
    static AudioSpriteManager healthAnim;
    static int shownHealth;
    static AudioSpriteManager[] counterAnims;
    static int counterTimer;
    static GameScreen statBoard;
    private int[] stats = new int[8];
    private String coinText = "0";
    /**
     * Inventory slots by reference; flags and states are kept per slot.
     */
    private static int[] slotRefs = new int[8];
    static int[] slotFlags = new int[8];
    static int[] slotStates = new int[8];
    private static int slotCount;
    /**
     * The level's zones: their ids, and left, top, right, bottom in world pixels for each.
     */
    private static int[] zoneIds;
    static int[] zoneBounds;
    /**
     * The save record, read at start and written at checkpoints. Slot 27 holds the level of the
     * checkpoint, or -1 for none.
     */
    static byte[] saveData;
    private static final int saveSize = 843;
    private static int[] rotated;

    GameScreen(Object midlet, Object display) {
        super(midlet, display);
        statBoard = this;
    }

    /**
     * MicroEmulator reports a late hide when the canvas is made current twice while it stays on
     * screen (GameCanvas does so in its constructor and again when its thread starts). Only a
     * hide that really took the canvas off the screen pauses the game.
     */
    public void hideNotify() {
        if (!isShown()) {
            pause();
        }
    }

    void render() {
        // A long frame, such as the one after a level loads, counts as 100 ms at most: the tile
        // probes and the path steps expect moves of a few pixels.
        if ((timeScale = (Math.min(frameElapsed, 100) << 8) / 1000) < 1) {
            // A frame under 4 ms would give 0 (3 * 256 / 1000) and stop every move. 66 ms gives 16
            // and 100 ms gives 25.
            timeScale = 1;
        }
        if (sprites == null) {
            // sprites is assigned only at the end of loadGame, so its null check stands for "not
            // yet loaded".
            loadGame();
        }
        if (state == 2) {
            // The restart resumes from the checkpoint only when the checkpoint was taken on this
            // level.
            loadLevel(levelIndex, saveData[27] == levelIndex);
        }
        // The fade steps before the actors, because a finished fade out can load the next level
        // here and replace them.
        stepFade();
        Engine.updateActors();
        Engine.updateCamera();
        // Only the null tail is trimmed; freed slots in the middle stay counted.
        while (scriptCount > 0 && scripts[scriptCount - 1] == null) {
            --scriptCount;
        }
        Graphics g = currentGraphics;
        setColor(0);
        fillScreenRect(0, 0, 320, 224);
        // Drawing order is depth: layers 0 to 2, the trails, layers 3 and 4, the actors, then the
        // HUD and the fade.
        for (int i = 0; i < 3; ++i) {
            AudioSpriteManager.paint(g, i);
        }
        Engine.firstHero.drawTrail();
        Engine.secondHero.drawTrail();
        Engine.tickActive();
        AudioSpriteManager.paint(g, 3);
        AudioSpriteManager.paint(g, 4);
        Engine.drawActors();
        Engine.tickSockets();
        drawHud(g);
        if (phaseStep > 0) {
            // Black with alpha phaseStep * 255 / 8: step 4 gives 0x7F000000, step 8 gives
            // 0xFF000000, fully dark.
            setFillColor(phaseStep * 255 / fadeSteps << 24);
            fillTiledRect(g, 0, 0, 320, 224);
        }
    }

    /**
     * The one-time loads, in the order the rest depends on.
     */
    private static void loadGame() {
        resetAttributes();
        loadTables("/t", 0, 0);
        // The game keeps a single record store, the one its checkpoints write.
        String[] stores = RecordStore.listRecordStores();
        // Only the first record store is read.
        if (stores != null) {
            saveData = readRecord(stores[0]);
        }
        // A missing or short record is replaced by zeros, with slot 27 at -1 so no checkpoint is
        // resumed.
        if (saveData == null || saveData.length < saveSize) {
            saveData = new byte[saveSize];
            saveData[27] = -1;
        }
        Font[] loaded = new Font[64];
        for (int i = 0; i < loaded.length; ++i) {
            loaded[i] = new Font("/sp", i);
        }
        setResource("/st");
        stateTables = (int[][]) readObject(0);
        spriteOfKind = (int[]) readObject(1);
        closeStream();
        AudioSpriteManager.initLayers(0, 0, 0, 0);
        AudioSpriteManager.init(12);
        try {
            loadStringTable("/m");
            for (int id = 8; id < 12; ++id) {
                AudioSpriteManager.loadSound("/s", id);
            }
        } catch (Exception e) {
            // A phone without sound keeps playing silently.
        }
        counterAnims = new AudioSpriteManager[3];
        sprites = loaded;
        // The range check makes an out-of-range saved level start at level 0.
        boolean resume = saveData[27] >= 0 && saveData[27] < levelCount;
        loadLevel(resume ? saveData[27] : 0, resume);
    }

    /**
     * Loads level n, fresh or from the checkpoint in the save record, and fades it in.
     */
    static void loadLevel(int n, boolean fromCheckpoint) {
        // state 12 makes isPaused true while the level loads.
        state = 12;
        // scriptCache is null only before the first level, when there are no actors to clear.
        if (scriptCache != null) {
            Engine.clearAll();
        }
        Engine.defaultAnchor = null;
        for (int i = 0; i < 5; ++i) {
            AudioSpriteManager.resetLayer(i);
        }
        levelIndex = n;
        scriptById = new Hashtable();
        scriptCache = new Hashtable();
        scripts = new short[1024][];
        scriptCount = 0;
        gamePhase = 0;
        counterTimer = 0;
        healthAnim = null;
        slotCount = 0;
        setResource("/l" + n);
        // Header values: 0 play mode, 1 scrolling, 2 and 3 world size, 4 background width, 5 layer
        // mask, 6 first free id, 7 layer count, 8 next level.
        int[] header = (int[]) readObject(0);
        playMode = header[0];
        scrolling = header[1] != 0;
        worldWidth = header[2];
        worldHeight = header[3];
        backgroundWidth = header[4];
        layerMasks[n] = header[5];
        nextId = (short) header[6];
        nextLevel = header[8];
        // Cells are 12 pixels; any remainder of the world size gets no cell.
        mapWidth = worldWidth / 12;
        mapHeight = worldHeight / 12;
        mapTiles = (byte[]) readObject(1);
        short[][] specs = (short[][]) readObject(2);
        short[][] grids = (short[][]) readObject(3);
        int[] zones = (int[]) readObject(4);
        for (int i = 0; i < header[7]; ++i) {
            // A layer: its index, sprite slot, own buffer flag and size in tiles, then its tiles
            // and their flip flags (empty for none).
            int[] layer = (int[]) readObject(5 + i * 3);
            byte[] tiles = (byte[]) readObject(6 + i * 3);
            byte[] flips = (byte[]) readObject(7 + i * 3);
            byte[] dims = new byte[4];
            writeShort(dims, 0, (short) layer[3]);
            writeShort(dims, 2, (short) layer[4]);
            // An empty flip array is passed as null.
            AudioSpriteManager.defineLayer(layer[0], dims, tiles, flips.length > 0 ? flips : null,
                    sprites[layer[1]], layer[2] != 0, 0, 1, 1);
        }
        closeStream();
        // Five ints per zone, the id then four bounds; zone 1's bounds land at zoneBounds[4..7].
        zoneIds = new int[zones.length / 5];
        zoneBounds = new int[zoneIds.length << 2];
        for (int i = 0; i < zoneIds.length; ++i) {
            zoneIds[i] = zones[i * 5];
            System.arraycopy(zones, i * 5 + 1, zoneBounds, i << 2, 4);
        }
        for (int i = 0; i < specs.length; ++i) {
            // Index 1 of a spec is its id; a later spec with the same id replaces the earlier one.
            scriptById.put(new Integer(specs[i][1]), specs[i]);
        }
        if (!fromCheckpoint) {
            // A fresh start forgets the actors gone and the checkpoints reached, before the
            // checkpoints made here look up whether they were reached.
            Engine.goneCount = 0;
            Engine.checkpointCount = 0;
            for (int i = 0; i < Engine.checkpointIds.length; ++i) {
                Engine.checkpointIds[i] = 0;
            }
        }
        for (int i = 0; i < specs.length; ++i) {
            // Specs with both bits 0x8000 and 0x2000 are not spawned at load; they stay only in
            // scriptById.
            if ((specs[i][4] & 0xA000) != 0xA000) {
                Engine.fromSpec(specs[i]);
            }
        }
        for (int i = 0; i < grids.length; ++i) {
            Engine.spawnGrid(grids[i]);
        }
        Engine.initWorld();
        if (fromCheckpoint) {
            Engine.loadFromBuffer();
            // The log names the actors gone before the checkpoint.
            for (int i = 0; i < Engine.goneCount; ++i) {
                Engine gone = Engine.findActor(Engine.goneIds[i], false);
                // The player is never destroyed by the log.
                if (gone != null && gone != Engine.player) {
                    gone.destroy(false);
                }
            }
        } else {
            Engine.startNewSave();
        }
        if (!scrolling) {
            // Levels without auto-scroll get both heroes, with the player active.
            Engine.setUpHeroes();
            Engine.swapHeroes(Engine.player);
            if (fromCheckpoint) {
                Engine.partner.setPosition(Engine.player.posX, Engine.player.posY);
            }
        }
        Engine.resetInput();
        Engine.resetGlobals();
        statBoard.refresh(0);
        // A level opens dark and fades in.
        phase = 2;
        phaseStep = fadeSteps;
        phaseTicks = 0;
        darkFrames = 0;
        fadeDirection = 0;
        pendingAction = -1;
        state = 0;
        // The view snaps to the focus before the first frame, whose actors read it (the hero of a
        // scrolling level is kept inside it).
        Engine.updateCamera();
    }

    /**
     * Moves the fade one frame. A fade out ends fully dark in phase 1; the next level follows
     * when that was asked for, a warp ends it with setDelay, and a death waits for the restart.
     */
    private static void stepFade() {
        // phaseTicks counts only while a fade is visible or moving.
        if (phaseStep > 0 || fadeDirection != 0) {
            ++phaseTicks;
        }
        if (fadeDirection > 0) {
            // A fade out takes eight frames, one step each.
            if (++phaseStep >= fadeSteps) {
                phaseStep = fadeSteps;
                fadeDirection = 0;
                phase = 1;
                if (pendingAction == 6) {
                    // loadLevel sets phase 2 with darkFrames 0, so the next frame starts fading
                    // in.
                    loadLevel(nextLevel, false);
                }
            }
        } else if (fadeDirection < 0) {
            if (--phaseStep <= 0) {
                phaseStep = 0;
                phaseTicks = 0;
                fadeDirection = 0;
                phase = 0;
                pendingAction = -1;
            }
        } else if (phase == 2 && --darkFrames <= 0) {
            fadeDirection = -1;
        }
    }

    /**
     * Starts a fade out, unless one is already running.
     */
    static void startTransition(int action) {
        // A request made while any fade is visible or moving is dropped.
        if (phaseStep == 0 && fadeDirection == 0) {
            pendingAction = action;
            fadeDirection = 1;
            phase = 0;
            phaseTicks = 0;
        }
    }

    static void startTransition(int action, boolean unused) {
        startTransition(action);
    }

    /**
     * The warp in the dark is done: stay dark for the given frames, then fade in.
     */
    static void setDelay(int frames) {
        phase = 2;
        darkFrames = frames;
    }

    static boolean isPaused() {
        return state != 0;
    }

    /**
     * True on the auto-scrolling levels, whose data have a single hero, Engine's activePlayer.
     */
    static boolean isScrolling() {
        return scrolling;
    }

    static void setCameraMode(int mode) {
        playMode = mode;
        Engine.setUpHeroes();
    }

    /**
     * The sprite slot of an actor spec's kind, or -1 for an actor drawn by no sprite.
     */
    static int spriteIndexFor(short[] spec) {
        // Index 0 of a spec is its kind.
        return spriteOfKind[spec[0]];
    }

    /**
     * Image n of the sprite as an Image. The last two arguments are not used.
     */
    static Image loadImage(Font sprite, int n, int unused1, int unused2) {
        return createImageFromRgb(sprite.getImagePixels(n), sprite.getImageWidth(n), sprite.getImageHeight(n), true);
    }

    /**
     * Draws a sequence frame of a sprite slot at a fixed-point world position.
     */
    static void drawSprite(int slot, int seq, int frame, int x, int y, int flags) {
        sprites[slot].drawFrame(currentGraphics, seq, frame, fromFixed(x) - Engine.originX,
                fromFixed(y) - Engine.originY, flags);
    }

    /**
     * Rotates w x h pixels about (cx, cy), nearest pixel, into an image of the same size: angle 64
     * (a quarter turn, 256 a turn) leaves them as they are, and each unit less turns them one unit
     * further. out receives the pivot and the size of the result.
     */
    static int[] rotateSprite(int[] pixels, int w, int h, int cx, int cy, int angle, int[] out) {
        // The buffer is shared and only grows; the array returned may be longer than w * h, and
        // the next call overwrites it.
        if (rotated == null || rotated.length < w * h) {
            rotated = new int[w * h];
        }
        int sin = sine(angle);
        int cos = cosine(angle);
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                // If sine gives 256 and cosine 0, as the doc says for angle 64, each pixel maps to
                // itself.
                int sx = cx + ((x - cx) * sin + (y - cy) * cos >> 8);
                int sy = cy + ((y - cy) * sin - (x - cx) * cos >> 8);
                // Pixels whose source falls outside the image become 0, fully transparent.
                rotated[y * w + x] = sx >= 0 && sx < w && sy >= 0 && sy < h ? pixels[sy * w + sx] : 0;
            }
        }
        out[0] = cx;
        out[1] = cy;
        out[2] = w;
        out[3] = h;
        return rotated;
    }

    static void playSound(int id) {
        // Odd ids play on channel 1, even ids on channel 0.
        AudioSpriteManager.playSoundOnChannel(id & 1, id, 1, 100, 0);
    }

    /**
     * A zone's script brings in the actor of that id when it is not there.
     */
    static void triggerScript(int id) {
        Engine.findActor(id, true);
    }

    static int slotOf(int ref) {
        for (int i = 0; i < slotCount; ++i) {
            if (slotRefs[i] == ref) {
                return i;
            }
        }
        return -1;
    }

    static void removeSlot(int index) {
        --slotCount;
        // index must be below slotCount before the decrement. The three arrays shift together, so
        // a slot's ref, flags and state stay aligned.
        System.arraycopy(slotRefs, index + 1, slotRefs, index, slotCount - index);
        System.arraycopy(slotFlags, index + 1, slotFlags, index, slotCount - index);
        System.arraycopy(slotStates, index + 1, slotStates, index, slotCount - index);
    }

    static void clearSlot(int ref) {
        int index;
        if ((index = slotOf(ref)) >= 0) {
            removeSlot(index);
        }
    }

    /**
     * The index of the zone with this id, or -1.
     */
    static int findZone(int id) {
        for (int i = 0; i < zoneIds.length; ++i) {
            if (zoneIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Little-endian, like GameCanvas.writeShort.
     */
    static void writeInt(byte[] data, int index, int value) {
        // 0x12345678 stores 0x5678 at index and 0x1234 at index + 2.
        writeShort(data, index, (short) value);
        writeShort(data, index + 2, (short) (value >> 16));
    }

    static void writeLowByte(byte[] data, int index, int value) {
        data[index] = (byte) value;
    }

    /**
     * The 4-byte value writeInt stored.
     */
    static int readInt(byte[] data, int index) {
        // The mask stops the low half's sign from filling the high bits; without it, a low half of
        // -1 would set them all.
        return readShortAt(data, index) & 0xFFFF | readShortAt(data, index + 2) << 16;
    }

    void addStat(int id, int amount) {
        stats[id] += amount;
    }

    /**
     * Has the coin counter's text rebuilt at the next HUD, from the game's own count
     * (Engine.coinCount), which a checkpoint saves, a continue restores and a restart clears.
     */
    void refresh(int unused) {
        coinText = null;
    }

    /**
     * Health and the coin counter, where collected coins fly to, and the animations Engine
     * starts: a heart gained, and the key icons while counterTimer runs.
     */
    private void drawHud(Graphics g) {
        // While a heart animation runs, shownHealth is drawn instead of the live count, so the new
        // heart appears once it lands.
        int hearts = healthAnim != null ? shownHealth : Engine.activeCount;
        for (int i = 0; i < hearts; ++i) {
            // Hearts are glyph 33 of sprite 12, 14 pixels apart.
            sprites[12].drawGlyph(g, 33, 8 + i * 14, 8, 0);
        }
        if (healthAnim != null) {
            // The animation plays in the slot just after the last heart drawn.
            healthAnim.setPosition(8 + shownHealth * 14, 8);
            healthAnim.update(frameElapsed);
            healthAnim.draw();
            if (healthAnim.isFinished()) {
                healthAnim = null;
            }
        }
        if (counterTimer > 0) {
            --counterTimer;
            for (int i = 0; i < 3; ++i) {
                if (counterAnims[i] != null) {
                    counterAnims[i].update(frameElapsed);
                    counterAnims[i].draw();
                }
            }
        }
        g.setColor(0xFFFFFF);
        if (coinText == null) {
            // The text is rebuilt only after refresh cleared it, not every frame.
            coinText = String.valueOf(Engine.coinCount);
        }
        g.drawString(coinText, 280, 20, Graphics.TOP | Graphics.LEFT);
    }
}
