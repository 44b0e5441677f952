/*
 * Stand-in for the product's native library JavaAgentNative64.dll, which is not to be had here.
 * It only reports, on standard error, that the guarded program removed the security manager.
 * The Maven build compiles it into target/native/JavaAgentNative64.dll.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_milanix_sentinel_SentinelAgent_notifyExploit(JNIEnv *env, jobject obj)
{
    fprintf(stderr, "JavaAgentNative stand-in: the security manager was removed\n");
    fflush(stderr);
}
