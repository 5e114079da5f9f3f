/*
 * Shows a picture loaded from a Uri, scaled to fit an area worked out from stored preferences and
 * layout dimensions, and draws a crop frame over it that the user can move and resize. The
 * constructor runs setImage, which decodes the picture and calls fitImageToView; that step sizes
 * the display, allocates the overlay bitmap and resets the frame to the whole picture.
 * getOriginalSize then reads the rotation and original size. onTouch picks a handle on ACTION_DOWN
 * and changes the frame on each ACTION_MOVE, using a free path, a fixed-ratio path or a two-finger
 * pinch; after each change it repaints the overlay and invalidates. getCropRect maps the frame
 * back to original-image pixels through the rotation and the display ratio, and saveCropRect
 * stores the result in shared preferences.
 */
package app.crop;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import jp.co.lanrano.android.app.quick.activity.ACrop;
import prefs.AppPrefs;

/**
 * Acts as its own touch listener. All frame coordinates are in view pixels and include the
 * marginWidth band that surrounds the displayed picture on every side.
 */
public class CropView extends View  implements View.OnTouchListener {

    /**
     * Decoded picture, possibly upscaled and converted to ARGB_8888 by setImage; onDraw draws it
     * through imageMatrix and draws nothing at all while it is null.
     */
    private Bitmap sourceBitmap;
    // 表示用ビットマップ
    private Matrix imageMatrix;
    /**
     * Bitmap filtering is on so the downscaled picture is smoothed.
     */
    private Paint bitmapPaint;
    // 切り抜きビットマップ
    private Bitmap cropBitmap;
    private Canvas cropCanvas; //切り抜き枠用キャンバス (透過・ARGB)
    /**
     * Stays the identity matrix, so cropBitmap is drawn at the view origin and its pixels line up
     * with the crop coordinates.
     */
    private Matrix cropMatrix;
    /**
     * Uses DST_OUT, so filling the frame with this paint erases the backdrop there and the picture
     * shows through unshaded.
     */
    private Paint clearPaint;
    private Paint borderPaint;
    private Paint handlePaint;
    private Paint backdropPaint; //背景描画用ペイント
    // 切り抜き枠描画用パラメータ
    private float viewWidth; //cropCanvasの幅(max)
    private float viewHeight; //cropCanvasの高さ(max)
    /**
     * Also used as the radius basis of the corner handles (marginWidth-2) and as the lower bound
     * of every clamp, so the frame never enters the margin band.
     */
    private float marginWidth=20; //cropCanvasと画像の余裕（マージン）
    private Paint shadePaint; // 切り抜き枠以外の部分を暗くするペイント
    /**
     * With the formulas in fitImageToView, both offsets always come out equal to marginWidth.
     */
    private float imageOffsetX=0.0f; // 描画位置
    private float imageOffsetY=0.0f; // 描画位置
    /**
     * Size of the picture as shown, that is, the bitmap size times scale.
     */
    private float scaledWidth; //表示画像の幅
    private float scaledHeight; //表示画像の高さ
    /**
     * Pixel size of sourceBitmap after any upscaling in setImage.
     */
    private float imageWidth;
    private float imageHeight;
    /**
     * Read from preferences by getOriginalSize and swapped for 90 and 270 degree rotation, so it
     * describes the picture as displayed.
     */
    private float originalWidth;
    private float originalHeight;
    /**
     * Width divided by height. It is 0 in free mode, and the fixed-ratio touch path divides by it,
     * so that path must only run when a ratio has been set.
     */
    private float aspectRatio; //切り抜き枠の縦横比
    /**
     * Kept in step with the edges after each gesture; moveCrop and clampCrop rely on it to shift
     * the frame without resizing it.
     */
    private float cropWidth; //切り抜き枠の幅(変化)
    private float cropHeight; // 切り抜き枠の高さ(変化)
    /**
     * Frame edges in view coordinates; the image area spans marginWidth to marginWidth+scaledWidth
     * across and marginWidth to marginWidth+scaledHeight down.
     */
    private float cropLeft; //ビットマップにおける切り抜き枠の左X座標
    private float cropTop;
    private float cropRight; //切り抜き枠の右X座標
    private float cropBottom;
    /**
     * Captured at the second finger's ACTION_POINTER_DOWN and left unchanged for the rest of the
     * pinch, so a centre-based pinch keeps the frame centred there.
     */
    float pivotX, pivotY; //ピンチ時に基準とする切り抜き枠の中心座標
    /**
     * Display-to-bitmap factor set by fitImageToView and applied in updateMatrix.
     */
    private float scale=1.0f; //sourceBitmapを表示枠に合わせて縮小するスケール

    // 座標の補正用パラメータなど
    private float lastTouchX; // タッチ座標のバッファ
    /**
     * Together with lastTouchX, used only by the fixed-ratio path, which measures the horizontal
     * step dx since the previous move event.
     */
    private float lastTouchY;
    /**
     * Divisor of the pinch scale factor; it is set at each ACTION_POINTER_DOWN.
     */
    private float pinchStartDistance; // ピンチ開始時の2点間距離
    /**
     * Set to true when at least one finger starts outside the frame; pinch resizing runs only
     * while it is true.
     */
    boolean pinchInsideCrop=false; // 指の外側チェック用

    /**
     * Half-width in pixels of the band around an edge that grabs that edge; the outer hit test
     * uses twice this value.
     */
    private float touchTolerance = 50; //タッチ時に操作可能な領域

    /**
     * Offset from the finger to the frame's top-left corner, taken on ACTION_DOWN, so the frame
     * moves without jumping to the finger.
     */
    private float dragOffsetX=0; // 相対移動量
    private float dragOffsetY=0; // 相対移動量

    /**
     * Smallest width or height a drag may leave, in view pixels.
     */
    private float minCropSize=60; // 最小クロップサイズ
    private Context context;


    /**
     * Passed to preRotate in updateMatrix; at 0 the rotation has no effect.
     */
    private float angle=0.0f;
    private float[] origin;
    /**
     * While true, onDraw paints the border and handles in the active colour instead of white.
     */
    private boolean touchActive=false;
    /**
     * The values only identify modes and are used as switch labels in setCropAspect; the ratio
     * itself is assigned there.
     */
    public final int ASPECT_FREE = 0;
    public final int ASPECT_ORIGINAL = 1;

    public final int ASPECT_1_1 = 11;
    public final int ASPECT_3_4 = 34;
    public final int ASPECT_4_3 = 43;
    public final int ASPECT_4_5 = 45;
    public final int ASPECT_5_4 = 54;

