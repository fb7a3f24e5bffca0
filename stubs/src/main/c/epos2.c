/*
 * STAND-IN for the native library "epos2" (libepos2.so) that the Java classes load with
 * System.loadLibrary("epos2"). The real library cannot be had here; this one does its work for
 * every native method that the Java files declare, against the network device stand-in
 * (stubs/src/main/java/devicestub/DeviceStandIn.java):
 *  - handles are ids in a table, checked on every call (an unknown or stale id gives 1 or null);
 *  - connect opens TCP to the host of "TCP:<host>[<device>]" on the device port (environment
 *    variable EPOS2_DEVICE_PORT, default 19100), sends "OPEN\t<kind>\t<device>\t<id>" and reads the
 *    device's "<admin>\t<location>"; a thread per connection then calls the Java callbacks;
 *  - discovery sends "DISCOVER" over UDP to the filter's broadcast address on the same port and
 *    turns each answer "DEVICE\t<type>\t<id>\t<name>\t<mac>" into a DeviceInfo;
 *  - log records go to <save path>/epos2.log (kept under the size given, in KB) or over TCP.
 * Status codes: 0 success, 1 bad parameter, 5 wrong state, 255 any other failure.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define ERR_PARAM 1
#define ERR_ILLEGAL 5
#define ERR_FAILURE 255
#define PARAM_DEFAULT (-2)
#define EVENT_DISCONNECT 2
#define CODE_SUCCESS 0
#define CODE_ERR_PORT 10
/* Kinds are HandleCleaner's type codes, so nativeEpos2Close can compare them directly. */
#define KIND_COMMBOX 3
#define KIND_SCANNER 7
#define KIND_SERIAL 13
#define MAX_DEVS 256
#define TEXT 256

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static int device_port(void) {
    const char *p = getenv("EPOS2_DEVICE_PORT");
    int v = p ? atoi(p) : 0;
    return v > 0 && v < 65536 ? v : 19100;
}

/* Copies a Java string into out; -1 when it is null or does not fit. */
static int jcopy(JNIEnv *env, jstring s, char *out, size_t n) {
    if (s == NULL) return -1;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    int ok = c != NULL && strlen(c) < n;
    if (ok) strcpy(out, c);
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return ok ? 0 : -1;
}

static void check_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static JNIEnv *attach(void) {
    JNIEnv *env = NULL;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
    return env;
}

/* Opens a TCP connection to host:port within timeout_ms; -1 on failure. */
static int tcp_open(const char *host, int port, int timeout_ms) {
    struct addrinfo hints = {0}, *res = NULL;
    char service[16];
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) return -1;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd >= 0) {
        fcntl(fd, F_SETFL, O_NONBLOCK);
        int rc = connect(fd, res->ai_addr, res->ai_addrlen);
        if (rc < 0 && errno == EINPROGRESS) {
            struct pollfd p = {fd, POLLOUT, 0};
            int err = 0;
            socklen_t len = sizeof err;
            rc = poll(&p, 1, timeout_ms) == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0
                 && err == 0 ? 0 : -1;
        }
        fcntl(fd, F_SETFL, 0);
        if (rc < 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

static int send_all(int fd, const void *buf, size_t len) {
    const char *p = buf;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n <= 0) return -1;
        p += n;
        len -= n;
    }
    return 0;
}

/* Reads one line, without its end, within timeout_ms; -1 on failure. */
static int read_line(int fd, char *out, size_t n, int timeout_ms) {
    size_t len = 0;
    struct pollfd p = {fd, POLLIN, 0};
    while (poll(&p, 1, timeout_ms) == 1) {
        char c;
        if (recv(fd, &c, 1, 0) != 1) return -1;
        if (c == '\n') {
            out[len] = 0;
            return 0;
        }
        if (c != '\r' && len + 1 < n) out[len++] = c;
    }
    return -1;
}

/* ---------------------------------------------------------------------------------------------
 * Device handles: scanner, simple serial and comm box
 * ------------------------------------------------------------------------------------------- */

typedef struct {
    char sender[TEXT], receiver[TEXT], *message;
} History;

/* One open connection. Its thread owns it once the connection is dropped or was closed from
 * the thread itself; otherwise the disconnecting caller joins the thread and frees it. */
typedef struct {
    jlong id;
    int kind, fd;
    volatile int stop;
    int detached;
    pthread_t thread;
    jobject self; /* weak: a connected object can still be collected and finalized */
    jmethodID on_data, on_connection;
    char my_id[TEXT];
} Conn;

