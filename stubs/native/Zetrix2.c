/*
 * Stand-in for the native game, libZetrix2 (not rebuilt here). It exports the native methods that
 * the Java side declares; each keeps its last arguments in the System property Zetrix2.<method>,
 * separated by one space (a byte[] as its UTF-8 text, a call without arguments as "called"), so
 * that a run can read what reached the game. Nothing is printed: stdout belongs to the test runner.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void keep(JNIEnv *env, const char *method, const char *value)
{
	char key[128];
	snprintf(key, sizeof key, "Zetrix2.%s", method);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty",
		"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	(*env)->CallStaticObjectMethod(env, system, set, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, value));
}

/* Appends " text" (or "text" at the start) to buf. */
static void append(char *buf, size_t size, const char *text)
{
	size_t used = strlen(buf);
	snprintf(buf + used, size - used, used ? " %s" : "%s", text);
}

static void appendLong(char *buf, size_t size, jlong value)
{
	char text[32];
	snprintf(text, sizeof text, "%lld", (long long) value);
	append(buf, size, text);
}

static void appendString(JNIEnv *env, char *buf, size_t size, jstring value)
{
	const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	append(buf, size, text ? text : "null");
	if (text)
		(*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT void JNICALL Java_com_braberio_MyNativeActivity_loadCurrentPlayerLeaderboardResultCallbackFinished(JNIEnv *env,
	jclass cls, jlong callback, jlong rank, jlong rawScore, jstring displayRank, jstring displayScore,
	jstring holderDisplayName, jstring scoreTag)
{
	char buf[1024] = "";
	appendLong(buf, sizeof buf, callback);
	appendLong(buf, sizeof buf, rank);
	appendLong(buf, sizeof buf, rawScore);
	appendString(env, buf, sizeof buf, displayRank);
	appendString(env, buf, sizeof buf, displayScore);
	appendString(env, buf, sizeof buf, holderDisplayName);
	appendString(env, buf, sizeof buf, scoreTag);
	keep(env, "loadCurrentPlayerLeaderboardResultCallbackFinished", buf);
}

JNIEXPORT void JNICALL Java_com_braberio_MyNativeActivity_loadSnapshotCallbackFinished(JNIEnv *env, jclass cls,
	jlong callback, jstring data)
{
	char buf[4096] = "";
	appendLong(buf, sizeof buf, callback);
	appendString(env, buf, sizeof buf, data);
	keep(env, "loadSnapshotCallbackFinished", buf);
}

JNIEXPORT jboolean JNICALL Java_com_braberio_MyNativeActivity_downloadCancelled(JNIEnv *env, jclass cls, jlong callback)
{
	char buf[32] = "";
	appendLong(buf, sizeof buf, callback);
	keep(env, "downloadCancelled", buf);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_braberio_MyNativeActivity_downloadProgress(JNIEnv *env, jclass cls, jlong callback,
	jlong bytesRead, jlong totalLength)
{
	char buf[128] = "";
	appendLong(buf, sizeof buf, callback);
	appendLong(buf, sizeof buf, bytesRead);
	appendLong(buf, sizeof buf, totalLength);
	keep(env, "downloadProgress", buf);
}

JNIEXPORT void JNICALL Java_com_braberio_MyNativeActivity_downloadUrlFinished(JNIEnv *env, jclass cls, jlong callback,
	jbyteArray data)
{
	jsize length = data ? (*env)->GetArrayLength(env, data) : 0;
	char *buf = calloc(length + 32, 1);
	appendLong(buf, length + 32, callback);
	strcat(buf, " ");
	if (length)
		(*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) (buf + strlen(buf)));
	keep(env, "downloadUrlFinished", buf);
	free(buf);
}

JNIEXPORT jboolean JNICALL Java_com_braberio_MyNativeActivity_isAppInitialized(JNIEnv *env, jclass cls)
{
	keep(env, "isAppInitialized", "called");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_braberio_OnAudioFocus_audioFocusLost(JNIEnv *env, jclass cls)
{
	keep(env, "audioFocusLost", "called");
}

JNIEXPORT void JNICALL Java_com_braberio_OnAudioFocus_audioFocusGained(JNIEnv *env, jclass cls)
{
	keep(env, "audioFocusGained", "called");
}

JNIEXPORT void JNICALL Java_com_braberio_OnAudioFocus_audioFocusLostTransient(JNIEnv *env, jclass cls)
{
	keep(env, "audioFocusLostTransient", "called");
}

JNIEXPORT void JNICALL Java_com_braberio_OnAudioFocus_audioFocusLostCanDuck(JNIEnv *env, jclass cls)
{
	keep(env, "audioFocusLostCanDuck", "called");
}
