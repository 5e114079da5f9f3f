/*
 * libLanraNoNDK: the stroke and whole-picture effects of GraffitiView (blur, mosaics, eraser).
 * Pixels are read and written through android.graphics.Bitmap's getPixels/setPixels, as
 * unpremultiplied ARGB ints, so the same source runs on a device and on a desktop JVM.
 */
#include <jni.h>
#include <stdlib.h>

#define FN(name) Java_jp_co_lanrano_android_app_quick_GraffitiView_##name

#define ALPHA(p) ((int) (((unsigned int) (p)) >> 24))
#define CH(p, s) (((p) >> (s)) & 0xFF)

typedef struct {
    jobject bmp;
    int w, h;
    jint *px;
} Img;

enum { SQUARE, SQUARE_CENTRE, TRIANGLE, HONEYCOMB };

static jmethodID method(JNIEnv *env, jobject bmp, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

/* Reads every pixel of bmp into img; returns 0 when that fails. */
static int load(JNIEnv *env, jobject bmp, Img *img) {
    img->bmp = bmp;
    img->px = NULL;
    if (bmp == NULL) {
        return 0;
    }
    jmethodID get_w = method(env, bmp, "getWidth", "()I");
    jmethodID get_h = method(env, bmp, "getHeight", "()I");
    jmethodID get_px = method(env, bmp, "getPixels", "([IIIIIII)V");
    img->w = (*env)->CallIntMethod(env, bmp, get_w);
    img->h = (*env)->ExceptionCheck(env) ? 0 : (*env)->CallIntMethod(env, bmp, get_h);
    int n = img->w * img->h;
    if ((*env)->ExceptionCheck(env) || n <= 0) {
        return 0;
    }
    jintArray arr = (*env)->NewIntArray(env, n);
    if (arr == NULL) {
        return 0;
    }
    (*env)->CallVoidMethod(env, bmp, get_px, arr, 0, img->w, 0, 0, img->w, img->h);
    if (!(*env)->ExceptionCheck(env) && (img->px = malloc(n * sizeof(jint))) != NULL) {
        (*env)->GetIntArrayRegion(env, arr, 0, n, img->px);
    }
    (*env)->DeleteLocalRef(env, arr);
    return img->px != NULL;
}

/* Writes img's pixels back into its bitmap. */
static void store(JNIEnv *env, Img *img) {
    int n = img->w * img->h;
    jintArray arr = (*env)->NewIntArray(env, n);
    if (arr == NULL) {
        return;
    }
    (*env)->SetIntArrayRegion(env, arr, 0, n, img->px);
    (*env)->CallVoidMethod(env, img->bmp, method(env, img->bmp, "setPixels", "([IIIIIII)V"),
                           arr, 0, img->w, 0, 0, img->w, img->h);
    (*env)->DeleteLocalRef(env, arr);
}

static void release(Img *img, int n) {
    for (int i = 0; i < n; i++) {
        free(img[i].px);
        img[i].px = NULL;
    }
}

/* Loads n bitmaps that must share one size; returns 0 (holding nothing) otherwise. */
static int load_all(JNIEnv *env, Img *img, const jobject *bmp, int n) {
    for (int i = 0; i < n; i++) {
        img[i].px = NULL;
    }
    for (int i = 0; i < n; i++) {
        if (!load(env, bmp[i], &img[i]) || img[i].w != img[0].w || img[i].h != img[0].h) {
            release(img, n);
            return 0;
        }
    }
    return 1;
}

/* rgb's colour with mask pixel m's alpha; fully transparent where m is. */
static jint masked(jint rgb, jint m) {
    return ALPHA(m) == 0 ? 0 : (jint) ((m & 0xFF000000) | (rgb & 0xFFFFFF));
}

/* a * t + b * (255 - t), per channel at shift s, rounded. */
static int mix(jint a, jint b, int t, int s) {
    return (CH(a, s) * t + CH(b, s) * (255 - t) + 127) / 255;
}

static jint rgb_of(long long r, long long g, long long b, long long n) {
    return (jint) (((r + n / 2) / n) << 16 | ((g + n / 2) / n) << 8 | ((b + n / 2) / n));
}

/* One line of a box blur of radius r over n pixels spaced step apart, edges clamped. */
static void box_line(const jint *in, jint *out, int n, int step, int r) {
    long long s[3] = {0, 0, 0};
    long long d = 2LL * r + 1;
    for (int i = -r; i <= r; i++) {
        jint p = in[(i < 0 ? 0 : i >= n ? n - 1 : i) * step];
        s[0] += CH(p, 16); s[1] += CH(p, 8); s[2] += CH(p, 0);
    }
    for (int i = 0; i < n; i++) {
        out[i * step] = rgb_of(s[0], s[1], s[2], d);
        int lo = i - r < 0 ? 0 : i - r;
        int hi = i + r + 1 >= n ? n - 1 : i + r + 1;
        jint p = in[lo * step], q = in[hi * step];
        s[0] += CH(q, 16) - CH(p, 16);
        s[1] += CH(q, 8) - CH(p, 8);
        s[2] += CH(q, 0) - CH(p, 0);
    }
}

/*
 * Labels each pixel with its mosaic region and returns the number of regions. For SQUARE_CENTRE,
 * pick[l] is set to the centre pixel of region l.
 */
static int make_labels(int kind, int w, int h, int b, int *label, int *pick) {
    if (kind == HONEYCOMB) {
        /* Centres on a triangular lattice (odd rows shifted by half a cell); each pixel joins the
           nearest centre, which gives hexagonal cells. */
        int dy = b * 866 / 1000 < 1 ? 1 : b * 866 / 1000;
        int cols = w / b + 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int best = -1;
                long long bd = 0;
                for (int r = y / dy; r <= y / dy + 1; r++) {
                    int off = (r & 1) * (b / 2);
                    int c = (x - off + b / 2) / b;
                    long long ex = x - (c * b + off), ey = y - r * dy;
                    if (best < 0 || ex * ex + ey * ey < bd) {
                        bd = ex * ex + ey * ey;
                        best = r * cols + c;
                    }
                }
                label[y * w + x] = best;
            }
        }
        return (h / dy + 2) * cols;
    }
    int cols = (w + b - 1) / b;
    int rows = (h + b - 1) / b;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int bx = x / b, by = y / b;
            int l = by * cols + bx;
            if (kind == TRIANGLE) {
                /* Split along the block's top-left to bottom-right diagonal. */
                int bw = w - bx * b < b ? w - bx * b : b;
                int bh = h - by * b < b ? h - by * b : b;
                l = l * 2 + ((y - by * b) * bw > (x - bx * b) * bh);
            }
            label[y * w + x] = l;
        }
    }
    if (kind == SQUARE_CENTRE) {
        for (int by = 0; by < rows; by++) {
            for (int bx = 0; bx < cols; bx++) {
                int bw = w - bx * b < b ? w - bx * b : b;
                int bh = h - by * b < b ? h - by * b : b;
                pick[by * cols + bx] = (by * b + bh / 2) * w + bx * b + bw / 2;
            }
        }
    }
    return rows * cols * (kind == TRIANGLE ? 2 : 1);
}