typedef struct {
    jlong id;
    int kind, buffering, connecting;
    Conn *conn;
    char admin[TEXT], location[TEXT];
    jlong task_id;
    History *history;
    int history_count;
} Dev;

static Dev *g_devs[MAX_DEVS];
static jlong g_next_id = 0x1000;

static Dev *find_dev(jlong id) {
    for (int i = 0; i < MAX_DEVS; i++)
        if (g_devs[i] && g_devs[i]->id == id) return g_devs[i];
    return NULL;
}

static void add_history(Dev *d, const char *sender, const char *receiver, const char *message) {
    History *h = realloc(d->history, (d->history_count + 1) * sizeof(History));
    if (h == NULL) return;
    d->history = h;
    h += d->history_count++;
    snprintf(h->sender, TEXT, "%s", sender);
    snprintf(h->receiver, TEXT, "%s", receiver);
    h->message = strdup(message);
}

static void clear_history(Dev *d) {
    for (int i = 0; i < d->history_count; i++) free(d->history[i].message);
    free(d->history);
    d->history = NULL;
    d->history_count = 0;
}

static jint dev_create(JNIEnv *env, jlongArray buf, int kind) {
    if (buf == NULL || (*env)->GetArrayLength(env, buf) < 1) return ERR_PARAM;
    Dev *d = calloc(1, sizeof(Dev));
    if (d == NULL) return ERR_FAILURE;
    d->kind = kind;
    pthread_mutex_lock(&g_lock);
    int i = 0;
    while (i < MAX_DEVS && g_devs[i]) i++;
    if (i < MAX_DEVS) {
        d->id = ++g_next_id;
        g_devs[i] = d;
    }
    pthread_mutex_unlock(&g_lock);
    if (i == MAX_DEVS) {
        free(d);
        return ERR_FAILURE;
    }
    (*env)->SetLongArrayRegion(env, buf, 0, 1, &d->id);
    return 0;
}

/* Calls back into the connection's Java object, if it still exists. */
static void call_device(JNIEnv *env, Conn *c, jmethodID m, jvalue *args) {
    jobject o = (*env)->NewLocalRef(env, c->self);
    if (o == NULL) return;
    (*env)->CallVoidMethodA(env, o, m, args);
    check_exception(env);
    (*env)->DeleteLocalRef(env, o);
}

static void handle_line(JNIEnv *env, Conn *c, char *line) {
    jvalue a[4];
    if (c->kind == KIND_SCANNER) {
        a[0].l = (*env)->NewStringUTF(env, line);
        call_device(env, c, c->on_data, a);
        (*env)->DeleteLocalRef(env, a[0].l);
        return;
    }
    /* comm box: "<sender>\t<receiver>\t<message>", for this member or for all ("") */
    char *receiver = strchr(line, '\t');
    char *message = receiver ? strchr(receiver + 1, '\t') : NULL;
    if (message == NULL) return;
    *receiver++ = 0;
    *message++ = 0;
    if (*receiver && strcmp(receiver, c->my_id) != 0) return;
    pthread_mutex_lock(&g_lock);
    Dev *d = find_dev(c->id);
    if (d && d->conn == c) add_history(d, line, receiver, message);
    pthread_mutex_unlock(&g_lock);
    a[0].j = c->id;
    a[1].l = (*env)->NewStringUTF(env, line);
    a[2].l = (*env)->NewStringUTF(env, receiver);
    a[3].l = (*env)->NewStringUTF(env, message);
    call_device(env, c, c->on_data, a);
    for (int i = 1; i < 4; i++) (*env)->DeleteLocalRef(env, a[i].l);
}

