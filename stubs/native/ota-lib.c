/*
 * STAND-IN for the glasses' firmware-update library (libota-lib.so), which can't be had.
 * It plays one pair of glasses: their USB functions, camera, SKU, versions and the command
 * channel, with starting values from system properties (glasses.*). The OV580 and MCU updates
 * take the images the engine hands them: an image file (any file but the .cfg) that starts with
 * "OV580" or "MCU" is flashed and the glasses then run the version its .cfg names; any other
 * image is refused.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;
static int loaded;
static int usb_config[5];
static char mcu_version[128], ov_version[128], glasses_version[256], sn[128], sku[64], dp[64];
static int camera_status, boot_mode, control_fd = -1;

static void prop(JNIEnv *env, const char *name, const char *def, char *out, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, def));
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void load(JNIEnv *env) {
    char buf[64];
    pthread_mutex_lock(&lock);
    if (!loaded) {
        loaded = 1;
        prop(env, "glasses.usbConfig", "0,1,1,0,1", buf, sizeof buf);
        sscanf(buf, "%d,%d,%d,%d,%d", &usb_config[0], &usb_config[1], &usb_config[2], &usb_config[3], &usb_config[4]);
        prop(env, "glasses.camera", "0", buf, sizeof buf);
        camera_status = atoi(buf);
        prop(env, "glasses.mcu", "05.5.08.059_20240228", mcu_version, sizeof mcu_version);
        prop(env, "glasses.ov", "0.9.07", ov_version, sizeof ov_version);
        prop(env, "glasses.sn", "G1SN00001#A", sn, sizeof sn);
        prop(env, "glasses.sku", "STANDIN-SKU", sku, sizeof sku);
        prop(env, "glasses.dp", "02.4.00.018", dp, sizeof dp);
    }
    pthread_mutex_unlock(&lock);
}

static jstring str(JNIEnv *env, const char *value) {
    load(env);
    pthread_mutex_lock(&lock);
    jstring s = (*env)->NewStringUTF(env, value);
    pthread_mutex_unlock(&lock);
    return s;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

/* ---- OtaManagerWrap's device reads ---- */

JNIEXPORT jboolean JNICALL Java_ai_nreal_glasses_control_OtaManagerWrap_nativeCheckServiceReady(JNIEnv *env, jobject o) {
    load(env);
    return control_fd >= 0 || usb_config[4] == 1;
}

JNIEXPORT jint JNICALL Java_ai_nreal_glasses_control_OtaManagerWrap_nativeGetCameraStatus(JNIEnv *env, jobject o) {
    load(env);
    return camera_status;
}

JNIEXPORT jstring JNICALL Java_ai_nreal_glasses_control_OtaManagerWrap_nativeGetSku(JNIEnv *env, jobject o) {
    return str(env, sku);
}

JNIEXPORT jstring JNICALL Java_ai_nreal_glasses_control_OtaManagerWrap_nativeReadDpVersion(JNIEnv *env, jobject o) {
    return str(env, dp);
}

JNIEXPORT jintArray JNICALL Java_ai_nreal_glasses_control_OtaManagerWrap_nativeGetUsbConfig(JNIEnv *env, jobject o) {
    load(env);
    jintArray result = (*env)->NewIntArray(env, 5);
    pthread_mutex_lock(&lock);
    (*env)->SetIntArrayRegion(env, result, 0, 5, usb_config);
    pthread_mutex_unlock(&lock);
    return result;
}

/* the glasses take a new list only when it says enable=1 */
JNIEXPORT jint JNICALL Java_ai_nreal_glasses_control_OtaManagerWrap_nativeSetUsbConfig(JNIEnv *env, jobject o, jintArray config) {
    load(env);
    if (config == NULL || (*env)->GetArrayLength(env, config) < 5) return -1;
    jint values[5];
    (*env)->GetIntArrayRegion(env, config, 0, 5, values);
    if (values[4] != 1) return -1;
    pthread_mutex_lock(&lock);
    memcpy(usb_config, values, sizeof usb_config);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_ai_nreal_glasses_control_OtaManagerWrap_nativeSetGlassToBoot(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&lock);
    boot_mode = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* ---- api ---- */

JNIEXPORT jint JNICALL Java_ai_nreal_glasses_control_api_native_1ov580_1notify(JNIEnv *env, jobject o, jboolean ready) {
    return 0;
}

JNIEXPORT jint JNICALL Java_ai_nreal_glasses_control_api_native_1mcu_1notify(JNIEnv *env, jobject o, jboolean ready) {
    return 0;
}

/* ---- updates ---- */

static int read_text(const char *path, char *out, size_t size) {
    FILE *f = fopen(path, "r");
    if (!f) return -1;
    size_t n = fread(out, 1, size - 1, f);
    fclose(f);
    out[n] = 0;
    while (n > 0 && (out[n - 1] == '\n' || out[n - 1] == '\r' || out[n - 1] == ' ')) out[--n] = 0;
    return (int) n;
}

/* 1 when an image in dir starts with magic, 0 when there is none, -1 when one is refused */
static int check_image(const char *dir, const char *magic) {
    DIR *d = opendir(dir);
    if (!d) return 0;
    int result = 0;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        if (e->d_name[0] == '.' || strstr(e->d_name, ".cfg")) continue;
        char path[1024], head[16];
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        if (read_text(path, head, sizeof head) < 0) continue;
        if (strncmp(head, magic, strlen(magic)) != 0) {
            result = -1;
            break;
        }
        result = 1;
    }
    closedir(d);
    return result;
}