    public final int ASPECT_3_2 = 32;
    public final int ASPECT_2_3 = 23;
    public final int ASPECT_9_16 = 916;
    public final int ASPECT_16_9 = 169;
    public final int ASPECT_1_2 = 12;
    public final int ASPECT_2_1 = 21;
    /**
     * Any mode other than ASPECT_FREE sends single-finger moves through the fixed-ratio branch of
     * onTouch.
     */
    private int aspectMode = ASPECT_FREE;

    /**
     * Handle identifiers chosen in ACTION_DOWN; corner values are built by combining an edge with
     * the top or bottom test.
     */
    private final int HANDLE_LEFT = 10;
    private final int HANDLE_TOP = 11;
    private final int HANDLE_RIGHT = 12;
    private final int HANDLE_BOTTOM = 13;
    private final int HANDLE_TOP_LEFT = 14;
    private final int HANDLE_TOP_RIGHT = 15;
    private final int HANDLE_BOTTOM_RIGHT =16;
    private final int HANDLE_BOTTOM_LEFT =17;
    private final int HANDLE_NONE =-1;
    private final int HANDLE_MOVE =20;
    /**
     * Reset to HANDLE_NONE on ACTION_UP and ACTION_POINTER_UP. ACTION_DOWN does not clear it
     * first, so its hit tests build on that reset value.
     */
    private int dragMode = HANDLE_NONE;
    /**
     * Space the fitted picture may take, in view pixels, after bars, handles and margins are
     * removed.
     */
    private float availableWidth,availableHeight;


    //--------------------------------------------------------------------------------
    //    Constructor
    //--------------------------------------------------------------------------------
    public CropView(Context context,Uri uri) {

        // Setup order matters: paints and matrices must exist before setImage, because
        // fitImageToView draws the overlay and updates imageMatrix.
        super(context);
        this.context=context;

        setOnTouchListener(this);

        Resources res = context.getResources();
        SharedPreferences pref = AppPrefs.getPreferences(this.context.getApplicationContext());


        // The height read here is replaced a few lines below by one worked out from the display
        // height.
        availableWidth = pref.getInt(res.getString(ResourceIds.keyAvailableWidth),300);
        availableHeight = pref.getInt(res.getString(ResourceIds.keyAvailableHeight), 300);

        final float focusHeight = context.getResources().getDimension(BoolIds.cropFocusBarHeight);
        final float tabHeight = context.getResources().getDimension(BoolIds.cropTabBarHeight);
        final float barInset = AppUtils.getBarInset(context.getApplicationContext(), AppUtils.getDisplayHeight(context.getApplicationContext()));
        final float displayHeight = pref.getInt(res.getString(ResourceIds.keyDisplayHeight), 300);
        // For example, a display height of 1920 minus a focus bar of 100, a tab bar of 150 and an
        // inset of 80 leaves 1590.
        availableHeight = displayHeight - focusHeight - tabHeight - barInset;


        float size = context.getResources().getDimension(BoolIds.cropHandleSize);
        // Leaves room for a handle and a margin on each side; a width of 1080 with a handle size
        // of 40 and a margin of 20 leaves 1080-80-40 = 960.
        availableWidth-= 2*size + 2* marginWidth;
        availableHeight-= 2*size+ 2* marginWidth;

        this.initPaints();

        // If decoding fails, setImage returns before fitImageToView, and the sizes and overlay
        // stay unset.
        setImage(uri);

        // Runs after setImage; nothing in the loading path reads originalWidth or originalHeight,
        // but getCropRect and setCropAspect do.
        getOriginalSize();
    }



    /**
     * Exact float comparison: any resize or pinch that leaves the size even slightly different
     * from the full picture counts as cropped. A move never changes the size.
     */
    private boolean isCropped() {
        if(cropWidth != scaledWidth || cropHeight != scaledHeight )return  true;
        return false;
    }


    /**
     * Redraws the whole image area in black first, which fills in the hole cut on the previous
     * call, then punches out the current frame. The margin band is never painted and stays
     * transparent.
     */
    private void drawOverlay() {
        // 背景を描画
        cropCanvas.drawRect(marginWidth, marginWidth, scaledWidth+ marginWidth, scaledHeight+marginWidth, backdropPaint);
        // 切り抜き枠
        cropCanvas.drawRect(
                cropLeft, //枠の左端のX座標
                cropTop, //枠の上端のY座標
                cropRight, // 枠の右端のX座標
                cropBottom, // 枠の下端のY座標
                clearPaint
        );
    }


    private void moveCrop(float x, float y) {

        // The new top-left corner is the finger position plus the grip offset from ACTION_DOWN;
        // the far edges keep the current frame size.
        float leftNew = x + dragOffsetX;
        float rightNew = leftNew+cropWidth;
        float topNew = y + dragOffsetY;
        float bottomNew = topNew+cropHeight;

        // Each axis is applied only if the whole frame stays strictly inside the view bounds;
        // otherwise that axis keeps its old position while the other may still move.
        if(0 < leftNew && rightNew < viewWidth) {
            cropLeft=leftNew;
            cropRight = rightNew;
        }

        if(0 < topNew && bottomNew < viewHeight) {
            cropTop=topNew;
            cropBottom = bottomNew;
        }

        // Pulls the frame back into the picture area. For example, with margin 20, scaledWidth 500
        // and cropWidth 200, a left edge of 330 gives a right edge of 530, so the frame is pinned
        // to 320..520.
        clampCrop();
    }


