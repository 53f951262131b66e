/*
 * libYoMemoryJni: the native methods of com.melvario.yomemory.ndk.Cutil.
 *
 * getPublicKey gives no key: the key that checks a downloaded book's signature is the
 * publisher's and is not held here, so installing a downloaded book reports its "no key" error.
 */
#include <jni.h>

/* The app's name, as shown to the user and handed to other apps. */
static const char APP_NAME[] = "游记忆";
/* The app's folder name under external storage; caches are built below it. */
static const char WORK_DIR[] = "yomemory";
/* Author gids: the system author (built-in books) and the local, not signed-in author. */
static const jlong SYSTEM_AUTHOR_GID = 1;
static const jlong LOCAL_AUTHOR_GID = 2;

JNIEXPORT jstring JNICALL
Java_com_melvario_yomemory_ndk_Cutil_getAppName(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    return (*env)->NewStringUTF(env, APP_NAME);
}

JNIEXPORT jstring JNICALL
Java_com_melvario_yomemory_ndk_Cutil_getPublicKey(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_melvario_yomemory_ndk_Cutil_getWorkDir(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    return (*env)->NewStringUTF(env, WORK_DIR);
}

JNIEXPORT jlong JNICALL
Java_com_melvario_yomemory_ndk_Cutil_getSystemAuthorGid(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    return SYSTEM_AUTHOR_GID;
}

JNIEXPORT jlong JNICALL
Java_com_melvario_yomemory_ndk_Cutil_getLocalAuthorGid(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    return LOCAL_AUTHOR_GID;
}
