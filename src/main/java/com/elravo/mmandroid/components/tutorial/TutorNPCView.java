/*
 * Shows a tutorial character picture as an ImageView placed at a bottom edge of the screen. The
 * constructor picks the image file and a slot in a cache shared by all instances, based on the
 * character and location, and loads the picture into that slot once. It then sets the layout
 * margins from the picture's size and shows the picture, flipped horizontally when the location
 * asks for mirroring. These steps must run in that order, because the margins and the flip both
 * read the cached bitmap.
 */
package com.elravo.mmandroid.components.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.io.IOException;

public class TutorNPCView extends ImageView {

    private Context context;
    private TutorialParams.Npc npc;
    private int bmpId;
    /**
     * Cache shared by every instance and indexed by bmpId. CATHERINE uses slots 0 and 1, ALCHIMIST
     * uses 2 and 3, and any other character uses 4 and 5. The odd slot is chosen for the middle
     * and top locations.
     */
    private static Bitmap[] bitmap = new Bitmap[6];
    private TutorialParams.Location location;



    public TutorNPCView(Context context, TutorialParams.Npc npcId, TutorialParams.Location locationId) {
        super(context);
        this.context = context;
        this.npc = npcId;
        this.location = locationId;
        int id = TutorialManager.getInstance().getCurrentStep().actionId;
        // Scaling is skipped when the current tutorial step's actionId is one of the listed
        // values. This reads TutorialManager's current step, so one must be set before a view is
        // built.
        if(id!=3 && id!=8 && id!=9 && id!=11 && id!=14 && id!=16 && id!=14 && id!=17 && id!=33 && id!=32
                && id!=8 && id!=14 && id!=42 && id!=51 && id!=52 && id!=53 && id!=54 && id!=55 && id!=56 && id!= 57){
            MiscFuncs.scaleAll(this);
        }
        initSource();
    }

    private void initSource() {
        // getSourcePath runs first, as the argument, and sets bmpId; initBitmap then uses that
        // value as the cache slot.
        initBitmap(getSourcePath());
        initLayoutParams();
        initNPCView();
    }

