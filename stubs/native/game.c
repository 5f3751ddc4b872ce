/*
 * Stand-in for the native game library (libgame.so). It implements the native half of
 * IJavaInterface.msgCallback: every message the Java side sends to the game is printed and handed
 * to stubs.game.NativeGame, which records it.
 */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, jstring s, const char *end) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    printf("%s%s", c ? c : "null", end);
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_sh_galvadex_hgame_IJavaInterface_msgCallback(JNIEnv *env, jclass cls, jstring type,
        jstring m1, jstring m2, jstring m3, jstring m4) {
    printf("[game] ");
    print(env, type, " | "); print(env, m1, " | "); print(env, m2, " | "); print(env, m3, " | "); print(env, m4, "\n");
    fflush(stdout);
    jclass game = (*env)->FindClass(env, "stubs/game/NativeGame");
    if (!game) return;
    jmethodID record = (*env)->GetStaticMethodID(env, game, "record",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (record) (*env)->CallStaticVoidMethod(env, game, record, type, m1, m2, m3, m4);
}
