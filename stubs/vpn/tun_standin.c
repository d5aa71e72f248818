/*
 * Stand-in for the kernel's TUN device, for TunStandIn: a socket pair that keeps packet boundaries
 * (SOCK_SEQPACKET, one packet a read, as a TUN descriptor gives), and poll(2) on descriptors, which
 * the JVM under Robolectric doesn't offer.
 */
#include <jni.h>
#include <poll.h>
#include <stdlib.h>
#include <sys/socket.h>

JNIEXPORT jintArray JNICALL Java_com_quarilia_protect_standin_TunStandIn_socketPair(JNIEnv *env, jobject self) {
    int fds[2];
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, fds) != 0) return NULL;
    jintArray pair = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, pair, 0, 2, fds);
    return pair;
}

/* Polls fds for events; fills revents and returns poll's result. */
JNIEXPORT jint JNICALL Java_com_quarilia_protect_standin_TunStandIn_poll(JNIEnv *env, jobject self, jintArray fds, jshortArray events, jshortArray revents, jint timeout) {
    jsize count = (*env)->GetArrayLength(env, fds);
    struct pollfd *polls = calloc(count ? count : 1, sizeof(struct pollfd));
    jint *fd = (*env)->GetIntArrayElements(env, fds, NULL);
    jshort *wanted = (*env)->GetShortArrayElements(env, events, NULL);
    for (jsize i = 0; i < count; i++) {
        polls[i].fd = fd[i];
        polls[i].events = wanted[i];
    }
    int ready = poll(polls, count, timeout);
    jshort *got = (*env)->GetShortArrayElements(env, revents, NULL);
    for (jsize i = 0; i < count; i++) got[i] = polls[i].revents;
    (*env)->ReleaseShortArrayElements(env, revents, got, 0);
    (*env)->ReleaseShortArrayElements(env, events, wanted, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, fds, fd, JNI_ABORT);
    free(polls);
    return ready;
}
