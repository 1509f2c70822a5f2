/*
 * Stand-in for the vendor's native library face3d-native (card validation and 3D face scan).
 * It holds no model: it decides by plain rules on the pixels it reads through the Java Bitmap
 * methods getWidth, getHeight and getPixel.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define VERSION "face3d-standin-1.0"
#define MAX_CAPTURES 64

/* Utils.MESSAGE codes */
#define NO_FACE 0
#define FIT 1
#define TOO_FAR 2
#define TOO_NEAR 3

typedef struct {
    jmethodID width, height, pixel;
} bitmap_api;

static void bitmap_methods(JNIEnv *env, jobject bitmap, bitmap_api *api) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    api->width = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    api->height = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    api->pixel = (*env)->GetMethodID(env, cls, "getPixel", "(II)I");
    (*env)->DeleteLocalRef(env, cls);
}

static int luminance(jint argb) {
    return (299 * ((argb >> 16) & 0xff) + 587 * ((argb >> 8) & 0xff) + 114 * (argb & 0xff)) / 1000;
}

static int colour_distance(jint a, jint b) {
    return abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) + abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
            + abs((a & 0xff) - (b & 0xff));
}

/* ---------------------------------------------------------------- CardWrapper */

typedef struct {
    int validated;
} card_state;

JNIEXPORT jlong JNICALL
Java_ai_icenter_face3d_native_1lib_CardWrapper_init(JNIEnv *env, jclass cls, jobject context) {
    return (jlong) (intptr_t) calloc(1, sizeof(card_state));
}

/*
 * A card is accepted when the frame has ID-1 proportions (85.6 x 54 mm, about 1.586, either way
 * up, within 0.12) and contrast: the luminance of a grid of samples spreads with a standard
 * deviation of at least 16.
 */
JNIEXPORT jboolean JNICALL
Java_ai_icenter_face3d_native_1lib_CardWrapper_validate(JNIEnv *env, jclass cls, jlong handle,
                                                        jint orientation, jobject bitmap) {
    card_state *state = (card_state *) (intptr_t) handle;
    bitmap_api api;
    int w, h, x, y, step, n = 0;
    double aspect, sum = 0, sum2 = 0, mean;
    if (state == NULL || bitmap == NULL) return JNI_FALSE;
    bitmap_methods(env, bitmap, &api);
    w = (*env)->CallIntMethod(env, bitmap, api.width);
    h = (*env)->CallIntMethod(env, bitmap, api.height);
    if (w <= 0 || h <= 0) return JNI_FALSE;
    aspect = w > h ? (double) w / h : (double) h / w;
    if (aspect < 85.6 / 54.0 - 0.12 || aspect > 85.6 / 54.0 + 0.12) return JNI_FALSE;
    step = (w > h ? w : h) / 64;
    if (step < 1) step = 1;
    for (y = step / 2; y < h; y += step) {
        for (x = step / 2; x < w; x += step) {
            int l = luminance((*env)->CallIntMethod(env, bitmap, api.pixel, x, y));
            if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
            sum += l;
            sum2 += (double) l * l;
            n++;
        }
    }
    mean = sum / n;
    if (sum2 / n - mean * mean < 16.0 * 16.0) return JNI_FALSE;
    state->validated++;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_ai_icenter_face3d_native_1lib_CardWrapper_deInit(JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
}

/* ---------------------------------------------------------------- Face3DWrapper */

typedef struct {
    int frames;
    float fraction, cx, cy;               /* last frame: face area share, centre (0..1) */
    int captures;
    float capture[MAX_CAPTURES][3];       /* per capture: fraction, cx, cy */
} face_state;

JNIEXPORT jlong JNICALL
Java_ai_icenter_face3d_native_1lib_Face3DWrapper_init(JNIEnv *env, jclass cls, jobject context,
                                                      jobject config) {
    return (jlong) (intptr_t) calloc(1, sizeof(face_state));
}

/*
 * The face is every sampled pixel whose colour differs from the top-left corner's by more than
 * 48 (sum over R, G, B). None: NO_FACE; under 10% of the frame: TOO_FAR; over 60%: TOO_NEAR;
 * otherwise FIT.
 */
JNIEXPORT jint JNICALL
Java_ai_icenter_face3d_native_1lib_Face3DWrapper_process(JNIEnv *env, jclass cls, jlong handle,
                                                         jobject bitmap) {
    face_state *state = (face_state *) (intptr_t) handle;
    bitmap_api api;
    int w, h, x, y, step, n = 0, hits = 0;
    double sx = 0, sy = 0;
    jint background;
    if (state == NULL || bitmap == NULL) return NO_FACE;
    bitmap_methods(env, bitmap, &api);
    w = (*env)->CallIntMethod(env, bitmap, api.width);
    h = (*env)->CallIntMethod(env, bitmap, api.height);
    if (w <= 0 || h <= 0) return NO_FACE;
    background = (*env)->CallIntMethod(env, bitmap, api.pixel, 0, 0);
    if ((*env)->ExceptionCheck(env)) return NO_FACE;
    step = (w > h ? w : h) / 100;
    if (step < 1) step = 1;
    for (y = step / 2; y < h; y += step) {
        for (x = step / 2; x < w; x += step) {
            jint argb = (*env)->CallIntMethod(env, bitmap, api.pixel, x, y);
            if ((*env)->ExceptionCheck(env)) return NO_FACE;
            if (colour_distance(argb, background) > 48) {
                hits++;
                sx += x;
                sy += y;
            }
            n++;
        }
    }
    state->frames++;
    state->fraction = (float) hits / n;
    state->cx = hits ? (float) (sx / hits / w) : 0.5f;
    state->cy = hits ? (float) (sy / hits / h) : 0.5f;
    if (hits == 0) return NO_FACE;
    if (state->fraction < 0.10f) return TOO_FAR;
    if (state->fraction > 0.60f) return TOO_NEAR;
    return FIT;
}

JNIEXPORT void JNICALL
Java_ai_icenter_face3d_native_1lib_Face3DWrapper_notifyCapture(JNIEnv *env, jclass cls, jlong handle) {
    face_state *state = (face_state *) (intptr_t) handle;
    if (state == NULL || state->captures == MAX_CAPTURES) return;
    state->capture[state->captures][0] = state->fraction;
    state->capture[state->captures][1] = state->cx;
    state->capture[state->captures][2] = state->cy;
    state->captures++;
}

/* The scan: frames seen, then per capture the face's area share and centre x, y. */
JNIEXPORT jfloatArray JNICALL
Java_ai_icenter_face3d_native_1lib_Face3DWrapper_get3DScan(JNIEnv *env, jclass cls, jlong handle) {
    face_state *state = (face_state *) (intptr_t) handle;
    int captures = state ? state->captures : 0;
    jfloatArray scan = (*env)->NewFloatArray(env, 1 + 3 * captures);
    jfloat frames = state ? (jfloat) state->frames : 0;
    (*env)->SetFloatArrayRegion(env, scan, 0, 1, &frames);
    if (captures) (*env)->SetFloatArrayRegion(env, scan, 1, 3 * captures, &state->capture[0][0]);
    return scan;
}

JNIEXPORT void JNICALL
Java_ai_icenter_face3d_native_1lib_Face3DWrapper_deInit(JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
}

/* ---------------------------------------------------------------- Utils */

JNIEXPORT jstring JNICALL
Java_ai_icenter_face3d_native_1lib_Utils_getVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, VERSION);
}
