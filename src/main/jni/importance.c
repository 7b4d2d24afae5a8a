/*
 * The app's native library "importance": the keys that App and alipay.Keys ask for.
 * The real keys are not part of this repository; with none given, each answer is "".
 */
#include <jni.h>

static jstring empty(JNIEnv *env) {
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_ralvatix_chat_App_getCode(JNIEnv *env, jobject app) {
	return empty(env);
}

JNIEXPORT jstring JNICALL Java_com_ralvatix_chat_App_getAVODPassword(JNIEnv *env, jobject app) {
	return empty(env);
}

JNIEXPORT jstring JNICALL Java_com_ralvatix_chat_App_getPassword(JNIEnv *env, jobject app) {
	return empty(env);
}

JNIEXPORT jstring JNICALL Java_com_ralvatix_alipay_Keys_getAliPayPublic(JNIEnv *env, jclass keys) {
	return empty(env);
}