/* Fills out with each region's colour (its average, or its pick pixel) and mask's alpha. */
static void fill_regions(Img *src, Img *mask, Img *out, const int *label, int n, const int *pick) {
    int count = src->w * src->h;
    jint *col = malloc(n * sizeof(jint));
    long long (*sum)[4] = pick ? NULL : calloc(n, sizeof *sum);
    if (col == NULL || (pick == NULL && sum == NULL)) {
        free(col);
        free(sum);
        return;
    }
    for (int l = 0; l < n && pick; l++) {
        col[l] = src->px[pick[l]];
    }
    if (sum) {
        for (int i = 0; i < count; i++) {
            long long *s = sum[label[i]];
            s[0] += CH(src->px[i], 16); s[1] += CH(src->px[i], 8); s[2] += CH(src->px[i], 0); s[3]++;
        }
        for (int l = 0; l < n; l++) {
            col[l] = sum[l][3] ? rgb_of(sum[l][0], sum[l][1], sum[l][2], sum[l][3]) : 0;
        }
    }
    for (int i = 0; i < count; i++) {
        out->px[i] = masked(col[label[i]], mask->px[i]);
    }
    free(col);
    free(sum);
}

static void mosaic(JNIEnv *env, jobject src, jobject mask, jobject out, int size, int kind) {
    Img img[3];
    jobject bmp[3] = {src, mask, out};
    if (!load_all(env, img, bmp, 3)) {
        return;
    }
    int w = img[0].w, h = img[0].h, b = size < 1 ? 1 : size;
    int *label = malloc((size_t) w * h * sizeof(int));
    int *pick = kind == SQUARE_CENTRE ? malloc(((w + b - 1) / b) * ((h + b - 1) / b) * sizeof(int)) : NULL;
    if (label != NULL && (kind != SQUARE_CENTRE || pick != NULL)) {
        int n = make_labels(kind, w, h, b, label, pick);
        fill_regions(&img[0], &img[1], &img[2], label, n, pick);
        store(env, &img[2]);
    }
    free(label);
    free(pick);
    release(img, 3);
}

