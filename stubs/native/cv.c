/*
 * Stand-in for the vendor's native library innovation-cv (face detection, pose and the secure
 * image step behind Core.activate). It holds no model: it decides by plain rules on the pixels it
 * reads through the Java Bitmap methods getWidth, getHeight and getPixel.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define VERSION "innovation-cv-standin-1.0"

typedef struct {
    int tolerance;   /* colour distance (sum over R, G, B) beyond which a pixel is foreground */
} detector;

JNIEXPORT jstring JNICALL
Java_com_telviren_innovation_ai_cv_Common_getVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, VERSION);
}

/* Slot 0 holds the detector; slots 4 and 5 are left for the original bitmap's size. */
JNIEXPORT jboolean JNICALL
Java_com_telviren_innovation_ai_cv_FaceDetection_openModelDetect(JNIEnv *env, jclass cls,
                                                                 jobject assets, jlongArray handles) {
    detector *d = malloc(sizeof(detector));
    jlong slot;
    if (d == NULL) return JNI_FALSE;
    d->tolerance = 48;
    slot = (jlong) (intptr_t) d;
    (*env)->SetLongArrayRegion(env, handles, 0, 1, &slot);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_telviren_innovation_ai_cv_FaceDetection_closeModelDetect(JNIEnv *env, jclass cls,
                                                                  jlongArray handles) {
    jlong slot;
    (*env)->GetLongArrayRegion(env, handles, 0, 1, &slot);
    free((void *) (intptr_t) slot);
    slot = 0;
    (*env)->SetLongArrayRegion(env, handles, 0, 1, &slot);
}

static int colour_distance(jint a, jint b) {
    return abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) + abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
            + abs((a & 0xff) - (b & 0xff));
}

/*
 * The face is the foreground of the letterboxed 128x128 image: the pixels of the drawn area whose
 * colour differs from that area's top-left pixel. Under threshold of the drawn area counts as no
 * face. One box is written back in the original bitmap's coordinates: left, top, right, bottom,
 * then six landmarks (eyes, nose, mouth corners, chin). The eyes, mouth and chin sit at fixed
 * proportions of the box; the nose sits at the foreground's centroid, so a lopsided area reads as
 * a turned head.
 */
JNIEXPORT jboolean JNICALL
Java_com_telviren_innovation_ai_cv_FaceDetection_predictModelDetect(JNIEnv *env, jclass cls,
                                                                    jobject bitmap, jlongArray handles,
                                                                    jfloat threshold, jfloatArray bbox) {
    jlong slots[6];
    detector *d;
    jclass bcls;
    jmethodID pixel;
    int oW, oH, nW, nH, rL, rT, rR, rB, x0, y0, x1, y1, x, y;
    int minX = 128, minY = 128, maxX = -1, maxY = -1, hits = 0;
    float scale, sx, sy, left, top, right, bottom, bw, bh;
    double cx = 0, cy = 0;
    jint background;
    jfloat out[17] = {0};

    (*env)->GetLongArrayRegion(env, handles, 0, 6, slots);
    d = (detector *) (intptr_t) slots[0];
    if (d == NULL) return JNI_FALSE;
    oW = slots[4] > 0 ? (int) slots[4] : 128;
    oH = slots[5] > 0 ? (int) slots[5] : 128;
    /* the same letterbox as FaceDetection.detectFace */
    scale = oW > oH ? (float) oW / 128 : (float) oH / 128;
    nW = (int) (oW / scale);
    nH = (int) (oH / scale);
    rL = (128 - nW) / 2;
    rT = (128 - nH) / 2;
    rR = (128 + nW) / 2;
    rB = (128 + nH) / 2;
    x0 = rL > 0 ? rL : 0;
    y0 = rT > 0 ? rT : 0;
    x1 = rR < 128 ? rR : 128;
    y1 = rB < 128 ? rB : 128;

    bcls = (*env)->GetObjectClass(env, bitmap);
    pixel = (*env)->GetMethodID(env, bcls, "getPixel", "(II)I");
    (*env)->DeleteLocalRef(env, bcls);
    background = (*env)->CallIntMethod(env, bitmap, pixel, x0, y0);
    if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
    for (y = y0; y < y1; y++) {
        for (x = x0; x < x1; x++) {
            jint argb = (*env)->CallIntMethod(env, bitmap, pixel, x, y);
            if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
            if (colour_distance(argb, background) > d->tolerance) {
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
                cx += x + 0.5;
                cy += y + 0.5;
                hits++;
            }
        }
    }
    if (hits == 0 || hits < threshold * (x1 - x0) * (y1 - y0)) {
        (*env)->SetFloatArrayRegion(env, bbox, 0, 1, out);
        return JNI_TRUE;
    }
    sx = (float) oW / (rR - rL);
    sy = (float) oH / (rB - rT);
    left = (minX - rL) * sx;
    top = (minY - rT) * sy;
    right = (maxX + 1 - rL) * sx - 1;
    bottom = (maxY + 1 - rT) * sy - 1;
    bw = right - left;
    bh = bottom - top;
    out[0] = 1;
    out[1] = left;
    out[2] = top;
    out[3] = right;
    out[4] = bottom;
    out[5] = left + 0.30f * bw;  out[6] = top + 0.30f * bh;    /* left eye */
    out[7] = left + 0.70f * bw;  out[8] = top + 0.30f * bh;    /* right eye */
    out[9] = (float) (cx / hits - rL) * sx;                     /* nose */
    out[10] = (float) (cy / hits - rT) * sy;
    out[11] = left + 0.35f * bw; out[12] = top + 0.70f * bh;   /* mouth, left corner */
    out[13] = left + 0.65f * bw; out[14] = top + 0.70f * bh;   /* mouth, right corner */
    out[15] = left + 0.50f * bw; out[16] = top + 0.95f * bh;   /* chin */
    (*env)->SetFloatArrayRegion(env, bbox, 0, 17, out);
    return JNI_TRUE;
}

