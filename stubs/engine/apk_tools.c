/*
 * Stand-in for the native methods of com.brarilia.mavapi.apc.filter.ApkTools (built into
 * libmavapi.so with mavapi_engine.c by build.sh). Both read the ZIP central directory of the file:
 *   zipalign_check(path): true when every stored (uncompressed) entry's data starts on a 4-byte
 *                         boundary, as zipalign leaves an APK;
 *   apk_check(path):      true when the file is a ZIP holding an AndroidManifest.xml entry.
 * A file that is not a readable ZIP gives false to both.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static uint32_t le16(const unsigned char *p) { return p[0] | p[1] << 8; }
static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }

/* Calls visit for each central directory entry until it returns nonzero. Returns that value,
 * 0 when every entry was visited, -1 when the file is not a readable ZIP. */
static int zip_walk(const char *path, int (*visit)(FILE *f, const unsigned char *entry)) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    int result = -1;
    unsigned char *tail = NULL, *dir = NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    /* The end record (22 bytes plus a comment of at most 65535) closes the file. */
    long tailLen = size < 22 + 65535 ? size : 22 + 65535;
    tail = malloc(tailLen > 0 ? tailLen : 1);
    if (tailLen < 22 || fseek(f, size - tailLen, SEEK_SET) || fread(tail, 1, tailLen, f) != (size_t) tailLen) goto done;
    long end = tailLen - 22;
    while (end >= 0 && le32(tail + end) != 0x06054b50) end--;
    if (end < 0) goto done;
    uint32_t entries = le16(tail + end + 10), dirSize = le32(tail + end + 12), dirOffset = le32(tail + end + 16);
    dir = malloc(dirSize ? dirSize : 1);
    if ((long) dirOffset + dirSize > size || fseek(f, dirOffset, SEEK_SET) || fread(dir, 1, dirSize, f) != dirSize) goto done;
    result = 0;
    for (uint32_t i = 0, pos = 0; i < entries && result == 0; i++) {
        if (pos + 46 > dirSize || le32(dir + pos) != 0x02014b50) {
            result = -1;
            break;
        }
        uint32_t nameLen = le16(dir + pos + 28);
        if (pos + 46 + nameLen > dirSize) {
            result = -1;
            break;
        }
        result = visit(f, dir + pos);
        pos += 46 + nameLen + le16(dir + pos + 30) + le16(dir + pos + 32);
    }
done:
    free(tail);
    free(dir);
    fclose(f);
    return result;
}

static int is_manifest(FILE *f, const unsigned char *entry) {
    const char *name = "AndroidManifest.xml";
    return le16(entry + 28) == strlen(name) && !memcmp(entry + 46, name, strlen(name));
}

static int misaligned(FILE *f, const unsigned char *entry) {
    if (le16(entry + 10) != 0) return 0;  /* only stored entries need alignment */
    unsigned char local[30];
    uint32_t offset = le32(entry + 42);
    if (fseek(f, offset, SEEK_SET) || fread(local, 1, 30, f) != 30 || le32(local) != 0x04034b50) return -1;
    uint32_t data = offset + 30 + le16(local + 26) + le16(local + 28);
    return data % 4 ? 1 : 0;
}

static int walk_path(JNIEnv *env, jstring jpath, int (*visit)(FILE *, const unsigned char *)) {
    if (!jpath) return -1;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int result = zip_walk(path, visit);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_brarilia_mavapi_apc_filter_ApkTools_zipalign_1check(JNIEnv *env, jclass cls, jstring path) {
    return walk_path(env, path, misaligned) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_brarilia_mavapi_apc_filter_ApkTools_apk_1check(JNIEnv *env, jclass cls, jstring path) {
    return walk_path(env, path, is_manifest) == 1 ? JNI_TRUE : JNI_FALSE;
}