static void *connection_thread(void *arg) {
    Conn *c = arg;
    JNIEnv *env = attach();
    char buf[4096], line[8192];
    size_t len = 0;
    ssize_t n;
    while (!c->stop && (n = recv(c->fd, buf, sizeof buf, 0)) > 0) {
        if (c->kind == KIND_SERIAL) {
            jvalue a;
            a.l = (*env)->NewByteArray(env, n);
            (*env)->SetByteArrayRegion(env, a.l, 0, n, (jbyte *)buf);
            call_device(env, c, c->on_data, &a);
            (*env)->DeleteLocalRef(env, a.l);
            continue;
        }
        for (ssize_t i = 0; i < n && !c->stop; i++) {
            if (buf[i] != '\n' && buf[i] != '\r') line[len++] = buf[i];
            /* A line longer than the buffer is delivered in parts. */
            if (buf[i] == '\n' || len + 1 == sizeof line) {
                line[len] = 0;
                len = 0;
                handle_line(env, c, line);
            }
        }
    }
    pthread_mutex_lock(&g_lock);
    Dev *d = find_dev(c->id);
    int dropped = d != NULL && d->conn == c;
    if (dropped) {
        /* The device closed the connection: nobody joins this thread. */
        d->conn = NULL;
        c->detached = 1;
        pthread_detach(pthread_self());
    }
    int own = c->detached;
    pthread_mutex_unlock(&g_lock);
    if (dropped) {
        jvalue a;
        a.i = EVENT_DISCONNECT;
        call_device(env, c, c->on_connection, &a);
    }
    (*env)->DeleteWeakGlobalRef(env, c->self);
    if (own) {
        close(c->fd);
        free(c);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static jint dev_connect(JNIEnv *env, jobject thiz, jlong id, jstring target, jlong timeout,
                        const char *my_id, const char *on_data, const char *on_data_sig) {
    static const char *kind_names[] = {[KIND_COMMBOX] = "commbox", [KIND_SCANNER] = "scanner",
                                       [KIND_SERIAL] = "serial"};
    char text[TEXT], *host, *device;
    if (timeout == PARAM_DEFAULT) timeout = 15000;
    if (jcopy(env, target, text, sizeof text) < 0 || strncmp(text, "TCP:", 4) != 0 || timeout <= 0)
        return ERR_PARAM;
    host = text + 4;
    device = strchr(host, '[');
    if (device) {
        *device++ = 0;
        char *end = strchr(device, ']');
        if (end == NULL || end[1] != 0) return ERR_PARAM;
        *end = 0;
    }
    if (*host == 0) return ERR_PARAM;

    pthread_mutex_lock(&g_lock);
    Dev *d = find_dev(id);
    int status = d == NULL ? ERR_PARAM : d->conn || d->connecting ? ERR_ILLEGAL : 0;
    if (status == 0) d->connecting = 1;
    int kind = d ? d->kind : 0;
    pthread_mutex_unlock(&g_lock);
    if (status) return status;

    char open[3 * TEXT], reply[2 * TEXT];
    snprintf(open, sizeof open, "OPEN\t%s\t%s\t%s\n", kind_names[kind], device ? device : "", my_id);
    int wait = timeout > 0x7fffffff ? 0x7fffffff : (int)timeout;
    int fd = tcp_open(host, device_port(), wait);
    if (fd >= 0 && (send_all(fd, open, strlen(open)) < 0 || read_line(fd, reply, sizeof reply, wait) < 0)) {
        close(fd);
        fd = -1;
    }
    Conn *c = fd >= 0 ? calloc(1, sizeof(Conn)) : NULL;
    if (c) {
        jclass cls = (*env)->GetObjectClass(env, thiz);
        c->id = id;
        c->kind = kind;
        c->fd = fd;
        c->self = (*env)->NewWeakGlobalRef(env, thiz);
        c->on_data = (*env)->GetMethodID(env, cls, on_data, on_data_sig);
        c->on_connection = (*env)->GetMethodID(env, cls, "onConnection", "(I)V");
        snprintf(c->my_id, TEXT, "%s", my_id);
    }
    pthread_mutex_lock(&g_lock);
    d = find_dev(id);
    if (d) d->connecting = 0;
    if (d && c && pthread_create(&c->thread, NULL, connection_thread, c) == 0) {
        char *tab = strchr(reply, '\t');
        if (tab) *tab++ = 0;
        snprintf(d->admin, TEXT, "%s", reply);
        snprintf(d->location, TEXT, "%s", tab ? tab : "");
        clear_history(d);
        d->conn = c;
        c = NULL;
        fd = -1;
        status = 0;
    } else {
        status = ERR_FAILURE;
    }
    pthread_mutex_unlock(&g_lock);
    if (c) {
        (*env)->DeleteWeakGlobalRef(env, c->self);
        free(c);
    }
    if (fd >= 0) close(fd);
    return status;
}

/* Ends a connection already taken off its device. Called with g_lock held; releases it. */
static void end_connection(Conn *c) {
    c->stop = 1;
    int self = pthread_equal(c->thread, pthread_self());
    if (self) {
        /* Called from a callback on the connection's own thread, which then ends by itself. */
        c->detached = 1;
        pthread_detach(c->thread);
    }
    shutdown(c->fd, SHUT_RDWR);
    pthread_mutex_unlock(&g_lock);
    if (!self) {
        pthread_join(c->thread, NULL);
        close(c->fd);
        free(c);
    }
}

static jint dev_disconnect(jlong id) {
    pthread_mutex_lock(&g_lock);
    Dev *d = find_dev(id);
    Conn *c = d ? d->conn : NULL;
    if (c == NULL) {
        pthread_mutex_unlock(&g_lock);
        return d == NULL ? ERR_PARAM : ERR_ILLEGAL;
    }
    d->conn = NULL;
    end_connection(c);
    return 0;
}

static jint dev_destroy(jlong id) {
    pthread_mutex_lock(&g_lock);
    Dev *d = NULL;
    for (int i = 0; i < MAX_DEVS; i++) {
        if (g_devs[i] && g_devs[i]->id == id) {
            d = g_devs[i];
            g_devs[i] = NULL;
        }
    }
    if (d && d->conn) end_connection(d->conn);
    else pthread_mutex_unlock(&g_lock);
    if (d == NULL) return ERR_PARAM;
    clear_history(d);
    free(d);
    return 0;
}

static jobject dev_status(JNIEnv *env, jlong id, const char *class_name) {
    pthread_mutex_lock(&g_lock);
    Dev *d = find_dev(id);
    int connected = d && d->conn ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
    if (d == NULL) return NULL;
    jclass cls = (*env)->FindClass(env, class_name);
    if (cls == NULL) return NULL;
    jobject status = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    if (status) (*env)->CallVoidMethod(env, status, (*env)->GetMethodID(env, cls, "setConnection", "(I)V"), connected);
    return status;
}

static jstring dev_text(JNIEnv *env, jlong id, int location) {
    char text[TEXT];
    pthread_mutex_lock(&g_lock);
    Dev *d = find_dev(id);
    if (d) snprintf(text, TEXT, "%s", location ? d->location : d->admin);
    pthread_mutex_unlock(&g_lock);
    return d ? (*env)->NewStringUTF(env, text) : NULL;
}

/* Writes to the device; 0, 1 (unknown handle), 5 (not connected) or 255 (write failed). */
static jint dev_write(jlong id, const void *data, size_t len) {
    pthread_mutex_lock(&g_lock);
    Dev *d = find_dev(id);
    int status = d == NULL ? ERR_PARAM : d->conn == NULL ? ERR_ILLEGAL
                 : send_all(d->conn->fd, data, len) < 0 ? ERR_FAILURE : 0;
    pthread_mutex_unlock(&g_lock);
    return status;
}

#define JNI(CLS, NAME) JNIEXPORT jint JNICALL Java_com_epson_epos2_##CLS##_##NAME
#define DEVICE_NATIVES(CLS, KIND, STATUS)                                                         \
    JNI(CLS, nativeEpos2CreateHandle)(JNIEnv * env, jobject o, jlongArray buf) {                  \
        return dev_create(env, buf, KIND);                                                        \
    }                                                                                             \
    JNI(CLS, nativeEpos2DestroyHandle)(JNIEnv * env, jobject o, jlong h) { return dev_destroy(h); } \
    JNI(CLS, nativeEpos2Disconnect)(JNIEnv * env, jobject o, jlong h) { return dev_disconnect(h); } \
    JNIEXPORT jobject JNICALL Java_com_epson_epos2_##CLS##_nativeEpos2GetStatus(JNIEnv *env, jobject o, jlong h) { \
        return dev_status(env, h, STATUS);                                                        \
    }
#define TARGET_NATIVES(CLS)                                                                       \
    JNIEXPORT jstring JNICALL Java_com_epson_epos2_##CLS##_nativeEpos2GetAdmin(JNIEnv *env, jobject o, jlong h) { \
        return dev_text(env, h, 0);                                                               \
    }                                                                                             \
    JNIEXPORT jstring JNICALL Java_com_epson_epos2_##CLS##_nativeEpos2GetLocation(JNIEnv *env, jobject o, jlong h) { \
        return dev_text(env, h, 1);                                                               \
    }