/*
 * Nose against the eyes' midpoint, measured in eye distances: more than 0.2 to the left or right
 * is TURN_LEFT / TURN_RIGHT. Nose height between the eye line (0) and the mouth line (1): under
 * 0.3 is TURN_UP, over 0.7 TURN_DOWN. Otherwise STRAIGHT; eyes not side by side or a mouth not
 * below them is INVALID.
 */
JNIEXPORT jstring JNICALL
Java_com_telviren_innovation_ai_cv_FaceDetection_getFaceAction(JNIEnv *env, jclass cls, jfloatArray box) {
    jfloat b[16];
    float eyeX, eyeY, mouthY, across, down;
    const char *action = "STRAIGHT";
    if (box == NULL || (*env)->GetArrayLength(env, box) < 16) return (*env)->NewStringUTF(env, "INVALID");
    (*env)->GetFloatArrayRegion(env, box, 0, 16, b);
    eyeX = (b[4] + b[6]) / 2;
    eyeY = (b[5] + b[7]) / 2;
    mouthY = (b[11] + b[13]) / 2;
    if (b[6] - b[4] <= 0 || mouthY - eyeY <= 0) return (*env)->NewStringUTF(env, "INVALID");
    across = (b[8] - eyeX) / (b[6] - b[4]);
    down = (b[9] - eyeY) / (mouthY - eyeY);
    if (across < -0.2f) action = "TURN_LEFT";
    else if (across > 0.2f) action = "TURN_RIGHT";
    else if (down < 0.3f) action = "TURN_UP";
    else if (down > 0.7f) action = "TURN_DOWN";
    return (*env)->NewStringUTF(env, action);
}

/*
 * Input: width, height, then the ARGB pixels. Key 0: the token, FNV-1a 64 over every int of the
 * input (4 bytes each, high byte first) in 16 hex digits. Key 1: the pixels, in the same layout.
 */
JNIEXPORT jobject JNICALL
Java_com_telviren_innovation_ai_cv_Core_activate(JNIEnv *env, jclass cls, jintArray input) {
    jclass mapClass, intClass;
    jmethodID mapInit, put, valueOf;
    jobject map;
    jintArray pixels;
    jint *in;
    jsize n, i;
    uint64_t hash = 14695981039346656037ULL;
    char token[17];
    int k;

    if (input == NULL) return NULL;
    n = (*env)->GetArrayLength(env, input);
    in = (*env)->GetIntArrayElements(env, input, NULL);
    for (i = 0; i < n; i++) {
        for (k = 24; k >= 0; k -= 8) {
            hash ^= ((uint32_t) in[i] >> k) & 0xff;
            hash *= 1099511628211ULL;
        }
    }
    pixels = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, pixels, 0, n, in);
    (*env)->ReleaseIntArrayElements(env, input, in, JNI_ABORT);
    snprintf(token, sizeof token, "%016llx", (unsigned long long) hash);

    mapClass = (*env)->FindClass(env, "java/util/HashMap");
    intClass = (*env)->FindClass(env, "java/lang/Integer");
    mapInit = (*env)->GetMethodID(env, mapClass, "<init>", "()V");
    put = (*env)->GetMethodID(env, mapClass, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    valueOf = (*env)->GetStaticMethodID(env, intClass, "valueOf", "(I)Ljava/lang/Integer;");
    map = (*env)->NewObject(env, mapClass, mapInit);
    (*env)->CallObjectMethod(env, map, put, (*env)->CallStaticObjectMethod(env, intClass, valueOf, 0),
                             (*env)->NewStringUTF(env, token));
    (*env)->CallObjectMethod(env, map, put, (*env)->CallStaticObjectMethod(env, intClass, valueOf, 1), pixels);
    return map;
}