    private void initBitmap(String path) {
        // A slot is loaded only while it is empty, and later views with the same slot reuse the
        // bitmap. If loading throws IOException, the error is printed and the slot stays null.
        if (bitmap[bmpId] == null) {
            try {
                bitmap[bmpId] = TutorialManager.getInstance().loadBitmapFromAsset(context, path, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String getSourcePath(){
        String NPCRoomPath = "";

        if(npc.getName() == TutorialParams.Npc.CATHERINE.getName()) {
            bmpId=0;
            if(location == TutorialParams.Location.LEFT_MIDDLE || location == TutorialParams.Location.RIGHT_MIDDLE|| location == TutorialParams.Location.LEFT_MIDDLE_HD || location == TutorialParams.Location.RIGHT_MIDDLE_HD ||
            		location == TutorialParams.Location.LEFT_MIDDLE_HD_DIALOG){
            	NPCRoomPath = "_2";
                bmpId=1;
            }
            if(location == TutorialParams.Location.LEFT_TOP || location == TutorialParams.Location.RIGHT_TOP || location == TutorialParams.Location.LEFT_TOP_HD || location == TutorialParams.Location.RIGHT_TOP_HD){
            	 NPCRoomPath = "_3";
                 bmpId=1;
            }
        } else if(npc.getName() == TutorialParams.Npc.ALCHIMIST.getName()) {
        	bmpId=2;
            if(location == TutorialParams.Location.LEFT_MIDDLE || location == TutorialParams.Location.RIGHT_MIDDLE || location == TutorialParams.Location.LEFT_MIDDLE_HD || location == TutorialParams.Location.RIGHT_MIDDLE_HD ||
            		location == TutorialParams.Location.LEFT_MIDDLE_HD_DIALOG){
            	NPCRoomPath = "_2";
                bmpId=3;
            }
            if(location == TutorialParams.Location.LEFT_TOP || location == TutorialParams.Location.RIGHT_TOP || location == TutorialParams.Location.LEFT_TOP_HD || location == TutorialParams.Location.RIGHT_TOP_HD){
            	NPCRoomPath = "_3";
                bmpId=3;
            }
        }else{
        	bmpId=4;
            if(location == TutorialParams.Location.LEFT_MIDDLE || location == TutorialParams.Location.LEFT_MIDDLE_HD || location == TutorialParams.Location.RIGHT_MIDDLE_HD || location == TutorialParams.Location.RIGHT_MIDDLE ||
            		location == TutorialParams.Location.LEFT_MIDDLE_HD_DIALOG){
            	NPCRoomPath = "_2";
                bmpId=5;
            }
            if(location == TutorialParams.Location.LEFT_TOP || location == TutorialParams.Location.LEFT_TOP_HD || location == TutorialParams.Location.RIGHT_TOP_HD || location == TutorialParams.Location.RIGHT_TOP){
            	NPCRoomPath = "_2";
                bmpId=5;
            }
        }

        // A location in neither group gets no suffix. For example, CATHERINE at LEFT_TOP gets the
        // suffix _3, so the file is gfx/tutorial/Tutorial_ plus the name plus _3.png.
        return "gfx/tutorial/Tutorial_" + npc.getName() + NPCRoomPath + ".png";
    }

    private void initLayoutParams() {
        setScaleType(ImageView.ScaleType.MATRIX);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int h = 0;
        // An extra 40 is taken off the top margin only when the location has a nonzero top margin.
        if(location.getMarginTop()!=0){
        	h=40;
        }
        // Mirrored views are right-aligned, with the left margin set to screen width minus bitmap
        // width; other views sit at the left edge. The top margin puts the picture's bottom above
        // the location margin: SCR_HEIGHT 720, bitmap height 400 and marginTop 100 give 720 - 400
        // - 100 - 40 = 180. A mirrored RIGHT_BOTTOM_HD view also moves left by 150 on extra full
        // HD screens, and by 120 otherwise.
        if(location == TutorialParams.Location.RIGHT_BOTTOM_HD){
            params.setMargins(location.getIsMirror() ? TutorialManager.SCR_WIDTH - bitmap[bmpId].getWidth() - (LiquidStorage.isExtraFullHD() ? 150: 120) : (0), TutorialManager.SCR_HEIGHT - bitmap[bmpId].getHeight() - location.getMarginTop()-h, 0, 0);
        }else{
            params.setMargins(location.getIsMirror() ? TutorialManager.SCR_WIDTH - bitmap[bmpId].getWidth() : (0), TutorialManager.SCR_HEIGHT - bitmap[bmpId].getHeight() - location.getMarginTop()-h, 0, 0);
        }
        setLayoutParams(params);
    }

    private void initNPCView() {
        if(location.getIsMirror()) {
            setImageBitmap(setMirrorMode());
        } else {
            setImageBitmap(bitmap[bmpId]);
        }
    }

    private Bitmap setMirrorMode() {
        Matrix m = new Matrix();
        // These row-major 3x3 values negate x, which flips the image horizontally. createBitmap
        // returns a new, filtered bitmap, so the cached source is left as it was.
        m.setValues(new float[]{ -1, 0, 0, 0, 1, 0, 0, 0, 1 });
        Matrix nm = new Matrix();
        nm.postConcat(m);
        return Bitmap.createBitmap(bitmap[bmpId], 0, 0, bitmap[bmpId].getWidth(), bitmap[bmpId].getHeight(), nm, true);
    }

    public void release(){
        // The array is static, so this affects every instance: it recycles slots 0 and 1 and drops
        // the reference to the whole cache.
        bitmap[0].recycle();
        bitmap[1].recycle();
        bitmap[0] = null;
        bitmap[1] = null;
        bitmap=null;
    }

}