DEVICE_NATIVES(barcodescanner_BarcodeScanner, KIND_SCANNER, "com/epson/epos2/barcodescanner/ScannerStatusInfo")
TARGET_NATIVES(barcodescanner_BarcodeScanner)
DEVICE_NATIVES(simpleserial_SimpleSerial, KIND_SERIAL, "com/epson/epos2/simpleserial/SerialStatusInfo")
TARGET_NATIVES(simpleserial_SimpleSerial)
DEVICE_NATIVES(commbox_CommBox, KIND_COMMBOX, "com/epson/epos2/commbox/CommBoxStatusInfo")

JNI(barcodescanner_BarcodeScanner, nativeEpos2Connect)(JNIEnv *env, jobject o, jlong h, jstring target, jlong timeout, jobject context) {
    return dev_connect(env, o, h, target, timeout, "", "onScanData", "(Ljava/lang/String;)V");
}

JNI(barcodescanner_BarcodeScanner, nativeEpos2SetBufferingEnabled)(JNIEnv *env, jobject o, jlong h, jint enabled) {
    pthread_mutex_lock(&g_lock);
    Dev *d = find_dev(h);
    int status = d == NULL || (enabled != 0 && enabled != 1) ? ERR_PARAM : 0;
    if (status == 0) d->buffering = enabled;
    pthread_mutex_unlock(&g_lock);
    return status;
}

