/*
 * Drives two subsystems that share one class: per-instance sprite animation, plus static sound and
 * tile-layer engines. An animation instance keeps a sequence, frame and loop counter that update
 * advances by elapsed ticks and draw renders through GameCanvas. For sound, callers enqueue
 * commands into a small ring per channel, and a worker thread started by init drains the rings
 * every 66 ms, driving MIDP Players. init must run before loadSound and the play calls, which do
 * nothing until it has. Tile layers need initLayers, then defineLayer; paint then redraws only
 * newly exposed tiles into a ring-buffer image and copies the visible part to the screen.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Instances animate one sprite each. The single instance built by init serves only as the Runnable
 * for the audio worker thread.
 */
final class AudioSpriteManager implements Runnable {

    int posX;
    int posY;
    /**
     * Holds the canvas-side transform code; setTransform and getTransform translate between it and
     * a direction number.
     */
    int transform;
    private Font sprite;
    /**
     * A value of -1 means no sequence is chosen; most methods then return early or report -1.
     */
    private int sequenceIndex;
    private int frame;
    /**
     * Collects the elapsed ticks passed to update and is compared against the current frame's
     * scaled duration.
     */
    private int frameTimer;
    /**
     * Counts repeats still to play after the current pass: 0 stops on the last frame, and any
     * negative value loops forever because update never decrements it.
     */
    private int loopsLeft;
    private boolean stopped;
    /**
     * -1 means draw at normal size; any other value is passed to the canvas as a scale.
     */
    private int scalePercent;
    /**
     * Multiplies each frame's stored duration, so a stored duration of 2 lasts 132 ticks of update
     * input.
     */
    private static int tickScale = 66;
    /**
     * Sizes every per-channel array and the command queue.
     */
    private static final int maxChannels = 2;
    /**
     * Percentage (100 after init) applied on top of each channel's own volume.
     */
    private static int masterVolume;
    private static int maxSounds;
    private static boolean initialized = false;
    private static byte[][] soundData;
    private static int[] soundTypes;
    private static boolean muted = false;
    private static Player[] channelPlayers;
    private static Player[] soundPlayers;
    private static int[] channelSoundId;
    private static int[] channelPriority;
    /**
     * Channel states used below: 0 released, 1 prepared or stopped, 2 started, 3 paused by command
     * 5.
     */
    private static int[] channelState;
    private static int[] channelVolume;
    private static int[] channelLoops;
    private static Thread worker;
    private static AudioSpriteManager instance;
    /**
     * Each command takes 5 ints: type, sound id, priority, volume, loop count.
     */
    private static int[] commandQueue;
    private static int[] queueHead;
    private static int[] queueCount;
    /**
     * Volatile so the worker thread and a caller draining from flushChannels see each other's
     * claim.
     */
    private static volatile boolean dispatching;
    /**
     * Slots 0 to 4 receive a dequeued command; slot 5 receives the queue length before the
     * dequeue, so 0 means nothing was copied.
     */
    private static int[] commandBuffer;
    private static boolean layersReady = false;
    private static int layerCount = 5;
    private static int lastIndex = -1;
    private static int lastSlot = -1;
    private static int tick = 0;
    /**
     * After initLayers: [0] view width 320, [1] view height 224, [2] tile width 12, [5] tile
     * height 12.
     */
    private static int[] viewConfig;
    /**
     * Per layer, 15 ints: [0] and [1] must both be 1 to paint; [2],[3] map size in tiles; [4],[5]
     * map size in pixels; [6],[7] buffer image size; [8] to [11] the start column, start row, end
     * column and end row already in the buffer; [12],[13] scroll offset; [14] flag bits.
     */
    private static int[][] layerState;
    /**
     * Per layer, [0] holds one tile id per map cell in row-major order and [1] optional per-cell
     * flip flags.
     */
    private static byte[][][] layerData;
    private static Image[][] layerImages;
    private static Graphics[][] layerGraphics;
    private static Font[] layerSprites;

    AudioSpriteManager() {
        resetState();
    }

    /**
     * Positions the instance and takes the sprite; no sequence plays until play is called with an
     * index.
     */
    AudioSpriteManager(final Font seq, final int x, final int y) {
        resetState();
        posX = x;
        posY = y;
        setSprite(seq);
    }

    /**
     * stopped starts true so the first play call always resets frame and loops, even for the
     * current index.
     */
    private void resetState() {
        posX = 0;
        posY = 0;
        sequenceIndex = -1;
        frame = 0;
        sprite = null;
        transform = 0;
        frameTimer = 0;
        loopsLeft = 1;
        stopped = true;
        scalePercent = -1;
    }

    final void setPosition(final int x, final int y) {
        posX = x;
        posY = y;
    }

    final Font getSprite() {
        return sprite;
    }

    /**
     * play(-1, -1) clears the sequence, so a new sprite draws nothing until a real sequence index
     * is chosen.
     */
    final void setSprite(final Font seq) {
        sprite = seq;
        play(-1, -1);
    }

    /**
     * Restarts only when stopped or when the index changes; calling again with the running index
     * leaves frame and timer alone. loopsLeft is loops - 1, so loops 1 plays once, 3 plays three
     * times and 0 gives -1, which loops forever.
     */
    final void play(final int index, final int loops) {
        if (stopped || index != sequenceIndex) {
            sequenceIndex = index;
            setFrame(0);
            loopsLeft = loops - 1;
            stopped = false;
        }
    }

    final int getSequenceIndex() {
        return sequenceIndex;
    }

