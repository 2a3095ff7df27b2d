/*
 * Shows a column of ten piano keys and clears the stage when the first three keys pressed, by
 * group number, are 4, 7 and 2. A press that findKey matches starts a drag, plays that key's note
 * through a single MediaPlayer and appends the key's group to sequence. The key's own onPressed
 * and onReleased flip its pressed flag, which onDraw reads to pick the pressed or normal image.
 * Each release calls checkSequence, which judges the recorded presses once there are at least
 * three.
 */
package app.puzzle;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.PuzzlePiece;

public class PianoScreen extends PuzzleView {

    /**
     * One piano key; pressed selects litBitmap in onDraw, and each change asks the owner to
     * redraw.
     */
    public class Key extends PuzzlePiece {
        PianoScreen owner;
        public Bitmap litBitmap = null;
        public boolean pressed = false;

        Key(PianoScreen owner) {
            this.owner = owner;
        }

        @Override
        public void recycleBitmap() {
            // Recycles the pressed-state image too, and nulls it so a repeat call does nothing
            // more.
            super.recycleBitmap();
            if (this.litBitmap != null) {
                this.litBitmap.recycle();
                this.litBitmap = null;
            }
        }

        @Override
        public void onPressed(int x, int y) {
            super.onPressed(x, y);
            pressed = true;
            owner.postInvalidate();
        }

        @Override
        public void onReleased(int x, int y) {
            super.onReleased(x, y);
            // The flag is cleared before checkSequence so the key shows released even when the
            // attempt fails.
            pressed = false;
            owner.postInvalidate();
            owner.checkSequence(this);
        }
    }

    float keyWidth;
    float keyHeight;

    /**
     * Reference key size; its ratio sets keyWidth from keyHeight so the image keeps a 372:85
     * shape.
     */
    float keyWidthRef = 372.0f;
    float keyHeightRef = 85.0f;

    /**
     * origin is the top-left of the key column, offset inside the image; end is computed from
     * imageSize alone, without imageOrigin.
     */
    public Point origin;
    public Point end;

    private ArrayList<Key> keys;

    /**
     * Key groups in press order; created on the first press and dropped after a wrong attempt.
     */
    private ArrayList<Integer> sequence;

    /**
     * The one player kept for the latest note; playNote releases it before making another, and
     * detach releases it.
     */
    private MediaPlayer player;

    public PianoScreen(PuzzleActivity activity) {
        super(activity);

        Point imageOrigin = activity.getImageOrigin();
        Point imageSize = activity.getImageSize();

        // Sets the inherited scale from the image height against a 912-high reference.
        scale = imageSize.y / 912.0f;

        origin = new Point(imageOrigin.x + toPx(9), imageOrigin.y + toPx(6));
        end = new Point(imageSize.x - toPx(9), imageSize.y - toPx(5));

        keys = new ArrayList<Key>();

        // Ten key slots share end.y: each is a tenth of it minus a toPx(6) gap, and keys are
        // spaced by keyHeight plus that same gap.
        this.keyHeight = end.y / 10.0f - toPx(6);
        this.keyWidth = keyHeight * (keyWidthRef / keyHeightRef);

        for (int i = 0; i < 10; i++) {
            Key key = new Key(this);
            key.group = i+1;
            key.position = new Point(origin.x,(int)(origin.y + (keyHeight + toPx(6)) * i));
            key.pivot = new Point((int)keyWidth, (int)keyHeight);

            String off = null, push = null;

            // Groups map onto five image pairs, and keys in the same case share artwork; every
            // value from 1 to 10 has a case, so off and push are always set.
            switch (i+1) {
                case 1:
                case 4:
                case 8:
                    off = new String("pianooff1.png");
                    push = new String("pianopush1.png");
                    break;
                case 2:
                case 9:
                    off = new String("pianooff2.png");
                    push = new String("pianopush2.png");
                    break;
                case 3:
                case 7:
                case 10:
                    off = new String("pianooff3.png");
                    push = new String("pianopush3.png");
                    break;
                case 5:
                    off = new String("pianooff4.png");
                    push = new String("pianopush4.png");
                    break;
                case 6:
                    off = new String("pianooff5.png");
                    push = new String("pianopush5.png");
                    break;
            }

            key.bitmap = loadImage(off, key.pivot.x,key.pivot.y);
            key.litBitmap = loadImage(push, key.pivot.x,key.pivot.y);
            keys.add(key);
        }
    }

    /**
     * Returns the first key whose contains accepts (x, y), or null when no key is hit.
     */
    private Key findKey(int x, int y) {
        for(int i = 0; i < keys.size(); i++) {
            Key p = keys.get(i);
            if(p.contains(x,y)) {
                return p;
            }
        }

        return null;
    }

    @Override
    public void detach() {
        // Base detach runs first, then key bitmaps are recycled and any player is released.
        super.detach();

        for(int i = 0; i < keys.size(); i++ ) {
            Key key = keys.get(i);
            key.recycleBitmap();
        }
        if(player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void pressPointer(int tag, int x, int y) {
        super.pressPointer(tag, x, y);

        Key key = findKey(x,y);
        if(key != null) {
            startDrag(key, tag, x, y);

            // The press is recorded even when playNote returns early because sound is off, so the
            // puzzle can still be solved silently.
            playNote(key.group);

            if(sequence == null) {
                sequence = new ArrayList<Integer>();
            }

            sequence.add(key.group);
        }
    }

    void checkSequence(Key key) {
        // Judged on the first three presses, once a release finds three or more (a second finger
        // can add a fourth before the third is released); after a correct attempt the list is not
        // cleared. A wrong attempt drops the list, and keys still held then judge nothing.
        if(sequence != null && sequence.size() >= 3) {
            if(sequence.get(0).intValue() == 4 && sequence.get(1).intValue() == 7 && sequence.get(2) == 2) {
                activity.onStageClear();
            } else {
                activity.showErrorToast();
                sequence.clear();
                sequence = null;
            }
        }
    }

    /**
     * Maps groups 1 to 10 onto an ascending scale from c2 to e3; any other number, or disabled
     * sound, plays nothing.
     */
    void playNote(int number){
        GameManager m = GameManager.getInstance();
        if(m.soundDisabled == true) return;

        String name;
        switch(number) {
            case 1:
                name = new String("c2");
                break;
            case 2:
                name = new String("d2");
                break;
            case 3:
                name = new String("e2");
                break;
            case 4:
                name = new String("f2");
                break;
            case 5:
                name = new String("g2");
                break;
            case 6:
                name = new String("a2");
                break;
            case 7:
                name = new String("b2");
                break;
            case 8:
                name = new String("c3");
                break;
            case 9:
                name = new String("d3");
                break;
            case 10:
                name = new String("e3");
                break;
            default:
                return;
        }

        // Stopping and releasing the previous player first keeps at most one note playing and one
        // player held.
        if(player != null) {
            player.stop();
            player.release();
            player = null;
        }
        // The asset descriptor is closed when the block ends, after the player has taken its data
        // source and started; both channels use the game's soundVolume.
        try (AssetFileDescriptor fd = activity.getAssets().openFd("gamedata/sound/piano/" + name + ".m4a")) {
            player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.prepare();
            player.setVolume(m.soundVolume, m.soundVolume);
            player.setLooping(false);
            player.start();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        for(int i = 0; i < keys.size(); i++) {
            Key p = keys.get(i);

            Bitmap b = p.pressed ? p.litBitmap : p.bitmap;
            drawBitmap(canvas,b,p.position.x,p.position.y);
        }
    }

}