JNI(simpleserial_SimpleSerial, nativeEpos2Connect)(JNIEnv *env, jobject o, jlong h, jstring target, jlong timeout, jobject context) {
    return dev_connect(env, o, h, target, timeout, "", "onSimpleSerialReceive", "([B)V");
}

JNI(simpleserial_SimpleSerial, nativeEpos2SendCommand)(JNIEnv *env, jobject o, jlong h, jbyteArray command) {
    if (command == NULL) return ERR_PARAM;
    jsize len = (*env)->GetArrayLength(env, command);
    jbyte *bytes = (*env)->GetByteArrayElements(env, command, NULL);
    jint status = dev_write(h, bytes, len);
    (*env)->ReleaseByteArrayElements(env, command, bytes, JNI_ABORT);
    return status;
}

JNI(commbox_CommBox, nativeEpos2Connect)(JNIEnv *env, jobject o, jlong h, jstring target, jlong timeout, jstring my_id, jobject context) {
    char id[TEXT];
    if (jcopy(env, my_id, id, sizeof id) < 0 || strpbrk(id, "\t\n")) return ERR_PARAM;
    return dev_connect(env, o, h, target, timeout, id, "onCommBoxReceive",
                       "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
}

JNI(commbox_CommBox, nativeEpos2SendMessage)(JNIEnv *env, jobject o, jlong h, jstring message, jstring target_id, jobject adapter) {
    char target[TEXT], text[6144], line[8192];
    if (jcopy(env, target_id, target, sizeof target) < 0 || strpbrk(target, "\t\n") || adapter == NULL
        || jcopy(env, message, text, sizeof text) < 0 || strchr(text, '\n'))
        return ERR_PARAM;
    jlong task_id = 0;
    int code = CODE_ERR_PORT;
    pthread_mutex_lock(&g_lock);
    Dev *d = find_dev(h);
    int status = d == NULL ? ERR_PARAM : d->conn == NULL ? ERR_ILLEGAL : 0;
    if (status == 0) {
        task_id = ++d->task_id;
        snprintf(line, sizeof line, "%s\t%s\t%s\n", d->conn->my_id, target, text);
        if (send_all(d->conn->fd, line, strlen(line)) == 0) {
            code = CODE_SUCCESS;
            add_history(d, d->conn->my_id, target, text);
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (status) return status;
    jclass cls = (*env)->GetObjectClass(env, adapter);
    (*env)->CallVoidMethod(env, adapter, (*env)->GetMethodID(env, cls, "onCommBoxSendMessage", "(JIJ)V"), h, code, task_id);
    check_exception(env);
    return 0;
}

JNI(commbox_CommBox, nativeEpos2GetCommHistory)(JNIEnv *env, jobject o, jlong h, jobject adapter) {
    if (adapter == NULL) return ERR_PARAM;
    pthread_mutex_lock(&g_lock);
    Dev *d = find_dev(h);
    int status = d == NULL ? ERR_PARAM : d->conn == NULL ? ERR_ILLEGAL : 0;
    int count = status ? 0 : d->history_count;
    History *copy = calloc(count + 1, sizeof(History));
    for (int i = 0; i < count; i++) {
        copy[i] = d->history[i];
        copy[i].message = strdup(d->history[i].message);
    }
    pthread_mutex_unlock(&g_lock);
    jclass cls = (*env)->GetObjectClass(env, adapter);
    jmethodID add = (*env)->GetMethodID(env, cls, "addHistory", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    for (int i = 0; i < count; i++) {
        jstring s = (*env)->NewStringUTF(env, copy[i].sender);
        jstring r = (*env)->NewStringUTF(env, copy[i].receiver);
        jstring m = (*env)->NewStringUTF(env, copy[i].message);
        (*env)->CallVoidMethod(env, adapter, add, s, r, m);
        check_exception(env);
        (*env)->DeleteLocalRef(env, s);
        (*env)->DeleteLocalRef(env, r);
        (*env)->DeleteLocalRef(env, m);
        free(copy[i].message);
    }
    free(copy);
    if (status) return status;
    (*env)->CallVoidMethod(env, adapter, (*env)->GetMethodID(env, cls, "onCommBoxHistory", "(JI)V"), h, CODE_SUCCESS);
    check_exception(env);
    return 0;
}

JNI(HandleCleaner, nativeEpos2Close)(JNIEnv *env, jobject o, jlong h, jint type) {
    pthread_mutex_lock(&g_lock);
    Dev *d = find_dev(h);
    int ok = d != NULL && d->kind == type;
    pthread_mutex_unlock(&g_lock);
    return ok ? dev_destroy(h) : ERR_PARAM;
}

/* ---------------------------------------------------------------------------------------------
 * Discovery
 * ------------------------------------------------------------------------------------------- */

static struct {
    int running, fd, device_type;
    volatile int stop;
    pthread_t thread;
    struct sockaddr_in to;
    jclass discovery, device_info;
    jmethodID on_discovery;
} g_disc = {0, -1};

static int filter_value(JNIEnv *env, jobject filter, const char *getter) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, filter), getter, "()I");
    return (*env)->CallIntMethod(env, filter, m);
}

static void set_info(JNIEnv *env, jobject info, const char *setter, const char *value) {
    jmethodID m = (*env)->GetMethodID(env, g_disc.device_info, setter, "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, value);
    (*env)->CallVoidMethod(env, info, m, s);
    (*env)->DeleteLocalRef(env, s);
}

/* One answer line: "DEVICE\t<type>\t<device id>\t<name>\t<mac>". */
static void found(JNIEnv *env, char *line, const char *ip, char seen[][2 * TEXT], int *seen_count) {
    char *f[5];
    for (int i = 0; i < 5; i++) {
        f[i] = strsep(&line, "\t");
        if (f[i] == NULL) return;
    }
    int type = atoi(f[1]);
    if (strcmp(f[0], "DEVICE") != 0 || (g_disc.device_type != 0 && g_disc.device_type != type)) return;
    char target[2 * TEXT];
    snprintf(target, sizeof target, *f[2] ? "TCP:%s[%s]" : "TCP:%s", ip, f[2]);
    for (int i = 0; i < *seen_count; i++)
        if (strcmp(seen[i], target) == 0) return;
    if (*seen_count < 64) strcpy(seen[(*seen_count)++], target);
    jobject info = (*env)->NewObject(env, g_disc.device_info, (*env)->GetMethodID(env, g_disc.device_info, "<init>", "()V"));
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, g_disc.device_info, "setDeviceType", "(I)V"), type);
    set_info(env, info, "setTarget", target);
    set_info(env, info, "setDeviceName", f[3]);
    set_info(env, info, "setIpAddress", ip);
    set_info(env, info, "setMacAddress", f[4]);
    set_info(env, info, "setBdAddress", "");
    (*env)->CallStaticVoidMethod(env, g_disc.discovery, g_disc.on_discovery, info);
    check_exception(env);
    (*env)->DeleteLocalRef(env, info);
}

