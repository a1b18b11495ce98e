/*
 * Stand-in for the native antivirus engine behind com.brarilia.mavapi.MavapiScanner (built into
 * libmavapi.so with apk_tools.c by build.sh). It scans by byte signatures: the EICAR test string
 * built in, plus the signatures of every "*.vdf" definition file in the config's VDF path, read
 * each time a scanner's native object is created (so scanners made after an update use the new
 * definitions). A definition file is plain text, one entry a line, '#' lines ignored:
 *   VERSION <vdf version>
 *   DATE <vdf date>
 *   SIG <detection name> <type> <pattern as hex bytes>
 * The VDF version and date reported are those of the file with the highest VERSION ("0.0.0.0"
 * and "" with no definitions). A file matches a signature when the pattern occurs anywhere in it;
 * archives are not unpacked.
 * scan() reads the file named by the callback data's filePath, sets errorCode and malwareInfos
 * (null when clean) and calls the scanner's onScanComplete, or onScanError when the file cannot
 * be read. stop() marks the scanner object stopped: a scan in progress ends before its next chunk
 * and every later scan with it ends at once, each completing with ERR_STOPPED and the detections
 * found so far.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ENGINE_VERSION "1.0.0.0"
#define CHUNK (64 * 1024)

#define ERR_OK 0
#define ERR_NOT_INITIALIZED 3
#define ERR_READ 4
#define ERR_STOPPED 11

struct signature {
    char *name, *type;
    unsigned char *bytes;
    size_t len;
};

struct engine {
    struct signature *sigs;
    int count;
    size_t maxLen;
    char version[64], date[64];
    volatile int stopRequested;
};

/* The EICAR test string, written with escapes so this source does not itself match it. */
static const char EICAR[] = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

/* Set by initializeNative from the config, read when native objects are created. */
static char *vdfPath = NULL;

static void add_signature(struct engine *e, const char *name, const char *type,
                          const unsigned char *bytes, size_t len) {
    e->sigs = realloc(e->sigs, (e->count + 1) * sizeof(struct signature));
    struct signature *s = &e->sigs[e->count++];
    s->name = strdup(name);
    s->type = strdup(type);
    s->bytes = malloc(len);
    memcpy(s->bytes, bytes, len);
    s->len = len;
    if (len > e->maxLen) e->maxLen = len;
}

/* Decodes hex into out (room for strlen(hex) / 2 bytes); returns the length, 0 when invalid. */
static size_t parse_hex(const char *hex, unsigned char *out) {
    size_t n = strlen(hex);
    if (n == 0 || n % 2) return 0;
    for (size_t i = 0; i < n / 2; i++) {
        unsigned int b;
        if (sscanf(hex + 2 * i, "%2x", &b) != 1) return 0;
        out[i] = (unsigned char) b;
    }
    return n / 2;
}

static void load_definitions(struct engine *e, const char *path) {
    FILE *f = fopen(path, "r");
    if (!f) return;
    char *line = NULL, version[64] = "", date[64] = "";
    size_t cap = 0;
    while (getline(&line, &cap, f) != -1) {
        char *save, *key = strtok_r(line, " \t\r\n", &save);
        if (!key || key[0] == '#') continue;
        char *a = strtok_r(NULL, " \t\r\n", &save);
        if (!a) continue;
        if (!strcmp(key, "VERSION")) {
            snprintf(version, sizeof version, "%s", a);
        } else if (!strcmp(key, "DATE")) {
            snprintf(date, sizeof date, "%s", a);
        } else if (!strcmp(key, "SIG")) {
            char *type = strtok_r(NULL, " \t\r\n", &save), *hex = type ? strtok_r(NULL, " \t\r\n", &save) : NULL;
            if (!hex) continue;
            unsigned char *bytes = malloc(strlen(hex) / 2 + 1);
            size_t len = parse_hex(hex, bytes);
            if (len) add_signature(e, a, type, bytes, len);
            free(bytes);
        }
    }
    free(line);
    fclose(f);
    if (version[0] && strverscmp(version, e->version) > 0) {
        snprintf(e->version, sizeof e->version, "%s", version);
        snprintf(e->date, sizeof e->date, "%s", date);
    }
}

JNIEXPORT jint JNICALL
Java_com_brarilia_mavapi_MavapiScanner_initializeNative(JNIEnv *env, jclass cls, jobject config) {
    jmethodID getter = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, config), "getVDFPath", "()Ljava/lang/String;");
    jstring path = (*env)->CallObjectMethod(env, config, getter);
    if ((*env)->ExceptionCheck(env) || path == NULL) return ERR_NOT_INITIALIZED;
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    free(vdfPath);
    vdfPath = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return ERR_OK;
}

JNIEXPORT jint JNICALL
Java_com_brarilia_mavapi_MavapiScanner_uninitializeNative(JNIEnv *env, jclass cls) {
    free(vdfPath);
    vdfPath = NULL;
    return ERR_OK;
}