JNIEXPORT void JNICALL FN(nativeLanraNo)(JNIEnv *env, jobject thiz, jobject src, jobject mask,
                                         jobject out, jint radius) {
    Img img[3];
    jobject bmp[3] = {src, mask, out};
    if (!load_all(env, img, bmp, 3)) {
        return;
    }
    int w = img[0].w, h = img[0].h, r = radius < 0 ? 0 : radius;
    jint *tmp = malloc((size_t) w * h * sizeof(jint));
    if (tmp != NULL) {
        /* Separable box blur: rows into tmp, then columns into out. */
        for (int y = 0; y < h; y++) {
            box_line(img[0].px + y * w, tmp + y * w, w, 1, r);
        }
        for (int x = 0; x < w; x++) {
            box_line(tmp + x, img[2].px + x, h, w, r);
        }
        for (int i = 0; i < w * h; i++) {
            img[2].px[i] = masked(img[2].px[i], img[1].px[i]);
        }
        store(env, &img[2]);
        free(tmp);
    }
    release(img, 3);
}

JNIEXPORT void JNICALL FN(nativePutBlurImg)(JNIEnv *env, jobject thiz, jobject src, jobject dst) {
    Img img[2];
    jobject bmp[2] = {src, dst};
    if (!load_all(env, img, bmp, 2)) {
        return;
    }
    for (int i = 0; i < img[0].w * img[0].h; i++) {
        if (ALPHA(img[0].px[i]) > 0) {
            img[1].px[i] = (jint) (0xFF000000 | (img[0].px[i] & 0xFFFFFF));
        }
    }
    store(env, &img[1]);
    release(img, 2);
}

JNIEXPORT void JNICALL FN(nativePutBlurImgAlpha)(JNIEnv *env, jobject thiz, jobject src, jobject dst) {
    Img img[2];
    jobject bmp[2] = {src, dst};
    if (!load_all(env, img, bmp, 2)) {
        return;
    }
    for (int i = 0; i < img[0].w * img[0].h; i++) {
        jint s = img[0].px[i], d = img[1].px[i];
        int a = ALPHA(s);
        if (a > 0) {
            img[1].px[i] = (jint) ((d & 0xFF000000) | mix(s, d, a, 16) << 16 | mix(s, d, a, 8) << 8
                                   | mix(s, d, a, 0));
        }
    }
    store(env, &img[1]);
    release(img, 2);
}

JNIEXPORT void JNICALL FN(nativePointMosaic)(JNIEnv *env, jobject thiz, jobject src, jobject mask,
                                             jobject out, jint block) {
    mosaic(env, src, mask, out, block, SQUARE);
}

JNIEXPORT void JNICALL FN(nativePointMosaic2)(JNIEnv *env, jobject thiz, jobject src, jobject mask,
                                              jobject out, jint block) {
    mosaic(env, src, mask, out, block, SQUARE_CENTRE);
}

JNIEXPORT void JNICALL FN(nativePointMosaicTriangle)(JNIEnv *env, jobject thiz, jobject src,
                                                     jobject mask, jobject out, jint block) {
    mosaic(env, src, mask, out, block, TRIANGLE);
}

JNIEXPORT void JNICALL FN(nativePointMosaicHoneycomb)(JNIEnv *env, jobject thiz, jobject src,
                                                      jobject mask, jobject out, jint cell) {
    mosaic(env, src, mask, out, cell, HONEYCOMB);
}

JNIEXPORT void JNICALL FN(nativePointEraser)(JNIEnv *env, jobject thiz, jobject base, jobject mask,
                                             jobject original) {
    Img img[3];
    jobject bmp[3] = {base, mask, original};
    if (!load_all(env, img, bmp, 3)) {
        return;
    }
    for (int i = 0; i < img[0].w * img[0].h; i++) {
        jint b = img[0].px[i], o = img[2].px[i];
        int a = ALPHA(img[1].px[i]);
        if (a > 0) {
            img[0].px[i] = (jint) ((unsigned int) mix(o, b, a, 24) << 24 | mix(o, b, a, 16) << 16
                                   | mix(o, b, a, 8) << 8 | mix(o, b, a, 0));
        }
    }
    store(env, &img[0]);
    release(img, 3);
}
