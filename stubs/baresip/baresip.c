/*
 * A plain stand-in for the native baresip SIP core and for the PBX and checkpoint panel behind it.
 * It implements BaresipService's baresipStart/baresipStop and the Api natives. baresipStart runs the
 * core loop on the calling "baresip-core" thread until baresipStop; calls from other threads only
 * queue work, so every event reaches BaresipService.started/stopped/uaEvent from that thread.
 * The PBX registers a UA when its outbound host resolves; the panel answers outgoing calls at once
 * and rings the app when a file named "incoming" holding an extension (e.g. 6101) appears in the
 * config directory; a file named "stop" there ends the core.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>

enum { CALL_NEW, CALL_INCOMING, CALL_ESTABLISHED, CALL_CLOSED };
enum { JOB_REGISTER, JOB_CONNECT, JOB_ANSWER, JOB_HANGUP };

struct core;

struct account {
    char *auth_user, *auth_pass, *outbound[2], *sipnat, *audio_codecs, *video_codecs;
    int dtmfmode, regint;
};

struct ua {
    struct core *core;
    char *aor;
    struct account acc;
    int registered;
};

struct call {
    struct ua *ua;
    int state;
    char peer[400];
};

struct job {
    int type, code;
    struct ua *ua;
    struct call *call;
    struct job *next;
};

/* One running core per BaresipService; never freed, so a late call on an old handle stays harmless. */
struct core {
    jobject service;
    jmethodID on_started, on_stopped, on_event;
    char dir[1024];
    int stop, dead;
    struct ua *ua;
    struct job *head, *tail;
    pthread_mutex_t mu;
    pthread_cond_t cv;
    struct core *next;
};

static pthread_mutex_t cores_mu = PTHREAD_MUTEX_INITIALIZER;
static struct core *cores;
static __thread struct core *self;
static volatile int muted;