JNIEXPORT jlong JNICALL
Java_com_brarilia_mavapi_MavapiScanner_createNativeObject(JNIEnv *env, jobject thiz) {
    if (!vdfPath) return 0;
    struct engine *e = calloc(1, sizeof(struct engine));
    strcpy(e->version, "0.0.0.0");
    add_signature(e, "Eicar-Test-Signature", "virus", (const unsigned char *) EICAR, strlen(EICAR));
    DIR *dir = opendir(vdfPath);
    if (dir) {
        struct dirent *entry;
        while ((entry = readdir(dir)) != NULL) {
            size_t n = strlen(entry->d_name);
            if (n <= 4 || strcmp(entry->d_name + n - 4, ".vdf")) continue;
            char path[4096];
            snprintf(path, sizeof path, "%s/%s", vdfPath, entry->d_name);
            load_definitions(e, path);
        }
        closedir(dir);
    }
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL
Java_com_brarilia_mavapi_MavapiScanner_destroyNativeObject(JNIEnv *env, jobject thiz, jlong handle) {
    struct engine *e = (struct engine *) (intptr_t) handle;
    if (!e) return;
    for (int i = 0; i < e->count; i++) {
        free(e->sigs[i].name);
        free(e->sigs[i].type);
        free(e->sigs[i].bytes);
    }
    free(e->sigs);
    free(e);
}

/* Marks in found[] every signature occurring in the file; returns an ERR_ code. */
static int scan_file(struct engine *e, const char *path, char *found) {
    FILE *f = fopen(path, "rb");
    if (!f) return ERR_READ;
    size_t keep = e->maxLen - 1, have = 0, n;
    unsigned char *buf = malloc(CHUNK + keep);
    int err = ERR_OK;
    while ((n = fread(buf + have, 1, CHUNK, f)) > 0) {
        if (e->stopRequested) {
            err = ERR_STOPPED;
            break;
        }
        have += n;
        for (int i = 0; i < e->count; i++) {
            if (!found[i] && memmem(buf, have, e->sigs[i].bytes, e->sigs[i].len)) found[i] = 1;
        }
        /* The tail is kept so that a pattern split over two chunks is still seen. */
        if (have > keep) {
            memmove(buf, buf + have - keep, keep);
            have = keep;
        }
    }
    if (err == ERR_OK && ferror(f)) err = ERR_READ;
    free(buf);
    fclose(f);
    return err;
}

JNIEXPORT jint JNICALL
Java_com_brarilia_mavapi_MavapiScanner_scan(JNIEnv *env, jobject thiz, jobject data, jlong handle) {
    struct engine *e = (struct engine *) (intptr_t) handle;
    jclass dataClass = (*env)->GetObjectClass(env, data);
    jfieldID pathField = (*env)->GetFieldID(env, dataClass, "filePath", "Ljava/lang/String;");
    jfieldID errorField = (*env)->GetFieldID(env, dataClass, "errorCode", "I");
    jfieldID infosField = (*env)->GetFieldID(env, dataClass, "malwareInfos", "[Lcom/brarilia/mavapi/MavapiMalwareInfo;");
    jstring jpath = (*env)->GetObjectField(env, data, pathField);

    char *found = calloc(e->count, 1);
    int err = ERR_READ, detections = 0;
    if (e->stopRequested) {
        err = ERR_STOPPED;
    } else if (jpath) {
        const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
        err = scan_file(e, path, found);
        (*env)->ReleaseStringUTFChars(env, jpath, path);
    }

    jobjectArray infos = NULL;
    for (int i = 0; i < e->count; i++) detections += found[i];
    if (detections) {
        jclass infoClass = (*env)->FindClass(env, "com/brarilia/mavapi/MavapiMalwareInfo");
        jmethodID ctor = (*env)->GetMethodID(env, infoClass, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        infos = (*env)->NewObjectArray(env, detections, infoClass, NULL);
        for (int i = 0, j = 0; i < e->count; i++) {
            if (!found[i]) continue;
            char message[512];
            snprintf(message, sizeof message, "Contains a detection pattern of the %s %s", e->sigs[i].type, e->sigs[i].name);
            jstring name = (*env)->NewStringUTF(env, e->sigs[i].name);
            jstring type = (*env)->NewStringUTF(env, e->sigs[i].type);
            jstring msg = (*env)->NewStringUTF(env, message);
            jobject info = (*env)->NewObject(env, infoClass, ctor, name, type, msg);
            (*env)->SetObjectArrayElement(env, infos, j++, info);
            (*env)->DeleteLocalRef(env, info);
            (*env)->DeleteLocalRef(env, name);
            (*env)->DeleteLocalRef(env, type);
            (*env)->DeleteLocalRef(env, msg);
        }
    }
    free(found);
    (*env)->SetIntField(env, data, errorField, err);
    (*env)->SetObjectField(env, data, infosField, infos);

    const char *callback = err == ERR_READ ? "onScanError" : "onScanComplete";
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), callback, "(Lcom/brarilia/mavapi/MavapiCallbackData;)V");
    (*env)->CallVoidMethod(env, thiz, method, data);
    return err;
}

JNIEXPORT jint JNICALL
Java_com_brarilia_mavapi_MavapiScanner_stop(JNIEnv *env, jobject thiz, jlong handle) {
    struct engine *e = (struct engine *) (intptr_t) handle;
    if (!e) return ERR_NOT_INITIALIZED;
    e->stopRequested = 1;
    return ERR_OK;
}

JNIEXPORT jstring JNICALL
Java_com_brarilia_mavapi_MavapiScanner_getEngineVersionNative(JNIEnv *env, jobject thiz, jlong handle) {
    return (*env)->NewStringUTF(env, ENGINE_VERSION);
}

JNIEXPORT jstring JNICALL
Java_com_brarilia_mavapi_MavapiScanner_getVdfDateNative(JNIEnv *env, jobject thiz, jlong handle) {
    return (*env)->NewStringUTF(env, ((struct engine *) (intptr_t) handle)->date);
}

JNIEXPORT jstring JNICALL
Java_com_brarilia_mavapi_MavapiScanner_getVdfVersionNative(JNIEnv *env, jobject thiz, jlong handle) {
    return (*env)->NewStringUTF(env, ((struct engine *) (intptr_t) handle)->version);
}