    /**
     * Returns -1 without touching frame when no sequence is set. An oversized index is reduced by
     * whole frame counts: with 4 frames, 9 becomes 5 then 1.
     */
    final int setFrame(int index) {
        if (sequenceIndex < 0) {
            return -1;
        }
        final int count = getFrameCount();
        while (index > count) {
            index -= count;
        }
        frame = index;
        frameTimer = 0;
        return index;
    }

    final int getFrame() {
        return frame;
    }

    /**
     * Direction numbers map to stored codes with the pairs 1 and 2, 4 and 5, and 6 and 7 swapped;
     * any other direction leaves transform unchanged.
     */
    final void setTransform(final int direction) {
        switch (direction) {
        case 0:
            transform = 0;
            break;
        case 1:
            transform = 2;
            break;
        case 2:
            transform = 1;
            break;
        case 3:
            transform = 3;
            break;
        case 4:
            transform = 5;
            break;
        case 5:
            transform = 4;
            break;
        case 6:
            transform = 7;
            break;
        case 7:
            transform = 6;
            break;
        }
    }

    /**
     * Inverse of setTransform's mapping; a stored code outside 0 to 7 returns -1.
     */
    final int getTransform() {
        switch (transform) {
        case 0:
            return 0;
        case 2:
            return 1;
        case 1:
            return 2;
        case 3:
            return 3;
        case 5:
            return 4;
        case 4:
            return 5;
        case 7:
            return 6;
        case 6:
            return 7;
        default:
            return -1;
        }
    }

    /**
     * Relies on sprite being set whenever sequenceIndex is non-negative.
     */
    final int getFrameCount() {
        if (sequenceIndex >= 0) {
            return sprite.frameCount(sequenceIndex);
        }
        return -1;
    }

    private int getFrameDuration() {
        if (sequenceIndex >= 0) {
            return sprite.frameDuration(sequenceIndex, frame) * tickScale;
        }
        return 0;
    }

    /**
     * No sequence counts as finished, and an endlessly looping sequence is never finished.
     */
    final boolean isFinished() {
        if (sequenceIndex < 0) {
            return true;
        }
        if (loopsLeft < 0) {
            return false;
        }
        return stopped;
    }

    final void draw() {
        if (sequenceIndex < 0) {
            return;
        }
        // The scale percent is handed to the canvas as attribute 11 for this render only;
        // clearMaskedFlags resets it afterwards.
        if (scalePercent != -1) {
            GameCanvas.setFlag(11);
            GameCanvas.setAttribute(11, 1, scalePercent);
        }
        sprite.render(GameCanvas.currentGraphics, sequenceIndex, frame, posX,
                posY, transform, 0, 0);
        GameCanvas.clearMaskedFlags();
    }

    /**
     * Whole frame durations are consumed before this call's delta is added, so the delta only
     * takes effect on the next call. Example with 132-tick frames and frameTimer 300: two frames
     * advance, 36 remains, and deltaTicks is then added.
     */
    final void update(final int deltaTicks) {
        if (stopped || sequenceIndex < 0) {
            return;
        }
        int frameLen = getFrameDuration();
        while (frameTimer >= frameLen) {
            frameTimer -= frameLen;
            if (frame < sprite.frameCount(sequenceIndex) - 1) {
                frame++;
            } else if (loopsLeft == 0) {
                stopped = true;
                break;
            } else {
                // A negative count is left as is, which keeps an endless loop going.
                if (loopsLeft > 0) {
                    loopsLeft--;
                }
                frame = 0;
            }
            frameLen = getFrameDuration();
        }
        frameTimer += deltaTicks;
    }

    /**
     * Brings an index into 0 to 6 by adding or subtracting 7, so 9 gives 2 and -1 gives 6.
     */
    private static final int wrapQueueIndex(int index) {
        for (; index >= 7; index -= 7) {
        }
        for (; index < 0; index += 7) {
        }
        return index;
    }

    // Each channel owns a ring of 7 commands, 5 ints per command.
    private static final int getQueueSlot(final int channel, final int offset) {
        return channel * 7 * 5 + offset * 5;
    }

    /**
     * Synchronized on the class like dequeueCommand, so game threads and the worker never touch a
     * ring at once. Does nothing before init.
     */
    private static synchronized void enqueueCommand(final int channel, final int type,
            final int soundId, final int priority, final int volume,
            final int loops) {
        if (!initialized) {
            return;
        }
        final int head = queueHead[channel];
        final int count = queueCount[channel];
        final int tail = wrapQueueIndex(head + count);
        // Drop pending commands of the same type that this one supersedes.
        for (int k = 0; k < count; ++k) {
            // Walks the pending commands from newest to oldest. A cleared slot keeps its place and
            // count and is later dequeued as type 0, which no case handles.
            final int slot = getQueueSlot(channel, wrapQueueIndex(tail - k - 1));
            if (commandQueue[slot] == type
                    && (type != 3 && type != 1 || commandQueue[slot + 2] >= priority)) {
                commandQueue[slot] = 0;
            }
        }
        final int write = getQueueSlot(channel, tail);
        commandQueue[write] = type;
        commandQueue[write + 1] = soundId;
        commandQueue[write + 2] = priority;
        commandQueue[write + 3] = volume;
        commandQueue[write + 4] = loops;
        // An eighth pending command takes the head slot, so the oldest command gives way to it.
        if (count == 7) {
            queueHead[channel] = wrapQueueIndex(head + 1);
        } else {
            queueCount[channel]++;
        }
    }

