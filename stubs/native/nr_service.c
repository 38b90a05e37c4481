/*
 * STAND-IN for the glasses' native SDK library (libnr_service.so), which can't be had.
 * It implements the native methods of the Java half (sdk/) and records, per handle, what
 * each one receives; com.beltetec.stub.NativeHost reads the records back.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define LOG_SIZE 65536
#define MAX_ACCEPTORS 16

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char records[LOG_SIZE];
static size_t used;
static jobject last_connection;

static struct { char name[128]; jlong handle; jint next_id; } acceptors[MAX_ACCEPTORS];

static void record(const char *fmt, ...) {
    va_list ap;
    pthread_mutex_lock(&lock);
    va_start(ap, fmt);
    int n = vsnprintf(records + used, LOG_SIZE - used, fmt, ap);
    va_end(ap);
    if (n > 0 && used + n + 1 < LOG_SIZE) {
        used += n;
        records[used++] = '\n';
        records[used] = 0;
    }
    pthread_mutex_unlock(&lock);
}

/* bytes as hex, at most 64 of them */
static void hex(JNIEnv *env, jbyteArray data, char *out, size_t size) {
    out[0] = 0;
    if (data == NULL) {
        snprintf(out, size, "null");
        return;
    }
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    size_t pos = 0;
    for (jsize i = 0; i < len && i < 64 && pos + 3 < size; i++) {
        pos += snprintf(out + pos, size - pos, "%02x", (unsigned char) bytes[i]);
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

static void name_of(JNIEnv *env, jbyteArray data, char *out, size_t size) {
    out[0] = 0;
    if (data == NULL) return;
    jsize len = (*env)->GetArrayLength(env, data);
    if ((size_t) len >= size) len = size - 1;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) out);
    out[len] = 0;
}

static void keep_connection(JNIEnv *env, jobject conn) {
    pthread_mutex_lock(&lock);
    if (last_connection) (*env)->DeleteGlobalRef(env, last_connection);
    last_connection = conn ? (*env)->NewGlobalRef(env, conn) : NULL;
    pthread_mutex_unlock(&lock);
}

/* ---- the host's side, for runs ---- */

