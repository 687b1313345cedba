/* Stand-in for the native game's libnative-lib.so: the five callbacks that PopKartsActivity
 * declares native. Each prints one line through Java's System.out (a native printf would
 * corrupt a surefire fork's channel), e.g. "onLoginComplete true true 5F3A...". */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BOOL(b) ((b) ? "true" : "false")
#define CALLBACK(name) JNICALL Java_com_alvemex_pkfoodfighters_PopKartsActivity_##name

/* Prints head, followed by text ("null" for a null string) when withText is set. */
static void say(JNIEnv *env, const char *head, jstring text, int withText)
{
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : "null";
    char *line = malloc(strlen(head) + strlen(chars) + 2);
    sprintf(line, withText ? "%s %s" : "%s", head, chars);
    if (text)
        (*env)->ReleaseStringUTFChars(env, text, chars);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
    free(line);
}

JNIEXPORT void CALLBACK(onLoginComplete)(JNIEnv *env, jobject self, jboolean success, jboolean newlyCreated, jstring playfabId)
{
    char head[64];
    snprintf(head, sizeof head, "onLoginComplete %s %s", BOOL(success), BOOL(newlyCreated));
    say(env, head, playfabId, 1);
}

JNIEXPORT void CALLBACK(onGetSkusComplete)(JNIEnv *env, jobject self, jboolean success, jstring json)
{
    say(env, success ? "onGetSkusComplete true" : "onGetSkusComplete false", json, 1);
}

JNIEXPORT void CALLBACK(onPurchaseComplete)(JNIEnv *env, jobject self, jboolean success)
{
    say(env, success ? "onPurchaseComplete true" : "onPurchaseComplete false", NULL, 0);
}

JNIEXPORT void CALLBACK(onRewardVideoResult)(JNIEnv *env, jobject self, jboolean success, jstring resultJson)
{
    say(env, success ? "onRewardVideoResult true" : "onRewardVideoResult false", resultJson, 1);
}

JNIEXPORT void CALLBACK(onRewardVideoLoaded)(JNIEnv *env, jobject self, jint adType)
{
    char head[48];
    snprintf(head, sizeof head, "onRewardVideoLoaded %d", (int) adType);
    say(env, head, NULL, 0);
}
