/*
 * Stand-in for the contactless card reader and its native library libClscrflJNI.so, which these
 * machines lack. It simulates one reader on USB interface 0 with one Mifare Classic 1K card lying
 * in its field, and answers the native methods that ru.ixleria.clscrfl.Clscrfl calls.
 *
 * Results: 0 for success; for failure the negated internal error code (below), which
 * jniGetLastInternalError returns afterwards. ERR_NOT_OPEN is the exception: with no interface
 * open no reader is reached, so the internal error is 0 after it.
 * jniGetState bits: bit 0 radio on, bit 1 card selected, bit 2 a sector authenticated.
 * Card: 16 sectors of 4 blocks of 16 bytes. Block 0 of sector 0 starts with the UID; block 3 of
 * each sector is its trailer, key A in bytes 0-5 and key B in bytes 10-15.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { ERR_NOT_OPEN = 1, ERR_NO_INTERFACE, ERR_RADIO_OFF, ERR_NO_CARD, ERR_BAD_ARGUMENT,
       ERR_AUTH_FAILED, ERR_NOT_AUTHENTICATED };
enum { KEY_A = 0x60, KEY_B = 0x61 };

static const jbyte READER_VERSION[] = {0x01, 0x02};
static const jbyte READER_SERIAL[] = {0x12, 0x34, 0x56, 0x78};
static const jbyte CARD_UID[] = {0x4A, 0x1B, 0x2C, 0x3D};
static const jbyte CARD_ATQ[] = {0x04, 0x00};
static const jbyte CARD_SAK = 0x08;
static const jbyte TRAILER_ACCESS_BITS[] = {(jbyte) 0xFF, 0x07, (jbyte) 0x80, 0x69};

typedef struct {
    int opened, radio, selected;
    int authSector; /* -1 while no sector is authenticated */
    int lastError;
    jbyte keys[16][2][6]; /* reader records: key A and key B */
    jbyte card[16][4][16];
} Reader;

#define READER ((Reader *) (intptr_t) refReader)

static jboolean verbose = JNI_FALSE;

static int fail(Reader *r, const char *call, int code) {
    r->lastError = code == ERR_NOT_OPEN ? 0 : code;
    if (verbose) {
        fprintf(stderr, "ClscrflJNI: %s failed, error %d\n", call, code);
    }
    return -code;
}

static int needOpen(Reader *r, const char *call) {
    return r->opened ? 0 : fail(r, call, ERR_NOT_OPEN);
}

/* The card leaves the selected state, and its authentication is dropped. */
static void idle(Reader *r) {
    r->selected = 0;
    r->authSector = -1;
}

/* Copies a Java array of exactly length bytes; 0 for null or another length. */
static int copyBytes(JNIEnv *env, jbyteArray array, jbyte *out, int length) {
    if (array == NULL || (*env)->GetArrayLength(env, array) != length) return 0;
    (*env)->GetByteArrayRegion(env, array, 0, length, out);
    return 1;
}

/* A new Clscrfl inner holder class, with res and the internal error it left in its error fields. */
static jobject holder(JNIEnv *env, jobject thiz, Reader *r, const char *name, int res) {
    char className[64];
    snprintf(className, sizeof className, "ru/ixleria/clscrfl/Clscrfl$%s", name);
    jclass cls = (*env)->FindClass(env, className);
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Lru/ixleria/clscrfl/Clscrfl;)V");
    jobject obj = (*env)->NewObject(env, cls, init, thiz);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "generalError", "I"), res);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "innerError", "I"), res ? r->lastError : 0);
    return obj;
}

static void setBytes(JNIEnv *env, jobject obj, const char *field, const jbyte *bytes, int length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, bytes);
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "[B");
    (*env)->SetObjectField(env, obj, id, array);
}

JNIEXPORT void JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniSetVerboseOutput(JNIEnv *env, jobject thiz,
                                                                           jboolean on) {
    verbose = on;
}

