/*
 * Plays one looping sprite-sheet animation in a room, set up from XML elements. config is called
 * once for each element: an animation element sets the name, frame size, position, frame count,
 * base speed and atlas columns, and delay elements add fixed or random extra time to single
 * frames. load picks a .jpg or .png asset, builds a power-of-two texture and the AnimatedSprite,
 * and starts the first cycle. The sprite is attached to the given entity once the texture reaches
 * the hardware. Each finished cycle calls onAnimationEnd again, which draws fresh random delays.
 * unload detaches the sprite, frees the texture and drops the delay maps, after which loaded() is
 * false and the loop stops.
 */
package com.elravo.mmandroid.components.roomui;

import android.util.Log;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.TextureManagerMH;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.atlas.ITextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.xmlpull.v1.XmlPullParser;

public class RoomAnimation implements AnimatedSprite.IAnimationListener {
    private String animName = null;
    private int sprites = 0;
    private int width = 0;
    private int height = 0;
    private int x, y;
    private int cols = 0;
    private int rows = 0;
    private long speed;
    /**
     * Maps a frame index to a fixed extra duration added to speed; fromToDelays maps a frame to a
     * {from, to} range for a random extra duration.
     */
    private HashMap<Integer, Long> delays = new HashMap<Integer, Long>();
    private HashMap<Integer, Long[]> fromToDelays = new HashMap<Integer, Long[]>();
    private ITexture texture = null;
    private Random rnd = new Random();
    private AnimatedSprite clip = null;

    public static final String TAG_ANIMS = "animations";
    public static final String TAG_ANIM = "animation";
    public static final String PROP_NAME = "name";
    public static final String TAG_ONEOF = "oneOf";
    public static final String PROP_MODES = "modes";
    public static final String PROP_EXCLUDE = "excludeModes";
    private static final String PROP_HEIGHT = "height";
    private static final String PROP_WIDTH = "width";
    private static final String PROP_X = "x";
    private static final String PROP_Y = "y";
    private static final String PROP_SPRITES = "sprites";
    private static final String PROP_SPEED = "speed";
    private static final String PROP_COLS = "atlasCols";
    private static final String TAG_DELAY = "delay";
    private static final String PROP_FROM = "from";
    private static final String PROP_TO = "to";
    private static final String PROP_FRAME = "frame";

    /**
     * True only when every attribute needed to build the sheet has been read with a non-zero
     * value.
     */
    public boolean valid() {
        return animName != null && sprites != 0 && width != 0 && height != 0 && cols != 0 && rows != 0;
    }

    public String name() {
        return animName;
    }

    /**
     * Smallest power of two that is at least val, never below 2; for example, 300 gives 512 and 1
     * gives 2.
     */
    public int nextPow2(int val) {
        int res = 2;
        while (res < val) {
            res *= 2;
        }

        return res;
    }

    /**
     * Expects the parser on a start tag. A missing numeric attribute makes parseInt or parseLong
     * throw NumberFormatException out of this method.
     */
    public void config(XmlPullParser parser) {
        if (parser.getName().equals(TAG_ANIM)) {
            animName = parser.getAttributeValue(null, PROP_NAME);
            width = Integer.parseInt(parser.getAttributeValue(null, PROP_WIDTH));
            height = Integer.parseInt(parser.getAttributeValue(null, PROP_HEIGHT));
            x = Integer.parseInt(parser.getAttributeValue(null, PROP_X));
            y = Integer.parseInt(parser.getAttributeValue(null, PROP_Y));
            sprites = Integer.parseInt(parser.getAttributeValue(null, PROP_SPRITES));
            speed = Long.parseLong(parser.getAttributeValue(null, PROP_SPEED));
            cols = Integer.parseInt(parser.getAttributeValue(null, PROP_COLS));
            // Rounds up to whole rows: 10 sprites in 4 columns give 2 + 1 = 3 rows.
            rows = sprites / cols + (sprites % cols > 0 ? 1 : 0);
        } else if (parser.getName().equals(TAG_DELAY)) {
            // A "from" attribute selects the random-range form; otherwise the fixed delay is read
            // from the attribute named "delay".
            if (parser.getAttributeValue(null, PROP_FROM) != null) {
                int frame = Integer.parseInt(parser.getAttributeValue(null, PROP_FRAME));
                long from = Long.parseLong(parser.getAttributeValue(null, PROP_FROM));
                long to = Long.parseLong(parser.getAttributeValue(null, PROP_TO));
                fromToDelays.put(frame, new Long[]{from, to});
            } else {
                int frame = Integer.parseInt(parser.getAttributeValue(null, PROP_FRAME));
                long delay = Long.parseLong(parser.getAttributeValue(null, TAG_DELAY));
                delays.put(frame, delay);
            }
        }
    }

