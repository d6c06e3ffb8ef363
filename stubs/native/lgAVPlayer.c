/*
 * Stand-in for the vendor's native player library "lgAVPlayer", which can't be had. It backs the
 * native methods of com.ixviVan.lgAVPlayer: it plays the MP4-shaped recordings of the README (as
 * written by lxjlPro.c), sending each frame unit paced by its pts, and converts NV21 to ARGB ints.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum { ST_NIL, ST_ERROR, ST_OPEN, ST_START, ST_PAUSE, ST_STOP };
#define MAX_SLEEP_MS 20

typedef struct {
    long off;     /* payload offset in the file */
    uint32_t len;
    int64_t pts;  /* relative to the first unit */
} Unit;

typedef struct {
    JavaVM *vm;
    jobject thiz;
    jmethodID streamCbk, stateCbk;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int state;
    /* the open file and its units */
    FILE *file;
    Unit *units;
    int count;
    int64_t firstPts, dur, cur;
    int w, h;
    /* play thread, under lock */
    pthread_t thread;
    int running, stop, paused, next, rebase;
} Player;

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void sleep_ms(int64_t ms) {
    struct timespec ts = {0, (long)ms * 1000000};
    nanosleep(&ts, NULL);
}

static uint32_t be32(const unsigned char *b) {
    return (uint32_t)b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3];
}

/* Reads a box header at off: size and type. Returns 0 at the end or on a bad size. */
static int box_at(FILE *f, long off, long end, uint32_t *size, char type[5]) {
    unsigned char h[8];
    if (off + 8 > end || fseek(f, off, SEEK_SET) || fread(h, 1, 8, f) != 8) return 0;
    *size = be32(h);
    memcpy(type, h + 4, 4);
    type[4] = 0;
    return *size >= 8 && off + *size <= end;
}

/* Finds the box of the given type among the boxes in [off, end); returns its offset or -1. */
static long find_box(FILE *f, long off, long end, const char *want, uint32_t *size) {
    char type[5];
    while (box_at(f, off, end, size, type)) {
        if (!strcmp(type, want)) return off;
        off += *size;
    }
    return -1;
}

static int read_u32(FILE *f, long off, uint32_t *v) {
    unsigned char b[4];
    if (fseek(f, off, SEEK_SET) || fread(b, 1, 4, f) != 4) return -1;
    *v = be32(b);
    return 0;
}

/* Opens path and reads its units, duration and size into p; 0 when it has the README's shape. */
static int load(Player *p, const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long end = ftell(f);
    uint32_t fsize, msize, vsize, hsize, ksize, tsize, dur, w = 0, h = 0;
    char type[5];
    long mdat = find_box(f, 0, end, "mdat", &msize);
    long moov = find_box(f, 0, end, "moov", &vsize);
    long mvhd = moov < 0 ? -1 : find_box(f, moov + 8, moov + vsize, "mvhd", &hsize);
    if (!box_at(f, 0, end, &fsize, type) || strcmp(type, "ftyp") || mdat < 0 || mvhd < 0 ||
        hsize < 28 || read_u32(f, mvhd + 24, &dur)) {
        fclose(f);
        return -1;
    }
    long trak = find_box(f, moov + 8, moov + vsize, "trak", &ksize);
    long tkhd = trak < 0 ? -1 : find_box(f, trak + 8, trak + ksize, "tkhd", &tsize);
    if (tkhd >= 0 && tsize >= 92) {
        read_u32(f, tkhd + 84, &w);
        read_u32(f, tkhd + 88, &h);
    }
    int cap = 64, n = 0;
    Unit *u = malloc(cap * sizeof(Unit));
    unsigned char r[16];
    for (long off = mdat + 8; u && off + 16 <= mdat + msize; off += 16 + be32(r)) {
        if (fseek(f, off, SEEK_SET) || fread(r, 1, 16, f) != 16 || off + 16 + be32(r) > mdat + msize) break;
        if (be32(r + 4) != 1) continue;
        if (n == cap) {
            Unit *m = realloc(u, (cap *= 2) * sizeof(Unit));
            if (!m) break;
            u = m;
        }
        u[n].off = off + 16;
        u[n].len = be32(r);
        u[n].pts = (int64_t)((uint64_t)be32(r + 8) << 32 | be32(r + 12));
        n++;
    }
    if (!u) {
        fclose(f);
        return -1;
    }
    p->firstPts = n ? u[0].pts : 0;
    for (int i = 0; i < n; i++) u[i].pts -= p->firstPts;
    p->file = f;
    p->units = u;
    p->count = n;
    p->dur = dur;
    p->w = w >> 16;
    p->h = h >> 16;
    p->cur = 0;
    return 0;
}

static void report(Player *p, JNIEnv *env, int state) {
    (*env)->CallVoidMethod(env, p->thiz, p->stateCbk, (jlong)(intptr_t)p, state);
}