    private void initPaints() {
        // 初期化処理
        imageMatrix = new Matrix();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setFilterBitmap(true);

        cropMatrix = new Matrix();

        // 画像表示領域
        clearPaint = new Paint(Paint.DITHER_FLAG);
        clearPaint.setStyle(Paint.Style.FILL);
        // DST_OUT clears destination pixels under the shape, so the frame region of cropBitmap
        // becomes fully transparent.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        backdropPaint = new Paint(Paint.DITHER_FLAG);
        backdropPaint.setColor(Color.BLACK);

        shadePaint = new Paint();
        shadePaint.setStyle(Paint.Style.FILL);
        // Half alpha applied when cropBitmap is drawn turns its black backdrop into a 50% dark
        // shade over the picture.
        shadePaint.setAlpha(127);

        //クロップ枠ボーダー
        borderPaint = new Paint(Paint.DITHER_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
        borderPaint.setColor(Color.GREEN);
        borderPaint.setAntiAlias(true);

        //ハンドルペイント
        handlePaint = new Paint(Paint.DITHER_FLAG);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setAlpha(255);
        handlePaint.setAntiAlias(true);
    }


    /**
     * Skips null and already recycled bitmaps; the gc call afterwards is only a request to the
     * runtime.
     */
    private void recycleBitmap(Bitmap bitmap) {
        // ビットマップ破棄
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        System.gc();
    }



    // =================================
    // 四角形の端点をImageViewエリア内に収める
    // =================================
    private void clampCrop() {
        // Moves the frame rather than shrinking it: an edge past the picture bounds is pinned
        // there and the opposite edge is set from cropWidth or cropHeight. The right and bottom
        // checks run last, so they win when the frame is larger than the picture.
        if (cropLeft < marginWidth){
            cropLeft = marginWidth;
            cropRight = cropLeft + cropWidth;
        }
        if (cropTop < marginWidth) {
            cropTop = marginWidth;
            cropBottom = cropTop +cropHeight;
        }
        if (cropRight > marginWidth + scaledWidth) {
            cropRight = marginWidth + scaledWidth;
            cropLeft = cropRight - cropWidth;
        }
        if (cropBottom > marginWidth + scaledHeight) {
            cropBottom = marginWidth + scaledHeight;
            cropTop = cropBottom-cropHeight ;
        }
    }



    // =================================
    //       選択ビットマップサイズの正規化
    // =================================
    private void getOriginalSize() {

        // Sizes default to 100 and the rotation to 0 when the preference keys are absent.
        Resources res = context.getResources();
        SharedPreferences pref = AppPrefs.getPreferences(this.context.getApplicationContext());

        rotation = pref.getInt(context.getResources().getString(ResourceIds.keyRotation), 0);
        // For 90 or 270 degrees, the stored width and height are swapped so that the aspect ratio
        // matches the picture as displayed.
        if (rotation == 0 || rotation == 180) {
            originalWidth = pref.getInt(res.getString(ResourceIds.keyOriginalImageWidth), 100);
            originalHeight = pref.getInt(res.getString(ResourceIds.keyOriginalImageHeight), 100);
        }else{
            originalWidth = pref.getInt(res.getString(ResourceIds.keyOriginalImageHeight), 100);
            originalHeight = pref.getInt(res.getString(ResourceIds.keyOriginalImageWidth), 100);
        }
        // Gives the starting ratio. setCropAspect overwrites it, and with ASPECT_FREE it becomes
        // 0.
        aspectRatio = originalWidth / originalHeight;
    }

    /**
     * The matrix applies to each bitmap point a scale, then a rotation about the displayed centre
     * plus the margin, then the offset translation; the pre and post order is what gives this
     * sequence.
     */
    private void updateMatrix() {

        if (imageMatrix != null) {
            imageMatrix.reset();
            imageMatrix.preRotate(angle, imageWidth*scale / 2+ marginWidth,imageHeight*scale/2+ marginWidth);
            imageMatrix.preScale(scale, scale);
            imageMatrix.postTranslate(imageOffsetX, imageOffsetY);
        }
        // Invalidates even when the matrix has been released, so a redraw is still requested.
        invalidate();
    }


    //imageMatrixにおけるScale縮小率、imageOffsetXYにおける描画起始座標
    //画像比率に合わせてimageViewのターゲット幅スケールを設定
    private void fitImageToView() {
        // ビットマップの元サイズ
        imageWidth = sourceBitmap.getWidth();
        imageHeight = sourceBitmap.getHeight();

        // Both branches compute the same thing: the smaller ratio makes the picture fit both
        // limits. A 2000x1500 bitmap with 960x1400 available gets min(0.48, 0.933) = 0.48, so it
        // is shown at 960x720.
        if (imageWidth>imageHeight) { // 横長画像
            scale = Math.min(availableWidth/ imageWidth, availableHeight/ imageHeight);
            scaledWidth = imageWidth * scale;
            scaledHeight = imageHeight * scale;
            imageOffsetX = marginWidth + (scaledWidth - imageWidth * scale) / 2;
            imageOffsetY = marginWidth + (scaledHeight - imageHeight * scale) / 2;
        }else{ //縦長画像
            scale = Math.min(availableWidth/ imageWidth, availableHeight/ imageHeight);
            scaledWidth = imageWidth * scale;
            scaledHeight = imageHeight * scale;
            imageOffsetX = marginWidth + (scaledWidth - imageWidth * scale) / 2;
            imageOffsetY = marginWidth + (scaledHeight - imageHeight * scale) / 2;
        }

        if (!AppUtils.isLargeScreen(context)) { //for small screen
            imageOffsetX = marginWidth + (scaledWidth - imageWidth * scale) / 2;
            imageOffsetY = marginWidth + (scaledHeight - imageHeight * scale) / 2;
        }
        // 表示用ビットマップを作成
        viewWidth = scaledWidth+ marginWidth*2;
        viewHeight = scaledHeight+ marginWidth*2;
        // Overlay bitmap with the margin band included, 1000x760 for the example above; cropCanvas
        // draws into it, and its alpha channel is what lets the DST_OUT hole show through.
        cropBitmap = Bitmap.createBitmap(Math.round(viewWidth),Math.round(viewHeight), Bitmap.Config.ARGB_8888);
        cropCanvas = null;
        cropCanvas = new Canvas(cropBitmap);
        invalidate();
        // 切り抜き枠の初期化（初期状態では画像いっぱいの幅・高さに）
        cropLeft = marginWidth;
        cropTop = marginWidth;
        cropRight = marginWidth + scaledWidth;
        cropBottom = marginWidth + scaledHeight;
        // Derived from the edges, so it equals scaledWidth; isCropped is false until the user
        // changes the size.
        cropWidth = cropRight - cropLeft;
        cropHeight = cropBottom - cropTop;
        // Must come after cropCanvas is created and the edges are set, because it paints with
        // both.
        drawOverlay();
        //ビットマップのX,Y起始座標からsourceBitmapのScaleに合わせて表示
        updateMatrix();
    }


    private void setImage(Uri imageUri) {

        // The loading limit depends on the app's heap class so that several full-size ARGB buffers
        // can fit.
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = am.getMemoryClass();
        float maxDimension = 3000f; //x or y max 3000
        // Integer arithmetic gives about 40% of the heap in bytes; for a memory class of 256 it is
        // 107374160.
        float bitmapAreaLimit = memClass*1048576 /100*40;
        final int BYTES_PER_PIXEL = 4;
        final int BUFFER_COUNT = 8;
        // Shrinks the side limit by 10% until 8 ARGB buffers of that square size fit. For
        // 107374160 bytes, 3000 shrinks five times to about 1771.
        while ((maxDimension * maxDimension) * BYTES_PER_PIXEL * BUFFER_COUNT > bitmapAreaLimit) {
            maxDimension *= 0.9f;  // 10%ずつ縮小
        }

        if (origin != null) {
            origin = null;
        }
        origin = new float[2];
        origin[0] = 0;
        origin[1] = 0;

        // Bitmap読み込み
        sourceBitmap = BitmapLoader.loadBitmapFromUri(context, imageUri, maxDimension);
        // On a failed decode, the context is cast to ACrop to report the timeout, so the view must
        // be created by that activity. No sizes are set afterwards and onDraw draws nothing.
        if(sourceBitmap==null) {
            ((ACrop) context).onPictureLoadTimeout();
            return;
        }

        if (sourceBitmap != null) {
            imageWidth = sourceBitmap.getWidth();
            imageHeight = sourceBitmap.getHeight();
            // リサイズ処理
            final float MAX_DIMENSION = Math.min(740, maxDimension); // 画面用の適切なサイズ
            // Only pictures whose longest side is under the limit are upscaled. Using the larger
            // ratio brings the short side up to the limit: 400x300 with a limit of 740 scales by
            // max(1.85, 2.467) = 2.467 to 987x740.
            if (Math.max(imageWidth, imageHeight) < MAX_DIMENSION) {
                float scaleFactor = Math.max(
                        MAX_DIMENSION / Math.max(imageWidth, imageHeight),
                        MAX_DIMENSION / Math.min(imageWidth, imageHeight)
                );

                sourceBitmap = Bitmap.createScaledBitmap(
                        sourceBitmap,
                        Math.round(imageWidth * scaleFactor),
                        Math.round(imageHeight * scaleFactor),
                        true
                );
            }

            // Converts other configs to a mutable ARGB_8888 copy so that drawing and later
            // processing see a single pixel format.
            if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
        }

        fitImageToView();
    }



    /**
     * 切り抜き枠を初期化する
     * @param aspectRatio 対象とする縦横比
     */
    private void setInitAspect(final float aspectRatio) {
        // In original mode the parameter is ignored and the frame covers the whole picture.
        if (aspectMode == ASPECT_ORIGINAL) {
            cropLeft = marginWidth;
            cropTop = marginWidth;
            cropRight = marginWidth + scaledWidth;
            cropBottom = marginWidth + scaledHeight;
            cropWidth = cropRight - cropLeft;
            cropHeight = cropBottom - cropTop;
        } else {
            // Picks the largest frame of the given ratio that fits the picture. With a 960x720
            // display and ratio 1, 720 is less than 960, so the frame is 720x720.
            if ((scaledHeight * aspectRatio) < scaledWidth) {
                // 高さルールで設定
                cropHeight = scaledHeight;
                cropWidth = cropHeight * aspectRatio;
            } else {
                // 幅ルールで設定
                cropWidth = scaledWidth;
                cropHeight = cropWidth / aspectRatio;
            }

            // 初期状態でcropCanvas中央、すなわちImageView中央で表示
            cropLeft = viewWidth / 2 - cropWidth / 2;
            // Centres the frame in the view; in the example, left = 500-360 = 140, right 860, top
            // 380-360 = 20, bottom 740.
            cropRight = cropLeft + cropWidth;
            cropTop = viewHeight / 2 - cropHeight / 2;
            cropBottom = cropTop + cropHeight;
        }
        // Repaints the overlay hole because onDraw only composites cropBitmap.
        drawOverlay();
        invalidate();
    }



    /**
     * Frees both bitmaps and drops the paints and context. Afterwards onDraw draws nothing, and
     * the view must not be used for touch or saving.
     */
    public void release() {
        context=null;
        recycleBitmap(cropBitmap);
        cropBitmap=null;
        recycleBitmap(sourceBitmap);
        sourceBitmap = null;
        cropCanvas = null;
        clearPaint=null;
        borderPaint=null;
        handlePaint=null;
        shadePaint=null;
        backdropPaint=null;
        cropMatrix =null;
        imageMatrix=null;
        context =null;
    }


    /**
     * Full view height including both margins, as set by fitImageToView.
     */
    public float getViewH(){
        return viewHeight;
    }


    public float getViewW(){
        return viewWidth;
    }


    /**
     * Degrees read from preferences in getOriginalSize; getCropRect has branches for 0, 90, 180
     * and 270.
     */
    private int rotation=0;


    /**
     * Returns {left, top, right, bottom, width, height} in original-image pixels.
     */
    public int[] getCropRect() {
        float left = cropLeft;
        float top = cropTop;
        float right = cropRight;
        float bottom = cropBottom;
        //マージンを除いた表示画像の実クロップサイズ
        cropWidth = right - left;
        cropHeight = bottom - top;
        float width = originalWidth;
        // One ratio serves both axes because the display keeps the picture's proportions; with an
        // original width of 4000 and scaledWidth 960 it is about 4.167.
        float xRatio = width / scaledWidth;
        float height = originalHeight;

        if (isCropped()) {
            // At 90 degrees the frame is mapped back to the unrotated orientation: the view's top
            // becomes the left, and the distance from the right edge becomes the top. The bounds
            // use the stored, unswapped size.
            if(rotation==90) {
                left= cropTop;
                top=viewWidth-cropRight;
                right = cropHeight+left;
                bottom = cropWidth+top;
                width = originalHeight;
                height = originalWidth;
            }else if(rotation==180){
                left= viewWidth-cropRight;
                top=viewHeight-cropBottom;
                right=cropWidth+left;
                bottom=cropHeight+top;
            }else if(rotation==270) {
                left= viewHeight-cropBottom;
                top=cropLeft;
                right = cropHeight+left;
                bottom = cropWidth+top;
                width = originalHeight;
                height = originalWidth;
            }

            //マージンを減算し元画像の座標に換算
            left= (left-marginWidth)*xRatio >0 ? (left-marginWidth)*xRatio :0;
            top= (top-marginWidth)*xRatio >0 ? (top-marginWidth)*xRatio :0;
            right= (right-marginWidth)*xRatio <width ? (right-marginWidth)*xRatio :width;
            bottom= (bottom-marginWidth)*xRatio <height ? (bottom-marginWidth)*xRatio :height;

        }else{
            // With an uncropped frame the result is the whole original picture, in unrotated
            // orientation for 90 and 270.
            if (rotation == 0) {
                left=0;
                top=0;
                right=originalWidth;
                bottom=originalHeight;
            }else if (rotation==90){
                left=0;
                top=0;
                right=originalHeight;
                bottom=originalWidth;
                width=originalHeight;
                height=originalWidth;
            }else if (rotation==180) {
                left=0;
                top=0;
                right=originalWidth;
                bottom=originalHeight;
            }else if (rotation==270){
                left=0;
                top=0;
                right=originalHeight;
                bottom=originalWidth;
                width=originalHeight;
                height=originalWidth;
            }
        }

        // Width and height end up as the crop extent. If left+cw goes past the bound, left is
        // shifted back so the rectangle ends at the bound; if that makes left negative, it becomes
        // 0 and the bound is kept as the width.
        float cw = (right - left);
        float ch = (bottom - top);
        if((left+cw)>width) {
            left -= (left+cw) - width;
            if(left <0) left=0; else width = cw;
        } else {
            width = cw;
        }
        if((top+ch)>height) {
            top -= (top+ch) - height;
            if(top <0) top=0; else height = ch;
        } else {
            height = ch;
        }

        // Each float is rounded to the nearest int, so adjacent values may differ from right-left
        // by one.
        return new int[] {Math.round(left), Math.round(top), Math.round(right), Math.round(bottom), Math.round(width), Math.round(height)};
    }


    /**
     * Writes the six getCropRect values with a synchronous commit. It returns 1, or -1 when the
     * preference code or a resource lookup throws.
     */
    public int saveCropRect() {

        int rect[];

        rect = getCropRect();
        try {
            SharedPreferences.Editor editor = AppPrefs.getPreferences(this.context.getApplicationContext()).edit();
            editor.putInt(context.getResources().getString(ResourceIds.keyCropX), rect[0]);
            editor.putInt(context.getResources().getString(ResourceIds.keyCropY), rect[1]);
            editor.putInt(context.getResources().getString(ResourceIds.keyCropRight), rect[2]);
            editor.putInt(context.getResources().getString(ResourceIds.keyCropBottom), rect[3]);
            editor.putInt(context.getResources().getString(ResourceIds.keyCropWidth), rect[4]);
            editor.putInt(context.getResources().getString(ResourceIds.keyCropHeight), rect[5]);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 1;
    }


    /**
     * Draws in layers: the picture through imageMatrix, then the half-shaded overlay with the
     * frame cut out, then the border, a 3x3 grid and the corner handles.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (null != sourceBitmap) {
            // 画像を描画
            canvas.drawBitmap(sourceBitmap, imageMatrix, bitmapPaint);
            canvas.drawBitmap(cropBitmap, cropMatrix, shadePaint);
            // Border and handle colours are reset here on every draw because the handle outline
            // code below leaves borderPaint in the active colour.
            if (this.touchActive) {
                borderPaint.setColor(ContextCompat.getColor(context, ColorIds.cropFrameActive));
                borderPaint.setStrokeWidth(2);
                handlePaint.setColor(ContextCompat.getColor(context, ColorIds.cropFrameActive));
            } else {
                borderPaint.setColor(Color.WHITE);
                borderPaint.setStrokeWidth(2);
                handlePaint.setColor(Color.WHITE);
            }

            //cropRectのボーダー枠を描画
            borderPaint.setAlpha(255);
            canvas.drawRect(cropLeft, cropTop, cropRight, cropBottom, borderPaint);
            //cropRect内線の描画
            borderPaint.setAlpha(175);
            // Grid lines at one and two thirds of the frame width and height.
            canvas.drawLine(cropLeft+cropWidth/3, cropTop, cropLeft+cropWidth/3, cropBottom, borderPaint);
            canvas.drawLine(cropLeft+cropWidth/3*2, cropTop, cropLeft+cropWidth/3*2, cropBottom, borderPaint);

            canvas.drawLine(cropLeft, cropTop+cropHeight/3, cropRight, cropTop+cropHeight/3, borderPaint);
            canvas.drawLine(cropLeft, cropTop+cropHeight/3*2, cropRight, cropTop+cropHeight/3*2, borderPaint);


            //cropRectコーナ塗りつぶしサークルを描画
            canvas.drawCircle(cropLeft, cropTop, marginWidth-2, handlePaint);
            canvas.drawCircle(cropRight, cropTop, marginWidth-2, handlePaint);
            canvas.drawCircle(cropLeft, cropBottom, marginWidth-2, handlePaint);
            canvas.drawCircle(cropRight, cropBottom, marginWidth-2, handlePaint);

            //cropRectコーナ操作サークルを描画
            borderPaint.setStrokeWidth(4);
            borderPaint.setColor(ContextCompat.getColor(context, ColorIds.cropFrameActive));
            borderPaint.setAlpha(255);
            canvas.drawCircle(cropLeft, cropTop, marginWidth-2, borderPaint);
            canvas.drawCircle(cropRight, cropTop, marginWidth-2, borderPaint);
            canvas.drawCircle(cropLeft, cropBottom, marginWidth-2, borderPaint);
            canvas.drawCircle(cropRight, cropBottom, marginWidth-2, borderPaint);
        }
    }


    /**
     * Reports the fitted view size whatever the parent's spec says; the size is 0x0 if
     * fitImageToView has not run.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension((int)viewWidth, (int)viewHeight);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {

        final int TWO_FINGERS = 2;

        // The masked action is used for two-finger events. With one pointer, the raw action from
        // getAction has no index bits and equals it.
        final int actionMasked = event.getActionMasked();
        final int fingers = event.getPointerCount();
        event.getActionIndex();
        final int touchKind = event.getAction();

        float x1, y1; // 操作中のタッチ座標
        float leftNew;
        float rightNew;
        float topNew;
        float bottomNew;
        float fixedX; // 縦横比固定時に動かさない角の座標
        float fixedY;

        float dx; //移動量

        // Events with three or more pointers change nothing but still trigger the invalidate at
        // the end.
        switch (fingers) {
            case 1:

                x1 = event.getX();
                y1 = event.getY();

                switch (touchKind) {

                    case MotionEvent.ACTION_DOWN:
                        // Saved as the reference for the first fixed-ratio dx.
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();

                        // A gesture starts only within twice the tolerance (100 px by default) of
                        // the frame; touches further away leave dragMode unchanged.
                        if (cropLeft - touchTolerance * 2 < x1 && x1 < cropRight + touchTolerance * 2 && cropTop - touchTolerance * 2 < y1 && y1 < cropBottom + touchTolerance * 2) {
                            this.touchActive=true;
                            // A small frame (both sides under 100 px) touched well inside its
                            // edges is moved rather than resized.
                            if (cropWidth < touchTolerance * 2 && cropHeight < touchTolerance * 2 &&
                                cropLeft + marginWidth < x1 && x1 < cropRight - marginWidth &&
                                cropTop + marginWidth < y1 && y1 < cropBottom - marginWidth) {
                                dragMode = HANDLE_MOVE;
                            } else {
                                // The left grab band is doubled when cropLeft is exactly 0.
                                if (cropLeft - touchTolerance <= x1 && x1 <= cropLeft + (cropLeft == 0 ? touchTolerance * 2 : touchTolerance)) {
                                    dragMode = HANDLE_LEFT;
                                }
                                // Right is chosen only when the finger is nearer the right edge
                                // than the left, so on a narrow frame the two bands do not fight.
                                if (cropRight - (cropRight == scaledWidth ? touchTolerance * 2 : touchTolerance) <= x1 && x1 <= cropRight + touchTolerance) {
                                    //枠範囲内タッチの場合は左右のハンドルの近い側を優先する(重なりエリア回避)
                                    if ((cropRight - x1) < (x1 - cropLeft)) dragMode = HANDLE_RIGHT;
                                }
                                // The top test turns a left or right result into the matching top
                                // corner.
                                if (cropTop - touchTolerance <= y1 && y1 <= cropTop + (cropTop == 0 ? touchTolerance * 2 : touchTolerance)) {
                                    if (dragMode == HANDLE_LEFT) dragMode = HANDLE_TOP_LEFT;
                                    else if (dragMode == HANDLE_RIGHT) dragMode = HANDLE_TOP_RIGHT;
                                    else dragMode = HANDLE_TOP;
                                }
                                // The bottom band is four times the tolerance when cropBottom
                                // equals scaledHeight. Bottom is taken only when nearer than the
                                // top, and it turns top results into bottom ones.
                                if (cropBottom - (cropBottom == scaledHeight ? touchTolerance * 4 : touchTolerance) <= y1 && y1 <= cropBottom + touchTolerance) {
                                    if ((cropBottom - y1) < (y1 - cropTop)) {
                                        if (dragMode == HANDLE_TOP) dragMode = HANDLE_BOTTOM;
                                        else if (dragMode == HANDLE_TOP_LEFT) dragMode = HANDLE_BOTTOM_LEFT;
                                        else if (dragMode == HANDLE_TOP_RIGHT) dragMode = HANDLE_BOTTOM_RIGHT;
                                        else if (dragMode == HANDLE_LEFT) dragMode = HANDLE_BOTTOM_LEFT;
                                        else if (dragMode == HANDLE_RIGHT) dragMode = HANDLE_BOTTOM_RIGHT;
                                        else dragMode = HANDLE_BOTTOM;
                                    }
                                }
                                if (dragMode == HANDLE_NONE) dragMode = HANDLE_MOVE;
                            }
                            // A touch in the middle third of the frame on both axes always moves
                            // it, overriding any edge choice; for left 140 and width 720, x from
                            // 380 to 620 qualifies.
                            if( cropLeft + cropWidth / 3 <= x1 && x1 <= cropLeft + cropWidth / 3 *2  &&
                                cropTop + cropHeight / 3 < y1 && y1 <= cropTop + cropHeight / 3 *2 ) dragMode = HANDLE_MOVE;
                            // On a frame under 100 px wide, a touch in the middle third across
                            // drops the left or right part of a corner and otherwise becomes a
                            // move.
                            if(cropWidth<touchTolerance*2 && cropLeft + cropWidth / 3 <= x1 && x1 <= cropLeft + cropWidth / 3 *2){
                                if(dragMode==HANDLE_TOP_LEFT || dragMode== HANDLE_TOP_RIGHT) dragMode=HANDLE_TOP;
                                else if(dragMode== HANDLE_BOTTOM_LEFT || dragMode== HANDLE_BOTTOM_RIGHT) dragMode=HANDLE_BOTTOM;
                                else dragMode = HANDLE_MOVE;
                            }
                            // The same reduction applies on the vertical axis for a frame under
                            // 100 px tall.
                            if(cropHeight<touchTolerance*2 && cropTop + cropHeight / 3 < y1 && y1 <= cropTop + cropHeight / 3 *2){
                                if(dragMode==HANDLE_TOP_LEFT || dragMode== HANDLE_BOTTOM_LEFT) dragMode=HANDLE_LEFT;
                                else if(dragMode== HANDLE_BOTTOM_RIGHT || dragMode== HANDLE_TOP_RIGHT) dragMode=HANDLE_RIGHT;
                                else dragMode = HANDLE_MOVE;
                            }
                            dragOffsetX = cropLeft-x1;
                            dragOffsetY = cropTop-y1;
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        this.touchActive=false;
                        // After a resize, the stored size is brought up to date; after a move, the
                        // frame is clamped once more.
                        if (dragMode != HANDLE_MOVE) {
                            cropWidth = cropRight - cropLeft;
                            cropHeight = cropBottom - cropTop;
                        }
                        if (dragMode == HANDLE_MOVE) clampCrop();
                        dragMode = HANDLE_NONE;
                        invalidate();
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // In free mode each dragged edge follows the finger absolutely, but only
                        // while it keeps minCropSize from the opposite edge and stays inside the
                        // view.
                        if (aspectMode == ASPECT_FREE) {
                            switch (dragMode) {
                                case HANDLE_LEFT:
                                    if (0 <= x1 && x1 < cropRight - minCropSize) {
                                        cropLeft = x1;
                                    }
                                    break;
                                case HANDLE_TOP:
                                    if (0 <= y1 && y1 < cropBottom - minCropSize) {
                                        cropTop = y1;
                                    }
                                    break;
                                case HANDLE_RIGHT:
                                    if (cropLeft + minCropSize < x1 && x1 <= viewWidth) {
                                        cropRight = x1;
                                    }
                                    break;
                                case HANDLE_BOTTOM:
                                    if (cropTop + minCropSize < y1 && y1 <= viewHeight) {
                                        cropBottom = y1;
                                    }
                                    break;
                                case HANDLE_TOP_LEFT:
                                    if (0 <= x1 && x1 < cropRight - minCropSize) {
                                        cropLeft = x1;
                                    }
                                    if (0 <= y1 && y1 < cropBottom - minCropSize) {
                                        cropTop = y1;
                                    }
                                    break;
                                case HANDLE_TOP_RIGHT:
                                    if (cropLeft + minCropSize < x1 && x1 <= viewWidth) {
                                        cropRight = x1;
                                    }
                                    if (0 <= y1 && y1 < cropBottom - minCropSize) {
                                        cropTop = y1;
                                    }
                                    break;
                                case HANDLE_BOTTOM_RIGHT:
                                    if (cropLeft + minCropSize < x1 && x1 <= viewWidth) {
                                        cropRight = x1;
                                    }
                                    if (cropTop + minCropSize < y1 && y1 <= viewHeight) {
                                        cropBottom = y1;
                                    }
                                    break;
                                case HANDLE_BOTTOM_LEFT:
                                    if (0 <= x1 && x1 < cropRight - minCropSize) {
                                        cropLeft = x1;
                                    }
                                    if (cropTop + minCropSize < y1 && y1 <= viewHeight) {
                                        cropBottom = y1;
                                    }
                                    break;
                                case HANDLE_MOVE:
                                    moveCrop(x1, y1);
                                    break;
                                default:
                                    break;
                            }
                            // Resized edges are clipped to the picture area; moves are clamped
                            // inside moveCrop instead.
                            if (dragMode != HANDLE_MOVE) {
                                if (cropLeft < marginWidth) {
                                    cropLeft = marginWidth;
                                }
                                if (cropRight > marginWidth + scaledWidth) {
                                    cropRight = marginWidth + scaledWidth;
                                }
                                if (cropTop < marginWidth) {
                                    cropTop = marginWidth;
                                }
                                if (cropBottom > marginWidth + scaledHeight) {
                                    cropBottom = marginWidth + scaledHeight;
                                }
                            }

                        } else { //Aspect fix mode
                            // Only horizontal finger motion drives fixed-ratio resizing; vertical
                            // change is dx divided by aspectRatio.
                            dx = x1 - lastTouchX;
                            switch (dragMode) {
                                // With a fixed ratio, edge handles cannot resize alone, so they
                                // move the frame like HANDLE_MOVE.
                                case HANDLE_LEFT:
                                case HANDLE_TOP:
                                case HANDLE_RIGHT:
                                case HANDLE_BOTTOM:
                                case HANDLE_MOVE:
                                    moveCrop(x1, y1);
                                    break;
                                // Example with ratio 1, right 860, bottom 740 and a 400 px frame:
                                // dx -10 gives left 450 and top 330, so the frame grows to 410. If
                                // either edge would pass the margin, that edge is pinned and the
                                // other side is recomputed from the ratio.
                                case HANDLE_TOP_LEFT:
                                    //右下角を固定し、縦横比を保って拡縮
                                    fixedX = cropRight;
                                    leftNew = fixedX - cropWidth + dx;
                                    fixedY = cropBottom;
                                    topNew = fixedY - cropHeight + dx / aspectRatio;
                                    if (0 < leftNew && leftNew < fixedX - minCropSize && 0 < topNew && topNew < fixedY - minCropSize) {
                                        if (leftNew < marginWidth) {
                                            cropLeft = marginWidth;
                                            cropWidth = fixedX - marginWidth;
                                            cropHeight = cropWidth / aspectRatio;
                                            topNew = fixedY - cropHeight;
                                        } else {
                                            cropLeft = leftNew;
                                        }
                                        if (topNew < marginWidth) {
                                            cropTop = marginWidth;
                                            cropHeight = fixedY - marginWidth;
                                            cropWidth = cropHeight * aspectRatio;
                                            cropLeft = fixedX - cropWidth;
                                        } else {
                                            cropTop = topNew;
                                        }
                                    }
                                    break;

                                // Dragging right grows the width, and the top rises by the same
                                // amount over the ratio. The right edge is capped at the picture
                                // edge, with the height rederived.
                                case HANDLE_TOP_RIGHT:
                                    //左下角を固定し、縦横比を保って拡縮
                                    fixedX = cropLeft;
                                    rightNew = cropWidth + fixedX + dx;
                                    fixedY = cropBottom;
                                    topNew = fixedY - cropHeight - dx / aspectRatio;
                                    if (fixedX + minCropSize < rightNew && rightNew < viewWidth && 0 < topNew && topNew < fixedY - minCropSize) {
                                        if (rightNew > scaledWidth + marginWidth) {
                                            cropRight = scaledWidth + marginWidth;
                                            cropWidth = cropRight - fixedX;
                                            cropHeight = cropWidth / aspectRatio;
                                            topNew = fixedY - cropHeight;
                                        } else {
                                            cropRight = rightNew;
                                        }
                                        if (topNew < marginWidth) {
                                            cropTop = marginWidth;
                                            cropHeight = fixedY - marginWidth;
                                            cropWidth = cropHeight * aspectRatio;
                                            cropRight = fixedX + cropWidth;
                                        } else {
                                            cropTop = topNew;
                                        }
                                    }
                                    break;

                                // Both the right and the bottom grow with positive dx; if either
                                // crosses the picture edge it is pinned there and the other
                                // dimension follows the ratio.
                                case HANDLE_BOTTOM_RIGHT:
                                    //左上角を固定し、縦横比を保って拡縮
                                    fixedX = cropLeft;
                                    rightNew = cropWidth + fixedX + dx;
                                    fixedY = cropTop;
                                    bottomNew = cropHeight + fixedY + dx / aspectRatio;
                                    if (fixedX + minCropSize < rightNew && rightNew < viewWidth && minCropSize + fixedY < bottomNew && bottomNew < viewHeight) {
                                        if (rightNew > scaledWidth + marginWidth) {
                                            cropRight = scaledWidth + marginWidth;
                                            cropWidth = cropRight - fixedX;
                                            cropHeight = cropWidth / aspectRatio;
                                            bottomNew = fixedY + cropHeight;
                                        } else {
                                            cropRight = rightNew;
                                        }
                                        if (bottomNew > scaledHeight + marginWidth) {
                                            cropBottom = scaledHeight + marginWidth;
                                            cropHeight = cropBottom - fixedY;
                                            cropWidth = cropHeight * aspectRatio;
                                            cropRight = fixedX + cropWidth;
                                        } else {
                                            cropBottom = bottomNew;
                                        }
                                    }
                                    break;
                                // A negative dx moves the left edge out and the bottom down,
                                // keeping the ratio; either overflow pins that edge and recomputes
                                // the other from the fixed top-right corner.
                                case HANDLE_BOTTOM_LEFT:
                                    //右上角を固定し、縦横比を保って拡縮
                                    fixedX = cropRight;
                                    leftNew = fixedX - cropWidth + dx;
                                    fixedY = cropTop;
                                    bottomNew = cropHeight + fixedY - dx / aspectRatio;
                                    if (0 < leftNew && leftNew < fixedX - minCropSize && minCropSize + fixedY < bottomNew && bottomNew < viewHeight) {
                                        if (leftNew < marginWidth) {
                                            cropLeft = marginWidth;
                                            cropWidth = fixedX - marginWidth;
                                            cropHeight = cropWidth / aspectRatio;
                                            bottomNew = fixedY + cropHeight;
                                        } else {
                                            cropLeft = leftNew;
                                        }
                                        if (bottomNew > scaledHeight + marginWidth) {
                                            cropBottom = scaledHeight + marginWidth;
                                            cropHeight = cropBottom - fixedY;
                                            cropWidth = cropHeight * aspectRatio;
                                            cropLeft = fixedX - cropWidth;
                                        } else {
                                            cropBottom = bottomNew;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Updated only in fixed-ratio mode, since that mode works from the
                            // step between events.
                            lastTouchX = x1;
                            lastTouchY = y1;
                        }
                        // Resync the stored size and repaint the overlay hole after any change
                        // made above.
                        cropWidth = cropRight - cropLeft;
                        cropHeight = cropBottom - cropTop;

                        drawOverlay();
                        break;
                }
                break;

            case TWO_FINGERS: // 2点タッチ

                // Distance between the first two pointers; its ratio to the starting distance
                // drives the pinch.
                float distanceX = event.getX(0) - event.getX(1);
                float distanceY = event.getY(0) - event.getY(1);
                float distance = (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY); // 2点間の距離
                x1 = event.getX(0);
                float x2 = event.getX(1);
                y1 = event.getY(0);
                float y2 = event.getY(1);


                switch (actionMasked) {

                    case MotionEvent.ACTION_POINTER_DOWN:
                        pinchStartDistance = distance;

                        // Fingers both strictly inside the frame turn pinch resizing off;
                        // otherwise it is on.
                        if ((cropLeft<x1 && x1<cropRight && cropLeft<x2 && x2<cropRight) &&  //x1 and x2 within crop
                                (cropTop<y1 && y1<cropBottom && cropTop<y2 && y2<cropBottom)) {
                            pinchInsideCrop = false;
                        }else{
                            pinchInsideCrop = true;
                        }
                        pivotX = cropRight - cropWidth / 2;
                        pivotY = cropBottom - cropHeight / 2;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if(pinchInsideCrop){
                            // The proportional size is replaced by a small step each move event:
                            // growth of cropWidth*factor/50 or shrinkage of cropWidth*factor/30.
                            // At width 400, a factor of 1.2 gives 409.6 and 0.8 gives about 389.3.
                            float scaleFactor = distance / pinchStartDistance;
                            float newWidth = cropWidth * scaleFactor;
                            float newHeight = cropHeight * scaleFactor;
                            if (scaleFactor > 1.0f) {
                                newWidth = cropWidth+cropWidth*scaleFactor /50;
                                newHeight = cropHeight+cropHeight*scaleFactor /50;
                            } else if (scaleFactor < 1.0f) {
                                newWidth = cropWidth-cropWidth*scaleFactor /30;
                                newHeight = cropHeight-cropHeight*scaleFactor /30;
                            }

                            // A step is applied only if the new size stays strictly between
                            // minCropSize and the picture size.
                            if (newWidth < scaledWidth && newHeight < scaledHeight && newWidth > minCropSize && newHeight > minCropSize) {
                                touchActive=true;
                                ///左上角座標基準でスケールする
                                if (cropLeft == marginWidth && cropTop == marginWidth) {
                                    cropRight = cropLeft + newWidth;
                                    cropBottom = cropTop + newHeight;
                                    //右上角座標基準でスケールする
                                } else if (cropRight == marginWidth + scaledWidth && cropTop == marginWidth) {
                                    cropLeft = cropRight - newWidth;
                                    cropBottom = cropTop + newHeight;
                                    //右下角座標基準でスケールする
                                } else if (cropRight == marginWidth + scaledWidth && cropBottom == marginWidth + scaledHeight) {
                                    cropLeft = cropRight - newWidth;
                                    cropTop = cropBottom - newHeight;
                                    //左下角座標基準でスケールする
                                } else if (cropLeft == marginWidth && cropBottom == marginWidth + scaledHeight) {
                                    cropRight = cropLeft + newWidth;
                                    cropTop = cropBottom - newHeight;
                                } else { //cropRect中心(pivotX,Y)からのスケール拡大
                                    leftNew = pivotX - newWidth / 2;
                                    rightNew = pivotX + newWidth / 2;
                                    topNew = pivotY - newHeight / 2;
                                    bottomNew = pivotY + newHeight / 2;
                                    // A centre-based step that would leave the picture is dropped,
                                    // so the frame stops growing at the nearest edge.
                                    if (leftNew >= marginWidth && rightNew <= marginWidth + scaledWidth && topNew >= marginWidth && bottomNew <= marginWidth + scaledHeight) {
                                        cropLeft = leftNew;
                                        cropRight = rightNew;
                                        cropTop = topNew;
                                        cropBottom = bottomNew;
                                    }
                                }
                                cropWidth = cropRight - cropLeft;
                                cropHeight = cropBottom - cropTop;
                                drawOverlay();
                            }
                        }
                        break;

                    // Ends the pinch highlight. The remaining finger's later events use the
                    // single-finger path with dragMode reset.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchActive=false;
                        dragMode = HANDLE_NONE;
                        break;
                }
                break;

            default:
                break;
        }
        // Every event is consumed and triggers a redraw, including ignored ones.
        invalidate();
        return true;
    }


    @Override
    public boolean performClick() {
        // Runs the standard click handling but always reports the click as handled.
        super.performClick();
        return true;
    }


    /**
     * 縦横比を設定する
     * @param mode 縦横比の種類
     */
    public void setCropAspect(final int mode) {
        // Stored before the switch because setInitAspect tests it for ASPECT_ORIGINAL.
        aspectMode = mode;

        switch (mode) {
            case ASPECT_FREE:
                // Free mode leaves the current frame as it is and does not redraw.
                aspectRatio= 0;
                break;
            case ASPECT_ORIGINAL:
                // Recomputes the ratio from the rotation-adjusted original size; setInitAspect
                // then resets the frame to the whole picture.
                setInitAspect(aspectRatio= originalWidth/originalHeight);
                break;

            case ASPECT_1_1:
                // Integer division is harmless here because 1/1 is exactly 1.
                aspectRatio= 1/1;
                setInitAspect(1 / 1);
                break;

            case ASPECT_3_4:
                // The float cast must come before the division; 3/4 in integers would be 0, and
                // the fixed-ratio path would then divide by zero.
                aspectRatio= (float) 3/4;
                setInitAspect((float) 3 / 4);
                break;

            case ASPECT_4_3:
                aspectRatio= (float) 4/3;
                setInitAspect((float) 4 / 3);
                break;

            case ASPECT_4_5:
                aspectRatio= (float) 4/5;
                setInitAspect((float) 4 / 5);
                break;

            case ASPECT_5_4:
                aspectRatio= (float) 5/4;
                setInitAspect((float) 5 / 4);
                break;

            case ASPECT_3_2:
                aspectRatio= (float) 3/2;
                setInitAspect((float) 3 / 2);
                break;

            case ASPECT_2_3:
                aspectRatio= (float) 2/3;
                setInitAspect((float) 2 / 3);
                break;

            case ASPECT_9_16:
                aspectRatio= (float) 9/16;
                setInitAspect((float) 9 / 16);
                break;

            case ASPECT_16_9:
                aspectRatio= (float) 16/9;
                setInitAspect((float) 16 / 9);
                break;

            case ASPECT_1_2:
                aspectRatio= (float) 1/2;
                setInitAspect((float) 1 / 2);
                break;

            case ASPECT_2_1:
                aspectRatio= (float) 2/1;
                setInitAspect((float) 2 / 1);
                break;
        }
    }
}
