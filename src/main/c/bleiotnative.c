/*
 * Stands in for the native library "bleiotnative" that BleIotDevice loads (EncryptBle,
 * DecryptBle, addNum). This is the project's own cipher, not the device maker's: a keyed XOR
 * keystream in counter mode over 8-byte blocks.
 *
 * Key: the 16 bytes BleIotProtocol.BleEncrypt / BleIotDevice.BleDecrypt build (apart key, iot id,
 * random, 4 filler bytes), read as four little-endian 32-bit words. Block n (bytes 8n..8n+7) is
 * XORed with 8 keystream bytes made by mixing the key words with n over 16 rounds, so encrypting
 * and decrypting are the same operation and the length is kept.
 *
 * Built by the Maven build (antrun "android-resources") with the machine's gcc into
 * ${project.build.directory}/native/libbleiotnative.so.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define BLOCK 8

static void keystream(const uint32_t k[4], uint32_t n, uint8_t out[BLOCK])
{
    uint32_t a = k[0] ^ n;
    uint32_t b = k[1] ^ ~n;
    uint32_t sum = 0;
    int r;
    for (r = 0; r < 16; r++) {
        sum += 0x9E3779B9u;
        a += (((b << 4) ^ (b >> 5)) + b) ^ (sum + k[sum & 3]);
        b += (((a << 4) ^ (a >> 5)) + a) ^ (sum + k[(sum >> 11) & 3]);
    }
    for (r = 0; r < 4; r++) {
        out[r] = (uint8_t) (a >> (8 * r));
        out[4 + r] = (uint8_t) (b >> (8 * r));
    }
}

static jbyteArray transform(JNIEnv *env, jbyteArray msg, jbyteArray key)
{
    uint8_t kb[16];
    uint32_t k[4];
    uint8_t ks[BLOCK];
    jsize len, klen, i;
    jbyte *data;
    jbyteArray result;

    if (msg == NULL || key == NULL)
        return NULL;
    memset(kb, 0, sizeof(kb));
    klen = (*env)->GetArrayLength(env, key);
    (*env)->GetByteArrayRegion(env, key, 0, klen < 16 ? klen : 16, (jbyte *) kb);
    for (i = 0; i < 4; i++)
        k[i] = (uint32_t) kb[4 * i] | ((uint32_t) kb[4 * i + 1] << 8)
               | ((uint32_t) kb[4 * i + 2] << 16) | ((uint32_t) kb[4 * i + 3] << 24);

    len = (*env)->GetArrayLength(env, msg);
    result = (*env)->NewByteArray(env, len);
    if (result == NULL)
        return NULL;
    data = (*env)->GetByteArrayElements(env, msg, NULL);
    if (data == NULL)
        return NULL;
    for (i = 0; i < len; i++) {
        if (i % BLOCK == 0)
            keystream(k, (uint32_t) (i / BLOCK), ks);
        data[i] ^= (jbyte) ks[i % BLOCK];
    }
    (*env)->SetByteArrayRegion(env, result, 0, len, data);
    (*env)->ReleaseByteArrayElements(env, msg, data, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_lannomex_bluetooth_blehomelibrary_IotBleDevice_BleIotDevice_EncryptBle(JNIEnv *env, jclass cls,
                                                                               jbyteArray msg, jbyteArray key)
{
    return transform(env, msg, key);
}

JNIEXPORT jbyteArray JNICALL
Java_com_lannomex_bluetooth_blehomelibrary_IotBleDevice_BleIotDevice_DecryptBle(JNIEnv *env, jclass cls,
                                                                               jbyteArray msg, jbyteArray key)
{
    return transform(env, msg, key);
}

/* The cipher works on whole 8-byte blocks: sumlen rounded up to the next multiple of 8, the
 * padded length BleIotProtocol.BleEncrypt and BleIotDevice.BleDecrypt compute by hand. */
JNIEXPORT jint JNICALL
Java_com_lannomex_bluetooth_blehomelibrary_IotBleDevice_BleIotDevice_addNum(JNIEnv *env, jclass cls, jint sumlen)
{
    return (sumlen + BLOCK - 1) / BLOCK * BLOCK;
}