    /**
     * Takes the oldest command of a channel into out[0..4]; on an empty ring out[0..4] keep their
     * previous contents and only out[5] changes.
     */
    private static synchronized void dequeueCommand(final int channel, final int[] out) {
        out[5] = queueCount[channel];
        if (queueCount[channel] > 0) {
            final int slot = getQueueSlot(channel, queueHead[channel]);
            System.arraycopy(commandQueue, slot, out, 0, 5);
            queueHead[channel] = wrapQueueIndex(queueHead[channel] + 1);
            queueCount[channel]--;
        }
    }

    /**
     * Must run before any other sound call. The worker starts at once and polls these arrays, so
     * every array is built before it starts.
     */
    static void init(final int soundCount) {
        channelPlayers = new Player[maxChannels];
        soundPlayers = new Player[soundCount];
        channelSoundId = new int[maxChannels];
        channelPriority = new int[maxChannels];
        channelState = new int[maxChannels];
        channelVolume = new int[maxChannels];
        channelLoops = new int[maxChannels];
        commandQueue = new int[maxChannels * 7 * 5];
        queueHead = new int[maxChannels];
        queueCount = new int[maxChannels];
        commandBuffer = new int[6];
        for (int i = 0; i < maxChannels; ++i) {
            channelSoundId[i] = -1;
            queueHead[i] = 0;
            queueCount[i] = 0;
        }
        maxSounds = soundCount;
        soundData = new byte[soundCount][];
        soundTypes = new int[maxSounds];
        masterVolume = 100;
        initialized = true;
        instance = new AudioSpriteManager();
        worker = new Thread(instance);
        worker.start();
    }

    /**
     * The index chooses both the chunk read from the resource at path and the slot it is stored
     * in. GameCanvas.entryTag, read right after the decompress, supplies the type id turned into
     * the content type string. IOException and MediaException reach the caller.
     */
    static final void loadSound(final String path, final int index)
            throws IOException, MediaException {
        if (!initialized || index < 0) {
            return;
        }
        GameCanvas.setResource(path);
        final byte[] decompressed = GameCanvas.decompressChunk(index);
        final int typeId = GameCanvas.entryTag;
        final boolean streaming = true;
        if (!initialized) {
            return;
        }
        soundData[index] = decompressed;
        soundTypes[index] = typeId;
        // streaming is always true, so a Player is built here and the raw bytes are dropped,
        // leaving prepareChannel to reuse that Player.
        if (streaming) {
            soundPlayers[index] = Manager.createPlayer(
                    new ByteArrayInputStream(soundData[index]),
                    GameCanvas.getRawString(soundTypes[index]));
            soundData[index] = null;
        }
    }

    /**
     * Closes the stored Player, then marks every channel holding this sound as released and drops
     * its reference without stopping it again.
     */
    static void unloadSound(final int index) {
        if (!initialized) {
            return;
        }
        if (index < 0) {
            return;
        }
        soundData[index] = null;
        if (soundPlayers != null && soundPlayers[index] != null) {
            soundPlayers[index].close();
        }
        soundPlayers[index] = null;
        for (int i = 0; i < maxChannels; ++i) {
            if (index == getChannelSound(i)) {
                channelState[i] = 0;
                channelPlayers[i] = null;
            }
        }
        GameCanvas.requestGc();
    }

    /**
     * Requests with a negative id or zero volume are ignored. The sound starts later on the worker
     * thread; loopCount 0 there means loop forever.
     */
    static void playSoundOnChannel(final int channel, final int soundId,
            final int loopCount, final int volume, final int priority) {
        if (soundId < 0 || volume == 0) {
            return;
        }
        enqueueCommand(channel, 3, soundId, priority, volume, loopCount);
    }

    /**
     * Enqueued like a play request, so a stop takes effect on the worker's next pass and drops any
     * earlier stop still pending.
     */
    static final void stopChannel(final int channel) {
        enqueueCommand(channel, 4, -1, -1, -1, -1);
    }

    /**
     * Lower priority numbers win: a started channel at priority 1 ignores a request at priority 2,
     * while a request at 1 or lower replaces it. The same sound already prepared or started is
     * kept. Otherwise the old player is released and the preloaded player, or one built from the
     * raw bytes, is realized and prefetched, leaving the channel in state 1.
     */
    private static void prepareChannel(final int channel, final int soundId,
            final int priority) throws IOException, MediaException {
        if (channelState[channel] == 2 && channelPriority[channel] < priority) {
            return;
        }
        if (channelSoundId[channel] == soundId && channelState[channel] != 0) {
            return;
        }
        releaseChannel(channel);
        channelPlayers[channel] = soundPlayers[soundId];
        if (channelPlayers[channel] == null) {
            if (soundData[soundId] == null) {
                return;
            }
            channelPlayers[channel] = Manager.createPlayer(
                    new ByteArrayInputStream(soundData[soundId]),
                    GameCanvas.getRawString(soundTypes[soundId]));
        }
        if (channelPlayers[channel] == null) {
            return;
        }
        channelPlayers[channel].realize();
        channelPlayers[channel].prefetch();
        channelState[channel] = 1;
        channelSoundId[channel] = soundId;
    }