    /**
     * Returns true once the sprite exists and its first cycle has been started; attaching to
     * entity waits for the hardware load callback.
     */
    public boolean load(Engine eng, final Entity entity, String path) {
        String file = path + "/" + animName;
        if (!file.endsWith(".png") && !file.endsWith(".jpg")) {
            // prefer a .jpg asset when one exists, otherwise fall back to .png
            try {
                InputStream is = LiquidStorage.getCurrentActivity().getAssets().open(file + ".jpg");
                is.close();
                file += ".jpg";
            } catch (Exception ex) {
                file += ".png";
            }
        }

        // Atlas sides are rounded up to powers of two: width 100 in 4 columns gives 400, rounded
        // up to 512.
        texture = TextureManagerMH.getInstance().initRoomAnimTexture(nextPow2(width * cols), nextPow2(height * rows), file, new ITextureAtlas.ITextureAtlasStateListener<IBitmapTextureAtlasSource>() {
            // Set when the texture is unloaded or its source fails, so a later hardware load
            // removes the whole animation instead of attaching it.
            private boolean error = false;

            @Override
            public void onLoadedToHardware(ITexture pTexture) {
                if (error) {
                    unload();
                } else if (clip != null && !clip.hasParent()) {
                    entity.attachChild(clip);
                }
            }

            @Override
            public void onUnloadedFromHardware(ITexture pTexture) {
                error = true;
            }

            @Override
            public void onTextureAtlasSourceLoadExeption(ITextureAtlas<IBitmapTextureAtlasSource> pTextureAtlas, IBitmapTextureAtlasSource pTextureAtlasSource, Throwable pThrowable) {
                Log.w("RoomAnimation", "Error loading texture " + animName + ": " + pThrowable.toString());
                error = true;
            }
        });

        if (texture != null) {
            GameObjectManager.get().getEngine().getTextureManager().loadTexture(texture);

            // The tiled region covers the cols x rows grid from the atlas's top-left corner,
            // leaving out the power-of-two padding.
            TiledTextureRegion tex = new TiledTextureRegion(texture, 0, 0, cols * width, rows * height, cols, rows);

            clip = new AnimatedSprite(x, y, width, height, tex);
            if (clip != null) {
                // Calling the end callback directly starts the first cycle with the computed frame
                // durations.
                this.onAnimationEnd(clip);
                return true;
            } else {
                eng.getTextureManager().unloadTexture(texture);
                texture = null;
            }
        }

        return false;
    }

    public void unload() {
        try {
            if (clip != null) {
                // The sprite is detached and cleared in a runnable posted to the room scene, while
                // the texture below is freed at once.
                GameObjectManager.get().getRoomGameObj().getScene().postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (clip != null) {
                            clip.detachSelf();
                            clip = null;
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (texture != null) {
                GameObjectManager.get().getEngine().getTextureManager().unloadTexture(texture);
                texture = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The maps are set to null, which is why onAnimationEnd checks them before use.
        if (delays != null) {
            delays.clear();
            delays = null;
        }

        if (fromToDelays != null) {
            fromToDelays.clear();
            fromToDelays = null;
        }
    }

    public boolean loaded() {
        return clip != null && texture != null;
    }

    @Override
    public void onAnimationEnd(AnimatedSprite pAnimatedSprite) {
        if (loaded()) {
            // Each frame lasts speed plus its fixed delay plus any random delay, all recomputed on
            // every cycle.
            long[] dur = new long[sprites];

            for (int i = 0; i < sprites; ++i) {
                dur[i] = speed;

                try {
                    if (delays != null && delays.containsKey(i)) {
                        dur[i] += delays.get(i);
                    }

                    // random extra delay within [from, to)
                    if (fromToDelays != null && fromToDelays.containsKey(i)) {
                        // With from 100 and to 300 this adds 100 plus a value in [0, 200). If from
                        // equals to, the modulo throws and the empty catch leaves the frame
                        // without a random part.
                        dur[i] += fromToDelays.get(i)[0] + Math.abs(rnd.nextLong() % (fromToDelays.get(i)[1] - fromToDelays.get(i)[0]));
                    }
                } catch (Exception ex) {
                }
            }

            // Passing this as the listener makes every finished cycle reschedule the next one.
            clip.animate(dur, 0, sprites - 1, 0, this);
        }
    }
}
