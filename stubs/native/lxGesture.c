/*
 * Stand-in for the vendor's native gesture detector "lxGesture", which can't be had. The library
 * checks its licence (the signature key from the manifest meta-data LXLIB_SIGKEY) before it makes
 * a context. That check stays in force and no key is made for it, so creation always refuses:
 * there is never a context, and detection finds nothing.
 */
#include <jni.h>
#include <stdio.h>

static jclass listCls;
static jmethodID listCtor;

JNIEXPORT jlong JNICALL Java_com_ixviVan_lxGesture_ntvCreate(JNIEnv *env, jobject thiz, jstring bin1, jstring param1,
                                                             jstring bin2, jstring param2, jstring sig) {
    fprintf(stderr, "lxGesture: signature key %s, licence refused: no detector context\n",
            sig ? "not valid" : "missing");
    return 0;
}

JNIEXPORT void JNICALL Java_com_ixviVan_lxGesture_ntvDestroy(JNIEnv *env, jobject thiz, jlong ctx) {
}

JNIEXPORT jboolean JNICALL Java_com_ixviVan_lxGesture_IsMarks(JNIEnv *env, jobject thiz, jlong ctx) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ixviVan_lxGesture_setIsMarks(JNIEnv *env, jobject thiz, jlong ctx, jboolean is) {
}

/* With no context nothing is detected: an empty java.util.ArrayList. */
static jobject empty_list(JNIEnv *env) {
    if (!listCls) {
        jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
        if (!cls) return NULL;
        listCtor = (*env)->GetMethodID(env, cls, "<init>", "()V");
        listCls = (*env)->NewGlobalRef(env, cls);
        (*env)->DeleteLocalRef(env, cls);
    }
    return (*env)->NewObject(env, listCls, listCtor);
}

JNIEXPORT jobject JNICALL Java_com_ixviVan_lxGesture_ntvDetectYuv420P(JNIEnv *env, jobject thiz, jlong ctx, jbyteArray yuv,
                                                                      jint w, jint h) {
    return empty_list(env);
}

JNIEXPORT jobject JNICALL Java_com_ixviVan_lxGesture_ntvDetectRgba(JNIEnv *env, jobject thiz, jlong ctx, jintArray rgba,
                                                                   jint w, jint h) {
    return empty_list(env);
}