static char *dup_utf(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void keep(JNIEnv *env, char **field, jstring value) {
    free(*field);
    *field = dup_utf(env, value);
}

static void enqueue(struct core *c, int type, struct ua *ua, struct call *call, int code) {
    struct job *j = calloc(1, sizeof *j);
    j->type = type; j->ua = ua; j->call = call; j->code = code;
    pthread_mutex_lock(&c->mu);
    if (c->dead) {
        free(j);
    } else {
        if (c->tail) c->tail->next = j; else c->head = j;
        c->tail = j;
        pthread_cond_signal(&c->cv);
    }
    pthread_mutex_unlock(&c->mu);
}

/* Sends one callback to the service; an exception thrown by Java is printed and cleared. */
static void call_back(JNIEnv *env, struct core *c, jmethodID m, const char *text, jlong ua, jlong call) {
    jstring s = text ? (*env)->NewStringUTF(env, text) : NULL;
    if (m == c->on_event) (*env)->CallVoidMethod(env, c->service, m, s, ua, call);
    else if (m == c->on_stopped) (*env)->CallVoidMethod(env, c->service, m, s);
    else (*env)->CallVoidMethod(env, c->service, m);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (s) (*env)->DeleteLocalRef(env, s);
}

static void event(JNIEnv *env, struct core *c, const char *text, struct ua *ua, struct call *call) {
    call_back(env, c, c->on_event, text, (jlong)(intptr_t)ua, (jlong)(intptr_t)call);
}

/* The host of a URI such as "sip:host:5060;transport=udp" or "sip:user@host". */
static void uri_host(const char *uri, char *out, size_t n) {
    const char *p = uri ? uri : "";
    if (strncmp(p, "sip:", 4) == 0) p += 4;
    const char *at = strchr(p, '@');
    if (at) p = at + 1;
    size_t len = strcspn(p, ":;>");
    if (len >= n) len = n - 1;
    memcpy(out, p, len);
    out[len] = 0;
}

static void do_register(JNIEnv *env, struct core *c, struct ua *ua) {
    char host[256], text[512];
    event(env, c, "registering", ua, NULL);
    uri_host(ua->acc.outbound[0] ? ua->acc.outbound[0] : ua->aor, host, sizeof host);
    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_socktype = SOCK_DGRAM;
    int rc = host[0] ? getaddrinfo(host, NULL, &hints, &res) : EAI_NONAME;
    if (res) freeaddrinfo(res);
    pthread_mutex_lock(&c->mu);
    ua->registered = rc == 0;
    pthread_mutex_unlock(&c->mu);
    if (rc == 0) {
        event(env, c, "registered", ua, NULL);
    } else {
        snprintf(text, sizeof text, "registering failed: %s: %s", host, gai_strerror(rc));
        event(env, c, text, ua, NULL);
    }
}

/* Runs one queued job; the state changes under the lock, the events go out after it. */
static void run_job(JNIEnv *env, struct core *c, struct job *j) {
    struct call *call = j->call;
    char text[450];
    int from;
    if (j->type == JOB_REGISTER) {
        do_register(env, c, j->ua);
        return;
    }
    pthread_mutex_lock(&c->mu);
    from = call->state;
    if (j->type == JOB_CONNECT && from == CALL_NEW) call->state = CALL_ESTABLISHED;
    else if (j->type == JOB_ANSWER && from == CALL_INCOMING) call->state = CALL_ESTABLISHED;
    else if (j->type == JOB_HANGUP && from != CALL_CLOSED) call->state = CALL_CLOSED;
    else from = -1;
    pthread_mutex_unlock(&c->mu);
    /* A call hung up before it was connected never reached the PBX, so it has no event. */
    if (from < 0 || (j->type == JOB_HANGUP && from == CALL_NEW)) return;
    if (j->type == JOB_CONNECT) {
        snprintf(text, sizeof text, "call outgoing %s", call->peer);
        event(env, c, text, call->ua, call);
        event(env, c, "call ringing", call->ua, call);
        event(env, c, "call established", call->ua, call);
    } else if (j->type == JOB_ANSWER) {
        event(env, c, "call established", call->ua, call);
    } else {
        event(env, c, j->code == 486 ? "call rejected" : "call closed", call->ua, call);
    }
}

/* The panel rings: takes the "incoming" file once a UA is registered and offers a new call. A file
 * named "stop" ends the core on its own, as a failing core would. */
static void poll_panel(JNIEnv *env, struct core *c) {
    char path[1100], ext[64] = "", host[256], text[450];
    struct ua *ua = c->ua;
    snprintf(path, sizeof path, "%s/stop", c->dir);
    if (unlink(path) == 0) {
        pthread_mutex_lock(&c->mu);
        c->stop = 1;
        pthread_mutex_unlock(&c->mu);
        return;
    }
    if (ua == NULL || !ua->registered) return;
    snprintf(path, sizeof path, "%s/incoming", c->dir);
    FILE *f = fopen(path, "r");
    if (f == NULL) return;
    if (fscanf(f, "%63s", ext) != 1) ext[0] = 0;
    fclose(f);
    unlink(path);
    if (!ext[0]) return;
    struct call *call = calloc(1, sizeof *call);
    call->ua = ua;
    call->state = CALL_INCOMING;
    uri_host(ua->acc.outbound[0] ? ua->acc.outbound[0] : ua->aor, host, sizeof host);
    snprintf(call->peer, sizeof call->peer, "sip:%s@%s", ext, host);
    snprintf(text, sizeof text, "call incoming %s", call->peer);
    event(env, c, text, ua, call);
}

JNIEXPORT void JNICALL Java_com_telravia_baresip_BaresipService_baresipStart(
        JNIEnv *env, jobject thiz, jstring configPath, jstring audioPath, jint logLevel, jstring userAgent) {
    struct core *c = calloc(1, sizeof *c);
    char *dir = dup_utf(env, configPath);
    snprintf(c->dir, sizeof c->dir, "%s", dir ? dir : ".");
    free(dir);
    c->service = (*env)->NewGlobalRef(env, thiz);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    c->on_started = (*env)->GetMethodID(env, cls, "started", "()V");
    c->on_stopped = (*env)->GetMethodID(env, cls, "stopped", "(Ljava/lang/String;)V");
    c->on_event = (*env)->GetMethodID(env, cls, "uaEvent", "(Ljava/lang/String;JJ)V");
    (*env)->DeleteLocalRef(env, cls);
    if (!c->on_started || !c->on_stopped || !c->on_event) return;
    pthread_mutex_init(&c->mu, NULL);
    pthread_cond_init(&c->cv, NULL);
    pthread_mutex_lock(&cores_mu);
    c->next = cores;
    cores = c;
    pthread_mutex_unlock(&cores_mu);
    self = c;

    call_back(env, c, c->on_started, NULL, 0, 0);
    pthread_mutex_lock(&c->mu);
    while (!c->stop) {
        struct job *j = c->head;
        if (j == NULL) {
            struct timeval now;
            struct timespec until;
            gettimeofday(&now, NULL);
            long ns = (now.tv_usec + 50000L) * 1000L;
            until.tv_sec = now.tv_sec + ns / 1000000000L;
            until.tv_nsec = ns % 1000000000L;
            pthread_cond_timedwait(&c->cv, &c->mu, &until);
            pthread_mutex_unlock(&c->mu);
            poll_panel(env, c);
            pthread_mutex_lock(&c->mu);
            continue;
        }
        c->head = j->next;
        if (c->head == NULL) c->tail = NULL;
        pthread_mutex_unlock(&c->mu);
        run_job(env, c, j);
        free(j);
        pthread_mutex_lock(&c->mu);
    }
    c->dead = 1;
    while (c->head) {
        struct job *j = c->head;
        c->head = j->next;
        free(j);
    }
    c->tail = NULL;
    pthread_mutex_unlock(&c->mu);
    self = NULL;
    call_back(env, c, c->on_stopped, "", 0, 0);
    pthread_mutex_lock(&cores_mu);
    (*env)->DeleteGlobalRef(env, c->service);
    c->service = NULL;
    pthread_mutex_unlock(&cores_mu);
}

JNIEXPORT void JNICALL Java_com_telravia_baresip_BaresipService_baresipStop(
        JNIEnv *env, jobject thiz, jboolean restart) {
    pthread_mutex_lock(&cores_mu);
    for (struct core *c = cores; c; c = c->next) {
        if (c->service && (*env)->IsSameObject(env, c->service, thiz)) {
            pthread_mutex_lock(&c->mu);
            c->stop = 1;
            pthread_cond_signal(&c->cv);
            pthread_mutex_unlock(&c->mu);
        }
    }
    pthread_mutex_unlock(&cores_mu);
}

#define UA(h) ((struct ua *)(intptr_t)(h))
#define CALL(h) ((struct call *)(intptr_t)(h))
#define ACC(h) ((struct account *)(intptr_t)(h))

JNIEXPORT jlong JNICALL Java_com_telravia_baresip_Api_ua_1alloc(JNIEnv *env, jclass cls, jstring aor) {
    if (self == NULL || aor == NULL) return 0;
    char *s = dup_utf(env, aor);
    if (strncmp(s, "sip:", 4) != 0) {
        free(s);
        return 0;
    }
    struct ua *ua = calloc(1, sizeof *ua);
    ua->core = self;
    ua->aor = s;
    pthread_mutex_lock(&self->mu);
    self->ua = ua;
    pthread_mutex_unlock(&self->mu);
    return (jlong)(intptr_t)ua;
}

JNIEXPORT jlong JNICALL Java_com_telravia_baresip_Api_ua_1account(JNIEnv *env, jclass cls, jlong ua) {
    return ua ? (jlong)(intptr_t)&UA(ua)->acc : 0;
}

/* The account settings the app gives: each is kept on the account (the outbound proxy is the one read). */
#define ACCOUNT_TEXT(name, field) \
JNIEXPORT jint JNICALL Java_com_telravia_baresip_Api_account_1set_1##name(JNIEnv *env, jclass cls, jlong acc, jstring value) { \
    if (!acc) return EINVAL; \
    keep(env, &ACC(acc)->field, value); \
    return 0; \
}
#define ACCOUNT_INT(name) \
JNIEXPORT jint JNICALL Java_com_telravia_baresip_Api_account_1set_1##name(JNIEnv *env, jclass cls, jlong acc, jint value) { \
    if (!acc) return EINVAL; \
    ACC(acc)->name = value; \
    return 0; \
}
ACCOUNT_TEXT(auth_1user, auth_user)
ACCOUNT_TEXT(auth_1pass, auth_pass)
ACCOUNT_TEXT(sipnat, sipnat)
ACCOUNT_TEXT(audio_1codecs, audio_codecs)
ACCOUNT_TEXT(video_1codecs, video_codecs)
ACCOUNT_INT(dtmfmode)
ACCOUNT_INT(regint)