JNIEXPORT jlong JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniCreateReader(JNIEnv *env, jobject thiz) {
    Reader *r = calloc(1, sizeof *r);
    if (r == NULL) return 0;
    r->authSector = -1;
    memcpy(r->card[0][0], CARD_UID, sizeof CARD_UID);
    for (int sector = 0; sector < 16; sector++) {
        memset(r->card[sector][3], 0xFF, 16);
        memcpy(r->card[sector][3] + 6, TRAILER_ACCESS_BITS, sizeof TRAILER_ACCESS_BITS);
    }
    return (jlong) (intptr_t) r;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniOpenUSB(JNIEnv *env, jobject thiz,
                                                                  jlong refReader, jint interfaceIndex) {
    if (interfaceIndex != 0) return fail(READER, "jniOpenUSB", ERR_NO_INTERFACE);
    READER->opened = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniClose(JNIEnv *env, jobject thiz, jlong refReader) {
    int res = needOpen(READER, "jniClose");
    if (res == 0) READER->opened = 0;
    return res;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniGetLastInternalError(JNIEnv *env, jobject thiz,
                                                                               jlong refReader) {
    return READER->lastError;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniGetState(JNIEnv *env, jobject thiz, jlong refReader) {
    Reader *r = READER;
    int res = needOpen(r, "jniGetState");
    return res ? res : r->radio | r->selected << 1 | (r->authSector >= 0) << 2;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniRadioChipPowerUp(JNIEnv *env, jobject thiz,
                                                                           jlong refReader) {
    int res = needOpen(READER, "jniRadioChipPowerUp");
    if (res == 0) READER->radio = 1;
    return res;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniRadioChipPowerDown(JNIEnv *env, jobject thiz,
                                                                             jlong refReader) {
    int res = needOpen(READER, "jniRadioChipPowerDown");
    if (res == 0) {
        READER->radio = 0;
        idle(READER);
    }
    return res;
}

JNIEXPORT jobject JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniGetVersion(JNIEnv *env, jobject thiz,
                                                                        jlong refReader) {
    int res = needOpen(READER, "jniGetVersion");
    jobject version = holder(env, thiz, READER, "ReaderVersion", res);
    if (res == 0) setBytes(env, version, "version", READER_VERSION, sizeof READER_VERSION);
    return version;
}

JNIEXPORT jobject JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniGetSerial(JNIEnv *env, jobject thiz,
                                                                       jlong refReader) {
    int res = needOpen(READER, "jniGetSerial");
    jobject serial = holder(env, thiz, READER, "ReaderSerial", res);
    if (res == 0) setBytes(env, serial, "serial", READER_SERIAL, sizeof READER_SERIAL);
    return serial;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniResetRadioField(JNIEnv *env, jobject thiz,
                                                                          jlong refReader, jint delay_ms) {
    int res = needOpen(READER, "jniResetRadioField");
    if (res == 0 && !READER->radio) res = fail(READER, "jniResetRadioField", ERR_RADIO_OFF);
    if (res == 0) idle(READER);
    return res;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniBeep(JNIEnv *env, jobject thiz, jlong refReader,
                                                               jint repeatCount) {
    return needOpen(READER, "jniBeep");
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniLed(JNIEnv *env, jobject thiz, jlong refReader,
                                                              jint color, jint repeatCount, jint postColor) {
    return needOpen(READER, "jniLed");
}

JNIEXPORT jobject JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniActivateIdleA(JNIEnv *env, jobject thiz,
                                                                           jlong refReader) {
    Reader *r = READER;
    int res = needOpen(r, "jniActivateIdleA");
    if (res == 0 && (!r->radio || r->selected)) res = fail(r, "jniActivateIdleA", ERR_NO_CARD);
    jobject card = holder(env, thiz, r, "ISO14443ACard", res);
    if (res == 0) {
        r->selected = 1;
        setBytes(env, card, "UID", CARD_UID, sizeof CARD_UID);
        setBytes(env, card, "ATQ", CARD_ATQ, sizeof CARD_ATQ);
        (*env)->SetByteField(env, card, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, card), "SAK", "B"),
                             CARD_SAK);
    }
    return card;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniMifareClassicLoadKey(JNIEnv *env, jobject thiz,
                                                                               jlong refReader, jint recordNumber,
                                                                               jint keyAorB, jbyteArray key) {
    Reader *r = READER;
    int res = needOpen(r, "jniMifareClassicLoadKey");
    if (res == 0 && (recordNumber < 0 || recordNumber > 15 || (keyAorB != KEY_A && keyAorB != KEY_B)
                     || !copyBytes(env, key, r->keys[recordNumber][keyAorB - KEY_A], 6))) {
        res = fail(r, "jniMifareClassicLoadKey", ERR_BAD_ARGUMENT);
    }
    return res;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniMifareClassicAuthenticate(JNIEnv *env, jobject thiz,
                                                                                    jlong refReader, jint sectorIndex,
                                                                                    jint recordNumber, jint keyAorB,
                                                                                    jbyteArray UID) {
    const char *call = "jniMifareClassicAuthenticate";
    Reader *r = READER;
    jbyte uid[sizeof CARD_UID];
    int res = needOpen(r, call);
    if (res) return res;
    r->authSector = -1;
    if (sectorIndex < 0 || sectorIndex > 15 || recordNumber < 0 || recordNumber > 15
        || (keyAorB != KEY_A && keyAorB != KEY_B) || !copyBytes(env, UID, uid, sizeof uid)) {
        return fail(r, call, ERR_BAD_ARGUMENT);
    }
    if (!r->selected || memcmp(uid, CARD_UID, sizeof uid) != 0) return fail(r, call, ERR_NO_CARD);
    const jbyte *trailerKey = r->card[sectorIndex][3] + (keyAorB == KEY_A ? 0 : 10);
    if (memcmp(r->keys[recordNumber][keyAorB - KEY_A], trailerKey, 6) != 0) return fail(r, call, ERR_AUTH_FAILED);
    r->authSector = sectorIndex;
    return 0;
}

/* 0 when block 0-3 of the authenticated sector is asked for, else the failure */
static int needBlock(Reader *r, const char *call, jint sectorIndex, jint blockIndex) {
    int res = needOpen(r, call);
    if (res == 0 && (blockIndex < 0 || blockIndex > 3)) res = fail(r, call, ERR_BAD_ARGUMENT);
    if (res == 0 && (r->authSector < 0 || sectorIndex != r->authSector)) res = fail(r, call, ERR_NOT_AUTHENTICATED);
    return res;
}

JNIEXPORT jobject JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniMifareClassicRead(JNIEnv *env, jobject thiz,
                                                                               jlong refReader, jint sectorIndex,
                                                                               jint blockIndex) {
    int res = needBlock(READER, "jniMifareClassicRead", sectorIndex, blockIndex);
    jobject block = holder(env, thiz, READER, "MifareBlock", res);
    if (res == 0) setBytes(env, block, "data", READER->card[sectorIndex][blockIndex], 16);
    return block;
}

JNIEXPORT jint JNICALL Java_ru_ixleria_clscrfl_Clscrfl_jniMifareClassicWrite(JNIEnv *env, jobject thiz,
                                                                             jlong refReader, jint sectorIndex,
                                                                             jint blockIndex, jbyteArray data) {
    int res = needBlock(READER, "jniMifareClassicWrite", sectorIndex, blockIndex);
    if (res == 0 && !copyBytes(env, data, READER->card[sectorIndex][blockIndex], 16)) {
        res = fail(READER, "jniMifareClassicWrite", ERR_BAD_ARGUMENT);
    }
    return res;
}