    /**
     * Each channel's level is its own volume scaled by the master percentage: channel 80 at master
     * 50 gives 80 * 50 * 100 / 10000 = 40. Errors such as a missing VolumeControl are ignored.
     */
    static void setVolume(final int volume) {
        if (!initialized) {
            return;
        }
        masterVolume = volume;
        try {
            for (int i = 0; i < maxChannels; ++i) {
                if (channelPlayers[i] != null) {
                    ((VolumeControl) channelPlayers[i]
                            .getControl("VolumeControl"))
                            .setLevel(channelVolume[i] * masterVolume * 100
                                    / 10000);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Calls start only when a worker exists and is no longer alive.
     */
    static void restartWorker() {
        if (worker != null && !worker.isAlive()) {
            worker.start();
        }
    }

    private static void processCommands() {
        // Keeps the worker thread and a caller such as flushChannels from draining the queues at
        // the same time; the guard is taken under the class's lock.
        synchronized (AudioSpriteManager.class) {
            if (dispatching) {
                return;
            }
            dispatching = true;
        }
        if (!initialized) {
            return;
        }
        // Each channel is drained fully before the next; a channel whose ring is empty is skipped
        // without any player calls.
        for (int i = 0; i < maxChannels; ++i) {
            dequeueCommand(i, commandBuffer);
            if (commandBuffer[5] <= 0) {
                continue;
            }
            // A channel marked started whose player has finished drops back to state 1, so a new
            // play of the same sound can start it again.
            if (channelState[i] == 2) {
                boolean playing;
                try {
                    playing = isChannelPlaying(i);
                } catch (Exception ex) {
                    playing = false;
                }
                if (!playing) {
                    channelState[i] = 1;
                }
            }
            // Dequeues after each command; because slot 5 holds the count before removal, the last
            // command still runs and the following dequeue ends the loop.
            for (; commandBuffer[5] > 0; dequeueCommand(i, commandBuffer)) {
                try {
                    switch (commandBuffer[0]) {
                    case 1:
                        prepareChannel(i, commandBuffer[1], commandBuffer[2]);
                        break;
                    case 2:
                        releaseChannel(i);
                        break;
                    case 3:
                        final int soundId = commandBuffer[1];
                        final int priority = commandBuffer[2];
                        final int volume = commandBuffer[3];
                        final int loops = commandBuffer[4];
                        // Play requests that arrive or are prepared while GameCanvas.paused is set
                        // are discarded rather than held.
                        if (GameCanvas.paused) {
                            break;
                        }
                        prepareChannel(i, soundId, priority);
                        // State other than 1 here means prepareChannel kept another sound or the
                        // same one still started, so this request is skipped.
                        if (GameCanvas.paused
                                || channelState[i] != 1
                                || channelPlayers[i] == null) {
                            break;
                        }
                        if (loops == 0) {
                            channelPlayers[i].setLoopCount(-1);
                        } else {
                            channelPlayers[i].setLoopCount(loops);
                        }
                        ((VolumeControl) channelPlayers[i]
                                .getControl("VolumeControl"))
                                .setLevel(volume * masterVolume * 100 / 10000);
                        // Rewinding lets a prepared player that ran before play again from its
                        // start.
                        channelPlayers[i].setMediaTime(0L);
                        channelPlayers[i].start();
                        channelState[i] = 2;
                        channelVolume[i] = volume;
                        channelLoops[i] = loops;
                        channelPriority[i] = priority;
                        channelSoundId[i] = soundId;
                        break;
                    case 4:
                        if (channelPlayers[i] != null) {
                            channelPlayers[i].stop();
                            channelState[i] = 1;
                        }
                        break;
                    case 5:
                        if (channelState[i] == 2
                                && channelPlayers[i] != null) {
                            channelPlayers[i].stop();
                            channelState[i] = 3;
                        }
                        break;
                    case 6:
                        if (channelState[i] == 3
                                && channelPlayers[i] != null) {
                            channelPlayers[i].start();
                            channelState[i] = 2;
                        }
                        break;
                    }
                } catch (Exception ex) {
                }
            }
        }
        // Releases the guard claimed above so the next pass, from either thread, can dispatch.
        dispatching = false;
    }

    public final void run() {
        // Polls every 66 ms until worker is cleared, which no code does.
        while (worker != null) {
            processCommands();
            try {
                Thread.sleep(66L);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Only a Player in the STARTED state counts; a channel number at or above maxChannels reports
     * false.
     */
    protected static boolean isChannelPlaying(final int channel) {
        if (!initialized) {
            return false;
        }
        if (channel < maxChannels && channelPlayers[channel] != null) {
            if (channelPlayers[channel].getState() != Player.STARTED) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Players held in soundPlayers are only stopped and deallocated so prepareChannel can prefetch
     * them again; players built from raw bytes belong to the channel and are closed. The channel
     * ends in state 0 with no sound.
     */
    private static void releaseChannel(final int channel) throws MediaException {
        if (!initialized) {
            return;
        }
        if (channelPlayers[channel] != null) {
            channelPlayers[channel].stop();
            channelPlayers[channel].deallocate();
            int soundIdx;
            if ((soundIdx = channelSoundId[channel]) < 0
                    || soundPlayers[soundIdx] == null) {
                channelPlayers[channel].close();
            }
            channelPlayers[channel] = null;
            GameCanvas.requestGc();
        }
        channelState[channel] = 0;
        channelSoundId[channel] = -1;
    }

    /**
     * Returns -1 before init; otherwise the sound id the channel holds, -1 when released.
     */
    static int getChannelSound(final int channel) {
        if (!initialized) {
            return -1;
        }
        if (channelSoundId != null) {
            return channelSoundId[channel];
        }
        return -1;
    }

    /**
     * Stops go through the queue. While paused the queue is drained here as well; if the first
     * drain returns because the worker holds the guard, the second tries again.
     */
    static void flushChannels() {
        try {
            for (int i = 0; i < maxChannels; ++i) {
                stopChannel(i);
            }
            if (GameCanvas.paused) {
                processCommands();
            }
            if (GameCanvas.paused) {
                processCommands();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sets a fixed 320 by 224 view and 12 by 12 tiles; the parameters are not read.
     */
    static void initLayers(final int chunkSize, final int interval,
            final int offsetA, final int offsetB) {
        // Must run before configureLayer, allocateLayer or paintLayers, which return at once until
        // layersReady is set.
        viewConfig = new int[8];
        layerState = new int[layerCount][15];
        layerData = new byte[layerCount][2][];
        layerImages = new Image[layerCount][1];
        layerGraphics = new Graphics[layerCount][1];
        layerSprites = new Font[layerCount];
        viewConfig[0] = 320;
        viewConfig[1] = 224;
        viewConfig[2] = 12;
        viewConfig[4] = 0;
        viewConfig[5] = 12;
        viewConfig[7] = 0;
        layersReady = true;
    }

    // Flag bits of a layer are kept in slot 14 of its state.
    private static final boolean hasFlag(final int idx, final int flag) {
        if ((layerState[idx][14] & flag) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Sets or clears the given bits in slot 14 without touching the others.
     */
    private static final void setFlag(final int idx, final int flag,
            final boolean on) {
        if (on) {
            layerState[idx][14] |= flag;
        } else {
            layerState[idx][14] &= ~flag;
        }
    }

    /**
     * ownsBuffer gives the layer its own buffer image; otherwise it is drawn straight to the
     * screen each paint. The layer is always set up top-anchored and tiled on both axes, whatever
     * anchor and repeat values are passed.
     */
    static void defineLayer(final int index, final byte[] dims,
            final byte[] tileIndices, final byte[] tileFlags,
            final Font sprite, final boolean ownsBuffer, final int anchor,
            final int repeatX, final int repeatY) {
        if (ownsBuffer) {
            configureLayer(index, dims, tileIndices, tileFlags, sprite,
                    index, Graphics.TOP, 1, 1);
        } else {
            configureLayer(index, dims, tileIndices, tileFlags, sprite, -1,
                    Graphics.TOP, 1, 1);
        }
    }

    /**
     * dims starts with two shorts, the map width and height in tiles. A buffer index equal to idx
     * allocates this layer's image, another index shares that layer's image, and -1 leaves the
     * layer unbuffered.
     */
    private static void configureLayer(final int idx, final byte[] dims,
            final byte[] tileIndices, final byte[] tileFlags,
            final Font sprite, final int buffer, final int anchor,
            final int repeatX, final int repeatY) {
        if (!layersReady) {
            return;
        }
        allocateLayer(idx, false);
        layerData[idx][0] = tileIndices;
        layerData[idx][1] = tileFlags;
        layerState[idx][2] = GameCanvas.readShortAt(dims, 0);
        layerState[idx][3] = GameCanvas.readShortAt(dims, 2);
        layerState[idx][4] = layerState[idx][2] * viewConfig[2];
        layerState[idx][5] = layerState[idx][3] * viewConfig[5];
        layerSprites[idx] = sprite;
        if (buffer > -1) {
            try {
                // Buffer width is the view width rounded down to whole tiles plus one or two
                // tiles, so partial tiles at both edges fit: 320 - 8 + 2 * 12 = 336. Height
                // likewise gives 216 + 24 = 240.
                layerState[idx][6] = viewConfig[0] - viewConfig[0] % viewConfig[2]
                        + (1 + (viewConfig[0] % viewConfig[2] != 0 ? 1 : 0))
                        * viewConfig[2];
                layerState[idx][7] = viewConfig[1] - viewConfig[1] % viewConfig[5]
                        + (1 + (viewConfig[1] % viewConfig[5] != 0 ? 1 : 0))
                        * viewConfig[5];
                if (buffer == idx) {
                    // An existing image of the right size is reused, since allocateLayer(idx,
                    // false) keeps it.
                    if (layerImages[idx][0] == null
                            || layerImages[idx][0].getWidth() != layerState[idx][6]
                            || layerImages[idx][0].getHeight() != layerState[idx][7]) {
                        layerImages[idx][0] = Image.createImage(
                                layerState[idx][6], layerState[idx][7]);
                        layerGraphics[idx][0] = layerImages[idx][0]
                                .getGraphics();
                    }
                } else {
                    layerImages[idx][0] = layerImages[buffer][0];
                    layerGraphics[idx][0] = layerGraphics[buffer][0];
                }
                // Flag 4 marks the layer as buffered; if image creation throws, the flag stays
                // clear and the layer is drawn unbuffered.
                setFlag(idx, 4, true);
            } catch (Exception ex) {
            }
        }
        // -1 ranges match no real column or row, so the first paint redraws the whole buffer.
        layerState[idx][8] = -1;
        layerState[idx][9] = -1;
        layerState[idx][10] = -1;
        layerState[idx][11] = -1;
        // Both visibility slots are set to 1 so paintLayers will draw the layer.
        layerState[idx][0] = 1;
        layerState[idx][1] = 1;
        layerState[idx][12] = 0;
        layerState[idx][13] = 0;
        // Flags 1 and 2 wrap the map on each axis, 16 and 32 clamp the scroll offset instead, and
        // 8 measures y from the bottom.
        setFlag(idx, 1, repeatX == 1);
        setFlag(idx, 16, repeatX == 0);
        setFlag(idx, 2, repeatY == 1);
        setFlag(idx, 32, repeatY == 0);
        setFlag(idx, 8, anchor == Graphics.BOTTOM);
    }

    /**
     * Clears the layer's state, so paint skips it, and drops its image and Graphics references.
     */
    static void resetLayer(final int layerIdx) {
        allocateLayer(layerIdx, true);
    }

    /**
     * The new state array zeroes the visibility slots; images are kept unless allocateGfx is true.
     */
    private static void allocateLayer(final int idx, final boolean allocateGfx) {
        if (!layersReady) {
            return;
        }
        layerState[idx] = new int[15];
        if (allocateGfx) {
            layerImages[idx] = new Image[1];
            layerGraphics[idx] = new Graphics[1];
        }
        layerData[idx] = new byte[2][];
        layerSprites[idx] = null;
    }

    /**
     * Index -1 paints every layer in order at the canvas origin.
     */
    static void paint(final Graphics g, final int idx) {
        paintLayers(g, 0, 0, idx);
    }

    /**
     * assignedX and assignedY are the screen position of the view's top-left corner; clamping
     * below shifts them. The caller's clip is saved here and restored at the end.
     */
    private static void paintLayers(final Graphics g, int assignedX,
            int assignedY, final int layerIdx) {
        if (!layersReady) {
            return;
        }
        int pclipX = 0;
        int pclipY = 0;
        int pclipWidth = 0;
        int pclipHeight = 0;
        if (g != null) {
            pclipX = g.getClipX();
            pclipY = g.getClipY();
            pclipWidth = g.getClipWidth();
            pclipHeight = g.getClipHeight();
        }
        final int width = viewConfig[0];
        final int height = viewConfig[1];
        if (layerIdx == -1) {
            for (int i = 0; i < layerCount; ++i) {
                paintLayers(g, assignedX, assignedY, i);
            }
            return;
        }
        if (layerState[layerIdx][0] != 1 || layerState[layerIdx][1] != 1) {
            return;
        }
        final int tx = layerState[layerIdx][12];
        final int ty = layerState[layerIdx][13];
        if (hasFlag(layerIdx, 4)) {
            int offsetX = tx;
            int offsetY = ty;
            // Shifting a negative offset down one tile makes the division round toward minus
            // infinity: -5 gives -17 / 12 = -1 rather than 0.
            if (offsetX < 0) {
                offsetX -= viewConfig[2];
            }
            if (offsetY < 0) {
                offsetY -= viewConfig[5];
            }
            final int startCol = offsetX / viewConfig[2];
            final int startRow = offsetY / viewConfig[5];
            // The range covers as many tiles as the buffer holds: a 336-pixel buffer spans 28
            // columns, start to start + 27.
            final int endCol = startCol + layerState[layerIdx][6] / viewConfig[2] - 1;
            final int endRow = startRow + layerState[layerIdx][7] / viewConfig[5] - 1;
            // Redraw only the columns that entered the buffer since last paint.
            if (layerState[layerIdx][8] != startCol
                    || layerState[layerIdx][10] != endCol) {
                int iStart;
                final int iEnd;
                // Scrolled left: draws from the new start up to the old start, or the whole range
                // if the old range is out of reach. Scrolled right: draws from just past the old
                // end. Example with old columns 0 to 27 and tx 30: the new range is 2 to 29, so
                // only columns 28 and 29 are drawn.
                if (layerState[layerIdx][8] >= startCol
                        && layerState[layerIdx][10] >= endCol) {
                    if (layerState[layerIdx][8] > endCol) {
                        iStart = startCol;
                        iEnd = endCol;
                    } else {
                        iStart = startCol;
                        iEnd = layerState[layerIdx][8] - 1;
                    }
                } else if (layerState[layerIdx][10] < startCol) {
                    iStart = startCol;
                    iEnd = endCol;
                } else {
                    iStart = layerState[layerIdx][10] + 1;
                    iEnd = endCol;
                }
                // drawTiles takes inclusive spans, so iEnd - iStart is one less than the number of
                // columns; changed columns are drawn over the full row range.
                drawTiles(layerGraphics[layerIdx][0], layerIdx, iStart, startRow,
                        iEnd - iStart, endRow - startRow, 0, 0);
                layerState[layerIdx][8] = startCol;
                layerState[layerIdx][10] = endCol;
            }
            // Same for the rows.
            if (layerState[layerIdx][9] != startRow
                    || layerState[layerIdx][11] != endRow) {
                int iStart;
                final int iEnd;
                if (layerState[layerIdx][9] >= startRow
                        && layerState[layerIdx][11] >= endRow) {
                    if (layerState[layerIdx][9] > endRow) {
                        iStart = startRow;
                        iEnd = endRow;
                    } else {
                        iStart = startRow;
                        iEnd = layerState[layerIdx][9] - 1;
                    }
                } else if (layerState[layerIdx][11] < startRow) {
                    iStart = startRow;
                    iEnd = endRow;
                } else {
                    iStart = layerState[layerIdx][11] + 1;
                    iEnd = endRow;
                }
                // Changed rows are drawn across the full column range, overlapping any columns
                // drawn just above.
                drawTiles(layerGraphics[layerIdx][0], layerIdx, startCol, iStart,
                        endCol - startCol, iEnd - iStart, 0, 0);
                layerState[layerIdx][9] = startRow;
                layerState[layerIdx][11] = endRow;
            }
            if (g != null) {
                int scrollX = tx;
                int scrollY = ty;
                boolean clamped = false;
                // Mask 17 tests flags 1 and 16 together. With neither set, a view past a map edge
                // is held at that edge and the screen position moves instead, and clamped turns on
                // screen clipping. With tiling, a negative scroll is wrapped forward by whole
                // buffer widths.
                if (!hasFlag(layerIdx, 17)) {
                    if (scrollX < 0) {
                        assignedX -= scrollX;
                        scrollX = 0;
                        clamped = true;
                    } else if (scrollX > layerState[layerIdx][4] - width) {
                        assignedX -= scrollX - (layerState[layerIdx][4] - width);
                        scrollX = layerState[layerIdx][4] - width;
                        clamped = true;
                    }
                } else {
                    while (scrollX < 0) {
                        scrollX += layerState[layerIdx][6];
                    }
                }
                if (!hasFlag(layerIdx, 34)) {
                    if (scrollY < 0) {
                        assignedY -= scrollY;
                        scrollY = 0;
                        clamped = true;
                    } else if (scrollY > layerState[layerIdx][5] - height) {
                        assignedY -= scrollY - (layerState[layerIdx][5] - height);
                        scrollY = layerState[layerIdx][5] - height;
                        clamped = true;
                    }
                } else {
                    while (scrollY < 0) {
                        scrollY += layerState[layerIdx][7];
                    }
                }
                // startX is where the view's left edge falls in the ring buffer and wrapX where
                // its right edge falls. With a 336 buffer and scrollX 300, wrapX is 620 % 336 =
                // 284, below startX, so a 36-pixel piece from 300 and a 284-pixel piece from 0 are
                // drawn side by side.
                final int startX = scrollX % layerState[layerIdx][6];
                final int startY = scrollY % layerState[layerIdx][7];
                final int wrapX = (scrollX + viewConfig[0])
                        % layerState[layerIdx][6];
                final int wrapY = (scrollY + viewConfig[1])
                        % layerState[layerIdx][7];
                // The buffer is a ring; the view may need up to four pieces.
                if (wrapX > startX) {
                    if (wrapY > startY) {
                        drawTileRegion(g, layerIdx, startX, startY, width,
                                height, assignedX, assignedY,
                                clamped);
                    } else {
                        drawTileRegion(g, layerIdx, startX, startY, width,
                                height - wrapY, assignedX, assignedY,
                                clamped);
                        drawTileRegion(g, layerIdx, startX, 0, width, wrapY,
                                assignedX, height - wrapY + assignedY,
                                clamped);
                    }
                } else if (wrapY > startY) {
                    drawTileRegion(g, layerIdx, startX, startY, width - wrapX,
                            height, assignedX, assignedY, clamped);
                    drawTileRegion(g, layerIdx, 0, startY, wrapX, height, width
                            - wrapX + assignedX, assignedY, clamped);
                } else {
                    drawTileRegion(g, layerIdx, startX, startY, width - wrapX,
                            height - wrapY, assignedX, assignedY,
                            clamped);
                    drawTileRegion(g, layerIdx, startX, 0, width - wrapX,
                            wrapY, assignedX, height - wrapY + assignedY,
                            clamped);
                    drawTileRegion(g, layerIdx, 0, startY, wrapX, height
                            - wrapY, width - wrapX + assignedX, assignedY,
                            clamped);
                    drawTileRegion(g, layerIdx, 0, 0, wrapX, wrapY, width
                            - wrapX + assignedX, height - wrapY + assignedY,
                            clamped);
                }
            }
        } else {
            // Unbuffered layers are drawn tile by tile straight to the target each paint.
            int offsetX = tx;
            int offsetY = ty;
            if (offsetX < 0) {
                offsetX -= viewConfig[2];
            }
            if (offsetY < 0) {
                offsetY -= viewConfig[5];
            }
            final int startCol = offsetX / viewConfig[2];
            final int startRow = offsetY / viewConfig[5];
            // Tile counts round up: 320 / 12 = 26 and 26 * 12 < 320, so 27; drawTiles draws one
            // more than it is passed, 28 columns, covering partial tiles at both edges.
            int tileCols = width / viewConfig[2];
            if (tileCols * viewConfig[2] < width) {
                ++tileCols;
            }
            int tileRows = height / viewConfig[5];
            if (tileRows * viewConfig[5] < height) {
                ++tileRows;
            }
            // The destination puts the first tile where the offset places it: tx 30 gives startCol
            // 2 and x = 24 - 30 = -6.
            drawTiles(g, layerIdx, startCol, startRow, tileCols, tileRows,
                    startCol * viewConfig[2] - tx + assignedX,
                    startRow * viewConfig[5] - ty + assignedY);
        }
        if (g != null) {
            g.setClip(pclipX, pclipY, pclipWidth, pclipHeight);
        }
    }

    // When the view was clamped, the piece is also clipped to the screen.
    private static void drawTileRegion(final Graphics g, final int layerIdx,
            final int srcX, final int srcY, final int width, final int height,
            final int destX, final int destY, final boolean clamped) {
        if (clamped) {
            if (destX > GameCanvas.getScreenWidth() || destY > GameCanvas.getScreenHeight()
                    || destX + width < 0 || destY + height < 0) {
                return;
            }
            g.setClip(destX, destY, width, height);
            g.clipRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            g.drawImage(layerImages[layerIdx][0], destX - srcX, destY - srcY,
                    0);
        } else {
            g.setClip(destX, destY, width, height);
            g.drawImage(layerImages[layerIdx][0], destX - srcX, destY - srcY, 0);
        }
    }

    /**
     * cols and rows are inclusive spans, so cols + 1 by rows + 1 tiles are drawn. For a buffered
     * layer the pixel cursors are taken modulo the buffer size and wrap back to 0, so tiles land
     * at their ring position, such as column 30 at 360 % 336 = 24.
     */
    private static void drawTiles(final Graphics gfx, final int layerIdx,
            int startCol, int startRow, int cols, int rows, int drawX,
            int drawY) {
        final boolean buffered = hasFlag(layerIdx, 4);
        final boolean tiledX = hasFlag(layerIdx, 1);
        final boolean tiledY = hasFlag(layerIdx, 2);
        final int tilesX = layerState[layerIdx][2];
        final int tilesY = layerState[layerIdx][3];
        final byte[] tileIds = layerData[layerIdx][0];
        final byte[] tileFlags = layerData[layerIdx][1];
        final int tileW = viewConfig[2];
        final int tileH = viewConfig[5];
        int xCursor;
        int yCursor;
        if (buffered) {
            xCursor = startCol * tileW % layerState[layerIdx][6] + drawX;
            yCursor = startRow * tileH % layerState[layerIdx][7] + drawY;
            if (xCursor < 0) {
                xCursor += layerState[layerIdx][6];
            }
            if (yCursor < 0) {
                yCursor += layerState[layerIdx][7];
            }
        } else {
            xCursor = drawX;
            yCursor = drawY;
        }
        // A tiling layer wraps the start cell back into the map; otherwise, unless flag 16 clamps
        // the offset, columns before 0 are skipped and the span is cut to end at the map's last
        // column, giving up if nothing remains.
        if (tiledX) {
            while (startCol < 0) {
                startCol += tilesX;
            }
            while (startCol >= tilesX) {
                startCol -= tilesX;
            }
        } else if (!hasFlag(layerIdx, 16)) {
            if (startCol < 0) {
                xCursor -= startCol * tileW;
                cols += startCol;
                startCol = 0;
                if (buffered && xCursor >= layerState[layerIdx][6]) {
                    xCursor = 0;
                }
            }
            if (startCol + cols >= tilesX) {
                cols = tilesX - startCol - 1;
            }
            if (cols < 0) {
                return;
            }
        }
        // Same wrapping or trimming for rows, with flag 32 in place of 16.
        if (tiledY) {
            while (startRow < 0) {
                startRow += tilesY;
            }
            while (startRow >= tilesY) {
                startRow -= tilesY;
            }
        } else if (!hasFlag(layerIdx, 32)) {
            if (startRow < 0) {
                yCursor -= startRow * tileH;
                rows += startRow;
                startRow = 0;
                if (buffered && yCursor >= layerState[layerIdx][7]) {
                    yCursor = 0;
                }
            }
            if (startRow + rows >= tilesY) {
                rows = tilesY - startRow - 1;
            }
            if (rows < 0) {
                return;
            }
        }
        while (rows-- >= 0) {
            int xRef = xCursor;
            int colsLeft = cols;
            int ecol = startCol;
            while (colsLeft-- >= 0) {
                final int tileOffset;
                // Cells are read row-major; an index past the end of the tile array draws nothing
                // for that cell.
                if ((tileOffset = ecol + startRow * tilesX) < tileIds.length) {
                    final int tileIndex = tileIds[tileOffset] & 0xFF;
                    // 255 marks an empty cell.
                    if (tileIndex != 255) {
                        // Without a flag array every tile is drawn with flags 0.
                        final int tileFlag = (tileFlags == null) ? 0
                                : (tileFlags[tileOffset] & 0xFF);
                        if (layerSprites[layerIdx].mode() == 0) {
                            layerSprites[layerIdx].drawSimple(gfx, tileIndex,
                                    xRef, yCursor, tileFlag);
                        } else {
                            int anchorX = xRef;
                            int anchorY = yCursor;
                            // Flag bit 0 moves the anchor one tile right and bit 1 one tile down
                            // before drawFlagged.
                            if ((tileFlag & 0x1) != 0x0) {
                                anchorX += tileW;
                            }
                            if ((tileFlag & 0x2) != 0x0) {
                                anchorY += tileH;
                            }
                            layerSprites[layerIdx].drawFlagged(gfx, tileIndex,
                                    anchorX, anchorY, tileFlag);
                        }
                    }
                }
                // Past the map's last column a tiling layer continues from column 0; otherwise the
                // row ends.
                if (++ecol >= tilesX) {
                    if (!tiledX) {
                        break;
                    }
                    ecol = 0;
                }
                xRef += tileW;
                if (buffered && xRef >= layerState[layerIdx][6]) {
                    xRef = 0;
                }
            }
            // Rows wrap or end the same way at the bottom of the map.
            if (++startRow >= tilesY) {
                if (!tiledY) {
                    break;
                }
                startRow = 0;
            }
            yCursor += tileH;
            if (buffered && yCursor >= layerState[layerIdx][7]) {
                yCursor = 0;
            }
        }
    }

    /**
     * Takes effect at the next paint, which compares the new tile range with the one already drawn
     * in the buffer.
     */
    static final void setLayerOffset(final int idx, final int x, final int y) {
        layerState[idx][12] = x;
        int yVal = y;
        // Flag 8 measures the offset from the bottom of the layer.
        if (hasFlag(idx, 8)) {
            // Example: a 480-pixel-tall layer with y 0 gives 480 - 224 - 0 = 256, showing the
            // bottom rows.
            yVal = layerState[idx][5] - viewConfig[1] - yVal;
        }
        layerState[idx][13] = yVal;
        // Flag 16 keeps the view inside the map: a 600-pixel-wide layer caps x at 600 - 320 = 280.
        if (hasFlag(idx, 16)) {
            if (layerState[idx][12] < 0) {
                layerState[idx][12] = 0;
            } else if (layerState[idx][12] + viewConfig[0] > layerState[idx][4]) {
                layerState[idx][12] = layerState[idx][4] - viewConfig[0];
            }
        }
        if (hasFlag(idx, 32)) {
            if (layerState[idx][13] < 0) {
                layerState[idx][13] = 0;
            } else if (layerState[idx][13] + viewConfig[1] > layerState[idx][5]) {
                layerState[idx][13] = layerState[idx][5] - viewConfig[1];
            }
        }
    }
}