JNIEXPORT jint JNICALL Java_ai_nreal_glasses_control_ota_native_1ov580_1ota(JNIEnv *env, jobject o, jint fd, jstring dir) {
    load(env);
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    char cfg[1024], version[128];
    snprintf(cfg, sizeof cfg, "%s/o.cfg", d);
    int image = check_image(d, "OV580");
    int len = read_text(cfg, version, sizeof version);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    if (fd < 0 || image <= 0 || len <= 4) return -1;
    version[len - 4] = 0; /* o.cfg names the image, e.g. 0.9.08.bin */
    pthread_mutex_lock(&lock);
    int same = strcmp(ov_version, version) == 0;
    snprintf(ov_version, sizeof ov_version, "%s", version);
    pthread_mutex_unlock(&lock);
    return same ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_ai_nreal_glasses_control_ota_native_1mcu_1ota(JNIEnv *env, jobject o, jstring filename) {
    load(env);
    const char *f = (*env)->GetStringUTFChars(env, filename, NULL);
    char dir[1024], version[128];
    snprintf(dir, sizeof dir, "%s", f);
    char *slash = strrchr(dir, '/');
    if (slash) *slash = 0;
    int len = read_text(f, version, sizeof version);
    (*env)->ReleaseStringUTFChars(env, filename, f);
    if (len <= 0 || check_image(dir, "MCU") <= 0) return -1;
    pthread_mutex_lock(&lock);
    snprintf(mcu_version, sizeof mcu_version, "%s", version);
    boot_mode = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* ---- the command channel of class glasses: a frame is the command byte, then the data ---- */

JNIEXPORT jbyteArray JNICALL Java_ai_nreal_glasses_control_glasses_build_1cmd(JNIEnv *env, jobject o, jint cmd, jstring data) {
    const char *d = (*env)->GetStringUTFChars(env, data, NULL);
    jsize len = (jsize) strlen(d);
    jbyteArray frame = (*env)->NewByteArray(env, len + 1);
    jbyte head = (jbyte) cmd;
    (*env)->SetByteArrayRegion(env, frame, 0, 1, &head);
    (*env)->SetByteArrayRegion(env, frame, 1, len, (const jbyte *) d);
    (*env)->ReleaseStringUTFChars(env, data, d);
    return frame;
}

JNIEXPORT jboolean JNICALL Java_ai_nreal_glasses_control_glasses_nativeGlassesOtaControlInit(JNIEnv *env, jobject o, jint fd) {
    load(env);
    pthread_mutex_lock(&lock);
    control_fd = fd;
    pthread_mutex_unlock(&lock);
    return fd >= 0;
}

JNIEXPORT void JNICALL Java_ai_nreal_glasses_control_glasses_nativeGlassesOtaControlDeInit(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&lock);
    control_fd = -1;
    pthread_mutex_unlock(&lock);
}

struct reply { jclass cls; char text[256]; };

/* the glasses answer on their own thread: the reply lands in glasses.response, under glasses.lock */
static void *answer(void *arg) {
    struct reply *r = arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    usleep(20000);
    jfieldID lock_id = (*env)->GetStaticFieldID(env, r->cls, "lock", "Ljava/lang/Object;");
    jfieldID response_id = (*env)->GetStaticFieldID(env, r->cls, "response", "Ljava/lang/String;");
    jobject monitor = (*env)->GetStaticObjectField(env, r->cls, lock_id);
    (*env)->MonitorEnter(env, monitor);
    (*env)->SetStaticObjectField(env, r->cls, response_id, (*env)->NewStringUTF(env, r->text));
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    (*env)->CallVoidMethod(env, monitor, (*env)->GetMethodID(env, object, "notifyAll", "()V"));
    (*env)->MonitorExit(env, monitor);
    (*env)->DeleteGlobalRef(env, r->cls);
    free(r);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_ai_nreal_glasses_control_glasses_nativeGlassesOtaControlSetData(JNIEnv *env, jobject o, jbyteArray frame) {
    load(env);
    jsize len = (*env)->GetArrayLength(env, frame);
    if (len < 1 || control_fd < 0) return JNI_FALSE;
    char data[256];
    jbyte cmd;
    (*env)->GetByteArrayRegion(env, frame, 0, 1, &cmd);
    if (len - 1 >= (jsize) sizeof data) len = sizeof data;
    (*env)->GetByteArrayRegion(env, frame, 1, len - 1, (jbyte *) data);
    data[len - 1] = 0;

    struct reply *r = calloc(1, sizeof *r);
    pthread_mutex_lock(&lock);
    switch (cmd) {
        case 17: snprintf(r->text, sizeof r->text, "%s", mcu_version); break;
        case 43: snprintf(r->text, sizeof r->text, "%s", sn); break;
        case 41: snprintf(r->text, sizeof r->text, "%s", glasses_version); break;
        case 42: snprintf(glasses_version, sizeof glasses_version, "%s", data); snprintf(r->text, sizeof r->text, "ok"); break;
        default: snprintf(r->text, sizeof r->text, "ok"); break;
    }
    pthread_mutex_unlock(&lock);
    r->cls = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, o));
    pthread_t thread;
    pthread_create(&thread, NULL, answer, r);
    pthread_detach(thread);
    return JNI_TRUE;
}