/* Sends the query every second and reports each new device that answers, until stop. */
static void *discovery_thread(void *arg) {
    JNIEnv *env = attach();
    static char seen[64][2 * TEXT];
    int seen_count = 0;
    struct timeval last = {0, 0}, now;
    while (!g_disc.stop) {
        gettimeofday(&now, NULL);
        if (now.tv_sec != last.tv_sec) {
            sendto(g_disc.fd, "DISCOVER\n", 9, 0, (struct sockaddr *)&g_disc.to, sizeof g_disc.to);
            last = now;
        }
        struct pollfd p = {g_disc.fd, POLLIN, 0};
        if (poll(&p, 1, 100) != 1) continue;
        char buf[2048], ip[INET_ADDRSTRLEN];
        struct sockaddr_in from;
        socklen_t from_len = sizeof from;
        ssize_t n = recvfrom(g_disc.fd, buf, sizeof buf - 1, 0, (struct sockaddr *)&from, &from_len);
        if (n <= 0) continue;
        buf[n] = 0;
        inet_ntop(AF_INET, &from.sin_addr, ip, sizeof ip);
        char *rest = buf, *line;
        while ((line = strsep(&rest, "\n")) != NULL)
            if (*line) found(env, line, ip, seen, &seen_count);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNI(discovery_Discovery, nativeEpos2DiscoveryStart)(JNIEnv *env, jclass cls, jobject context, jobject filter) {
    char broadcast[TEXT];
    if (g_disc.running) return ERR_ILLEGAL;
    if (filter == NULL) return ERR_PARAM;
    int port_type = filter_value(env, filter, "getPortType");
    int model = filter_value(env, filter, "getDeviceModel");
    int name_filter = filter_value(env, filter, "getEpsonFilter");
    int device_type = filter_value(env, filter, "getDeviceType");
    jstring b = (*env)->CallObjectMethod(env, filter, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, filter), "getBroadcast", "()Ljava/lang/String;"));
    memset(&g_disc.to, 0, sizeof g_disc.to);
    if (port_type < 0 || port_type > 3 || model < 0 || model > 2 || name_filter < 0 || name_filter > 1
        || device_type < 0 || device_type > 5 || jcopy(env, b, broadcast, sizeof broadcast) < 0
        || inet_pton(AF_INET, broadcast, &g_disc.to.sin_addr) != 1)
        return ERR_PARAM;
    if (g_disc.discovery == NULL) {
        g_disc.discovery = (*env)->NewGlobalRef(env, cls);
        g_disc.on_discovery = (*env)->GetStaticMethodID(env, cls, "onDiscovery", "(Lcom/epson/epos2/discovery/DeviceInfo;)V");
        g_disc.device_info = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/epson/epos2/discovery/DeviceInfo"));
    }
    g_disc.device_type = device_type;
    g_disc.stop = 0;
    g_disc.fd = -1;
    /* Only TCP devices exist here: a Bluetooth or USB search runs and finds none. */
    if (port_type == 0 || port_type == 1) {
        int on = 1;
        g_disc.to.sin_family = AF_INET;
        g_disc.to.sin_port = htons(device_port());
        g_disc.fd = socket(AF_INET, SOCK_DGRAM, 0);
        if (g_disc.fd < 0) return ERR_FAILURE;
        setsockopt(g_disc.fd, SOL_SOCKET, SO_BROADCAST, &on, sizeof on);
        if (pthread_create(&g_disc.thread, NULL, discovery_thread, NULL) != 0) {
            close(g_disc.fd);
            return ERR_FAILURE;
        }
    }
    g_disc.running = 1;
    return 0;
}

