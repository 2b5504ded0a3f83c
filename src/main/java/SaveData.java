import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Engine base of the game canvas: the frame loop, the game's own key codes, touch zones, animation
 * slots, text, shapes, the record store and the byte codec shared with TrigMath.
 */
public abstract class SaveData extends Canvas implements Runnable {

    // Byte codec: data/position are read, buffer/bufferPos are written, ints and shorts big-endian.
    public static byte[] data;
    public static int position;
    public static byte[] buffer;
    public static int bufferPos;

    public static int canvasWidth;
    public static int canvasHeight;

    int scrollDeltaX;
    int scrollDeltaY;

    private final MIDlet midlet;
    private Thread loop;
    private boolean running;
    private int frameInterval = 35;
    long lastFrameTime;
    private int inputDelay;
    private long lastPress;

    // Key state by game code: down and the latches come from the event thread, the rest is the
    // frame's view that pollInput builds.
    private final boolean[] down = new boolean[64];
    private final boolean[] latchPressed = new boolean[64];
    private final boolean[] latchReleased = new boolean[64];
    private final boolean[] pressed = new boolean[64];
    private final boolean[] released = new boolean[64];
    private final boolean[] held = new boolean[64];

    // Touch zones as x, y, w, h, code; the list region; the pointer.
    private final Vector zones = new Vector();
    private boolean touchEnabled;
    private int listX, listY, listW, listH;
    private boolean pointerLatch;
    private boolean pointerEvent;
    private byte pointerZone = -1;
    private int pointerStartY;
    private int pointerY;
    private int pointerKey = -1;

    // Animation slots: set id, animation index, frame, time in frame, ended.
    private int[][] slots;
    private final java.util.Hashtable animationSets = new java.util.Hashtable();

    private Sprite[] currentFont;

    public SaveData(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        refreshLayout();
    }

    public abstract void tick();

    public abstract void render(Graphics g);

