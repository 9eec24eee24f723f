/*
 * Stand-in for the maker's native library behind LocalBluetoothCore.Decrypt, which decrypts the
 * vendor-issued config string. That library can't be had, and the decryption is a licence check,
 * so this stand-in decrypts nothing: it refuses every string by throwing a SecurityException,
 * and initialize takes its own failure path. It is built as lib.so, the file that
 * System.loadLibrary("") looks for.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL Java_com_bridator_LocalBluetoothCore_Decrypt(JNIEnv *env, jobject self, jbyteArray key)
{
    jclass refused = (*env)->FindClass(env, "java/lang/SecurityException");
    if (refused != NULL) {
        (*env)->ThrowNew(env, refused, "the config string is refused");
    }
    return NULL;
}