JNI(discovery_Discovery, nativeEpos2DiscoveryStop)(JNIEnv *env, jclass cls) {
    if (!g_disc.running) return ERR_ILLEGAL;
    g_disc.stop = 1;
    if (g_disc.fd >= 0) {
        if (pthread_equal(g_disc.thread, pthread_self())) pthread_detach(g_disc.thread);
        else pthread_join(g_disc.thread, NULL);
        close(g_disc.fd);
    }
    g_disc.running = 0;
    return 0;
}

/* ---------------------------------------------------------------------------------------------
 * Logging
 * ------------------------------------------------------------------------------------------- */

#define OUTPUT_DISABLE 0
#define OUTPUT_STORAGE 1
#define OUTPUT_TCP 2
#define SETTINGS_FILE "epos2_log_settings"

static pthread_mutex_t g_log_lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int temporary, output, port, size;
    char path[1024], ip[TEXT];
    int fd;
} g_log = {0, OUTPUT_DISABLE, 0, 0, "", "", -1};

static void log_apply(int output, const char *path, const char *ip, int port, int size) {
    g_log.output = output;
    g_log.port = port;
    g_log.size = size;
    snprintf(g_log.path, sizeof g_log.path, "%s", path);
    snprintf(g_log.ip, sizeof g_log.ip, "%s", ip);
    if (g_log.fd >= 0) close(g_log.fd);
    g_log.fd = -1;
}

