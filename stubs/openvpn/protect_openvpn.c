/*
 * Stand-in for the native OpenVPN engine (libprotect_openvpn) that NativeOpenVpn loads; the real
 * engine is not rebuilt. create gives a handle, socketPair the packet channel (a packet socket
 * pair), and run and stop hand the work to OpenVpnStandIn (stubs/openvpn), Kotlin code that drives
 * NativeOpenVpn's callbacks as a connected engine does and answers DNS on its end of the channel.
 */
#include <jni.h>
#include <sys/socket.h>

static jlong handles = 0;

static jclass standIn(JNIEnv *env) {
    jclass engine = (*env)->FindClass(env, "com/quarilia/protect/standin/OpenVpnStandIn");
    if (engine == NULL) (*env)->ExceptionClear(env);
    return engine;
}

JNIEXPORT jlong JNICALL Java_com_quarilia_protect_android_NativeOpenVpn_create(JNIEnv *env, jobject self) {
    return __sync_add_and_fetch(&handles, 1);
}

JNIEXPORT jint JNICALL Java_com_quarilia_protect_android_NativeOpenVpn_run(JNIEnv *env, jobject self, jlong handle, jstring profile) {
    jclass engine = standIn(env);
    if (engine == NULL) return 3;
    jmethodID run = (*env)->GetStaticMethodID(env, engine, "run", "(Ljava/lang/Object;JLjava/lang/String;)I");
    return (*env)->CallStaticIntMethod(env, engine, run, self, handle, profile);
}

JNIEXPORT void JNICALL Java_com_quarilia_protect_android_NativeOpenVpn_stop(JNIEnv *env, jobject self, jlong handle) {
    jclass engine = standIn(env);
    if (engine == NULL) return;
    (*env)->CallStaticVoidMethod(env, engine, (*env)->GetStaticMethodID(env, engine, "stop", "(J)V"), handle);
}

JNIEXPORT void JNICALL Java_com_quarilia_protect_android_NativeOpenVpn_destroy(JNIEnv *env, jobject self, jlong handle) {
}

JNIEXPORT jintArray JNICALL Java_com_quarilia_protect_android_NativeOpenVpn_socketPair(JNIEnv *env, jobject self) {
    int fds[2];
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, fds) != 0) return NULL;
    jintArray pair = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, pair, 0, 2, fds);
    return pair;
}