static void *play_thread(void *arg) {
    Player *p = arg;
    JNIEnv *env;
    if ((*p->vm)->AttachCurrentThread(p->vm, (void **)&env, NULL) != JNI_OK) return NULL;
    int64_t base = now_ms();
    pthread_mutex_lock(&p->lock);
    for (;;) {
        while (p->paused && !p->stop) {
            pthread_cond_wait(&p->cond, &p->lock);
            p->rebase = 1;
        }
        if (p->stop || p->next >= p->count) break;
        Unit u = p->units[p->next];
        if (p->rebase) {
            base = now_ms() - u.pts;
            p->rebase = 0;
        }
        int64_t wait = base + u.pts - now_ms();
        if (wait > 0) {
            pthread_mutex_unlock(&p->lock);
            sleep_ms(wait < MAX_SLEEP_MS ? wait : MAX_SLEEP_MS);
            pthread_mutex_lock(&p->lock);
            continue;
        }
        p->next++;
        p->cur = u.pts;
        pthread_mutex_unlock(&p->lock);
        jbyteArray arr = (*env)->NewByteArray(env, (jsize)u.len);
        jbyte *b = arr ? (*env)->GetByteArrayElements(env, arr, NULL) : NULL;
        int ok = b && !fseek(p->file, u.off, SEEK_SET) && fread(b, 1, u.len, p->file) == u.len;
        if (b) (*env)->ReleaseByteArrayElements(env, arr, b, 0);
        if (ok) {
            int64_t pts = u.pts + p->firstPts;
            (*env)->CallVoidMethod(env, p->thiz, p->streamCbk, (jlong)(intptr_t)p, arr, 1,
                                   (jint)(pts >> 32), (jint)pts);
        }
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
        (*env)->DeleteLocalRef(env, arr);
        pthread_mutex_lock(&p->lock);
    }
    int ended = !p->stop;
    if (ended) p->state = ST_STOP;
    pthread_mutex_unlock(&p->lock);
    if (ended) report(p, env, ST_STOP);
    (*p->vm)->DetachCurrentThread(p->vm);
    return NULL;
}

/* Ends the play thread and closes the file; reports Stop unless the play had already ended. */
static void stop_play(Player *p, JNIEnv *env) {
    pthread_mutex_lock(&p->lock);
    int running = p->running;
    p->stop = 1;
    pthread_cond_broadcast(&p->cond);
    pthread_mutex_unlock(&p->lock);
    if (!running) return;
    pthread_join(p->thread, NULL);
    p->running = 0;
    fclose(p->file);
    free(p->units);
    p->file = NULL;
    p->units = NULL;
    if (p->state != ST_STOP) {
        p->state = ST_STOP;
        report(p, env, ST_STOP);
    }
}

