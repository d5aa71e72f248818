/*
 * Stand-in for the native OpenVPN engine (libprotect_openvpn) that NativeOpenVpn loads. The real
 * engine is not rebuilt here: create reports that no engine is available, so the app takes its own
 * "VPN engine unavailable" path and keeps DNS on the fallback resolver. The other entry points do
 * nothing.
 */
#include <jni.h>

JNIEXPORT jlong JNICALL Java_com_quarilia_protect_android_NativeOpenVpn_create(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quarilia_protect_android_NativeOpenVpn_run(JNIEnv *env, jobject self, jlong handle, jstring profile) {
    return 3;
}

JNIEXPORT void JNICALL Java_com_quarilia_protect_android_NativeOpenVpn_stop(JNIEnv *env, jobject self, jlong handle) {
}

JNIEXPORT void JNICALL Java_com_quarilia_protect_android_NativeOpenVpn_destroy(JNIEnv *env, jobject self, jlong handle) {
}

JNIEXPORT jintArray JNICALL Java_com_quarilia_protect_android_NativeOpenVpn_socketPair(JNIEnv *env, jobject self) {
    return NULL;
}
