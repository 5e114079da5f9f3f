/*
 * A touch-driven Android view that shows one image at a time, lets the user paint strokes over it,
 * and turns each stroke into an edit that native routines apply (the blur, mosaic, shape mosaic
 * and eraser entry points), with undo, redo, colour adjustment and export. Touches are mapped
 * through PointTransformer from view space into image pixels and drawn via pencilCanvas into
 * img_bitmap; on release the stroke becomes an Action in valuchg_list, and applyAction merges its
 * effect into cv_bitmap, the bitmap onDraw shows through img_matrix. original_bitmap stays
 * unedited so replayActions can rebuild cv_bitmap for undo, while recall_count_u counts undone
 * actions at the tail of the list. rt, scall, dox and doy feed recreateImgMatrix, and the fitted
 * copies in saveRt, savedR, savedx and savedy are what resets and export go back to. onTouch
 * ignores input until cv_bitmap, img_bitmap and original_bitmap all exist, so setImage has to
 * succeed first.
 */
package jp.co.lanrano.android.app.quick;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.crop.AppUtils;
import app.crop.BitmapLoader;
import app.crop.ColorIds;
import app.crop.ResourceIds;
import prefs.AppPrefs;

import java.util.ArrayList;

import jp.co.lanrano.android.app.quick.activity.AEdit;

/**
 * Registers itself as its own touch listener in the constructor, so onTouch receives every event
 * on the view.
 */
public class GraffitiView extends View implements View.OnTouchListener {

    static {
        // Loads the native library behind the native methods declared near the end of the class;
        // this runs once, when the class is first loaded, before any instance exists.
        System.loadLibrary("LanraNoNDK");
    }

    private Paint overlayPaint;
    private Matrix inverse;
    private Path path;
    /**
     * Bitmap the current stroke is drawn into through pencilCanvas, passed as the second bitmap to
     * the native routines; backupBitmap also overwrites it with a copy of cv_bitmap before
     * whole-image effects.
     */
    private Bitmap img_bitmap;
    /**
     * The edited image that onDraw shows and getSaveImg exports; each applied Action changes it,
     * and replayActions rebuilds it from original_bitmap.
     */
    private Bitmap cv_bitmap;
    /**
     * The loaded image after size limits, kept unedited so undo can restart from it; the mosaic
     * and eraser calls also read it.
     */
    private Bitmap original_bitmap;
    private ColorMatrix colorMatrix;
    private Bitmap cacheView;
    private ColorMatrixColorFilter colorFilter;
    private Bitmap capture_bitmap;
    /**
     * Canvas over img_bitmap; it has to be rebuilt whenever img_bitmap is replaced, as fitImage
     * and resetPencilCanvas do, because a Canvas keeps drawing into the bitmap it was created
     * with.
     */
    private Canvas pencilCanvas;
    /**
     * True only between a drawing ACTION_DOWN and its ACTION_UP; onDraw overlays img_bitmap only
     * while it is set, so the stroke is visible as it is drawn.
     */
    private boolean drawStatusBackPencile;
    /**
     * Event time of the last two-finger pointer-up; single-finger moves within 100 ms of it do not
     * resume drawing.
     */
    public long lastTouchTime;
    private int brushColor;
    private float sx;
    private Paint paint_solid;
    private float sy;
    private Paint dotPaint;
    private Paint originalPaint;
    /**
     * Pen size in image pixels, not view pixels; multiplied by scall wherever it is drawn on
     * screen.
     */
    private float brush_Size;
    /**
     * Image-space centres of the dots stamped in the current dot stroke; a Brush copies it on
     * release so the stroke can be redrawn on undo or redo.
     */
    private ArrayList<Point> list_pos;
    private Brush brush;
    /**
     * Image-space end of the last dot segment; the next segment of the stroke starts here.
     */
    private float pathFinalDrawX;
    /**
     * Maps image pixels to view pixels; rebuilt by recreateImgMatrix after any change to rt,
     * scall, dox or doy.
     */
    public Matrix img_matrix;
    /**
     * Recreated by fitImage and rotateFit with the current image size, since its pivot depends on
     * width and height.
     */
    private PointTransformer pt;
    private float pathFinalDrawY;
    /**
     * scall as set by the last fitImage; setPathSize divides by it so a slider value means a size
     * in view pixels at that scale.
     */
    private float init_scale;
    private float point0x;
    /**
     * Edit history in order of application; the last recall_count_u entries are undone, and they
     * are dropped when a new action is added.
     */
    private ArrayList<Action> valuchg_list;
    private Paint circlePaint;
    private float point0y;
    private float cirX;
    /**
     * scall when the second finger went down; pinch zoom multiplies it by the distance ratio.
     */
    private float scallStart;
    /**
     * Set by chooseSampleSize together with blur_radius; applyBlur reads both right after that
     * call.
     */
    int sampleSize;
    private float cirY;
    /**
     * Finger distance at the start of a pinch, the base of the zoom ratio.
     */
    private float dstofpinch;
    int blur_radius;
    private float move_dx;
    private Paint pencil_cursor;
    private float move_dy;
    private float touchX;
    private float touchY;
    /**
     * Angle of the two-finger line at the previous event; 0 doubles as the marker for an unknown
     * previous angle, see getRotationDelta.
     */
    private float deg_before;
    private float[] point_totch;
    private float imgWidth;
    private float imgHeight;
    private Paint filterPaint;
    private float dox = 0.0F;
    private float doy = 0.0F;
    private float scall = 1.0F;
    private float rt = 0.0F;
    /**
     * savedx, savedy, savedR and saveRt hold the fitted transform from fitImage or rotateFit;
     * resetImg, restoreTransform and isTransformChanged return to or compare with them, and
     * getSaveImg divides by savedR.
     */
    private float savedx = 0.0F;
    private float savedy = 0.0F;
    private float savedR = 1.0F;
    private float saveRt = 0.0F;
    private boolean drawStatus = true;
    private boolean eraseFlag = false;
    private boolean moveFlag = false;
    private boolean drawBox = false;
    /**
     * fitImage divides this by scall, so the default pen spans this many view pixels at the fitted
     * scale.
     */
    private float MAX_PEN_SIZE = 50.0F;
    private boolean monoFlag = false;
    private boolean editable = true;
    private boolean SAVE_FLAG = false;
    private int blurSize = 1;
    private boolean outOfMemory = false;
    /**
     * Number of actions undone from the end of valuchg_list; 0 means there is nothing to redo.
     */
    private int recall_count_u = 0;
    /**
     * Action id given to the next stroke; applyAction picks the effect by it, and drawDot spaces
     * dots wider for ids 32 and 39.
     */
    private int pointEdtTypeClickNo = 32;
    /**
     * Set while getViewSS grabs the drawing cache so onDraw leaves out the cursor and guides.
     */
    private boolean capturing = false;
    private boolean offsetMenuShow = false;
    private int offsetType = 0;
    /**
     * offsetY and offsetX move the drawing point away from the finger, in image pixels; setOffset
     * and setOffsetType keep them in step.
     */
    private float offsetY = 0.0F;
    private float offsetX = 0.0F;
    private boolean show_point = true;
    /**
     * When set, onDraw shows cv_bitmap without the colour filter and without the stroke overlay.
     */
    private boolean COMPARE = false;
    private boolean adjustMenu_show = false;
    private float brightness = 0.0F;
    private int filterNo = 1;
    private float alpha = 0.0F;
    private float contrast = 1.0F;
    private float saturation = 1.0F;
    private float red = 0.0F;
    private float green = 0.0F;
    private float blue = 0.0F;
    private float polyhueVal = 0.0F;
    private boolean lock_rotation = false;
    /**
     * pen_mode values: PEN_SOLID strokes a path with paint_solid, while the two brush modes stamp
     * radial-gradient dots.
     */
    public final int PEN_SOLID;
    public final int PEN_BRUSH_HARD;
    public final int PEN_BRUSH_SOFT;
    private int pen_mode;
    private boolean drawLight;
    int[] colors;
    int[] eraserColors;
    int[] currentColors;
    float pen_hard;
    /**
     * Stop positions for the three-colour pen gradients; index 1 is the hardness that
     * setPenHardness moves.
     */
    float[] penCircleGradientPos;
    /**
     * Image-space position of the last stamped dot; reset to 0 at each stroke start.
     */
    int lastx;
    int lasty;
    private float penCircleRadius;
    private final float minCircleRage;
    /**
     * penCircleRadius minus minCircleRage, 0.5 with the constructor values; onDraw uses it for the
     * dot-pen cursor radius.
     */
    private float circleratio;
    private boolean update_radial;
    private Context context;
    /**
     * Target view size from preferences; paperWidth and paperHeight read the same keys, 300 when
     * missing, and are then reset by fitImage or rotateFit.
     */
    private float screenWd;
    private float screenHt;
    private float paperWidth;
    private float paperHeight;
    private boolean fit_window;
    private float point1x;
    private float point1y;

    /**
     * The pen defaults are set before init and setImage because setImage calls fitImage, which
     * reads fit_window and MAX_PEN_SIZE and builds the stroke bitmap from the loaded image.
     */
    public GraffitiView(Context context, Uri uri) {
        super(context);
        PEN_SOLID = 0;
        PEN_BRUSH_HARD = 1;
        PEN_BRUSH_SOFT = 2;
        pen_mode = PEN_BRUSH_HARD;
        drawLight = true;
        colors = new int[]{-2271267, -1998759971, 14505949};
        eraserColors = new int[]{-11281692, -2007770396, 5495524};
        currentColors = colors;
        pen_hard = 0.6F;
        penCircleGradientPos = new float[]{0.0F, 0.6F, 1.0F};
        lastx = 0;
        lasty = 0;
        penCircleRadius = 0.75F;
        minCircleRage = 0.25F;
        circleratio = penCircleRadius - minCircleRage;
        update_radial = false;
        this.context = context;
        Resources resources = context.getResources();
        SharedPreferences preferences = AppPrefs.getPreferences(this.context);
        screenWd = preferences.getInt(resources.getString(ResourceIds.pref_view_width), 300);
        screenHt = preferences.getInt(resources.getString(ResourceIds.pref_view_height), 300);
        paperWidth = preferences.getInt(resources.getString(ResourceIds.pref_view_width), 300);
        paperHeight = preferences.getInt(resources.getString(ResourceIds.pref_view_height), 300);
        fit_window = preferences.getBoolean(resources.getString(ResourceIds.pref_fit_window), true);
        lock_rotation = preferences.getBoolean(resources.getString(ResourceIds.pref_lock_rotation), true);
        // init has to come before setImage: fitImage, onDraw and the colour resets need
        // img_matrix, the paints and valuchg_list to exist.
        init();
        setImage(uri);
        // Starts the cursor at half the displayed width and a third of its height, axes swapped
        // when the fitted rotation is not 0; a 600 by 400 image at scall 0.5 gives (150, about
        // 66.7).
        point1x = (saveRt == 0.0F ? imgWidth : imgHeight) * scall / 2.0F;
        point1y = (saveRt == 0.0F ? imgHeight : imgWidth) * scall / 3.0F;
        setOnTouchListener(this);
    }