    /** Starts the frame loop; event 0 is sent from it before the first frame. */
    public final void start() {
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    public final void run() {
        sendEvent(0);
        lastFrameTime = System.currentTimeMillis();
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                if (running) {
                    tick();
                }
            }
            repaint();
            serviceRepaints();
            long wait = frameInterval - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected final void paint(Graphics g) {
        synchronized (this) {
            render(g);
        }
    }

    final synchronized void sendEvent(int n) {
        onGameEvent(n);
    }

    /** 0 start, 1 pause, 3 quit, 4 size change, 5 resume; only 3 acts here. */
    public void onGameEvent(int n) {
        if (n == 3) {
            running = false;
            midlet.notifyDestroyed();
        }
    }

    protected void hideNotify() {
        sendEvent(1);
    }

    protected void showNotify() {
        sendEvent(5);
    }

    protected void sizeChanged(int w, int h) {
        sendEvent(4);
    }

    public void refreshLayout() {
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }

    public final int getScreenWidth() {
        return getWidth();
    }

    public final int getScreenHeight() {
        return getHeight();
    }

    public final MIDlet getMidlet() {
        return midlet;
    }

    public final void openLink(String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }

    public final void setFrameInterval(int ms) {
        frameInterval = ms;
    }

    /** Milliseconds since the previous frame. */
    public final int getFrameDelta() {
        long now = System.currentTimeMillis();
        int delta = (int) (now - lastFrameTime);
        lastFrameTime = now;
        return delta < 0 ? 0 : Math.min(delta, 100);
    }

    // ---- keys ----

    // Each group holds the game action, the raw arrow code and the digit that mean one direction.
    private static final byte[][] KEY_GROUPS = {{1, 30, 18}, {6, 31, 24}, {2, 32, 20}, {5, 33, 22}, {8, 34, 21}};

    private static int group(int code) {
        for (int i = 0; i < KEY_GROUPS.length; ++i) {
            for (int j = 0; j < 3; ++j) {
                if (KEY_GROUPS[i][j] == code) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void setKey(int code, boolean isDown) {
        int g = group(code);
        if (g < 0) {
            setCode(code, isDown);
            return;
        }
        for (int k = 0; k < 3; ++k) {
            setCode(KEY_GROUPS[g][k], isDown);
        }
    }

    private void setCode(int code, boolean isDown) {
        if (isDown) {
            down[code] = true;
            latchPressed[code] = true;
        } else if (down[code]) {
            down[code] = false;
            latchReleased[code] = true;
        }
    }

    /** The game's code for a phone key code: digits 16..25, soft keys 27/29, clear 15, arrows 30..34. */
    private int toCode(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 32;
        }
        switch (keyCode) {
            case -6: return 27;
            case -7: return 29;
            case -8: return 15;
            case -1: case -2: case -3: case -4: case -5: return 29 - keyCode;
        }
        try {
            int action = getGameAction(keyCode);
            if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) {
                return action;
            }
        } catch (IllegalArgumentException e) {
        }
        return -1;
    }

    protected void keyPressed(int keyCode) {
        int code = toCode(keyCode);
        if (code >= 0) {
            synchronized (this) {
                setKey(code, true);
                lastPress = System.currentTimeMillis();
            }
        }
    }

    /** A held direction presses again once the input delay has passed since its last press. */
    protected void keyRepeated(int keyCode) {
        int g = group(toCode(keyCode));
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (g >= 0 && g < 4 && now - lastPress >= inputDelay) {
                setKey(KEY_GROUPS[g][0], true);
                lastPress = now;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int code = toCode(keyCode);
        if (code >= 0) {
            synchronized (this) {
                setKey(code, false);
            }
        }
    }

    /** Latches the keys that came in since the last frame. */
    public final synchronized void pollInput() {
        for (int i = 0; i < 64; ++i) {
            pressed[i] = latchPressed[i];
            released[i] = latchReleased[i];
            held[i] = down[i];
            latchPressed[i] = false;
            latchReleased[i] = false;
        }
        pointerEvent = pointerLatch;
        pointerLatch = false;
    }

    /** How long a held arrow waits before it repeats: long after a transition, short in play. */
    public final void setInputDelay(int ms) {
        inputDelay = ms;
    }

    public final boolean isKeyPressed(byte code) {
        return pressed[code];
    }

    public final boolean isKeyHeld(byte code) {
        return held[code];
    }

    public final boolean isKeyReleased(byte code) {
        return released[code];
    }

    public final boolean anyKeyPressed() {
        for (int i = 0; i < 64; ++i) {
            if (pressed[i]) {
                return true;
            }
        }
        return false;
    }

    /** A press and a release that the next frame sees, as a drag step does. */
    public final synchronized void simulateKeyPress(byte code) {
        latchPressed[code] = true;
    }

    public final synchronized void simulateKeyRelease(byte code) {
        latchReleased[code] = true;
    }

    /** Drops this frame's keys and the pointer event, so nothing else acts on them. */
    public final void clearKeys() {
        for (int i = 0; i < 64; ++i) {
            pressed[i] = false;
            released[i] = false;
            held[i] = false;
        }
        pointerEvent = false;
    }

    /** Lets go of every key, as when the game pauses. */
    public final synchronized void releaseKeys() {
        for (int i = 0; i < 64; ++i) {
            down[i] = false;
            latchPressed[i] = false;
            latchReleased[i] = false;
        }
        clearKeys();
    }

    // ---- touch ----

    /** A zone presses its code while touched; a new zone for a code replaces the old one. */
    public final synchronized void addTouchZone(int x, int y, int w, int h, byte code) {
        removeTouchZone(code);
        zones.addElement(new int[] {x, y, w, h, code});
    }

    public final synchronized void removeTouchZone(byte code) {
        for (int i = zones.size() - 1; i >= 0; --i) {
            if (((int[]) zones.elementAt(i))[4] == code) {
                zones.removeElementAt(i);
            }
        }
    }

    /** Lets go of the zone being touched; the zones themselves stay until removed. */
    public final synchronized void clearTouchZones() {
        if (pointerKey >= 0) {
            setKey(pointerKey, false);
            pointerKey = -1;
        }
    }

    /** In list mode a touch inside the list region is a pointer event, not a zone press. */
    public final void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public final void setListRegion(int x, int y, int w, int h) {
        listX = x;
        listY = y;
        listW = w;
        listH = h;
    }

    protected void pointerPressed(int x, int y) {
        synchronized (this) {
            pointerLatch = true;
            pointerStartY = pointerY = y;
            pointerZone = 3;
            if (touchEnabled && x >= listX && x < listX + listW && y >= listY && y < listY + listH) {
                pointerZone = 1;
                return;
            }
            for (int i = zones.size() - 1; i >= 0; --i) {
                int[] z = (int[]) zones.elementAt(i);
                if (x >= z[0] && x < z[0] + z[2] && y >= z[1] && y < z[1] + z[3]) {
                    pointerKey = z[4];
                    setKey(pointerKey, true);
                    return;
                }
            }
        }
    }

    protected void pointerDragged(int x, int y) {
        synchronized (this) {
            pointerY = y;
            if (Math.abs(y - pointerStartY) > 5) {
                pointerLatch = true;
                pointerZone = 2;
            }
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (this) {
            if (pointerKey >= 0) {
                setKey(pointerKey, false);
                pointerKey = -1;
            }
        }
    }

    /** True in the frame after a touch or a drag step, until someone clears it. */
    public final boolean isPointerPressed() {
        return pointerEvent;
    }

    /** 1 a touch in the list region, 2 a drag, 3 a touch elsewhere. */
    public final byte getPointerZone() {
        return pointerZone;
    }

    public final int getPointerY() {
        return pointerY;
    }

    // ---- animation ----

    public final void allocateAnimationSlots(int count) {
        slots = new int[count][];
    }

    /** Reads an animation set: per animation a loop flag and its frames as sprite, milliseconds. */
    public final void loadAnimationSet(int id) {
        data = ResourceLoader.loadResource(id);
        position = 0;
        short[][] set = new short[readShort()][];
        for (int i = 0; i < set.length; ++i) {
            short loop = readShort();
            short[] anim = new short[1 + (readShort() << 1)];
            anim[0] = loop;
            for (int j = 1; j < anim.length; ++j) {
                anim[j] = readShort();
            }
            set[i] = anim;
        }
        data = null;
        animationSets.put(new Integer(id), set);
    }

    public final void startAnimation(int slot, int setId, int index) {
        slots[slot] = new int[] {setId, index, 0, 0, 0};
    }

    private short[] animation(int[] s) {
        return ((short[][]) animationSets.get(new Integer(s[0])))[s[1]];
    }

    /** Advances the slot; false once its animation has ended (a looping one never ends). */
    public final boolean updateAnimation(int slot, int delta) {
        int[] s = slots[slot];
        if (s == null || s[4] != 0) {
            return false;
        }
        short[] anim = animation(s);
        int frames = (anim.length - 1) >> 1;
        s[3] += delta;
        while (s[3] >= anim[2 + (s[2] << 1)]) {
            s[3] -= anim[2 + (s[2] << 1)];
            if (++s[2] == frames) {
                if (anim[0] == 0) {
                    s[2] = frames - 1;
                    s[4] = 1;
                    return false;
                }
                s[2] = 0;
            }
        }
        return true;
    }

    /** The slot's frame number; 0 for a slot never started. */
    public final int getAnimationState(int slot) {
        return slots[slot] == null ? 0 : slots[slot][2];
    }

    /** Draws the slot's current frame, an ended animation keeping its last one. */
    public final void drawAnimation(Graphics g, Sprite[] sprites, int slot, int x, int y, int transform) {
        int[] s = slots[slot];
        if (s == null || sprites == null) {
            return;
        }
        int index = animation(s)[1 + (s[2] << 1)];
        if (index >= 0 && index < sprites.length) {
            sprites[index].draw(g, x, y, transform);
        }
    }

    // ---- text and shapes ----

    /** Picks the current font set. No glyph art exists: text uses GameScreen.defaultFont. */
    public final void setFont(Sprite[] font) {
        currentFont = font;
    }

    public final void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(GameScreen.defaultFont);
        g.drawString(s, x, y, anchor);
    }

    public final int getTextWidth(String s) {
        return GameScreen.defaultFont.stringWidth(s);
    }

    public final int getLineHeight() {
        return GameScreen.defaultFont.getHeight();
    }

    public static String getString(int index) {
        return Strings.texts[index][0];
    }

    public static void fillShape(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Fills the triangle, clipped to the canvas, in the current colour at alpha 0..255. */
    public final void fillTranslucent(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int alpha) {
        int w = getWidth();
        int[] row = new int[w];
        int argb = alpha << 24 | g.getColor();
        for (int i = 0; i < w; ++i) {
            row[i] = argb;
        }
        int top = Math.max(0, Math.min(y1, Math.min(y2, y3)));
        int bottom = Math.min(getHeight() - 1, Math.max(y1, Math.max(y2, y3)));
        for (int y = top; y <= bottom; ++y) {
            int left = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            int[] e = {x1, y1, x2, y2, x2, y2, x3, y3, x3, y3, x1, y1};
            for (int i = 0; i < 12; i += 4) {
                if (e[i + 1] != e[i + 3] && (y - e[i + 1]) * (y - e[i + 3]) <= 0) {
                    int x = e[i] + (e[i + 2] - e[i]) * (y - e[i + 1]) / (e[i + 3] - e[i + 1]);
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            left = Math.max(left, 0);
            right = Math.min(right, w - 1);
            if (left <= right) {
                g.drawRGB(row, 0, w, left, y, right - left + 1, 1, true);
            }
        }
    }

    // ---- record store: one store per record id, its data the store's first record ----

    /** The record's bytes, or null when it does not exist. */
    public static byte[] readRecord(int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore("r" + id, false);
            try {
                return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /** Writes the record, null deleting it; false when the store refuses. */
    public final boolean writeRecord(int id, byte[] bytes) {
        if (bytes == null) {
            deleteRecord(id);
            return true;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("r" + id, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(bytes, 0, bytes.length);
                } else {
                    rs.setRecord(1, bytes, 0, bytes.length);
                }
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public final void deleteRecord(int id) {
        try {
            RecordStore.deleteRecordStore("r" + id);
        } catch (RecordStoreException e) {
        }
    }

    /** Every write reaches the store at once, so nothing is left to save. */
    public final void saveSettings() {
    }

    public static byte readByte() {
        return data[position++];
    }

    public static short readShort() {
        return (short) ((data[position++] & 0xFF) << 8 | data[position++] & 0xFF);
    }

    public static int readInt() {
        return readShort() << 16 | readShort() & 0xFFFF;
    }

    public static void writeInt(int v) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            buffer[bufferPos++] = (byte) (v >> shift);
        }
    }
}
