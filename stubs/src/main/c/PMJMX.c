/*
 * Plain stand-in for the host's native library PMJMX, which nobody serves: NativeLogger's
 * WlTraceMsg and WlErrorMsg write each message to standard error.
 */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, const char *kind, jstring message)
{
	const char *text;

	if (message == NULL) {
		fprintf(stderr, "PMJMX %s: null\n", kind);
		return;
	}
	text = (*env)->GetStringUTFChars(env, message, NULL);
	if (text == NULL) {
		return;
	}
	fprintf(stderr, "PMJMX %s: %s\n", kind, text);
	fflush(stderr);
	(*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT void JNICALL Java_com_zentera_pmm_jmxpm_NativeLogger_WlTraceMsg(JNIEnv *env, jobject self, jstring message)
{
	print(env, "trace", message);
}

JNIEXPORT void JNICALL Java_com_zentera_pmm_jmxpm_NativeLogger_WlErrorMsg(JNIEnv *env, jobject self, jstring message)
{
	print(env, "error", message);
}