JNI(Log, nativeEpos2SetLogSettings)(JNIEnv *env, jclass cls, jstring save_path, jint period, jint output,
                                   jstring ip_address, jint port, jint logsize, jint loglevel) {
    char path[1024], ip[TEXT] = "", file[1100];
    struct in_addr addr;
    if (period < 0 || period > 1 || output < OUTPUT_DISABLE || output > OUTPUT_TCP || loglevel != 0 || logsize <= 0
        || (output == OUTPUT_TCP && (jcopy(env, ip_address, ip, sizeof ip) < 0 || inet_pton(AF_INET, ip, &addr) != 1
                                     || port <= 0 || port > 65535)))
        return ERR_PARAM;
    if (jcopy(env, save_path, path, sizeof path) < 0 || ((output == OUTPUT_STORAGE || period == 1) && *path == 0))
        return ERR_FAILURE;
    if (period == 1) {
        snprintf(file, sizeof file, "%s/" SETTINGS_FILE, path);
        FILE *f = fopen(file, "w");
        if (f == NULL) return ERR_FAILURE;
        fprintf(f, "%d %d %d %s\n", output, port, logsize, *ip ? ip : "-");
        fclose(f);
    }
    pthread_mutex_lock(&g_log_lock);
    g_log.temporary = period == 0;
    log_apply(output, path, ip, port, logsize);
    pthread_mutex_unlock(&g_log_lock);
    return 0;
}

/* Loads the settings saved under lib_path, unless this run set temporary ones. */
JNIEXPORT jint JNICALL Java_com_epson_epos2_OutputLog_nativeReadLogSettings(
        JNIEnv *env, jclass cls, jstring lib_path, jstring a, jstring b, jstring c, jstring d, jstring e, jstring f, jstring g) {
    char path[1024], file[1100], ip[TEXT];
    int output, port, size;
    if (jcopy(env, lib_path, path, sizeof path) < 0 || *path == 0) return ERR_PARAM;
    snprintf(file, sizeof file, "%s/" SETTINGS_FILE, path);
    FILE *in = fopen(file, "r");
    if (in == NULL) return 0;
    int n = fscanf(in, "%d %d %d %255s", &output, &port, &size, ip);
    fclose(in);
    if (n != 4) return ERR_FAILURE;
    pthread_mutex_lock(&g_log_lock);
    if (!g_log.temporary) log_apply(output, path, strcmp(ip, "-") ? ip : "", port, size);
    pthread_mutex_unlock(&g_log_lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_epson_epos2_OutputLog_nativeLogOutput(JNIEnv *env, jclass cls, jint type, jlong handle,
                                                                     jstring method, jint retcode, jstring logdata) {
    static const char *kinds[] = {"CALL", "RETURN", "EXCEPTION", "EVENT"};
    if (g_log.output == OUTPUT_DISABLE) return;
    const char *m = method ? (*env)->GetStringUTFChars(env, method, NULL) : NULL;
    const char *data = logdata ? (*env)->GetStringUTFChars(env, logdata, NULL) : NULL;
    char stamp[32], head[512];
    struct timeval tv;
    struct tm now;
    gettimeofday(&tv, NULL);
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime_r(&tv.tv_sec, &now));
    int head_len = snprintf(head, sizeof head, "%s.%03d\t%s\t%lld\t%s\t%d\t", stamp, (int)(tv.tv_usec / 1000),
                            type >= 0 && type < 4 ? kinds[type] : "?", (long long)handle, m ? m : "", retcode);
    size_t data_len = data ? strlen(data) : 0;
    pthread_mutex_lock(&g_log_lock);
    if (g_log.output == OUTPUT_STORAGE) {
        char file[1100];
        struct stat st;
        snprintf(file, sizeof file, "%s/epos2.log", g_log.path);
        long limit = g_log.size * 1024L, old = stat(file, &st) == 0 ? (long)st.st_size : 0;
        /* Kept within the size given: a record that would pass it starts the file anew. */
        FILE *f = fopen(file, old + head_len + (long)data_len + 1 > limit ? "w" : "a");
        if (f) {
            fprintf(f, "%s%s\n", head, data ? data : "");
            fclose(f);
        }
    } else if (g_log.output == OUTPUT_TCP) {
        for (int attempt = 0; attempt < 2; attempt++) {
            if (g_log.fd < 0) g_log.fd = tcp_open(g_log.ip, g_log.port, 1000);
            if (g_log.fd < 0) break;
            if (send_all(g_log.fd, head, head_len) == 0 && send_all(g_log.fd, data ? data : "", data_len) == 0
                && send_all(g_log.fd, "\n", 1) == 0)
                break;
            close(g_log.fd);
            g_log.fd = -1;
        }
    }
    pthread_mutex_unlock(&g_log_lock);
    if (m) (*env)->ReleaseStringUTFChars(env, method, m);
    if (data) (*env)->ReleaseStringUTFChars(env, logdata, data);
}