JNIEXPORT jint JNICALL Java_com_telravia_baresip_Api_account_1set_1outbound(
        JNIEnv *env, jclass cls, jlong acc, jstring uri, jint index) {
    if (!acc || index < 0 || index > 1) return EINVAL;
    keep(env, &ACC(acc)->outbound[index], uri);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_telravia_baresip_Api_ua_1register(JNIEnv *env, jclass cls, jlong ua) {
    if (!ua) return EINVAL;
    enqueue(UA(ua)->core, JOB_REGISTER, UA(ua), NULL, 0);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_telravia_baresip_Api_ua_1call_1alloc(
        JNIEnv *env, jclass cls, jlong ua, jlong xcall, jint videoMode) {
    if (!ua) return 0;
    struct call *call = calloc(1, sizeof *call);
    call->ua = UA(ua);
    call->state = CALL_NEW;
    return (jlong)(intptr_t)call;
}

JNIEXPORT jint JNICALL Java_com_telravia_baresip_Api_call_1connect(
        JNIEnv *env, jclass cls, jlong call, jstring uri) {
    if (!call || uri == NULL) return EINVAL;
    char *s = dup_utf(env, uri);
    int ok = strncmp(s, "sip:", 4) == 0;
    if (ok) snprintf(CALL(call)->peer, sizeof CALL(call)->peer, "%s", s);
    free(s);
    if (!ok) return EINVAL;
    enqueue(CALL(call)->ua->core, JOB_CONNECT, CALL(call)->ua, CALL(call), 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_telravia_baresip_Api_ua_1answer(
        JNIEnv *env, jclass cls, jlong ua, jlong call, jint videoMode) {
    if (!ua || !call || CALL(call)->ua != UA(ua)) return EINVAL;
    enqueue(UA(ua)->core, JOB_ANSWER, UA(ua), CALL(call), 0);
    return 0;
}

JNIEXPORT void JNICALL Java_com_telravia_baresip_Api_ua_1hangup(
        JNIEnv *env, jclass cls, jlong ua, jlong call, jint code, jstring reason) {
    if (!ua || !call || CALL(call)->ua != UA(ua)) return;
    enqueue(UA(ua)->core, JOB_HANGUP, UA(ua), CALL(call), code);
}

JNIEXPORT void JNICALL Java_com_telravia_baresip_Api_calls_1mute(JNIEnv *env, jclass cls, jboolean m) {
    muted = m;
}

JNIEXPORT jint JNICALL Java_com_telravia_baresip_Api_call_1send_1digit(
        JNIEnv *env, jclass cls, jlong call, jchar digit) {
    if (!call) return EINVAL;
    struct core *c = CALL(call)->ua->core;
    pthread_mutex_lock(&c->mu);
    int established = CALL(call)->state == CALL_ESTABLISHED;
    pthread_mutex_unlock(&c->mu);
    return established && strchr("0123456789*#ABCD", (char)digit) && digit ? 0 : EINVAL;
}
