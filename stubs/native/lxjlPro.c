/*
 * Stand-in for the vendor's native camera SDK "lxjlPro" and for the WiFi thermal camera behind it,
 * neither of which can be had. It backs the native methods of com.briviLio.lxjlPro: the link comes
 * up at once, the "camera" sends 384x288 NV21 frames with a moving pattern about every 40 ms,
 * Capture writes the latest frame as a JPEG (libjpeg), DataForward is a loopback, and recordings
 * are written in the MP4-shaped format that the README describes (read back by lgAVPlayer.c).
 */
#include <jni.h>
#include <jpeglib.h>
#include <pthread.h>
#include <setjmp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define CAM_W 384
#define CAM_H 288
#define FRAME_SIZE (CAM_W * CAM_H * 3 / 2)
#define FRAME_MS 40

typedef struct {
    JavaVM *vm;
    jobject thiz;
    jclass frameCls;
    jmethodID cntCbk, streamCbk, captureCbk, srlCbk, frameCtor;
    jfieldID fType, fNum, fPts, fW, fH, fRate, fBuf;
    int linked;
    /* stream thread */
    pthread_t thread;
    int playing;
    volatile int stop;
    /* latest frame, under frameLock */
    pthread_mutex_t frameLock;
    unsigned char frame[FRAME_SIZE];
    int haveFrame;
    /* recording, under recLock */
    pthread_mutex_t recLock;
    FILE *rec;
    int recState, recMode, recW, recH, recFrames;
    int64_t firstPts, lastPts;
} Ctx;

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void sleep_ms(int ms) {
    struct timespec ts = {ms / 1000, (long)(ms % 1000) * 1000000};
    nanosleep(&ts, NULL);
}

static void put32(FILE *f, uint32_t v) {
    unsigned char b[4] = {v >> 24, v >> 16, v >> 8, v};
    fwrite(b, 1, 4, f);
}

static void put64(FILE *f, uint64_t v) {
    put32(f, (uint32_t)(v >> 32));
    put32(f, (uint32_t)v);
}

static void put_zeros(FILE *f, int n) {
    while (n-- > 0) fputc(0, f);
}

static void put_matrix(FILE *f) {
    static const uint32_t m[9] = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
    for (int i = 0; i < 9; i++) put32(f, m[i]);
}

/* One mdat record: u32 length, u32 kind, u64 pts, payload. Caller holds recLock. */
static void put_record(Ctx *c, int kind, int64_t pts, const void *buf, uint32_t len) {
    put32(c->rec, len);
    put32(c->rec, (uint32_t)kind);
    put64(c->rec, (uint64_t)pts);
    fwrite(buf, 1, len, c->rec);
    if (kind == 1) {
        if (c->recFrames++ == 0) c->firstPts = pts;
        c->lastPts = pts;
    }
}

static int64_t rec_duration(Ctx *c) {
    return c->recFrames >= 2 ? c->lastPts - c->firstPts : 0;
}

/* Opens the file and writes ftyp and the mdat header. Caller holds recLock. */
static int rec_open(Ctx *c, JNIEnv *env, jstring jpath) {
    if (c->rec || !jpath) return -1;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    c->rec = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!c->rec) return -2;
    put32(c->rec, 20);
    fwrite("ftypisom", 1, 8, c->rec);
    put32(c->rec, 0x200);
    fwrite("isom", 1, 4, c->rec);
    put32(c->rec, 0); /* mdat size, patched at stop */
    fwrite("mdat", 1, 4, c->rec);
    c->recFrames = 0;
    c->recW = CAM_W;
    c->recH = CAM_H;
    return 0;
}