JNIEXPORT void JNICALL Java_com_beltetec_stub_NativeHost_registerAcceptor(JNIEnv *env, jclass c, jbyteArray name, jlong handle) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_ACCEPTORS; i++) {
        if (acceptors[i].handle == 0) {
            name_of(env, name, acceptors[i].name, sizeof acceptors[i].name);
            acceptors[i].handle = handle;
            acceptors[i].next_id = 1;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_beltetec_stub_NativeHost_takeRecords(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, records);
    used = 0;
    records[0] = 0;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_beltetec_stub_NativeHost_recorded(JNIEnv *env, jclass c, jstring text) {
    const char *wanted = (*env)->GetStringUTFChars(env, text, NULL);
    pthread_mutex_lock(&lock);
    jboolean found = strstr(records, wanted) != NULL;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, text, wanted);
    return found;
}

JNIEXPORT jobject JNICALL Java_com_beltetec_stub_NativeHost_lastConnection(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    jobject conn = last_connection ? (*env)->NewLocalRef(env, last_connection) : NULL;
    pthread_mutex_unlock(&lock);
    return conn;
}

/* ---- controller ---- */

JNIEXPORT void JNICALL Java_com_beltetec_sdk_controller_Utils_doSend3dfData(JNIEnv *env, jclass c, jlong handle, jbyteArray data) {
    char h[160];
    hex(env, data, h, sizeof h);
    record("doSend3dfData handle=%lld data=%s", (long long) handle, h);
}

JNIEXPORT void JNICALL Java_com_beltetec_sdk_controller_Utils_doSendTouchData(JNIEnv *env, jclass c, jlong handle, jbyteArray data) {
    char h[160];
    hex(env, data, h, sizeof h);
    record("doSendTouchData handle=%lld data=%s", (long long) handle, h);
}

/* ---- display ---- */

JNIEXPORT jint JNICALL Java_com_beltetec_sdk_display_GlassesDisplay_nativeOnControllerSufaceCreate(JNIEnv *env, jobject o, jlong handle, jobject surface) {
    record("nativeOnControllerSufaceCreate handle=%lld surface=%s", (long long) handle, surface ? "yes" : "null");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_beltetec_sdk_display_GlassesDisplay_nativeOnControllerSufaceDestroy(JNIEnv *env, jobject o, jlong handle, jobject surface) {
    record("nativeOnControllerSufaceDestroy handle=%lld surface=%s", (long long) handle, surface ? "yes" : "null");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_beltetec_sdk_display_GlassesDisplay_nativeRunOnGlassesDisplay(JNIEnv *env, jobject o, jlong handle, jobject view) {
    record("nativeRunOnGlassesDisplay handle=%lld view=%s", (long long) handle, view ? "yes" : "null");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_beltetec_sdk_display_SurfaceListener_nativeOnSufaceCreated(JNIEnv *env, jobject o, jlong handle, jobject surface) {
    record("nativeOnSufaceCreated handle=%lld", (long long) handle);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_beltetec_sdk_display_SurfaceListener_nativeOnSurfaceChanged(JNIEnv *env, jobject o, jlong handle, jobject surface, jint format, jint width, jint height) {
    record("nativeOnSurfaceChanged handle=%lld format=%d size=%dx%d", (long long) handle, format, width, height);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_beltetec_sdk_display_SurfaceListener_nativeOnSurfaceDestroyed(JNIEnv *env, jobject o, jlong handle, jobject surface) {
    record("nativeOnSurfaceDestroyed handle=%lld", (long long) handle);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_beltetec_sdk_display_GlassesListener_nativeGlassesDisplayOnShow(JNIEnv *env, jobject o, jlong handle) {
    record("nativeGlassesDisplayOnShow handle=%lld", (long long) handle);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_beltetec_sdk_display_GlassesListener_nativeGlassesDisplayOnCancel(JNIEnv *env, jobject o, jlong handle) {
    record("nativeGlassesDisplayOnCancel handle=%lld", (long long) handle);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_beltetec_sdk_display_PrimaryDisplayListener_nativePrimaryDisplayEvent(JNIEnv *env, jobject o, jlong handle, jint display_id, jint event) {
    record("nativePrimaryDisplayEvent handle=%lld display=%d event=%d", (long long) handle, display_id, event);
    return 0;
}

/* ---- lifecycle and frames ---- */

JNIEXPORT void JNICALL Java_com_beltetec_sparrow_util_ActivityLifecycleCallbacks_nativeOnActivityResumed(JNIEnv *env, jobject o, jobject activity) {
    record("nativeOnActivityResumed activity=%s", activity ? "yes" : "null");
}

JNIEXPORT void JNICALL Java_com_beltetec_sparrow_util_ActivityLifecycleCallbacks_nativeOnActivityPaused(JNIEnv *env, jobject o, jobject activity) {
    record("nativeOnActivityPaused activity=%s", activity ? "yes" : "null");
}

JNIEXPORT void JNICALL Java_com_beltetec_chameleon_ImageListener_nativeOnImageAvailale(JNIEnv *env, jobject o, jlong handle, jlong object, jobject reader) {
    record("nativeOnImageAvailale handle=%lld object=%lld", (long long) handle, (long long) object);
}

JNIEXPORT void JNICALL Java_com_beltetec_chameleon_SurfaceListener_nativeOnSurfaceFrameAvailale(JNIEnv *env, jobject o, jlong handle, jlong object, jobject texture) {
    record("nativeOnSurfaceFrameAvailale handle=%lld object=%lld", (long long) handle, (long long) object);
}

/* ---- binder transport ---- */

JNIEXPORT jlong JNICALL Java_com_beltetec_framework_net_binder_Acceptor_nativeGetAcceptorHandle(JNIEnv *env, jclass c, jbyteArray server_name) {
    char name[128];
    jlong handle = 0;
    name_of(env, server_name, name, sizeof name);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_ACCEPTORS; i++) {
        if (acceptors[i].handle != 0 && strcmp(acceptors[i].name, name) == 0) {
            handle = acceptors[i].handle;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    record("nativeGetAcceptorHandle name=%s handle=%lld", name, (long long) handle);
    return handle;
}

JNIEXPORT jint JNICALL Java_com_beltetec_framework_net_binder_Acceptor_nativeGetNewConnId(JNIEnv *env, jclass c, jlong handle) {
    jint id = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_ACCEPTORS; i++) {
        if (acceptors[i].handle == handle) {
            id = acceptors[i].next_id++;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    record("nativeGetNewConnId handle=%lld id=%d", (long long) handle, id);
    return id;
}

JNIEXPORT void JNICALL Java_com_beltetec_framework_net_binder_Acceptor_nativePreNewConnection(JNIEnv *env, jclass c, jlong handle, jint conn_id, jobject conn) {
    keep_connection(env, conn);
    record("nativePreNewConnection handle=%lld conn=%d", (long long) handle, conn_id);
}

JNIEXPORT void JNICALL Java_com_beltetec_framework_net_binder_Acceptor_nativePostNewConnection(JNIEnv *env, jclass c, jlong handle, jint conn_id) {
    record("nativePostNewConnection handle=%lld conn=%d", (long long) handle, conn_id);
}

JNIEXPORT void JNICALL Java_com_beltetec_framework_net_binder_Connector_nativeConnectFailed(JNIEnv *env, jclass c, jlong callback, jlong connector) {
    record("nativeConnectFailed callback=%lld connector=%lld", (long long) callback, (long long) connector);
}

JNIEXPORT void JNICALL Java_com_beltetec_framework_net_binder_Connector_nativeNewConnection(JNIEnv *env, jclass c, jlong callback, jlong connector, jobject conn) {
    keep_connection(env, conn);
    record("nativeNewConnection callback=%lld connector=%lld", (long long) callback, (long long) connector);
}

JNIEXPORT void JNICALL Java_com_beltetec_framework_net_binder_Connection_nativeOnMessage(JNIEnv *env, jclass c, jlong callback, jlong conn_handle, jint conn_id, jbyteArray message) {
    char text[128];
    name_of(env, message, text, sizeof text);
    record("nativeOnMessage callback=%lld conn=%d message=%s", (long long) callback, conn_id, text);
}

JNIEXPORT void JNICALL Java_com_beltetec_framework_net_binder_Connection_nativeOnFd(JNIEnv *env, jclass c, jlong callback, jlong conn_handle, jint conn_id, jint fd, jbyteArray key) {
    char text[128];
    name_of(env, key, text, sizeof text);
    record("nativeOnFd callback=%lld conn=%d fd=%s key=%s", (long long) callback, conn_id, fd >= 0 ? "yes" : "none", text);
}

JNIEXPORT void JNICALL Java_com_beltetec_framework_net_binder_Connection_nativeRemoveConnection(JNIEnv *env, jclass c, jlong callback, jlong conn_handle, jint conn_id) {
    record("nativeRemoveConnection callback=%lld conn=%d", (long long) callback, conn_id);
}
