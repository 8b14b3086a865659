/* JNI library "encrypt" for com.android.blowfish.CryptUtil:
 * Blowfish in ECB mode with PKCS#5 padding over the text's UTF-8 bytes. */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <stdlib.h>
#include <openssl/blowfish.h>

static const char KEY[] = "ReporterCrashKey";

static void crypt_blocks(unsigned char *data, int len, int mode) {
    BF_KEY key;
    BF_set_key(&key, sizeof(KEY) - 1, (const unsigned char *) KEY);
    for (int i = 0; i + BF_BLOCK <= len; i += BF_BLOCK) {
        BF_ecb_encrypt(data + i, data + i, &key, mode);
    }
}

JNIEXPORT jbyteArray JNICALL
Java_com_android_blowfish_CryptUtil_encode(JNIEnv *env, jclass clazz, jobject ctx, jstring origin) {
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray text = (*env)->CallObjectMethod(env, origin, get_bytes, (*env)->NewStringUTF(env, "UTF-8"));
    if (text == NULL) return NULL;
    int len = (*env)->GetArrayLength(env, text);
    int pad = BF_BLOCK - len % BF_BLOCK;
    unsigned char *data = malloc(len + pad);
    (*env)->GetByteArrayRegion(env, text, 0, len, (jbyte *) data);
    for (int i = 0; i < pad; i++) data[len + i] = (unsigned char) pad;
    crypt_blocks(data, len + pad, BF_ENCRYPT);
    jbyteArray cipher = (*env)->NewByteArray(env, len + pad);
    (*env)->SetByteArrayRegion(env, cipher, 0, len + pad, (jbyte *) data);
    free(data);
    return cipher;
}

JNIEXPORT jstring JNICALL
Java_com_android_blowfish_CryptUtil_decode(JNIEnv *env, jclass clazz, jobject ctx, jbyteArray cipher, jint n) {
    if (n <= 0 || n % BF_BLOCK != 0 || n > (*env)->GetArrayLength(env, cipher)) return NULL;
    unsigned char *data = malloc(n);
    (*env)->GetByteArrayRegion(env, cipher, 0, n, (jbyte *) data);
    crypt_blocks(data, n, BF_DECRYPT);
    int pad = data[n - 1];
    if (pad < 1 || pad > BF_BLOCK) pad = 0;
    jbyteArray text = (*env)->NewByteArray(env, n - pad);
    (*env)->SetByteArrayRegion(env, text, 0, n - pad, (jbyte *) data);
    free(data);
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, string_class, init, text, (*env)->NewStringUTF(env, "UTF-8"));
}