/* Patches the mdat size, writes moov (mvhd, trak/tkhd) and closes. Caller holds recLock. */
static int rec_close(Ctx *c) {
    if (!c->rec) return -1;
    FILE *f = c->rec;
    uint32_t dur = (uint32_t)rec_duration(c);
    long end = ftell(f);
    fseek(f, 20, SEEK_SET);
    put32(f, (uint32_t)(end - 20));
    fseek(f, end, SEEK_SET);
    put32(f, 8 + 108 + 8 + 92);
    fwrite("moov", 1, 4, f);
    put32(f, 108);
    fwrite("mvhd", 1, 4, f);
    put32(f, 0); /* version, flags */
    put32(f, 0);
    put32(f, 0);
    put32(f, 1000);
    put32(f, dur);
    put32(f, 0x00010000);
    fputc(1, f); fputc(0, f); /* volume 0x0100 */
    put_zeros(f, 10);
    put_matrix(f);
    put_zeros(f, 24);
    put32(f, 2);
    put32(f, 8 + 92);
    fwrite("trak", 1, 4, f);
    put32(f, 92);
    fwrite("tkhd", 1, 4, f);
    put32(f, 3); /* version 0, flags 3 */
    put32(f, 0);
    put32(f, 0);
    put32(f, 1);
    put32(f, 0);
    put32(f, dur);
    put_zeros(f, 8 + 8); /* reserved, layer, alternate_group, volume, reserved */
    put_matrix(f);
    put32(f, (uint32_t)c->recW << 16);
    put32(f, (uint32_t)c->recH << 16);
    int rst = fclose(f) == 0 ? 0 : -2;
    c->rec = NULL;
    c->recState = 0;
    return rst;
}

/* The camera's picture: a gradient that moves with the frame number, chroma varied too. */
static void make_frame(unsigned char *p, int n) {
    for (int y = 0; y < CAM_H; y++)
        for (int x = 0; x < CAM_W; x++)
            p[y * CAM_W + x] = (unsigned char)((x + y / 2 + 4 * n) & 255);
    unsigned char *vu = p + CAM_W * CAM_H;
    for (int y = 0; y < CAM_H / 2; y++)
        for (int x = 0; x < CAM_W / 2; x++) {
            vu[y * CAM_W + 2 * x] = (unsigned char)((96 + x / 2 + 3 * n) & 255);     /* V */
            vu[y * CAM_W + 2 * x + 1] = (unsigned char)((160 - y / 2 + 2 * n) & 255); /* U */
        }
}

static void *stream_thread(void *arg) {
    Ctx *c = arg;
    JNIEnv *env;
    if ((*c->vm)->AttachCurrentThread(c->vm, (void **)&env, NULL) != JNI_OK) return NULL;
    unsigned char *buf = malloc(FRAME_SIZE);
    int64_t start = now_ms(), next = start;
    for (int n = 1; buf && !c->stop; n++) {
        int64_t pts = now_ms();
        make_frame(buf, n);
        pthread_mutex_lock(&c->frameLock);
        memcpy(c->frame, buf, FRAME_SIZE);
        c->haveFrame = 1;
        pthread_mutex_unlock(&c->frameLock);

        pthread_mutex_lock(&c->recLock);
        if (c->rec && c->recState == 2 && c->recMode == 0) put_record(c, 1, pts, buf, FRAME_SIZE);
        pthread_mutex_unlock(&c->recLock);

        jobject info = (*env)->NewObject(env, c->frameCls, c->frameCtor);
        jbyteArray arr = (*env)->NewByteArray(env, FRAME_SIZE);
        if (info && arr) {
            (*env)->SetByteArrayRegion(env, arr, 0, FRAME_SIZE, (const jbyte *)buf);
            (*env)->SetIntField(env, info, c->fType, 2);
            (*env)->SetIntField(env, info, c->fNum, n);
            (*env)->SetLongField(env, info, c->fPts, pts - start);
            (*env)->SetIntField(env, info, c->fW, CAM_W);
            (*env)->SetIntField(env, info, c->fH, CAM_H);
            (*env)->SetIntField(env, info, c->fRate, 1000 / FRAME_MS);
            (*env)->SetObjectField(env, info, c->fBuf, arr);
            (*env)->CallVoidMethod(env, c->thiz, c->streamCbk, info);
        }
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
        (*env)->DeleteLocalRef(env, arr);
        (*env)->DeleteLocalRef(env, info);

        next += FRAME_MS;
        while (!c->stop && now_ms() < next) sleep_ms(5);
    }
    free(buf);
    (*c->vm)->DetachCurrentThread(c->vm);
    return NULL;
}