    // Blurs the masked area; large images are processed at a reduced size
    private void applyBlur(boolean secondPass, int level, boolean reverse, int alphaMode) {
        // Level 0 undoes the effect by copying img_bitmap back over cv_bitmap.
        if (level != 0) {
            int width = cv_bitmap.getWidth();
            int height = cv_bitmap.getHeight();
            // chooseSampleSize writes sampleSize and blur_radius as fields, so they are read right
            // here, before the recursive passes below overwrite them.
            chooseSampleSize(level);
            Bitmap blurred;
            // At sampleSize 1 the native call works on the full-size bitmaps and no rescaling is
            // needed.
            if (sampleSize == 1) {
                blurred = Bitmap.createBitmap(cv_bitmap.getWidth(), cv_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                // With reverse on a first pass, img_bitmap goes in the first slot and cv_bitmap in
                // the second; otherwise cv_bitmap comes first. Passes started from inside this
                // method always set secondPass, so they use the normal order.
                if (reverse && !secondPass) {
                    nativeLanraNo(img_bitmap, cv_bitmap, blurred, blur_radius);
                } else {
                    nativeLanraNo(cv_bitmap, img_bitmap, blurred, blur_radius);
                }
            } else {
                // Both bitmaps shrink by sampleSize, e.g. 1000 by 800 at sampleSize 2 becomes 500
                // by 400, and ARGB_8888 copies are taken when scaling yields another config, so
                // all three native arguments share one config.
                Bitmap smallSrc = Bitmap.createScaledBitmap(cv_bitmap, width / sampleSize, height / sampleSize, true);
                Bitmap.Config config = Bitmap.Config.ARGB_8888;
                if (smallSrc.getConfig() != config) {
                    smallSrc = smallSrc.copy(config, true);
                }
                Bitmap smallMask = Bitmap.createScaledBitmap(img_bitmap, width / sampleSize, height / sampleSize, true);
                if (smallMask.getConfig() != config) {
                    smallMask = smallMask.copy(config, true);
                }
                Bitmap smallOut = Bitmap.createBitmap(smallSrc.getWidth(), smallSrc.getHeight(), config);
                if (reverse && !secondPass) {
                    nativeLanraNo(smallMask, smallSrc, smallOut, blur_radius);
                } else {
                    nativeLanraNo(smallSrc, smallMask, smallOut, blur_radius);
                }
                // The small result is scaled back to full size before merging; when the width did
                // not change a mutable copy is taken instead.
                if (smallSrc.getWidth() != width) {
                    blurred = Bitmap.createScaledBitmap(smallOut, width, height, true);
                } else {
                    blurred = smallOut.copy(config, true);
                }
                if (blurred.getConfig() != config) {
                    blurred = blurred.copy(config, true);
                }
            }
            // alphaMode 0 merges with nativePutBlurImg, any other value with
            // nativePutBlurImgAlpha; applyAction passes 1 for dot-brush strokes.
            if (alphaMode == 0) {
                nativePutBlurImg(blurred, cv_bitmap);
            } else {
                nativePutBlurImgAlpha(blurred, cv_bitmap);
            }
            // Strong levels add a weaker pass over the already merged cv_bitmap: level 4 adds a
            // level 2 pass, level 5 or more a level 3 pass. These passes have secondPass set and
            // level 2 or 3, so they never recurse further.
            if (level >= 5) {
                if (secondPass) {
                    applyBlur(true, 2, reverse, alphaMode);
                } else {
                    applyBlur(true, 3, reverse, alphaMode);
                }
            }
            if (level == 4) {
                applyBlur(true, 2, reverse, alphaMode);
            }
        } else {
            cv_bitmap = img_bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    /**
     * Image points are scaled by scall, rotated by rt about the centre of the scaled image, then
     * moved by (dox, doy); the pre and post calls produce that order. PointTransformer.transform
     * undoes the same steps for touches, so the two must change together.
     */
    private void recreateImgMatrix() {
        if (img_matrix != null) {
            img_matrix.reset();
            img_matrix.preRotate(rt, imgWidth * scall / 2.0F, imgHeight * scall / 2.0F);
            img_matrix.preScale(scall, scall);
            img_matrix.postTranslate(dox, doy);
        }
    }

    /**
     * A level of 0 copies img_bitmap back into cv_bitmap instead of drawing a mosaic.
     */
    private void applyMosaic(int type, int level) {
        if (level == 0) {
            restoreBitmap();
            return;
        }
        int width = cv_bitmap.getWidth();
        int height = cv_bitmap.getHeight();
        chooseSampleSize(level);
        int pixels = width * height;
        int blockScale;
        // The block factor steps up with pixel count: 2 by default, 3 over 80,000, 4 over 200,000,
        // 8 over 400,000 and 16 over 1,000,000. A 1000 by 800 image has 800,000 pixels, factor 8,
        // so level 2 asks for blocks of 16.
        if (pixels > 80000) {
            blockScale = 3;
        } else {
            blockScale = 2;
        }
        if (pixels > 200000) {
            blockScale = 4;
        }
        if (pixels > 400000) {
            blockScale = 8;
        }
        if (pixels > 1000000) {
            blockScale = 16;
        }
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap result = Bitmap.createBitmap(cv_bitmap.getWidth(), cv_bitmap.getHeight(), config);
        // img_bitmap and original_bitmap are replaced by ARGB_8888 copies when loaded in another
        // config, so every bitmap passed to the native call shares one config.
        if (img_bitmap.getConfig() != config) {
            img_bitmap = img_bitmap.copy(config, true);
        }
        if (original_bitmap.getConfig() != config) {
            original_bitmap = original_bitmap.copy(config, true);
        }
        // Ids 33 and 43 use nativePointMosaic, 36 and 46 nativePointMosaic2; the result is then
        // merged into cv_bitmap with the alpha variant.
        if (type == 33 || type == 43) {
            nativePointMosaic(original_bitmap, img_bitmap, result, level * blockScale);
        } else if (type == 36 || type == 46) {
            nativePointMosaic2(original_bitmap, img_bitmap, result, level * blockScale);
        }
        nativePutBlurImgAlpha(result, cv_bitmap);
    }

    /**
     * Same level handling and factor tiers as applyMosaic, except that the tier over 200,000
     * pixels uses 6 instead of 4.
     */
    private void applyShapeMosaic(int type, int level) {
        if (level == 0) {
            restoreBitmap();
            return;
        }
        int width = cv_bitmap.getWidth();
        int height = cv_bitmap.getHeight();
        chooseSampleSize(level);
        int pixels = width * height;
        int blockScale;
        if (pixels > 80000) {
            blockScale = 3;
        } else {
            blockScale = 2;
        }
        if (pixels > 200000) {
            blockScale = 6;
        }
        if (pixels > 400000) {
            blockScale = 8;
        }
        if (pixels > 1000000) {
            blockScale = 16;
        }
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap result = Bitmap.createBitmap(cv_bitmap.getWidth(), cv_bitmap.getHeight(), config);
        if (img_bitmap.getConfig() != config) {
            img_bitmap = img_bitmap.copy(config, true);
        }
        if (original_bitmap.getConfig() != config) {
            original_bitmap = original_bitmap.copy(config, true);
        }
        if (type == 34 || type == 44) {
            nativePointMosaicTriangle(original_bitmap, img_bitmap, result, level * blockScale);
        } else if (type == 37 || type == 47) {
            // Honeycomb cells get 1.5 times the block size, rounded; level 3 with factor 8 gives
            // 36.
            nativePointMosaicHoneycomb(original_bitmap, img_bitmap, result, Math.round((float) level * blockScale * 1.5F));
        }
        nativePutBlurImgAlpha(result, cv_bitmap);
    }

    /**
     * Chooses the gradient colour set from brushColor: the pen colour selects colors, anything
     * else eraserColors. The shader is set per dot later, so only style and alpha are fixed here.
     */
    private void initDotPaint() {
        dotPaint = new Paint();
        if (brushColor == ContextCompat.getColor(context, ColorIds.pen)) {
            currentColors = colors;
        } else {
            currentColors = eraserColors;
        }
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAlpha(125);
    }

    /**
     * Fits the image to the preference view size and records that fit as the baseline transform.
     * With fit_window the whole image fits and the paper shrinks to it: 600 by 400 on 300 by 300
     * gives scall 0.5, paper 300 by 200, offsets 0. Without it the image fills the paper and is
     * centred, so an offset can go negative: 400 by 600 gives scall 0.75 and doy -75.
     */
    private void fitImage() {
        imgWidth = cv_bitmap.getWidth();
        imgHeight = cv_bitmap.getHeight();
        // pt is rebuilt because its pivot depends on the image size.
        pt = new PointTransformer(imgWidth, imgHeight);
        if (imgWidth > imgHeight) {
            if (fit_window) {
                scall = Math.min(screenWd / imgWidth, screenHt / imgHeight);
                paperWidth = imgWidth * scall;
                paperHeight = imgHeight * scall;
                dox = (paperWidth - imgWidth * scall) / 2.0F;
                doy = (paperHeight - imgHeight * scall) / 2.0F;
            } else {
                scall = Math.max(screenHt / imgWidth, screenWd / imgHeight);
                dox = (paperWidth - imgWidth * scall) / 2.0F;
                doy = (paperHeight - imgHeight * scall) / 2.0F;
            }
        } else if (fit_window) {
            scall = Math.min(screenWd / imgWidth, screenHt / imgHeight);
            paperWidth = imgWidth * scall;
            paperHeight = imgHeight * scall;
            dox = (paperWidth - imgWidth * scall) / 2.0F;
            doy = (paperHeight - imgHeight * scall) / 2.0F;
        } else {
            scall = Math.max(screenWd / imgWidth, screenHt / imgHeight);
            dox = (paperWidth - imgWidth * scall) / 2.0F;
            doy = (paperHeight - imgHeight * scall) / 2.0F;
        }
        if (!AppUtils.isLargeScreen(context)) {
            dox = (paperWidth - imgWidth * scall) / 2.0F;
            doy = (paperHeight - imgHeight * scall) / 2.0F;
        }
        // These saved values become the reference for resetImg, restoreTransform,
        // isTransformChanged and getSaveImg.
        saveRt = rt;
        savedR = scall;
        savedx = dox;
        savedy = doy;
        recreateImgMatrix();
        init_scale = scall;
        // Since brush_Size is in image pixels, dividing by scall keeps the default pen at
        // MAX_PEN_SIZE view pixels: at scall 0.5 it becomes 100. A scale of 0 uses the raw value.
        if (scall != 0.0F) {
            brush_Size = MAX_PEN_SIZE / scall;
        } else {
            brush_Size = MAX_PEN_SIZE;
        }
        // The stroke bitmap is replaced by a blank one of cv_bitmap's size, and pencilCanvas is
        // pointed at the new bitmap.
        recycleBitmap(img_bitmap);
        img_bitmap = Bitmap.createBitmap(cv_bitmap.getWidth(), cv_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        pencilCanvas = null;
        pencilCanvas = new Canvas(img_bitmap);
        pencilCanvas.drawColor(Color.argb(0, 0, 0, 0));
        invalidate();
        initCircle();
    }

    /**
     * Redraws a saved dot stroke: every stored centre gets one radial-gradient circle with the
     * saved radius, and the saved hardness becomes the middle gradient stop. The colour set comes
     * from the current brushColor through initDotPaint.
     */
    private void drawBrush(Brush savedBrush) {
        float[] positions = {0.0F, 0.6F, 1.0F};
        positions[1] = savedBrush.hard;
        ArrayList<Point> points = savedBrush.pos;
        initDotPaint();
        for (Point point : points) {
            RadialGradient gradient = new RadialGradient(point.x, point.y, savedBrush.radius, currentColors, positions, Shader.TileMode.CLAMP);
            dotPaint.setShader(gradient);
            pencilCanvas.drawCircle(point.x, point.y, savedBrush.radius, dotPaint);
        }
    }

    /**
     * Brush copies list_pos, so emptying or replacing the list later leaves the saved stroke
     * intact. The stored radius is the dot radius in image pixels, brush_Size times
     * penCircleRadius.
     */
    private void saveBrush() {
        brush = new Brush(brush_Size * penCircleRadius, pen_hard, list_pos);
    }

    /**
     * Used on release in straight-line mode with a dot pen: MOVE events there drew only a preview,
     * so pathFinalDrawX still holds the press point and the dots run straight from it to the
     * release point. The Brush is then stored as in saveBrush.
     */
    private void finishDotStroke(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // The touch point minus the offset in view pixels, mapped into image pixels through pt.
        pt.transform(rt, x - dox - offsetX * scall, y - doy - offsetY * scall, scall);
        float endX = pt.resultX;
        float endY = pt.resultY;
        float dx = endX - pathFinalDrawX;
        float dy = endY - pathFinalDrawY;
        // Steps of a fifth of the brush size, at least 1 pixel, and at least one step: a 100-pixel
        // line at brush_Size 100 gives 5 steps, at 0, 20, 40, 60 and 80 from the start.
        int len = Math.max(Math.round((float) Math.sqrt(dx * dx + dy * dy) / Math.max(brush_Size / 5.0F, 1.0F)), 1);
        for (int i = 0; i < len; i++) {
            drawDot((int) (pathFinalDrawX + dx * i / len), (int) (pathFinalDrawY + i * dy / len));
        }
        brush = new Brush(brush_Size * penCircleRadius, pen_hard, list_pos);
    }

    /**
     * brush is cleared so the recorded Action holds the path and paint, and the path is redrawn at
     * full alpha over the alpha 77 preview; the SRC mode set in instPaint replaces the preview
     * pixels rather than adding to them.
     */
    private void finishSolidStroke(Canvas canvas, Path strokePath) {
        brush = null;
        paint_solid.setAlpha(255);
        paint_solid.setStrokeWidth(brush_Size);
        canvas.drawPath(strokePath, paint_solid);
    }

    // Angle change of the two-finger line since the previous event, in degrees
    private float getRotationDelta(MotionEvent event) {
        // Angle of the line from finger 0 to finger 1, rounded to whole degrees.
        float x = event.getX(0);
        float y = event.getY(0);
        float x1 = event.getX(1);
        float deg = Math.round(Math.toDegrees(Math.atan2(event.getY(1) - y, x1 - x)));
        // 0 marks an unknown previous angle, so the first event after a reset, or a real angle of
        // exactly 0, yields a delta of 0.
        if (deg_before == 0.0F) {
            deg_before = deg;
        }
        float delta = deg - deg_before;
        // Wraps jumps across the ±180 seam: moving from 170 to -170 gives -340, corrected to 20.
        if (delta < -180.0F) {
            delta += 360.0F;
        } else if (delta > 180.0F) {
            delta -= 360.0F;
        }
        deg_before = deg;
        return delta;
    }

    /**
     * Rebuilds the hardness preview gradient at (cirX, cirY) with the on-screen dot radius, scall
     * times brush_Size times penCircleRadius, using eraserColors in erase mode. onDraw shows it
     * only while update_radial is set.
     */
    private void re_init_shader() {
        circlePaint.setShader(null);
        circlePaint.setAlpha(255);
        int[] gradientColors = eraseFlag ? eraserColors : colors;
        RadialGradient gradient = new RadialGradient(cirX, cirY, scall * (brush_Size * penCircleRadius), gradientColors, penCircleGradientPos, Shader.TileMode.CLAMP);
        circlePaint.setShader(gradient);
        invalidate();
    }

    /**
     * Exact comparison; values of 360 or more, which rotate can produce, and negative values count
     * as not right angles.
     */
    private boolean isRightAngle() {
        return rt == 0.0F || rt == 90.0F || rt == 180.0F || rt == 270.0F;
    }

    /**
     * Starts a dot stroke at the press point: the point list is emptied, pathFinalDrawX and
     * pathFinalDrawY get the image position of the press truncated to whole pixels, and lastx,
     * lasty go back to 0. Because of that reset, the first dot is stamped only once a point lies
     * farther than the spacing limit from image pixel (0, 0).
     */
    private void startDotStroke() {
        list_pos.clear();
        list_pos = null;
        list_pos = new ArrayList<>();
        pt.transform(rt, point1x - dox - offsetX * scall, point1y - doy - offsetY * scall, scall);
        pathFinalDrawX = (int) pt.resultX;
        pathFinalDrawY = (int) pt.resultY;
        lastx = 0;
        lasty = 0;
        initDotPaint();
    }

    /**
     * Creates a fresh Paint each time it runs, so a Paint kept by an earlier Action is not changed
     * by later strokes. Box mode uses square caps, free strokes round ones; SRC mode makes each
     * redraw of the growing path overwrite its own pixels, so the alpha 77 preview does not build
     * up.
     */
    private void instPaint() {
        paint_solid = new Paint();
        paint_solid.setColor(brushColor);
        paint_solid.setAntiAlias(true);
        paint_solid.setStyle(Paint.Style.STROKE);
        if (drawBox) {
            paint_solid.setStrokeCap(Paint.Cap.SQUARE);
            paint_solid.setStrokeJoin(Paint.Join.ROUND);
        } else {
            paint_solid.setStrokeCap(Paint.Cap.ROUND);
            paint_solid.setStrokeJoin(Paint.Join.ROUND);
        }
        paint_solid.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * Stamps a gradient dot only when the point is far enough from the last stamp: brush_Size
     * times 0.24 for ids 32 and 39, times 0.1 otherwise. With brush_Size 100 and id 32 the limit
     * is 24, so of candidates at 20, 40, 60 and 80 along a line from a stamp at 0, only 40 and 80
     * get dots. Each stamp is also added to list_pos for replay.
     */
    private void drawDot(int x, int y) {
        int dx = Math.abs(lastx - x);
        int dy = Math.abs(lasty - y);
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        dotPaint.setShader(null);
        float spacing = pointEdtTypeClickNo != 32 && pointEdtTypeClickNo != 39 ? 0.1F : 0.24F;
        if (dist > brush_Size * spacing) {
            float cx = x;
            float cy = y;
            RadialGradient gradient = new RadialGradient(cx, cy, brush_Size * penCircleRadius, currentColors, penCircleGradientPos, Shader.TileMode.CLAMP);
            dotPaint.setShader(gradient);
            pencilCanvas.drawCircle(cx, cy, brush_Size * penCircleRadius, dotPaint);
            list_pos.add(new Point(cx, cy));
            lastx = x;
            lasty = y;
        }
    }

    /**
     * Grabs the rendered view as a bitmap for getSaveImg. capturing is set first so the draw into
     * the drawing cache leaves out the cursor, and it is cleared on both exits, including the
     * null-cache one. When the fitted rotation is 90 the capture is turned by 270 degrees; other
     * rotations are kept as drawn.
     */
    private Bitmap getViewSS() {
        capturing = true;
        invalidate();
        recycleBitmap(cacheView);
        recycleBitmap(capture_bitmap);
        System.gc();
        setDrawingCacheEnabled(true);
        if ((cacheView = getDrawingCache()) == null) {
            setDrawingCacheEnabled(false);
            capturing = false;
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(saveRt == 90.0F ? 270 : 0);
        Bitmap scaled = Bitmap.createScaledBitmap(cacheView, cacheView.getWidth(), cacheView.getHeight(), true);
        capture_bitmap = scaled;
        capture_bitmap = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), capture_bitmap.getHeight(), matrix, true);
        setDrawingCacheEnabled(false);
        capturing = false;
        return capture_bitmap;
    }

    /**
     * Dispatches an Action to its effect by id. base and mask are only checked for null; the
     * effect methods read cv_bitmap and img_bitmap themselves. For ids 42, 43, 44, 46 and 47,
     * backupBitmap first copies cv_bitmap into img_bitmap so the native routine reads the current
     * image from that slot, and resetPencilCanvas then gives img_bitmap a blank replacement.
     */
    private void applyAction(Bitmap base, Bitmap mask, Action action) {
        int type = action.actionId;
        if (base != null && mask != null) {
            switch (type) {
                case 32:
                    // Dot-brush strokes, which carry a Brush, merge through the alpha variant,
                    // solid strokes through the plain one.
                    applyBlur(false, action.size, false, action.brush == null ? 0 : 1);
                    break;
                case 33:
                    applyMosaic(type, action.size);
                    break;
                case 34:
                    applyShapeMosaic(type, action.size);
                    break;
                case 36:
                    applyMosaic(type, action.size);
                    break;
                case 37:
                    applyShapeMosaic(type, action.size);
                    break;
                case 39:
                    // Id 39 passes cv_bitmap, img_bitmap and original_bitmap to nativePointEraser,
                    // with no level.
                    nativePointEraser(base, mask, original_bitmap);
                    break;
                case 42:
                    backupBitmap();
                    applyBlur(false, action.size, true, action.brush == null ? 0 : 1);
                    resetPencilCanvas();
                    break;
                case 43:
                    backupBitmap();
                    applyMosaic(type, action.size);
                    resetPencilCanvas();
                    break;
                case 44:
                    backupBitmap();
                    applyShapeMosaic(type, action.size);
                    resetPencilCanvas();
                    break;
                case 46:
                    backupBitmap();
                    applyMosaic(type, action.size);
                    resetPencilCanvas();
                    break;
                case 47:
                    backupBitmap();
                    applyShapeMosaic(type, action.size);
                    resetPencilCanvas();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the display colour matrix from three parts applied in order: saturation with
     * brightness and warmth offsets, then contrast, then hue.
     */
    private ColorMatrix createColorMatrix(int filterNo, float brightness, float contrast, float red, float green, float blue, float saturation, float hue) {
        ColorMatrix matrix = new ColorMatrix();
        ColorMatrix saturationMatrix = new ColorMatrix();
        ColorMatrix contrastMatrix = new ColorMatrix();
        ColorMatrix hueMatrix = new ColorMatrix();
        // Saturation blends each channel toward luminance with weights 0.212671, 0.71516 and
        // 0.072169: saturation 1 gives the identity, 0 makes all three channels the luminance.
        // Brightness plus the per-channel warmth values fill the offset column, on ColorMatrix's 0
        // to 255 scale.
        float inv = 1.0F - saturation;
        float lumR = 0.212671F * inv;
        float lumG = 0.71516F * inv;
        float lumB = inv * 0.072169F;
        saturationMatrix.set(new float[]{lumR + saturation, lumG, lumB, 0.0F, brightness + red,
                lumR, lumG + saturation, lumB, 0.0F, brightness + green,
                lumR, lumG, lumB + saturation, 0.0F, brightness + blue,
                0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
        // Hue weights are cosines of the hue against 0, 120 and 240 degrees, clamped at 0 and
        // normalised to sum 1; the sum never falls below 0.5, since one of three angles 120 apart
        // is always within 60 degrees. Hue 0 gives weights 1, 0, 0, the identity; hue 120 gives 0,
        // 1, 0, so red takes green, green takes blue and blue takes red.
        float hueR = Math.max(0.0F, (float) Math.cos(hue / 360.0F * 2.0F * Math.PI));
        float hueG = Math.max(0.0F, (float) Math.cos((hue - 120.0F) / 360.0F * 2.0F * Math.PI));
        float hueB = Math.max(0.0F, (float) Math.cos((hue - 240.0F) / 360.0F * 2.0F * Math.PI));
        float sum = hueR + hueG + hueB;
        float[] hueArray = {1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F,
                0.0F, 0.0F, 1.0F, 0.0F};
        float r = hueR / sum;
        hueArray[12] = r;
        hueArray[6] = r;
        hueArray[0] = r;
        float g = hueG / sum;
        hueArray[10] = g;
        hueArray[7] = g;
        hueArray[1] = g;
        float b = hueB / sum;
        hueArray[11] = b;
        hueArray[5] = b;
        hueArray[2] = b;
        hueMatrix.set(hueArray);
        // Contrast scales around mid grey: contrast 1.3 gives offset -38.25, so 127.5 maps to 1.3
        // times 127.5 minus 38.25, still 127.5.
        float offset = (-0.5F * contrast + 0.5F) * 255.0F;
        contrastMatrix.set(new float[]{contrast, 0.0F, 0.0F, 0.0F, offset,
                0.0F, contrast, 0.0F, 0.0F, offset,
                0.0F, 0.0F, contrast, 0.0F, offset,
                0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
        // postConcat makes each later matrix act after the earlier ones.
        matrix.reset();
        matrix.postConcat(saturationMatrix);
        matrix.postConcat(contrastMatrix);
        matrix.postConcat(hueMatrix);
        return matrix;
    }

    /**
     * Creates the history list, the paints and the colour filter; the reset calls at the end need
     * filterPaint, so they stay after its creation.
     */
    private void init() {
        img_matrix = new Matrix();
        valuchg_list = new ArrayList<>();
        brushColor = ContextCompat.getColor(context, ColorIds.pen);
        (originalPaint = new Paint(Paint.DITHER_FLAG)).setFilterBitmap(true);
        (pencil_cursor = new Paint()).setColor(Color.WHITE);
        pencil_cursor.setStyle(Paint.Style.STROKE);
        pencil_cursor.setAlpha(255);
        pencil_cursor.setAntiAlias(true);
        (filterPaint = new Paint()).setDither(true);
        filterPaint.setFilterBitmap(true);
        filterPaint.setAntiAlias(true);
        (overlayPaint = new Paint()).setDither(true);
        overlayPaint.setFilterBitmap(true);
        overlayPaint.setAntiAlias(true);
        resetWarmth();
        resetBrightness();
        resetContrast();
        setFilterNo(filterNo);
        list_pos = new ArrayList<>();
    }

    /**
     * Extends a free dot stroke from the end of the previous segment to the current touch,
     * stamping along the line in steps of a fifth of the brush size, then moves the segment start
     * to this touch.
     */
    private void drawDotStroke(MotionEvent event, Path strokePath) {
        float x = event.getX();
        float y = event.getY();
        pt.transform(rt, x - dox - offsetX * scall, y - doy - offsetY * scall, scall);
        float endX = pt.resultX;
        float endY = pt.resultY;
        float dx = endX - pathFinalDrawX;
        float dy = endY - pathFinalDrawY;
        int len = Math.max(Math.round((float) Math.sqrt(dx * dx + dy * dy) / Math.max(brush_Size / 5.0F, 1.0F)), 1);
        for (int i = 0; i < len; i++) {
            drawDot((int) (pathFinalDrawX + dx * i / len), (int) (pathFinalDrawY + i * dy / len));
        }
        pathFinalDrawX = endX;
        pathFinalDrawY = endY;
    }

    /**
     * Draws the whole path so far at alpha 77 as a preview; finishSolidStroke later draws it at
     * 255.
     */
    private void drawPreviewPath(Canvas canvas, Path strokePath, boolean finished) {
        paint_solid.setAlpha(77);
        paint_solid.setStrokeWidth(brush_Size);
        canvas.drawPath(strokePath, paint_solid);
    }

    /**
     * Runs after redo decrements recall_count_u, so size minus recall_count_u minus 1 is the
     * earliest undone action: with 3 actions and 2 undone, redo leaves 1 undone and applies index
     * 1. That action is redrawn and applied on top of the current cv_bitmap without a replay.
     */
    private void applyRedo() {
        Action action = valuchg_list.get(valuchg_list.size() - recall_count_u - 1);
        setCanvaseDraw(action);
        applyAction(cv_bitmap, img_bitmap, action);
    }

    /**
     * Redraws an action's stroke into img_bitmap before it is applied: a saved Brush wins over a
     * path, a path is drawn with its paint, and a paint alone fills the canvas. Each of these
     * branches clears with CLEAR first, so strokes from other actions do not stay in the bitmap.
     */
    private void setCanvaseDraw(Action action) {
        if (action.brush != null) {
            pencilCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            drawBrush(action.brush);
        } else if (action.path == null) {
            if (action.paint == null) {
                pencilCanvas.drawColor(0);
            } else {
                pencilCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                pencilCanvas.drawPaint(action.paint);
            }
        } else {
            pencilCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            pencilCanvas.drawPath(action.path, action.paint);
        }
    }

    /**
     * Loads the image within a memory-based size limit, converts it to ARGB_8888, makes cv_bitmap
     * a working copy and fits it. On a load failure it asks the AEdit context to go back and
     * returns before any fitting.
     */
    private void setImage(Uri uri) {
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // With a memory class of 256 the integer budget is 107,374,160, and 3000 shrinks by 0.9
        // through 2700, 2430, 2187 and about 1968 to about 1771, the first size whose square times
        // 32 fits.
        float maxSize;
        // Shrink the size limit until an image of that size fits into 40% of the memory class
        for (maxSize = 3000.0F; maxSize * maxSize * 4.0F * 8.0F > 1048576 * memoryClass / 100 * 40; maxSize *= 0.9F) {
        }
        recycleBitmap(cv_bitmap);
        deg_before = rt;
        if (point_totch != null) {
            point_totch = null;
        }
        point_totch = new float[]{0.0F, 0.0F};
        inverse = null;
        inverse = new Matrix();
        // The AEdit flag chooses between the stored cropped image and the given Uri; either is
        // loaded within maxSize.
        if (((AEdit) context).useStoredImage) {
            original_bitmap = BitmapLoader.loadCroppedBitmap(context, maxSize);
        } else {
            original_bitmap = BitmapLoader.loadBitmapFromUri(context, uri, maxSize);
        }
        if (original_bitmap == null) {
            ((AEdit) context).backTopAct();
            return;
        }
        imgWidth = original_bitmap.getWidth();
        imgHeight = original_bitmap.getHeight();
        // From here maxSize is capped at 740 and acts as a lower bound: when the longer side is
        // under it, the image is enlarged by the larger ratio, the one for the shorter side, so
        // the shorter side reaches 740. A 400 by 300 image scales by about 2.467 to roughly 986 by
        // 740.
        if (maxSize > 740.0F) {
            maxSize = 740.0F;
        }
        if (Math.max(imgWidth, imgHeight) < maxSize) {
            float scaleofReSize = Math.max(maxSize / Math.max(imgWidth, imgHeight), maxSize / Math.min(imgWidth, imgHeight));
            original_bitmap = Bitmap.createScaledBitmap(original_bitmap, (int) (imgWidth * scaleofReSize), (int) (imgHeight * scaleofReSize), true);
        }
        if (original_bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            original_bitmap = original_bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        // cv_bitmap starts as a copy so original_bitmap stays unedited for replay.
        cv_bitmap = original_bitmap.copy(Bitmap.Config.ARGB_8888, true);
        fitImage();
    }

    // Chooses the downscale factor and blur radius so that the radius stays small against the image size
    private void chooseSampleSize(int radius) {
        // Over 200,000 pixels the factor is 2, over 1,000,000 it is 3, and a radius of 4 or more
        // on an image over 200,000 pixels adds one more step and changes the radius: 4 becomes 3,
        // 5 or more becomes radius plus 3. A 1000 by 800 image with radius 5 gets sampleSize 3 and
        // blur_radius 8.
        sampleSize = 1;
        blur_radius = radius;
        int width = cv_bitmap.getWidth();
        int height = cv_bitmap.getHeight();
        int pixels = width * height;
        if (pixels > 200000) {
            sampleSize++;
        }
        if (pixels > 1000000) {
            sampleSize++;
        }
        if (radius >= 4 && pixels > 200000) {
            sampleSize++;
            blur_radius = radius - 1;
        }
        if (radius >= 5 && pixels > 200000) {
            blur_radius = radius + 3;
        }
        // The factor drops while either reduced side is not larger than blur_radius squared: a
        // 2000 by 120 image with radius 5 starts at 3 with blur_radius 8, and since 120/3 = 40 and
        // 120/2 = 60 are not above 64 it ends at 1.
        while (sampleSize > 1) {
            if (width / sampleSize > blur_radius * blur_radius && height / sampleSize > blur_radius * blur_radius) {
                break;
            }
            sampleSize--;
        }
        if (sampleSize <= 0) {
            sampleSize = 1;
        }
        if (blur_radius < 0) {
            blur_radius = 0;
        }
    }

    /**
     * Rebuilds cv_bitmap for undo: it starts from a fresh copy of original_bitmap and reapplies
     * the first size minus recall_count_u actions in order, each after redrawing its stroke into
     * img_bitmap. When all actions are undone the loop does not run and only the copy is made.
     * Each undo replays from the start, so its cost grows with history length.
     */
    private void replayActions() {
        if (recall_count_u == valuchg_list.size()) {
            cv_bitmap = original_bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        for (int i = 0; i < valuchg_list.size() - recall_count_u; i++) {
            Action action = valuchg_list.get(i);
            setCanvaseDraw(action);
            // The reset happens on the first iteration, so edits already in cv_bitmap are
            // discarded before anything is reapplied.
            if (i == 0) {
                cv_bitmap = original_bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            applyAction(cv_bitmap, img_bitmap, action);
        }
    }

    /**
     * Replaces img_bitmap with a blank bitmap of cv_bitmap's size and points pencilCanvas at it;
     * the old bitmap is recycled, so no other reference to it may still be drawn.
     */
    private void resetPencilCanvas() {
        recycleBitmap(img_bitmap);
        img_bitmap = Bitmap.createBitmap(cv_bitmap.getWidth(), cv_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        pencilCanvas = null;
        pencilCanvas = new Canvas(img_bitmap);
    }

    /**
     * Recovery after an OutOfMemoryError in onTouch: original_bitmap and cv_bitmap shrink to 80%
     * of cv_bitmap's size, e.g. 1000 by 800 to 800 by 640, then fitImage refits and makes a new
     * blank img_bitmap before the flag lets drawing resume.
     */
    private void restoreMemory() {
        float width = cv_bitmap.getWidth();
        float height = cv_bitmap.getHeight();
        int newWidth = (int) (width * 0.8F);
        int newHeight = (int) (height * 0.8F);
        original_bitmap = Bitmap.createScaledBitmap(original_bitmap, newWidth, newHeight, true);
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        if (original_bitmap.getConfig() != config) {
            original_bitmap = original_bitmap.copy(config, true);
        }
        cv_bitmap = Bitmap.createScaledBitmap(cv_bitmap, newWidth, newHeight, true);
        if (cv_bitmap.getConfig() != config) {
            cv_bitmap = cv_bitmap.copy(config, true);
        }
        System.gc();
        fitImage();
        outOfMemory = false;
    }

    /**
     * Recycles only when the bitmap exists and is not yet recycled; any exception from recycle is
     * swallowed.
     */
    private void recycleBitmap(Bitmap bitmap) {
        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Puts the transform to identity and clears the move and mono flags; changeImage calls it
     * before setImage refits.
     */
    private void resetTransform() {
        scall = 1.0F;
        rt = 0.0F;
        dox = 0.0F;
        doy = 0.0F;
        monoFlag = false;
        moveFlag = false;
    }

    /**
     * Returns the view to the fitted transform from the last fitImage or rotateFit.
     */
    public void resetImg() {
        rt = saveRt;
        scall = savedR;
        dox = savedx;
        doy = savedy;
        recreateImgMatrix();
        invalidate();
    }

    /**
     * Copies cv_bitmap into img_bitmap so restoreBitmap can bring it back and so the whole-image
     * effects read the current image; pencilCanvas is not rebuilt here, and applyAction follows
     * each call with resetPencilCanvas.
     */
    public void backupBitmap() {
        img_bitmap = cv_bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (img_bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            img_bitmap = img_bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    /**
     * Turns the image a quarter turn while keeping it fitted, stores the result as the new fitted
     * transform and reports the paper size to AEdit. Without fit_window it is a plain rotate, and
     * square images rotate without refitting.
     */
    public void rotateFit() {
        if (!fit_window) {
            rotate();
            return;
        }
        imgWidth = cv_bitmap.getWidth();
        imgHeight = cv_bitmap.getHeight();
        if (imgWidth == imgHeight) {
            rotate();
            recreateImgMatrix();
            invalidate();
            return;
        }
        pt = new PointTransformer(imgWidth, imgHeight);
        // The branch is chosen with rt from before this call and alternates, so the paper is
        // swapped for 90 and 270 and unswapped for 180 and 0. A 600 by 400 image on 300 by 300
        // from rt 0 takes the second branch: rt 90, scall 0.5, paper 200 by 300, dox -50 and doy
        // 50, placing the rotated image exactly on the paper.
        if (saveRt != 0.0F && rt != 180.0F) {
            if ((rt = saveRt + 90.0F) == 360.0F) {
                rt = 0.0F;
            }
            scall = Math.min(screenWd / imgWidth, screenHt / imgHeight);
            paperWidth = imgWidth * scall;
            paperHeight = imgHeight * scall;
            dox = (paperWidth - imgWidth * scall) / 2.0F;
            doy = (paperHeight - imgHeight * scall) / 2.0F;
            ((AEdit) context).setImageSize((int) paperWidth, (int) paperHeight);
        } else {
            if ((rt = saveRt + 90.0F) == 360.0F) {
                rt = 0.0F;
            }
            scall = Math.min(screenHt / imgWidth, screenWd / imgHeight);
            paperHeight = imgWidth * scall;
            paperWidth = imgHeight * scall;
            dox = (paperWidth - imgWidth * scall) / 2.0F;
            doy = (paperHeight - imgHeight * scall) / 2.0F;
            ((AEdit) context).setImageSize((int) paperWidth, (int) paperHeight);
        }
        ((AEdit) context).setImageSize((int) paperWidth, (int) paperHeight);
        saveRt = rt;
        savedR = scall;
        savedx = dox;
        savedy = doy;
        recreateImgMatrix();
        invalidate();
    }

    /**
     * Copies img_bitmap over cv_bitmap; after backupBitmap this brings back the image from before
     * an effect preview. The mosaic methods call it for level 0.
     */
    public void restoreBitmap() {
        cv_bitmap = img_bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (cv_bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            cv_bitmap = cv_bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        invalidate();
    }

    /**
     * Each reset zeroes its own setting and rebuilds the filter from the other stored values.
     */
    public void resetBrightness() {
        brightness = 0.0F;
        applyColorFilter(filterNo, 0.0F, contrast, red, green, blue, saturation, polyhueVal);
        invalidate();
    }

    /**
     * Returns (contrast - 1) times 255, which is 0 here since contrast was just set to 1.
     */
    public int resetContrast() {
        contrast = 1.0F;
        applyColorFilter(filterNo, brightness, 1.0F, red, green, blue, saturation, polyhueVal);
        invalidate();
        return (int) ((contrast - 1.0F) * 255.0F);
    }

    public void resetWarmth() {
        red = 0.0F;
        green = 0.0F;
        blue = 0.0F;
        applyColorFilter(filterNo, brightness, contrast, 0.0F, 0.0F, 0.0F, saturation, polyhueVal);
    }

    /**
     * Builds the colour matrix and installs it on filterPaint, which onDraw and getSaveImg use.
     * The parameters shadow the fields and none are stored, so callers set the fields first.
     */
    public void applyColorFilter(int filterNo, float brightness, float contrast, float red, float green, float blue, float saturation, float hue) {
        if (colorMatrix != null) {
            colorMatrix.reset();
        }
        colorMatrix = createColorMatrix(filterNo, brightness, contrast, red, green, blue, saturation, hue);
        colorFilter = new ColorMatrixColorFilter(colorMatrix);
        filterPaint.setColorFilter(colorFilter);
        float[] array = colorMatrix.getArray();
        array[18] = alpha;
        colorMatrix.set(array);
        colorFilter = new ColorMatrixColorFilter(colorMatrix);
    }

    /**
     * Returns the contrast as an offset from 1 times 255, truncated: contrast 1.3 gives 76.
     */
    public int setFilterNo(int no) {
        filterNo = no;
        applyColorFilter(no, brightness, contrast, red, green, blue, saturation, polyhueVal);
        invalidate();
        return (int) ((contrast - 1.0F) * 255.0F);
    }

    /**
     * Applies a whole-image effect straight to cv_bitmap for ids 42, 43, 44, 46 and 47 without
     * touching the history; addEffectAction records it. Id 42 blurs with reverse set, so
     * img_bitmap goes in the first native slot.
     */
    public void applyEffect(int level, int type) {
        switch (type) {
            case 42:
                applyBlur(false, level, true, 0);
                break;
            case 43:
                applyMosaic(type, level);
                break;
            case 44:
                applyShapeMosaic(type, level);
                break;
            case 46:
                applyMosaic(type, level);
                break;
            case 47:
                applyShapeMosaic(type, level);
                break;
            default:
                break;
        }
        invalidate();
    }

    /**
     * Adds a quarter turn without refitting. rt is not wrapped: 270 becomes 360, which
     * isRightAngle rejects, so the next call returns rt to saveRt; a rotation left by a two-finger
     * gesture is snapped back the same way.
     */
    public void rotate() {
        if (isRightAngle()) {
            rt += 90.0F;
        } else {
            rt = saveRt;
        }
        recreateImgMatrix();
        invalidate();
    }

    /**
     * Used when a pinch ends below the fitted scale: scale and offsets go back to the fitted
     * values, and rt only when it is not a right angle.
     */
    public void restoreTransform() {
        if (!isRightAngle()) {
            rt = saveRt;
        }
        scall = savedR;
        dox = savedx;
        doy = savedy;
        recreateImgMatrix();
        invalidate();
    }

    /**
     * Sets the action id for later strokes and brushColor; the colour decides, through
     * initDotPaint, which gradient set the dots use.
     */
    public void setEraseMode(boolean erase, int type) {
        eraseFlag = erase;
        pointEdtTypeClickNo = type;
        if (!erase) {
            brushColor = ContextCompat.getColor(context, ColorIds.pen);
        } else {
            brushColor = ContextCompat.getColor(context, ColorIds.eraser);
        }
        invalidate();
    }

    /**
     * Keeps what is in img_bitmap as the new cv_bitmap and starts a blank stroke bitmap;
     * addEffectAction calls it for level 0.
     */
    public void commitBitmap() {
        cv_bitmap = img_bitmap.copy(Bitmap.Config.ARGB_8888, true);
        resetPencilCanvas();
        invalidate();
    }

    public int getListSize() {
        return valuchg_list.size();
    }

    /**
     * Exports at image resolution: the bitmap is the paper size divided by savedR, so a 1200 by
     * 800 image fitted at 0.25 onto 300 by 200 paper exports 1200 by 800. The current zoom is kept
     * relative to the fit through scall over savedR, and filterPaint bakes the colour adjustments
     * in. When the image's longer side is below the paper's, or memory runs out, a capture of the
     * view is returned instead.
     */
    public Bitmap getSaveImg() {
        System.gc();
        try {
            if (Math.max(imgWidth, imgHeight) < Math.max(paperWidth, paperHeight)) {
                return getViewSS();
            }
            Bitmap bitmap = Bitmap.createBitmap(Math.round(paperWidth / savedR), Math.round(paperHeight / savedR), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Matrix matrix = new Matrix();
            float scale = scall / savedR;
            matrix.preRotate(rt, imgWidth * scale / 2.0F, imgHeight * scale / 2.0F);
            matrix.preScale(scale, scale);
            matrix.postTranslate(dox / savedR, doy / savedR);
            canvas.drawBitmap(cv_bitmap, matrix, filterPaint);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return getViewSS();
        }
    }

    public float getViewH() {
        return paperHeight;
    }

    public float getViewW() {
        return paperWidth;
    }

    public int getbackSize() {
        return recall_count_u;
    }

    /**
     * Records a whole-image effect in the history without applying it; applyEffect does that. A
     * level of 0 keeps img_bitmap as the image instead. Undone actions are dropped first: with 5
     * actions and 2 undone the list is cut to 3 before the append.
     */
    public void addEffectAction(int type, int level) {
        if (level == 0) {
            commitBitmap();
            return;
        }
        resetPencilCanvas();
        if (recall_count_u != 0) {
            int listSize = valuchg_list.size();
            while (valuchg_list.size() > listSize - recall_count_u && valuchg_list.size() != 0) {
                valuchg_list.remove(valuchg_list.size() - 1);
            }
            recall_count_u = 0;
        }
        valuchg_list.add(new Action(type, null, null, level, null));
        ((AEdit) context).setCompareState(false);
    }

    /**
     * Marks one more action undone and rebuilds cv_bitmap by replay. Returns 21 when every action
     * is now undone, 10 when some remain applied, and 20 without any change when nothing is left
     * to undo.
     */
    public int undo() {
        if (recall_count_u < valuchg_list.size()) {
            recall_count_u++;
            replayActions();
            if (recall_count_u == valuchg_list.size()) {
                return 21;
            }
            return 10;
        }
        return 20;
    }

    /**
     * Reapplies the earliest undone action. Returns 40 when nothing remains undone afterwards or
     * there was nothing to redo, and 30 otherwise.
     */
    public int redo() {
        if (recall_count_u > 0) {
            recall_count_u--;
            applyRedo();
            if (recall_count_u == 0) {
                return 40;
            }
            return 30;
        }
        return 40;
    }

    /**
     * Places the hardness preview circle at half the displayed width and a third of its height,
     * axes swapped when the fitted rotation is not 0, with a fresh Paint that re_init_shader
     * fills.
     */
    public void initCircle() {
        circlePaint = new Paint();
        cirX = (saveRt == 0.0F ? imgWidth : imgHeight) * scall / 2.0F;
        cirY = (saveRt == 0.0F ? imgHeight : imgWidth) * scall / 3.0F;
    }

    /**
     * Native entry points from the library loaded in the static block; callers hand the out bitmap
     * on to nativePutBlurImg or nativePutBlurImgAlpha with cv_bitmap as the second argument.
     */
    public native void nativeLanraNo(Bitmap src, Bitmap mask, Bitmap out, int radius);

    public native void nativePointEraser(Bitmap src, Bitmap mask, Bitmap original);

    public native void nativePointMosaic(Bitmap src, Bitmap mask, Bitmap out, int blockSize);

    public native void nativePointMosaic2(Bitmap src, Bitmap mask, Bitmap out, int blockSize);

    public native void nativePointMosaicHoneycomb(Bitmap src, Bitmap mask, Bitmap out, int blockSize);

    public native void nativePointMosaicTriangle(Bitmap src, Bitmap mask, Bitmap out, int blockSize);

    public native void nativePutBlurImg(Bitmap src, Bitmap dst);

    public native void nativePutBlurImgAlpha(Bitmap src, Bitmap dst);

    /**
     * True when the view has been moved, zoomed or turned away from the fitted values; exact float
     * comparison.
     */
    public boolean isTransformChanged() {
        return rt != saveRt || scall != savedR || dox != savedx || doy != savedy;
    }

    /**
     * Draws cv_bitmap through img_matrix, with the colour filter unless COMPARE is set, and the
     * stroke bitmap on top only while a stroke is in progress. Cursor and guides are skipped while
     * capturing, so getViewSS records only the image.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // After an OutOfMemoryError nothing is drawn until restoreMemory clears the flag.
        if (outOfMemory) {
            return;
        }
        if (cv_bitmap != null) {
            if (COMPARE) {
                canvas.drawBitmap(cv_bitmap, img_matrix, originalPaint);
            } else {
                canvas.drawBitmap(cv_bitmap, img_matrix, filterPaint);
                if (img_bitmap != null && drawStatusBackPencile) {
                    canvas.drawBitmap(img_bitmap, img_matrix, overlayPaint);
                }
            }
        }

        if (capturing == false) {//保存時以外
            // The cursor shows when not panning, guides are on, the adjust menu is closed, and
            // drawLight is set or an offset is active.
            if (moveFlag == false && show_point == true && adjustMenu_show == false && (drawLight == true || offsetY != 0)) {
                pencil_cursor.setStyle(Paint.Style.STROKE);
                pencil_cursor.setColor(Color.WHITE);

                if (pen_mode == PEN_BRUSH_HARD) {
                    pencil_cursor.setAlpha(100);
                    pencil_cursor.setStrokeWidth(5);
                } else if (pen_mode == PEN_BRUSH_SOFT) {
                    pencil_cursor.setAlpha(80);
                    pencil_cursor.setStrokeWidth(8);
                } else {
                    pencil_cursor.setAlpha(130);
                    pencil_cursor.setStrokeWidth(2);
                }
                // The cursor sits at the drawing point, the finger minus the offset in view
                // pixels. Box mode draws a square of side brush_Size times scall; dot pens a
                // circle of brush_Size times circleratio times scall, the solid pen half the brush
                // size. With brush_Size 100 and scall 0.5 both circles have radius 25.
                if (drawBox) {
                    canvas.drawRect(point1x - offsetX * scall - brush_Size / 2 * scall, point1y - offsetY * scall - brush_Size / 2 * scall, point1x - offsetX * scall + brush_Size / 2 * scall, brush_Size / 2 * scall + (point1y - offsetY * scall), pencil_cursor);
                } else {
                    if (pen_mode == PEN_BRUSH_HARD || pen_mode == PEN_BRUSH_SOFT) {
                        canvas.drawCircle(point1x - offsetX * scall, point1y - offsetY * scall, brush_Size * circleratio * scall, pencil_cursor);
                    } else {
                        canvas.drawCircle(point1x - offsetX * scall, point1y - offsetY * scall, brush_Size / 2 * scall, pencil_cursor);
                    }
                }

                // With an offset, a ring and a filled disk mark the finger and a line joins it to
                // the drawing point; the marker radius is 20 view pixels at the fitted scale and
                // grows with zoom.
                if (offsetY != 0) {
                    pencil_cursor.setStyle(Paint.Style.STROKE);
                    pencil_cursor.setAlpha(100);
                    pencil_cursor.setStrokeWidth(3);
                    canvas.drawCircle(point1x, point1y, 10 / savedR * scall * 2, pencil_cursor);

                    pencil_cursor.setStyle(Paint.Style.STROKE);
                    pencil_cursor.setColor(brushColor);
                    pencil_cursor.setAlpha(80);
                    canvas.drawLine(point1x, point1y, point1x - offsetX * scall, point1y - offsetY * scall, pencil_cursor);

                    pencil_cursor.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(point1x, point1y, 10 / savedR * scall * 2, pencil_cursor);
                }
            }

            // While update_radial is set, the hardness preview gradient is drawn with circlePaint
            // at (cirX, cirY).
            if (update_radial == true) {
                pencil_cursor.setStyle(Paint.Style.STROKE);
                pencil_cursor.setColor(Color.WHITE);
                pencil_cursor.setAlpha(130);
                pencil_cursor.setStrokeWidth(2);
                canvas.drawCircle(cirX, cirY, brush_Size * penCircleRadius * scall, circlePaint);
            }
        }
        super.onDraw(canvas);
    }

    /**
     * Reports the paper size as the view size, replacing what the super call measured.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension((int) paperWidth, (int) paperHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Routes touches: one finger pans the image or draws a stroke, two fingers pinch, pan and
     * rotate. Returns false, leaving the event unhandled, while a bitmap is missing, saving or
     * memory recovery is on, or the AEdit menu, processing state or adjust menu blocks input; an
     * open menu is also closed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (cv_bitmap != null && img_bitmap != null && original_bitmap != null && !SAVE_FLAG && !outOfMemory) {
            if (((AEdit) context).menuOpen) {
                ((AEdit) context).closeMenu();
                return false;
            }
            if (((AEdit) context).processing) {
                return false;
            }
            if (adjustMenu_show) {
                return false;
            }
            if (offsetMenuShow) {
                ((AEdit) context).setOffsetMenuVisible(false);
            }
            int actionMasked = event.getActionMasked();
            int pointerCount = event.getPointerCount();
            int actionIndex = event.getActionIndex();
            if (pointerCount == 1) {
                int action = event.getAction();
                if (moveFlag) {
                    // One finger moves the image
                    touchX = event.getX();
                    touchY = event.getY();
                    // The image follows the finger: move_dx holds dox minus the press position, so
                    // dox becomes the finger position plus that gap.
                    if (action == MotionEvent.ACTION_DOWN) {
                        drawStatus = true;
                        point0x = event.getX();
                        point0y = event.getY();
                        move_dx = dox - point0x;
                        move_dy = doy - point0y;
                        return true;
                    }
                    if (action == MotionEvent.ACTION_UP) {
                        if (drawStatus) {
                            point0x = event.getX() - dox;
                            point0y = event.getY() - doy;
                        }
                    } else if (action == MotionEvent.ACTION_MOVE && drawStatus) {
                        dox = point0x - (point0x - touchX) + move_dx;
                        doy = point0y - (point0y - touchY) + move_dy;
                        recreateImgMatrix();
                        invalidate();
                    }
                } else {
                    // One finger draws the mask
                    point1x = event.getX();
                    point1y = event.getY();
                    // Press: clears the stroke bitmap, starts a path at the image position of the
                    // drawing point and prepares the pen. Box mode needs paint_solid even with a
                    // dot pen, because its MOVE events draw a path preview.
                    if (action == MotionEvent.ACTION_DOWN) {
                        drawStatus = true;
                        drawStatusBackPencile = true;
                        drawLight = true;
                        pencilCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                        path = new Path();
                        pt.transform(rt, point1x - dox - offsetX * scall, point1y - doy - offsetY * scall, scall);
                        sx = (int) pt.resultX;
                        sy = (int) pt.resultY;
                        path.moveTo(sx, sy);
                        if (drawBox) {
                            instPaint();
                        }
                        if (pen_mode == PEN_SOLID) {
                            instPaint();
                        } else {
                            startDotStroke();
                        }
                        return true;
                    }
                    if (action == MotionEvent.ACTION_MOVE) {
                        // drawStatus is false after a two-finger gesture; drawing resumes only
                        // once more than 100 ms have passed since the last pointer-up, e.g.
                        // pointer-up at 1000 ms, a move at 1050 ignored, one at 1120 accepted.
                        if (!drawStatus && event.getEventTime() - lastTouchTime > 100L) {
                            drawStatus = true;
                        }
                        if (drawStatus) {
                            pt.transform(rt, point1x - dox - offsetX * scall, point1y - doy - offsetY * scall, scall);
                            // Box mode keeps only a straight line from the press point to the
                            // current point, clearing the canvas each time; free mode extends the
                            // path.
                            if (drawBox) {
                                path.reset();
                                pencilCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                                path.moveTo(sx, sy);
                                path.lineTo(pt.resultX, pt.resultY);
                            } else {
                                path.lineTo(pt.resultX, pt.resultY);
                            }
                            // Free dot strokes stamp dots; box mode and the solid pen show the
                            // path preview instead.
                            if (pen_mode != PEN_SOLID) {
                                if (!drawBox) {
                                    drawDotStroke(event, path);
                                } else {
                                    drawPreviewPath(pencilCanvas, path, false);
                                }
                            } else {
                                drawPreviewPath(pencilCanvas, path, false);
                            }
                        }
                        invalidate();
                    } else if (action == MotionEvent.ACTION_UP) {
                        // Release: the stroke is finished, undone actions are dropped, and the
                        // stroke becomes a new Action that is applied at once. When drawStatus is
                        // false, as after a two-finger gesture, the path is discarded and nothing
                        // is recorded.
                        drawStatusBackPencile = false;
                        drawLight = false;
                        if (drawStatus) {
                            pt.transform(rt, point1x - dox - offsetX * scall, point1y - doy - offsetY * scall, scall);
                            if (drawBox) {
                                path.reset();
                                pencilCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                                path.moveTo(sx, sy);
                                path.lineTo(pt.resultX, pt.resultY);
                            } else {
                                path.lineTo(pt.resultX, pt.resultY);
                            }
                            // The solid pen draws its final path, box mode with a dot pen stamps
                            // the straight line, and free dot strokes only need their Brush saved,
                            // since their dots are already drawn.
                            if (pen_mode == PEN_SOLID) {
                                finishSolidStroke(pencilCanvas, path);
                            } else if (drawBox) {
                                finishDotStroke(event);
                            } else {
                                saveBrush();
                            }
                            if (recall_count_u != 0) {
                                int listSize = valuchg_list.size();
                                while (valuchg_list.size() > listSize - recall_count_u && valuchg_list.size() != 0) {
                                    valuchg_list.remove(valuchg_list.size() - 1);
                                }
                                recall_count_u = 0;
                            }
                            // size is the current blurSize, and brush is null for solid strokes,
                            // which selects the path branch in setCanvaseDraw and alpha mode 0 in
                            // applyAction.
                            valuchg_list.add(new Action(pointEdtTypeClickNo, path, paint_solid, blurSize, brush));
                            ((AEdit) context).setCompareState(false);
                            try {
                                applyAction(cv_bitmap, img_bitmap, valuchg_list.get(valuchg_list.size() - 1));
                            } catch (OutOfMemoryError e) {
                                // On OutOfMemoryError the bitmaps shrink and refit; the action
                                // stays in the list.
                                outOfMemory = true;
                                restoreMemory();
                            }
                        } else {
                            path.reset();
                        }
                        invalidate();
                    }
                }
            } else if (pointerCount == 2) {
                // Two fingers pinch, move and rotate the image
                drawStatus = false;
                float dx = event.getX(0) - event.getX(1);
                float dy = event.getY(0) - event.getY(1);
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                touchX = (event.getX(0) + event.getX(1)) / 2.0F;
                touchY = (event.getY(0) + event.getY(1)) / 2.0F;
                if (actionMasked == MotionEvent.ACTION_MOVE) {
                    // Zoom is the ratio of finger distance to the distance at pointer-down, and
                    // the offsets scale about the midpoint so the image point under the first
                    // midpoint follows the current one: from dox 0 with midpoint x 200, move_dx is
                    // -200, and doubling the spread in place gives dox -200.
                    if (distance > 0.0F && dstofpinch > 0.0F) {
                        float ratio = distance / dstofpinch;
                        scall = scallStart * ratio;
                        dox = point0x - (point0x - touchX) + move_dx * ratio;
                        doy = point0y - (point0y - touchY) + move_dy * ratio;
                    }
                    // Rotation follows the fingers unless lock_rotation, read from preferences, is
                    // set.
                    if (!lock_rotation) {
                        rt += getRotationDelta(event);
                    }
                    recreateImgMatrix();
                    invalidate();
                } else if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                    // Captures the start of the gesture: midpoint, scale, finger distance and the
                    // gap from the midpoint to the image origin.
                    point0x = (event.getX(0) + event.getX(1)) / 2.0F;
                    point0y = (event.getY(0) + event.getY(1)) / 2.0F;
                    scallStart = scall;
                    dstofpinch = distance;
                    move_dx = dox - point0x;
                    move_dy = doy - point0y;
                } else if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
                    // Ending below the fitted scale snaps back to the fit; otherwise the finger
                    // still down, index 1 minus the lifted index, becomes the reference.
                    // deg_before is cleared so the next rotation starts with delta 0.
                    if (scall < savedR) {
                        deg_before = 0.0F;
                        img_matrix.invert(inverse);
                        inverse.mapPoints(point_totch);
                        restoreTransform();
                    } else {
                        int remaining = 1 - actionIndex;
                        point0x = event.getX(remaining) - dox;
                        point0y = event.getY(remaining) - doy;
                        deg_before = 0.0F;
                        img_matrix.invert(inverse);
                        inverse.mapPoints(point_totch);
                        invalidate();
                    }
                    // Kept for the 100 ms guard on resumed drawing.
                    lastTouchTime = event.getEventTime();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Recycles every bitmap and drops the history and context; onTouch then ignores input because
     * the bitmaps are null.
     */
    public void release() {
        recycleBitmap(img_bitmap);
        img_bitmap = null;
        recycleBitmap(cv_bitmap);
        cv_bitmap = null;
        recycleBitmap(capture_bitmap);
        capture_bitmap = null;
        recycleBitmap(original_bitmap);
        original_bitmap = null;
        recycleBitmap(cacheView);
        cacheView = null;
        valuchg_list.clear();
        valuchg_list = null;
        pencilCanvas = null;
        context = null;
    }

    public void setAdjustMenu(boolean m_flag) {
        adjustMenu_show = m_flag;
        invalidate();
    }

    /**
     * Level stored in the next stroke's Action and used when it is applied.
     */
    public void setBlurSize(int size) {
        blurSize = size;
    }

    /**
     * The slider value is doubled and added to every channel on the 0 to 255 scale: 10 adds 20.
     */
    @SuppressLint("NewApi")
    public void setBrightPaint(float f) {
        brightness = f * 2.0F;
        applyColorFilter(filterNo, brightness, contrast, red, green, blue, saturation, polyhueVal);
        invalidate();
    }

    /**
     * Maps 0 to 0.5 and 100 to 1.5, with 50 as 1.0; 80 gives 1.3.
     */
    public void setContrast(float f) {
        if (f == 50.0F) {
            contrast = 1.0F;
        } else {
            contrast = f / 100.0F + 0.5F;
        }
        applyColorFilter(filterNo, brightness, contrast, red, green, blue, saturation, polyhueVal);
        invalidate();
    }

    public void setFlagGuide(boolean flag) {
        show_point = flag;
        invalidate();
    }

    /**
     * Turns box mode on or off; in box mode strokes become straight lines from press to release.
     */
    public void setFlagStraightLine(boolean flag) {
        drawBox = flag;
        invalidate();
    }

    public void setFlagVisibleGuid(boolean flag) {
        drawLight = flag;
    }

    public void setFlag_seeOriginal(boolean flag) {
        COMPARE = flag;
        invalidate();
    }

    public void setHue(float f) {
        polyhueVal = f;
        applyColorFilter(filterNo, brightness, contrast, red, green, blue, saturation, f);
        invalidate();
    }

    public void setMono(boolean flag) {
        monoFlag = flag;
        invalidate();
    }

    /**
     * Zooms to f times the fit scale while keeping the image centre on the paper centre: 600 by
     * 400 fitted at 0.5 on 300 by 200 with f 2 gives scall 1, dox -150 and doy -100, centre at
     * (150, 100).
     */
    public void setMoveMarign(float f) {
        if (!isRightAngle()) {
            rt = saveRt;
        }
        float fitScale = Math.min(screenWd / imgWidth, screenHt / imgHeight);
        scall = fitScale * f;
        dox = (paperWidth - imgWidth * fitScale) / 2.0F - (imgWidth * scall - imgWidth * fitScale) / 2.0F;
        doy = (paperHeight - imgHeight * fitScale) / 2.0F - (imgHeight * scall - imgHeight * fitScale) / 2.0F;
        recreateImgMatrix();
        invalidate();
    }

    /**
     * Multiplies the current scale by f and shifts the offsets by half the size change so the
     * centre stays put: a 600-wide image going from 0.5 to 1 moves dox by -150.
     */
    public void setMoveZoom(float f) {
        float oldScale = scall;
        scall = oldScale * f;
        dox -= (imgWidth * scall - imgWidth * oldScale) / 2.0F;
        doy -= (imgHeight * scall - imgHeight * oldScale) / 2.0F;
        recreateImgMatrix();
        invalidate();
    }

    /**
     * Converts a view offset to image pixels by dividing by savedR and mirrors it into offsetX by
     * offsetType: 0 none, 1 same sign, other values negated. 40 at savedR 0.5 gives offsetY 80;
     * with type 1 the drawing point sits 40 view pixels left of and above the finger at the fitted
     * scale.
     */
    public void setOffset(int i) {
        float f = i / savedR;
        offsetY = f;
        if (offsetType == 0) {
            f = 0.0F;
        } else if (offsetType != 1) {
            f *= -1.0F;
        }
        offsetX = f;
        invalidate();
    }

    public void setOffsetMenuTime(boolean flag) {
        offsetMenuShow = flag;
    }

    /**
     * Same mapping as setOffset, applied to the stored offsetY.
     */
    public void setOffsetType(int type) {
        offsetType = type;
        offsetX = type == 0 ? 0.0F : type == 1 ? offsetY : offsetY * -1.0F;
        invalidate();
    }

    /**
     * i is a view size at the fit scale: 40 at init_scale 0.5 gives brush_Size 80 image pixels.
     */
    public void setPathSize(int i) {
        brush_Size = i / init_scale;
        invalidate();
    }

    /**
     * Moves the middle gradient stop; 0.6 puts the middle colour at 60% of the dot radius. New
     * dots and the preview circle both use it.
     */
    public void setPenHardness(float f) {
        pen_hard = f;
        penCircleGradientPos[1] = f;
        re_init_shader();
    }

    /**
     * Modes other than the two brushes keep the current hardness.
     */
    public void setPenTouchType(int i) {
        pen_mode = i;
        // Dot pens show the mask overlay at alpha 200 and the solid pen at 255. The hard and soft
        // brushes preset hardness to 0.6 and 0.1.
        if (i != PEN_SOLID) {
            overlayPaint.setAlpha(200);
        } else {
            overlayPaint.setAlpha(255);
        }
        if (pen_mode == PEN_BRUSH_HARD) {
            setPenHardness(0.6F);
        } else if (pen_mode == PEN_BRUSH_SOFT) {
            setPenHardness(0.1F);
        }
        invalidate();
    }

    public void setPointEdtTypeNo(int no) {
        pointEdtTypeClickNo = no;
    }

    /**
     * 0 means fully grey; otherwise 2f/100, so 50 is 1.0. Above 1.1 an extra (f - 50)/50 is added:
     * 80 gives 1.6 plus 0.6, that is 2.2.
     */
    public void setSaturation(float f) {
        if (f == 0.0F) {
            saturation = f;
        } else {
            saturation = 2.0F * f / 100.0F;
        }
        if (saturation > 1.1F) {
            saturation = saturation + (f - 50.0F) / 50.0F;
        }
        applyColorFilter(filterNo, brightness, contrast, red, green, blue, saturation, polyhueVal);
        invalidate();
    }

    /**
     * While set, onTouch ignores input.
     */
    public void setSaveTime(boolean flag) {
        SAVE_FLAG = flag;
    }

    /**
     * When set, one finger pans instead of drawing and the cursor is hidden.
     */
    public void setTouchMove(boolean flag) {
        moveFlag = flag;
    }

    /**
     * 128 is neutral. Warmer values add red and some green and take away blue, cooler values do
     * the reverse for red and blue while green still rises: 255 gives 40, 10, -40 and 1 gives -40,
     * 10, 40, offsets on the 0 to 255 scale.
     */
    public void setWarmth(float f) {
        float warmth = f - 128.0F;
        if (warmth == 0.0F) {
            red = 0.0F;
            green = 0.0F;
            blue = 0.0F;
        } else if (warmth > 0.0F) {
            float ratio = warmth / 127.0F;
            red = 40.0F * ratio;
            green = 10.0F * ratio;
            blue = ratio * -40.0F;
        } else {
            float ratio = warmth / 127.0F;
            float shift = 40.0F * ratio;
            red = Math.abs(shift) * -1.0F;
            green = Math.abs(ratio * 10.0F);
            blue = Math.abs(shift);
        }
        applyColorFilter(filterNo, brightness, contrast, red, green, blue, saturation, polyhueVal);
        invalidate();
    }

    /**
     * Drops all edits and history and returns to the fitted view; the stroke bitmap is left as it
     * is.
     */
    public void resetAll() {
        cv_bitmap = original_bitmap.copy(Bitmap.Config.ARGB_8888, true);
        valuchg_list.clear();
        recall_count_u = 0;
        resetImg();
        invalidate();
    }

    /**
     * Frees the current bitmaps and history, puts the transform to identity, then loads and fits
     * the new image.
     */
    public void changeImage(Uri uri) {
        recycleBitmap(original_bitmap);
        recycleBitmap(img_bitmap);
        recycleBitmap(cv_bitmap);
        recycleBitmap(capture_bitmap);
        recycleBitmap(cacheView);
        valuchg_list.clear();
        recall_count_u = 0;
        pencilCanvas = null;
        System.gc();
        resetTransform();
        setImage(uri);
        invalidate();
    }

    /**
     * Maps a view point, already shifted by the offsets and (dox, doy), back to image pixels by
     * undoing recreateImgMatrix: rotate by -rt about the centre of the scaled image, then divide
     * by the scale.
     */
    class PointTransformer {
        float pivotX;
        float pivotY;
        float resultX;
        float resultY;
        float width;
        float height;

        PointTransformer(float width, float height) {
            this.width = width;
            this.height = height;
        }

        void transform(double rt, float pointX, float pointY, float scale) {
            pivotX = width * scale / 2;
            pivotY = height * scale / 2;
            double moveCenterPointX = pointX - pivotX;
            double moveCenterPointY = pointY - pivotY;
            // 360 minus rt gives the inverse angle, which is then brought into -180 to 180: rt 90
            // becomes 270, then -90.
            if (rt != 0) {
                rt = (360 - rt);
            }
            if (rt < -180) {
                rt += 360;
            } else if (rt > 180) {
                rt -= 360;
            }
            // With a 600 by 400 image at scale 0.5 and rt 90 the pivot is (150, 100), and point
            // (250, 100) maps to image (300, 0), which the forward matrix sends back to (250,
            // 100).
            double rtx = (Math.cos(Math.toRadians(rt)) * moveCenterPointX) - (Math.sin(Math.toRadians(rt)) * moveCenterPointY) + pivotX;
            double rty = (moveCenterPointX * Math.sin(Math.toRadians(rt))) + (moveCenterPointY * Math.cos(Math.toRadians(rt))) + pivotY;
            // Rounded to whole pixels, which also absorbs tiny errors such as the cosine of 90
            // degrees not being exactly 0.
            resultX = Math.round(rtx / scale);
            resultY = Math.round(rty / scale);
        }
    }

    /**
     * One history entry: actionId selects the effect in applyAction, size is the level, and the
     * stroke is a Brush, a path with its paint, or nothing for whole-image effects.
     */
    class Action {
        public Path path;
        public Paint paint;
        public int size;
        public int actionId;
        public Brush brush;

        public Action(int actId, Path path, Paint paint, int size, Brush brush) {
            this.path = path;
            this.paint = paint;
            this.size = size;
            this.actionId = actId;
            this.brush = brush;
        }
    }

    /**
     * A finished dot stroke: dot radius in image pixels, hardness as gradient stop, and its own
     * copy of the dot centres.
     */
    public class Brush {
        public float radius;
        public float hard;
        public ArrayList<Point> pos;

        public Brush(float radius, float hard, ArrayList<Point> lpos) {
            this.radius = radius;
            this.hard = hard;
            this.pos = new ArrayList<>(lpos);
        }
    }

    /**
     * Image pixel coordinates of one dot centre.
     */
    public class Point {
        public float x;
        public float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
