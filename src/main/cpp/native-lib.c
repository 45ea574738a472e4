/* native-lib: HomeActivity's JNI library, built for the JVM that hosts the app. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_renritor_taipeidentalevent_HomeActivity_stringFromJNI(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "Hello from C");
}