static void stream_stop(Ctx *c) {
    if (!c->playing) return;
    c->stop = 1;
    pthread_join(c->thread, NULL);
    c->playing = 0;
}

JNIEXPORT jlong JNICALL Java_com_briviLio_lxjlPro_ntvCreate(JNIEnv *env, jobject thiz, jstring name) {
    Ctx *c = calloc(1, sizeof(Ctx));
    if (!c) return 0;
    jclass cls = (*env)->FindClass(env, "com/briviLio/lxjlPro");
    jclass fcls = (*env)->FindClass(env, "com/briviLio/lxjlPro$lgFrameInFo");
    if (!cls || !fcls) {
        free(c);
        return 0;
    }
    (*env)->GetJavaVM(env, &c->vm);
    c->thiz = (*env)->NewGlobalRef(env, thiz);
    c->frameCls = (*env)->NewGlobalRef(env, fcls);
    c->cntCbk = (*env)->GetMethodID(env, cls, "lgCntStateCbk", "(I)V");
    c->streamCbk = (*env)->GetMethodID(env, cls, "lgStreamCbk", "(Lcom/briviLio/lxjlPro$lgFrameInFo;)V");
    c->captureCbk = (*env)->GetMethodID(env, cls, "lgCaptureCbk", "(ILjava/lang/String;)V");
    c->srlCbk = (*env)->GetMethodID(env, cls, "lgSrlDataCbk", "([B)V");
    c->frameCtor = (*env)->GetMethodID(env, fcls, "<init>", "()V");
    c->fType = (*env)->GetFieldID(env, fcls, "FrameType", "I");
    c->fNum = (*env)->GetFieldID(env, fcls, "FrameNum", "I");
    c->fPts = (*env)->GetFieldID(env, fcls, "Pts", "J");
    c->fW = (*env)->GetFieldID(env, fcls, "W", "I");
    c->fH = (*env)->GetFieldID(env, fcls, "H", "I");
    c->fRate = (*env)->GetFieldID(env, fcls, "FrameRate", "I");
    c->fBuf = (*env)->GetFieldID(env, fcls, "FrameBuf", "[B");
    pthread_mutex_init(&c->frameLock, NULL);
    pthread_mutex_init(&c->recLock, NULL);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, fcls);
    return (jlong)(intptr_t)c;
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxjlPro_ntvDestroy(JNIEnv *env, jobject thiz, jlong ctx) {
    Ctx *c = (Ctx *)(intptr_t)ctx;
    if (!c) return -1;
    stream_stop(c);
    pthread_mutex_lock(&c->recLock);
    rec_close(c);
    pthread_mutex_unlock(&c->recLock);
    (*env)->DeleteGlobalRef(env, c->thiz);
    (*env)->DeleteGlobalRef(env, c->frameCls);
    pthread_mutex_destroy(&c->frameLock);
    pthread_mutex_destroy(&c->recLock);
    free(c);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxjlPro_ntvConnectInt(JNIEnv *env, jobject thiz, jlong ctx, jint linkType) {
    Ctx *c = (Ctx *)(intptr_t)ctx;
    if (!c) return -1;
    c->linked = 1;
    (*env)->CallVoidMethod(env, c->thiz, c->cntCbk, 2);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxjlPro_ntvDisConnect(JNIEnv *env, jobject thiz, jlong ctx) {
    Ctx *c = (Ctx *)(intptr_t)ctx;
    if (!c) return -1;
    stream_stop(c);
    c->linked = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxjlPro_ntvStPlay(JNIEnv *env, jobject thiz, jlong ctx, jint dataType) {
    Ctx *c = (Ctx *)(intptr_t)ctx;
    if (!c || !c->linked) return -1;
    stream_stop(c);
    c->stop = 0;
    if (pthread_create(&c->thread, NULL, stream_thread, c) != 0) return -2;
    c->playing = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxjlPro_ntvStStop(JNIEnv *env, jobject thiz, jlong ctx) {
    Ctx *c = (Ctx *)(intptr_t)ctx;
    if (!c) return -1;
    stream_stop(c);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxjlPro_ntvDataForward(JNIEnv *env, jobject thiz, jlong ctx, jbyteArray data) {
    Ctx *c = (Ctx *)(intptr_t)ctx;
    if (!c || !data) return -1;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyteArray echo = (*env)->NewByteArray(env, len);
    jbyte *src = (*env)->GetByteArrayElements(env, data, NULL);
    (*env)->SetByteArrayRegion(env, echo, 0, len, src);
    (*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
    (*env)->CallVoidMethod(env, c->thiz, c->srlCbk, echo);
    (*env)->DeleteLocalRef(env, echo);
    return 0;
}

struct jpeg_err {
    struct jpeg_error_mgr pub;
    jmp_buf jump;
};

static void jpeg_fail(j_common_ptr cinfo) {
    longjmp(((struct jpeg_err *)cinfo->err)->jump, 1);
}

/* Writes an NV21 frame as a JPEG: rows of (Y, Cb=U, Cr=V) with the chroma of each 2x2 block. */
static int write_jpeg(FILE *f, const unsigned char *nv21) {
    struct jpeg_compress_struct cinfo;
    struct jpeg_err err;
    static unsigned char row[CAM_W * 3];
    cinfo.err = jpeg_std_error(&err.pub);
    err.pub.error_exit = jpeg_fail;
    if (setjmp(err.jump)) {
        jpeg_destroy_compress(&cinfo);
        return -4;
    }
    jpeg_create_compress(&cinfo);
    jpeg_stdio_dest(&cinfo, f);
    cinfo.image_width = CAM_W;
    cinfo.image_height = CAM_H;
    cinfo.input_components = 3;
    cinfo.in_color_space = JCS_YCbCr;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, 90, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    const unsigned char *vu = nv21 + CAM_W * CAM_H;
    while (cinfo.next_scanline < CAM_H) {
        int y = cinfo.next_scanline;
        for (int x = 0; x < CAM_W; x++) {
            const unsigned char *p = vu + (y / 2) * CAM_W + (x & ~1);
            row[3 * x] = nv21[y * CAM_W + x];
            row[3 * x + 1] = p[1];
            row[3 * x + 2] = p[0];
        }
        JSAMPROW r = row;
        jpeg_write_scanlines(&cinfo, &r, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxjlPro_ntvCapture(JNIEnv *env, jobject thiz, jlong ctx, jint addLogo0, jint align1, jstring jpath) {
    Ctx *c = (Ctx *)(intptr_t)ctx;
    if (!c || !jpath) return -1;
    static unsigned char frame[FRAME_SIZE];
    static pthread_mutex_t captureLock = PTHREAD_MUTEX_INITIALIZER;
    int rst;
    pthread_mutex_lock(&captureLock);
    pthread_mutex_lock(&c->frameLock);
    rst = c->haveFrame ? 0 : -2;
    if (!rst) memcpy(frame, c->frame, FRAME_SIZE);
    pthread_mutex_unlock(&c->frameLock);
    if (!rst) {
        const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
        FILE *f = fopen(path, "wb");
        (*env)->ReleaseStringUTFChars(env, jpath, path);
        rst = f ? write_jpeg(f, frame) : -3;
        if (f && fclose(f) != 0 && !rst) rst = -4;
    }
    pthread_mutex_unlock(&captureLock);
    (*env)->CallVoidMethod(env, c->thiz, c->captureCbk, rst, jpath);
    return rst;
}

enum { REC_MODE, REC_STATE, REC_TIMES };

/* Reads the recording's mode, state or ms recorded so far (0 when idle) under recLock. */
static int64_t rec_query(jlong ctx, int what) {
    Ctx *c = (Ctx *)(intptr_t)ctx;
    if (!c) return what == REC_TIMES ? 0 : -1;
    pthread_mutex_lock(&c->recLock);
    int64_t v = what == REC_MODE ? c->recMode : what == REC_STATE ? c->recState : c->rec ? rec_duration(c) : 0;
    pthread_mutex_unlock(&c->recLock);
    return v;
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxjlPro_ntvRecModel(JNIEnv *env, jobject thiz, jlong ctx) {
    return (jint)rec_query(ctx, REC_MODE);
}

JNIEXPORT jlong JNICALL Java_com_briviLio_lxjlPro_ntvRecTimes(JNIEnv *env, jobject thiz, jlong ctx) {
    return rec_query(ctx, REC_TIMES);
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxjlPro_ntvRecState(JNIEnv *env, jobject thiz, jlong ctx) {
    return (jint)rec_query(ctx, REC_STATE);
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxjlPro_ntvRecStop(JNIEnv *env, jobject thiz, jlong ctx) {
    Ctx *c = (Ctx *)(intptr_t)ctx;
    if (!c) return -1;
    pthread_mutex_lock(&c->recLock);
    int rst = rec_close(c);
    pthread_mutex_unlock(&c->recLock);
    return rst;
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxjlPro_ntvRecStart(JNIEnv *env, jobject thiz, jlong ctx, jboolean play, jstring path) {
    Ctx *c = (Ctx *)(intptr_t)ctx;
    if (!c) return -1;
    pthread_mutex_lock(&c->recLock);
    int rst = rec_open(c, env, path);
    if (!rst) {
        c->recMode = 0;
        c->recState = 2;
    }
    pthread_mutex_unlock(&c->recLock);
    return rst;
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxjlPro_ntvSlRecStart(JNIEnv *env, jobject thiz, jlong ctx, jint slice0file1, jint totalTimes, jboolean play, jstring path, jint mode) {
    Ctx *c = (Ctx *)(intptr_t)ctx;
    if (!c) return -1;
    pthread_mutex_lock(&c->recLock);
    int rst = rec_open(c, env, path);
    if (!rst) c->recState = 1;
    pthread_mutex_unlock(&c->recLock);
    return rst;
}

/* Appends one record with the bytes of a Java array (none for null). Caller holds recLock. */
static void put_array(Ctx *c, JNIEnv *env, int kind, int64_t pts, jbyteArray arr) {
    jsize len = arr ? (*env)->GetArrayLength(env, arr) : 0;
    jbyte *b = arr ? (*env)->GetByteArrayElements(env, arr, NULL) : NULL;
    put_record(c, kind, pts, b, (uint32_t)len);
    if (b) (*env)->ReleaseByteArrayElements(env, arr, b, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxjlPro_ntvRecSpsPps(JNIEnv *env, jobject thiz, jlong ctx, jbyteArray sps, jbyteArray pps) {
    Ctx *c = (Ctx *)(intptr_t)ctx;
    if (!c) return -1;
    pthread_mutex_lock(&c->recLock);
    int rst = c->rec ? 0 : -1;
    if (!rst) {
        put_array(c, env, 7, 0, sps);
        put_array(c, env, 8, 0, pps);
        unsigned char s[9];
        if (sps && (*env)->GetArrayLength(env, sps) >= 9) {
            (*env)->GetByteArrayRegion(env, sps, 0, 9, (jbyte *)s);
            if (s[4] == 0x67) {
                c->recW = s[5] << 8 | s[6];
                c->recH = s[7] << 8 | s[8];
            }
        }
        c->recState = 2;
        c->recMode = 1;
    }
    pthread_mutex_unlock(&c->recLock);
    return rst;
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxjlPro_ntvRecH264(JNIEnv *env, jobject thiz, jlong ctx, jbyteArray buf, jlong pts, jint type) {
    Ctx *c = (Ctx *)(intptr_t)ctx;
    if (!c || !buf) return -1;
    pthread_mutex_lock(&c->recLock);
    int rst = c->rec && c->recState == 2 && c->recMode == 1 ? 0 : -1;
    if (!rst) put_array(c, env, 1, pts, buf);
    pthread_mutex_unlock(&c->recLock);
    return rst;
}