JNIEXPORT jlong JNICALL Java_com_ixviVan_lgAVPlayer_ntvPlayInit(JNIEnv *env, jobject thiz, jstring sig) {
    jclass cls = (*env)->FindClass(env, "com/ixviVan/lgAVPlayer");
    Player *p = cls ? calloc(1, sizeof(Player)) : NULL;
    if (!p) return 0;
    (*env)->GetJavaVM(env, &p->vm);
    p->thiz = (*env)->NewGlobalRef(env, thiz);
    p->streamCbk = (*env)->GetMethodID(env, cls, "lgCallbacAVPlayerStream", "(J[BIII)V");
    p->stateCbk = (*env)->GetMethodID(env, cls, "lgCallbacAVPlayerSate", "(JI)V");
    pthread_mutex_init(&p->lock, NULL);
    pthread_cond_init(&p->cond, NULL);
    (*env)->DeleteLocalRef(env, cls);
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL Java_com_ixviVan_lgAVPlayer_ntvPlayRelease(JNIEnv *env, jobject thiz, jlong ctx) {
    Player *p = (Player *)(intptr_t)ctx;
    if (!p) return;
    stop_play(p, env);
    (*env)->DeleteGlobalRef(env, p->thiz);
    pthread_mutex_destroy(&p->lock);
    pthread_cond_destroy(&p->cond);
    free(p);
}

JNIEXPORT jint JNICALL Java_com_ixviVan_lgAVPlayer_ntvPlayState(JNIEnv *env, jobject thiz, jlong ctx) {
    Player *p = (Player *)(intptr_t)ctx;
    if (!p) return ST_NIL;
    pthread_mutex_lock(&p->lock);
    int state = p->state;
    pthread_mutex_unlock(&p->lock);
    return state;
}

JNIEXPORT void JNICALL Java_com_ixviVan_lgAVPlayer_ntvStopPlay(JNIEnv *env, jobject thiz, jlong ctx) {
    Player *p = (Player *)(intptr_t)ctx;
    if (p) stop_play(p, env);
}

JNIEXPORT jint JNICALL Java_com_ixviVan_lgAVPlayer_ntvStartPlay(JNIEnv *env, jobject thiz, jlong ctx, jint type, jstring url) {
    Player *p = (Player *)(intptr_t)ctx;
    if (!p) return -1;
    stop_play(p, env);
    int rst = -1;
    if (url) {
        const char *path = (*env)->GetStringUTFChars(env, url, NULL);
        rst = load(p, path);
        (*env)->ReleaseStringUTFChars(env, url, path);
    }
    if (rst) {
        p->state = ST_ERROR;
        report(p, env, ST_ERROR);
        return rst;
    }
    p->state = ST_OPEN;
    report(p, env, ST_OPEN);
    p->state = ST_START;
    report(p, env, ST_START);
    p->stop = p->paused = p->next = p->rebase = 0;
    if (pthread_create(&p->thread, NULL, play_thread, p)) {
        fclose(p->file);
        free(p->units);
        p->state = ST_ERROR;
        report(p, env, ST_ERROR);
        return -2;
    }
    p->running = 1;
    return 0;
}

/* Moves between Start and Pause (the play thread waits while paused) and reports the new state. */
static void pause_move(Player *p, JNIEnv *env, int from, int to) {
    pthread_mutex_lock(&p->lock);
    int move = p->state == from;
    if (move) {
        p->paused = to == ST_PAUSE;
        p->state = to;
        pthread_cond_broadcast(&p->cond);
    }
    pthread_mutex_unlock(&p->lock);
    if (move) report(p, env, to);
}

JNIEXPORT void JNICALL Java_com_ixviVan_lgAVPlayer_ntvPausePlay(JNIEnv *env, jobject thiz, jlong ctx) {
    Player *p = (Player *)(intptr_t)ctx;
    if (p) pause_move(p, env, ST_START, ST_PAUSE);
}

JNIEXPORT void JNICALL Java_com_ixviVan_lgAVPlayer_ntvContinuePlay(JNIEnv *env, jobject thiz, jlong ctx) {
    Player *p = (Player *)(intptr_t)ctx;
    if (p) pause_move(p, env, ST_PAUSE, ST_START);
}

JNIEXPORT void JNICALL Java_com_ixviVan_lgAVPlayer_ntvSeekTimeMs(JNIEnv *env, jobject thiz, jlong ctx, jdouble ms) {
    Player *p = (Player *)(intptr_t)ctx;
    if (!p) return;
    pthread_mutex_lock(&p->lock);
    if (p->units) {
        int i = 0;
        while (i < p->count && p->units[i].pts < ms) i++;
        p->next = i;
        p->cur = i < p->count ? p->units[i].pts : p->dur;
        p->rebase = 1;
    }
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jint JNICALL Java_com_ixviVan_lgAVPlayer_ntvGetWidth(JNIEnv *env, jobject thiz, jlong ctx) {
    Player *p = (Player *)(intptr_t)ctx;
    return p ? p->w : 0;
}

JNIEXPORT jint JNICALL Java_com_ixviVan_lgAVPlayer_ntvGetHeight(JNIEnv *env, jobject thiz, jlong ctx) {
    Player *p = (Player *)(intptr_t)ctx;
    return p ? p->h : 0;
}

JNIEXPORT jlong JNICALL Java_com_ixviVan_lgAVPlayer_ntvGetCurTimeMs(JNIEnv *env, jobject thiz, jlong ctx) {
    Player *p = (Player *)(intptr_t)ctx;
    if (!p) return 0;
    pthread_mutex_lock(&p->lock);
    int64_t cur = p->cur;
    pthread_mutex_unlock(&p->lock);
    return cur;
}

JNIEXPORT jlong JNICALL Java_com_ixviVan_lgAVPlayer_ntvGetDurTimeMs(JNIEnv *env, jobject thiz, jlong ctx) {
    Player *p = (Player *)(intptr_t)ctx;
    return p ? p->dur : 0;
}

static int clamp255(int v) {
    return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* NV21 (Y plane, then interleaved V,U at half resolution) to 0xAARRGGBB, BT.601 full range. */
JNIEXPORT jintArray JNICALL Java_com_ixviVan_lgAVPlayer_ntvYuv420ToArbg32(JNIEnv *env, jobject thiz, jbyteArray yuv, jint w, jint h) {
    if (!yuv || w < 1 || h < 1) return NULL;
    int stride = (w + 1) & ~1; /* bytes per chroma row */
    int64_t need = (int64_t)w * h + (int64_t)stride * ((h + 1) / 2);
    if ((*env)->GetArrayLength(env, yuv) < need) return NULL;
    jintArray out = (*env)->NewIntArray(env, w * h);
    jint *px = out ? malloc(sizeof(jint) * w * h) : NULL;
    if (!px) return NULL;
    unsigned char *src = (unsigned char *)(*env)->GetByteArrayElements(env, yuv, NULL);
    const unsigned char *vu = src + w * h;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int Y = src[y * w + x];
            const unsigned char *c = vu + (y / 2) * stride + (x & ~1);
            int V = c[0] - 128, U = c[1] - 128;
            int r = clamp255(Y + ((359 * V) >> 8));
            int g = clamp255(Y - ((88 * U + 183 * V) >> 8));
            int b = clamp255(Y + ((454 * U) >> 8));
            px[y * w + x] = (jint)(0xFF000000u | r << 16 | g << 8 | b);
        }
    (*env)->ReleaseByteArrayElements(env, yuv, (jbyte *)src, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, out, 0, w * h, px);
    free(px);
    return out;
}
