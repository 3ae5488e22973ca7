import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base of everything on the ice and of the rink, teams and match themselves. Positions and sizes
 * are 20.12 fixed point. Flags: 0x1 remove, 0x2 visible and updated, 0x8 active (collected for
 * contacts), 0x40 animating. A key is (size << 12) | name and names the sprite data resource; -1
 * loads nothing. Sprite data is: frame width, frame height, anchor x, anchor y (pixels), the
 * sequence count, then per sequence its frame count and that many frame indexes into the strip,
 * then a PNG strip of frames side by side. heading picks the sequence (row << 3 | direction) and
 * animFrame the frame within it.
 */
public class Element {
    // Milliseconds a sprite frame stays up.
    private static final int FRAME_MS = 100;

    public int flags;
    public int posX;
    public int posY;
    public int posZ;
    public int width;
    public int height;
    public int[] bounds = new int[4];
    public int kind;
    public int subKind;
    public Element parent;
    public GameCanvas canvas;
    public int frame;
    public boolean flipped;
    public int state;
    public int heading;
    public int sequenceCount;
    public int animFrame;
    public byte[] appearance;
    public int paletteBase;
    private int key;
    private int animTime;
    private Image image;
    private byte[][] sequences;
    private int frameW;
    private int frameH;
    private int anchorX;
    private int anchorY;

    public Element() {
        this(-1, -1);
    }

    public Element(int key) {
        this(key, 0);
    }

    public Element(int key, int sub) {
        this.key = key;
        subKind = sub;
        canvas = AppNHL2006.instance.currentScreen;
    }

    /**
     * Returns whether the event was handled. 98765432 marks the element for removal; a contact
     * (101) is passed on to the parent.
     */
    public boolean handleEvent(Element caller, int id, Object data, int param) {
        if (id == 98765432) {
            flags |= 0x1;
            return true;
        }
        if (id == 101 && parent != null) {
            return parent.handleEvent(this, id, data, param);
        }
        return false;
    }

    public void tick(int ms) {
        updateState(ms);
    }

    /**
     * Steps the sprite animation while 0x40 is set. Past a sequence's last frame it starts over
     * and sends event 201 with the heading, so the element can pick what follows.
     */
    public void updateState(int ms) {
        if (sequences == null || (flags & 0x40) == 0) {
            return;
        }
        animTime += ms;
        while (animTime >= FRAME_MS && (flags & 0x40) != 0) {
            animTime -= FRAME_MS;
            if (++animFrame >= getSequenceLength()) {
                animFrame = 0;
                handleEvent(this, 201, null, heading);
            }
        }
    }

    /**
     * Loads the sprite data, or takes it from a queued element of the same kind, and queues this
     * one for later elements.
     */
    public int loadSprite(int n) {
        AppNHL2006 app = AppNHL2006.instance;
        if (key != -1 && !app.shareCached(this)) {
            load();
            app.addToCache(this);
        }
        return n;
    }

    public int advanceState(int n) {
        loadSprite(n);
        flags |= 0x4a;
        return 100;
    }

    public void drawScene(Graphics g) {
        if (image == null) {
            return;
        }
        int idx = sequences[heading][1 + animFrame];
        g.drawRegion(image, idx * frameW, 0, frameW, frameH, flipped ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE,
                (posX + parent.posX >> 12) - anchorX, (posY + parent.posY >> 12) - anchorY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * True when the other element's position lies inside this one's bounds.
     */
    public boolean checkContacts(Element other) {
        return other.posX > bounds[0] && other.posX < bounds[2] && other.posY > bounds[1] && other.posY < bounds[3];
    }

    public void setPosition(int x, int y, int z) {
        posX = x;
        posY = y;
        posZ = z;
        if (image != null) {
            bounds[0] = x - (anchorX << 12);
            bounds[1] = y - (anchorY << 12);
            bounds[2] = bounds[0] + (frameW << 12);
            bounds[3] = bounds[1] + (frameH << 12);
        } else {
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = x + width;
            bounds[3] = y + height;
        }
    }

    /**
     * Without sprite data the number is only kept; with it, frame n is shown and gives the size.
     */
    public void setFrame(int n) {
        frame = n;
        if (image != null) {
            setTurn(n);
            width = frameW << 12;
            height = frameH << 12;
            setPosition(posX, posY, posZ);
        }
    }

    public void setTurn(int h) {
        heading = h;
        animFrame = 0;
        animTime = 0;
        flags |= 0x40;
    }

    public void setAnimFrame(int n) {
        animFrame = n;
    }

    public int getSequenceLength() {
        return sequences == null ? 1 : sequences[heading][0];
    }

    public boolean hasFlag(int f) {
        return (flags & f) != 0;
    }

    public void setFlag(int f) {
        flags |= f;
    }

    public void clearFlag(int f) {
        flags &= ~f;
    }

    /**
     * Shares the loaded data of other when it came from the same resource and palette, else loads
     * its own.
     */
    public void absorb(Element other) {
        if (other.key != key || other.appearance != appearance || other.image == null) {
            load();
            return;
        }
        image = other.image;
        sequences = other.sequences;
        sequenceCount = other.sequenceCount;
        frameW = other.frameW;
        frameH = other.frameH;
        anchorX = other.anchorX;
        anchorY = other.anchorY;
    }

    public static boolean overlaps(int[] a, int[] b) {
        return a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
    }

    /**
     * The PNG's 16-entry PLTE chunk (60 bytes with length and CRC) becomes the base palette in
     * AppNHL2006.basePalette; a team's appearance replaces it before the image is made.
     */
    private void load() {
        AppNHL2006 app = AppNHL2006.instance;
        byte[] data = new byte[key >> 12 & 0xFFFFF];
        int n = 0;
        try {
            InputStream in = AppNHL2006.openResource(key);
            n = AppNHL2006.readFully(in, data, data.length);
            in.close();
        } catch (Exception ex) {
            return;
        }
        frameW = data[0] & 0xFF;
        frameH = data[1] & 0xFF;
        anchorX = data[2] & 0xFF;
        anchorY = data[3] & 0xFF;
        sequenceCount = data[4] & 0xFF;
        sequences = new byte[sequenceCount][];
        int p = 5;
        for (int i = 0; i < sequenceCount; i++) {
            sequences[i] = new byte[(data[p] & 0xFF) + 1];
            System.arraycopy(data, p, sequences[i], 0, sequences[i].length);
            p += sequences[i].length;
        }
        for (int i = p + 8; i < n - 4; i++) {
            if (data[i] == 'P' && data[i + 1] == 'L' && data[i + 2] == 'T' && data[i + 3] == 'E' && data[i - 1] == 48) {
                if (app.basePalette == null) {
                    app.basePalette = new byte[60];
                    System.arraycopy(data, i - 4, app.basePalette, 0, 60);
                }
                if (appearance != null) {
                    System.arraycopy(appearance, 0, data, i - 4, 60);
                }
                break;
            }
        }
        image = Image.createImage(data, p, n - p);
    }
}
