/*
 * Stand-in for the QuickTime engine (not on these machines), core part: the arena and the Memory
 * Manager, engine objects, QuickDraw records, the component table, callbacks, the session
 * (QTSession) and the natives of QTHandleRef, QTPointerRef, RawEncodedImage and QTObjectManagement.
 */
#define _GNU_SOURCE
#include <pthread.h>
#include <stdlib.h>
#include <sys/mman.h>
#include "qtstub.h"
#include "quicktime_QTSession.h"
#include "quicktime_QTCallbackManagement.h"
#include "quicktime_QTObjectManagement.h"
#include "quicktime_util_QTHandleRef.h"
#include "quicktime_util_QTPointerRef.h"
#include "quicktime_util_RawEncodedImage.h"

/* ---------------------------------------------------------------- the arena */

#define ARENA_SIZE (1u << 30)
#define MAGIC_PTR QT_FOUR('P', 't', 'r', ' ')
#define MAGIC_MASTER QT_FOUR('M', 's', 't', 'r')
#define MAGIC_DATA QT_FOUR('H', 'd', 'a', 't')
#define MAGIC_FREE QT_FOUR('F', 'r', 'e', 'e')

typedef struct { int32_t size; int32_t magic; } Header;  /* 8 bytes before every block */

uint8_t *qt_arena;
int16_t qt_memError;
static uint32_t arenaTop = 16;      /* offset 0 stays NULL */
static int32_t freeList;            /* free blocks, linked through their first 4 bytes */
static pthread_mutex_t memLock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static JavaVM *jvm;

static Header *header(int32_t off) { return (Header *)QT_PTR(off - (int32_t)sizeof(Header)); }

static int inArena(int32_t off, int32_t len) {
    return off >= 16 && len >= 0 && (uint32_t)off + (uint32_t)len <= arenaTop;
}

static void arenaInit(void) {
    if (qt_arena) return;
    qt_arena = mmap(NULL, ARENA_SIZE, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS | MAP_NORESERVE, -1, 0);
    if (qt_arena == MAP_FAILED) abort();
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    arenaInit();
    return JNI_VERSION_1_8;
}

/* a block of size bytes with the given magic; first fit from the free list, else from the top */
static int32_t allocBlock(int32_t size, int32_t magic, int clear) {
    if (size < 0) { qt_memError = memFullErr; return 0; }
    pthread_mutex_lock(&memLock);
    int32_t need = (size + 7) & ~7, off = 0, *link = &freeList;
    while (*link) {
        if (header(*link)->size >= need) {
            off = *link;
            *link = *(int32_t *)QT_PTR(off);
            break;
        }
        link = (int32_t *)QT_PTR(*link);
    }
    if (!off) {
        if ((uint64_t)arenaTop + sizeof(Header) + need + 8 > ARENA_SIZE) {
            pthread_mutex_unlock(&memLock);
            qt_memError = memFullErr;
            return 0;
        }
        off = (int32_t)(arenaTop + sizeof(Header));
        arenaTop += sizeof(Header) + (need ? need : 8);
        header(off)->size = need ? need : 8;
    }
    header(off)->magic = magic;
    pthread_mutex_unlock(&memLock);
    if (clear) memset(QT_PTR(off), 0, header(off)->size);
    qt_memError = noErr;
    return off;
}

static int liveBlock(int32_t off, int32_t magic) {
    return off && (off & 7) == 0 && inArena(off, 0) && header(off)->magic == magic;
}

static void freeBlock(int32_t off) {
    pthread_mutex_lock(&memLock);
    header(off)->magic = MAGIC_FREE;
    *(int32_t *)QT_PTR(off) = freeList;
    freeList = off;
    pthread_mutex_unlock(&memLock);
}

/* ---------------------------------------------------------------- pointers and handles */

int32_t qt_newPtr(int32_t size, int clear) { return allocBlock(size, MAGIC_PTR, clear); }
int qt_isBlock(int32_t ptr) { return liveBlock(ptr, MAGIC_PTR); }
int32_t qt_ptrSize(int32_t ptr) { return qt_isBlock(ptr) ? header(ptr)->size : -1; }

void qt_disposePtr(int32_t ptr) {
    if (qt_isBlock(ptr)) { freeBlock(ptr); qt_memError = noErr; }
    else qt_memError = paramErr;
}

/* a master pointer block: the data's offset, its lock state and the size asked for */
typedef struct { int32_t data; int32_t locked; int32_t size; } Master;

int qt_isHandle(int32_t h) { return liveBlock(h, MAGIC_MASTER); }
int32_t qt_handleData(int32_t h) { return qt_isHandle(h) ? ((Master *)QT_PTR(h))->data : 0; }
int32_t qt_handleSize(int32_t h) { return qt_isHandle(h) ? ((Master *)QT_PTR(h))->size : -1; }
void qt_setHandleLock(int32_t h, int locked) { if (qt_isHandle(h)) ((Master *)QT_PTR(h))->locked = locked; }
int qt_handleLocked(int32_t h) { return qt_isHandle(h) && ((Master *)QT_PTR(h))->locked; }

int32_t qt_newHandle(int32_t size, int clear) {
    int32_t h = allocBlock(sizeof(Master), MAGIC_MASTER, 1);
    if (!h) return 0;
    int32_t data = allocBlock(size, MAGIC_DATA, clear);
    if (!data) { freeBlock(h); qt_memError = memFullErr; return 0; }
    Master *m = QT_PTR(h);
    m->data = data;
    m->size = size;
    return h;
}

int32_t qt_newHandleFrom(const void *data, int32_t size) {
    int32_t h = qt_newHandle(size, 0);
    if (h && size > 0) memcpy(QT_PTR(qt_handleData(h)), data, size);
    return h;
}

void qt_disposeHandle(int32_t h) {
    if (!qt_isHandle(h)) { qt_memError = nilHandleErr; return; }
    freeBlock(((Master *)QT_PTR(h))->data);
    freeBlock(h);
    qt_memError = noErr;
}

int qt_setHandleSize(int32_t h, int32_t size) {
    if (!qt_isHandle(h) || size < 0) return qt_memError = (size < 0 ? paramErr : nilHandleErr);
    Master *m = QT_PTR(h);
    if (size > header(m->data)->size) {   /* moves the block */
        int32_t data = allocBlock(size, MAGIC_DATA, 1);
        if (!data) return qt_memError = memFullErr;
        m = QT_PTR(h);
        memcpy(QT_PTR(data), QT_PTR(m->data), m->size);
        freeBlock(m->data);
        m->data = data;
    }
    m->size = size;
    return qt_memError = noErr;
}

/* ---------------------------------------------------------------- engine objects */

int32_t qt_newObject(int32_t tag, int32_t size) {
    int32_t id = qt_newPtr(size < 4 ? 4 : size, 1);
    if (id) *(int32_t *)QT_PTR(id) = tag;
    return id;
}

void *qt_object(int32_t id, int32_t tag) {
    if (!qt_isBlock(id) || header(id)->size < 4) return NULL;
    return (!tag || *(int32_t *)QT_PTR(id) == tag) ? QT_PTR(id) : NULL;
}

void qt_disposeObject(int32_t id) { qt_disposePtr(id); }

/* frees what an id names, a handle or a block; paramErr if it names neither */
static jshort disposeAny(jint id) {
    if (qt_isHandle(id)) qt_disposeHandle(id);
    else if (qt_isBlock(id)) qt_disposePtr(id);
    else return paramErr;
    return noErr;
}

/* ---------------------------------------------------------------- QuickDraw records */

static void putRect(void *p, QTRect r) { memcpy(p, &r, sizeof r); }
static QTRect getRect(const void *p) { QTRect r; memcpy(&r, p, sizeof r); return r; }

int32_t qt_newRegion(QTRect r) {
    int32_t h = qt_newHandle(10, 1);
    if (!h) return 0;
    uint8_t *p = QT_PTR(qt_handleData(h));
    *(int16_t *)p = 10;
    putRect(p + 2, r);
    return h;
}

QTRect qt_regionBounds(int32_t rgn) {
    QTRect r = {0, 0, 0, 0};
    return qt_handleSize(rgn) >= 10 ? getRect((uint8_t *)QT_PTR(qt_handleData(rgn)) + 2) : r;
}

int32_t qt_newPixMap(QTRect b, int16_t depth) {
    int32_t h = qt_newHandle(50, 1);
    if (!h) return 0;
    int32_t rowBytes = ((b.right - b.left) * depth + 31) / 32 * 4;
    int32_t pixels = qt_newPtr(rowBytes * (b.bottom - b.top), 1);
    uint8_t *p = QT_PTR(qt_handleData(h));
    *(int32_t *)p = pixels;
    *(int16_t *)(p + 4) = (int16_t)(rowBytes | 0x8000);
    putRect(p + 6, b);
    *(int32_t *)(p + 22) = *(int32_t *)(p + 26) = 72 << 16;     /* 72 dpi */
    *(int16_t *)(p + 30) = depth > 8 ? 16 : 0;                  /* RGBDirect or indexed */
    *(int16_t *)(p + 32) = depth;
    *(int16_t *)(p + 34) = depth > 8 ? 3 : 1;
    *(int16_t *)(p + 36) = depth > 8 ? (depth == 16 ? 5 : 8) : depth;
    *(int32_t *)(p + 38) = depth;
    return h;
}

QTRect qt_pixMapBounds(int32_t pm) {
    QTRect r = {0, 0, 0, 0};
    return qt_handleSize(pm) >= 50 ? getRect((uint8_t *)QT_PTR(qt_handleData(pm)) + 6) : r;
}

int32_t qt_newGWorld(QTRect b, int16_t depth) {
    if (b.right <= b.left || b.bottom <= b.top) return 0;
    int32_t id = qt_newObject(QT_GWORLD_TAG, sizeof(QTGWorld));
    if (!id) return 0;
    int32_t pm = qt_newPixMap(b, depth ? depth : 32), clip = qt_newRegion(b);
    QTGWorld *gw = QT_PTR(id);
    gw->pixMap = pm;
    gw->clip = clip;
    return id;
}

void qt_disposeGWorld(int32_t id) {
    QTGWorld *gw = qt_object(id, QT_GWORLD_TAG);
    if (!gw) return;
    if (qt_isHandle(gw->pixMap)) {
        qt_disposePtr(*(int32_t *)QT_PTR(qt_handleData(gw->pixMap)));
        qt_disposeHandle(gw->pixMap);
    }
    if (qt_isHandle(gw->clip)) qt_disposeHandle(gw->clip);
    qt_disposeObject(id);
}

QTRect qt_rectFromArray(JNIEnv *env, jbyteArray r) {
    QTRect rect = {0, 0, 0, 0};
    if (r && (*env)->GetArrayLength(env, r) >= 8) (*env)->GetByteArrayRegion(env, r, 0, 8, (jbyte *)&rect);
    return rect;
}

void qt_rectToArray(JNIEnv *env, jbyteArray r, QTRect rect) {
    if (r && (*env)->GetArrayLength(env, r) >= 8) (*env)->SetByteArrayRegion(env, r, 0, 8, (jbyte *)&rect);
}

/* ---------------------------------------------------------------- components */

static const int32_t componentKinds[][2] = {
    { QT_FOUR('s','p','i','t'), QT_FOUR('M','o','o','V') },   /* movie exporters */
    { QT_FOUR('s','p','i','t'), QT_FOUR('A','I','F','F') },
    { QT_FOUR('s','p','i','t'), QT_FOUR('W','A','V','E') },
    { QT_FOUR('s','p','i','t'), QT_FOUR('T','E','X','T') },
    { QT_FOUR('s','c','d','i'), QT_FOUR('i','m','a','g') },   /* standard image compression dialog */
    { QT_FOUR('m','h','l','r'), QT_FOUR('t','m','c','d') },   /* time code media handler */
    { QT_FOUR('b','a','r','g'), 0 },                          /* sequence grabber */
    { QT_FOUR('s','g','c','h'), QT_FOUR('v','i','d','e') },   /* its channels */
    { QT_FOUR('s','g','c','h'), QT_FOUR('s','o','u','n') },
    { QT_FOUR('s','g','c','h'), QT_FOUR('t','e','x','t') },
    { QT_FOUR('s','g','c','h'), QT_FOUR('m','u','s','i') },
    { QT_FOUR('v','d','i','g'), 0 },                          /* video digitizer */
    { QT_FOUR('p','a','r','s'), QT_FOUR('x','m','l',' ') },   /* XML parser */
    { QT_FOUR('g','r','i','p'), 0 },                          /* graphics importers */
    { QT_FOUR('e','a','t',' '), 0 },                          /* movie importers */
    { QT_FOUR('p','l','a','y'), 0 },                          /* movie controllers */
    { QT_FOUR('m','h','l','r'), 0 },                          /* media handlers */
};

int32_t qt_openComponent(int32_t type, int32_t subType) {
    for (size_t i = 0; i < sizeof componentKinds / sizeof componentKinds[0]; i++) {
        if (componentKinds[i][0] != type || (componentKinds[i][1] && componentKinds[i][1] != subType)) continue;
        int32_t id = qt_newObject(QT_COMPONENT_TAG, QT_COMPONENT_SIZE);
        if (id) {
            QTComponentHdr *c = QT_PTR(id);
            c->type = type;
            c->subType = subType;
        }
        return id;
    }
    return 0;
}

void *qt_component(int32_t id, int32_t type) {
    QTComponentHdr *c = qt_object(id, QT_COMPONENT_TAG);
    return c && (!type || c->type == type) ? c : NULL;
}

/* ---------------------------------------------------------------- callbacks */

typedef struct { int32_t id; jobject target; jmethodID mid; } Callback;
static Callback *callbacks;
static int callbackCount, callbackCap;

JNIEnv *qt_env(void) {
    JNIEnv *env = NULL;
    if ((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_8) != JNI_OK)
        (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    return env;
}

static Callback *findCallback(int32_t id) {
    for (int i = 0; i < callbackCount; i++)
        if (callbacks[i].id == id) return &callbacks[i];
    return NULL;
}

jobject qt_callbackTarget(JNIEnv *env, int32_t id, jmethodID *mid) {
    pthread_mutex_lock(&memLock);
    Callback *c = findCallback(id);
    jobject target = c ? c->target : NULL;
    if (c) *mid = c->mid;
    pthread_mutex_unlock(&memLock);
    return target;
}

JNIEXPORT void JNICALL Java_quicktime_QTCallbackManagement_RegisterCallback(JNIEnv *env, jclass cls, jint id, jobject target, jstring name, jstring sig) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL), *s = (*env)->GetStringUTFChars(env, sig, NULL);
    jclass tc = (*env)->GetObjectClass(env, target);
    jmethodID mid = (*env)->GetMethodID(env, tc, n, s);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, sig, s);
    if (!mid) return;   /* NoSuchMethodError pending */
    pthread_mutex_lock(&memLock);
    Callback *c = findCallback(id);
    if (!c) {
        if (callbackCount == callbackCap) {
            callbackCap = callbackCap ? callbackCap * 2 : 16;
            callbacks = realloc(callbacks, callbackCap * sizeof *callbacks);
        }
        c = &callbacks[callbackCount++];
        c->id = id;
    } else
        (*env)->DeleteGlobalRef(env, c->target);
    c->target = (*env)->NewGlobalRef(env, target);
    c->mid = mid;
    pthread_mutex_unlock(&memLock);
}

JNIEXPORT void JNICALL Java_quicktime_QTCallbackManagement_UnregisterCallback(JNIEnv *env, jclass cls, jint id) {
    pthread_mutex_lock(&memLock);
    Callback *c = findCallback(id);
    if (c) {
        (*env)->DeleteGlobalRef(env, c->target);
        *c = callbacks[--callbackCount];
    }
    pthread_mutex_unlock(&memLock);
}

/* ---------------------------------------------------------------- the session */


JNIEXPORT jshort JNICALL Java_quicktime_QTSession_EnterMovies(JNIEnv *env, jclass cls) {
    arenaInit();
    return noErr;
}

/* the arena outlives sessions: what a session left registered was disposed by QTObjectManagement */
JNIEXPORT void JNICALL Java_quicktime_QTSession_ExitMovies(JNIEnv *env, jclass cls) {
}

/* ---------------------------------------------------------------- Java arrays */

void qt_copyToArray(JNIEnv *env, jarray array, int32_t byteStart, const void *src, int32_t size) {
    if (size <= 0) return;
    uint8_t *a = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
    memcpy(a + byteStart, src, size);
    (*env)->ReleasePrimitiveArrayCritical(env, array, a, 0);
}

void qt_copyFromArray(JNIEnv *env, jarray array, int32_t byteStart, void *dst, int32_t size) {
    if (size <= 0) return;
    uint8_t *a = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
    memcpy(dst, a + byteStart, size);
    (*env)->ReleasePrimitiveArrayCritical(env, array, a, JNI_ABORT);
}

/* typed reads and writes at an arena address; outside the arena they read 0 and write nothing */
#define ACCESSORS(T, JT)                                                                              \
    static JT get_##T(int32_t at) { JT v = 0; if (inArena(at, sizeof v)) memcpy(&v, QT_PTR(at), sizeof v); return v; } \
    static void set_##T(int32_t at, JT v) { if (inArena(at, sizeof v)) memcpy(QT_PTR(at), &v, sizeof v); }
ACCESSORS(byte, jbyte)
ACCESSORS(short, jshort)
ACCESSORS(int, jint)
ACCESSORS(long, jlong)
ACCESSORS(float, jfloat)
ACCESSORS(double, jdouble)

/* ---------------------------------------------------------------- QTHandleRef and QTPointerRef */

#define COPIES(CLS, JT, SIG)                                                                          \
    JNIEXPORT void JNICALL Java_quicktime_util_##CLS##_copyPointerToArray__II_3##SIG##II(            \
        JNIEnv *env, jclass c, jint ptr, jint off, JT a, jint start, jint len) {                      \
        if (inArena(ptr + off, len)) qt_copyToArray(env, a, start, QT_PTR(ptr + off), len); }         \
    JNIEXPORT void JNICALL Java_quicktime_util_##CLS##_copyArrayToPointer___3##SIG##IIII(            \
        JNIEnv *env, jclass c, JT a, jint start, jint ptr, jint off, jint len) {                      \
        if (inArena(ptr + off, len)) qt_copyFromArray(env, a, start, QT_PTR(ptr + off), len); }
#define ALL_COPIES(CLS) COPIES(CLS, jbyteArray, B) COPIES(CLS, jshortArray, S) COPIES(CLS, jcharArray, C) \
    COPIES(CLS, jintArray, I) COPIES(CLS, jfloatArray, F) COPIES(CLS, jlongArray, J) COPIES(CLS, jdoubleArray, D)
ALL_COPIES(QTHandleRef)
ALL_COPIES(QTPointerRef)

/* get/set<Type>From/InPointer and From/InHandle */
#define POINTER_ACCESS(CLS, T, Name, JT)                                                              \
    JNIEXPORT JT JNICALL Java_quicktime_util_##CLS##_get##Name##FromPointer(JNIEnv *e, jclass c, jint p, jint o) { return get_##T(p + o); } \
    JNIEXPORT void JNICALL Java_quicktime_util_##CLS##_set##Name##InPointer(JNIEnv *e, jclass c, jint p, jint o, JT v) { set_##T(p + o, v); }
#define HANDLE_ACCESS(CLS, T, Name, JT)                                                               \
    JNIEXPORT JT JNICALL Java_quicktime_util_##CLS##_get##Name##FromHandle(JNIEnv *e, jclass c, jint h, jint o) { return get_##T(qt_handleData(h) + o); } \
    JNIEXPORT void JNICALL Java_quicktime_util_##CLS##_set##Name##InHandle(JNIEnv *e, jclass c, jint h, jint o, JT v) { set_##T(qt_handleData(h) + o, v); }
POINTER_ACCESS(QTPointerRef, byte, Byte, jbyte)
POINTER_ACCESS(QTPointerRef, short, Short, jshort)
POINTER_ACCESS(QTPointerRef, int, Int, jint)
POINTER_ACCESS(QTPointerRef, long, Long, jlong)
POINTER_ACCESS(QTPointerRef, float, Float, jfloat)
POINTER_ACCESS(QTPointerRef, double, Double, jdouble)
HANDLE_ACCESS(QTHandleRef, byte, Byte, jbyte)
HANDLE_ACCESS(QTHandleRef, short, Short, jshort)
HANDLE_ACCESS(QTHandleRef, int, Int, jint)
HANDLE_ACCESS(QTHandleRef, long, Long, jlong)
HANDLE_ACCESS(QTHandleRef, float, Float, jfloat)
HANDLE_ACCESS(QTHandleRef, double, Double, jdouble)

JNIEXPORT jint JNICALL Java_quicktime_util_QTHandleRef_getIntFromPointer(JNIEnv *e, jclass c, jint p, jint o) { return get_int(p + o); }

JNIEXPORT jint JNICALL Java_quicktime_util_QTHandleRef_GetHandleSize(JNIEnv *e, jclass c, jint h) {
    int32_t size = qt_handleSize(h);
    qt_memError = size < 0 ? nilHandleErr : noErr;
    return size < 0 ? 0 : size;
}
JNIEXPORT void JNICALL Java_quicktime_util_QTHandleRef_HLock(JNIEnv *e, jclass c, jint h) { qt_setHandleLock(h, 1); }
JNIEXPORT void JNICALL Java_quicktime_util_QTHandleRef_HLockHi(JNIEnv *e, jclass c, jint h) { qt_setHandleLock(h, 1); }
JNIEXPORT void JNICALL Java_quicktime_util_QTHandleRef_MoveHHi(JNIEnv *e, jclass c, jint h) { qt_memError = qt_isHandle(h) ? noErr : nilHandleErr; }
JNIEXPORT void JNICALL Java_quicktime_util_QTHandleRef_HUnlock(JNIEnv *e, jclass c, jint h) { qt_setHandleLock(h, 0); }
JNIEXPORT jshort JNICALL Java_quicktime_util_QTHandleRef_MemError(JNIEnv *e, jclass c) { return qt_memError; }
JNIEXPORT jint JNICALL Java_quicktime_util_QTHandleRef_NewHandleClear(JNIEnv *e, jclass c, jint s) { return qt_newHandle(s, 1); }
JNIEXPORT jint JNICALL Java_quicktime_util_QTHandleRef_NewHandle(JNIEnv *e, jclass c, jint s) { return qt_newHandle(s, 0); }

static void blockMove(jint src, jint dst, jint len) {
    if (inArena(src, len) && inArena(dst, len)) memmove(QT_PTR(dst), QT_PTR(src), len);
}
JNIEXPORT void JNICALL Java_quicktime_util_QTHandleRef_BlockMove(JNIEnv *e, jclass c, jint s, jint d, jint l) { blockMove(s, d, l); }
JNIEXPORT void JNICALL Java_quicktime_util_QTPointerRef_BlockMove(JNIEnv *e, jclass c, jint s, jint d, jint l) { blockMove(s, d, l); }

/* the current port and device, as SetGWorld/GetGWorld keep them */
static int32_t currentPort, currentDevice;
JNIEXPORT void JNICALL Java_quicktime_util_QTHandleRef_SetGWorld(JNIEnv *e, jclass c, jint port, jint gd) { currentPort = port; currentDevice = gd; }
JNIEXPORT void JNICALL Java_quicktime_util_QTHandleRef_GetGWorld(JNIEnv *e, jclass c, jintArray port, jintArray gd) {
    (*e)->SetIntArrayRegion(e, port, 0, 1, &currentPort);
    (*e)->SetIntArrayRegion(e, gd, 0, 1, &currentDevice);
}

JNIEXPORT jshort JNICALL Java_quicktime_util_QTPointerRef_MemError(JNIEnv *e, jclass c) { return qt_memError; }
JNIEXPORT jint JNICALL Java_quicktime_util_QTPointerRef_NewPtrClear(JNIEnv *e, jclass c, jint s) { return qt_newPtr(s, 1); }
JNIEXPORT jint JNICALL Java_quicktime_util_QTPointerRef_NewPtr(JNIEnv *e, jclass c, jint s) { return qt_newPtr(s, 0); }

/* ---------------------------------------------------------------- RawEncodedImage */

JNIEXPORT jint JNICALL Java_quicktime_util_RawEncodedImage_GetPixBaseAddr(JNIEnv *e, jclass c, jint pm) {
    return qt_handleSize(pm) >= 50 ? get_int(qt_handleData(pm)) : 0;
}
JNIEXPORT jshort JNICALL Java_quicktime_util_RawEncodedImage_getShortFromHandle(JNIEnv *e, jclass c, jint h, jint o) { return get_short(qt_handleData(h) + o); }
JNIEXPORT jint JNICALL Java_quicktime_util_RawEncodedImage_getIntFromHandle(JNIEnv *e, jclass c, jint h, jint o) { return get_int(qt_handleData(h) + o); }
JNIEXPORT void JNICALL Java_quicktime_util_RawEncodedImage_copyArrayToPointer(JNIEnv *e, jclass c, jintArray a, jint start, jint p, jint o, jint len) {
    if (inArena(p + o, len)) qt_copyFromArray(e, a, start, QT_PTR(p + o), len);
}

/* ---------------------------------------------------------------- QTObjectManagement */

#define DISPOSE_VOID(Name) JNIEXPORT void JNICALL Java_quicktime_QTObjectManagement_##Name(JNIEnv *e, jclass c, jint id) { disposeAny(id); }
#define DISPOSE_SHORT(Name) JNIEXPORT jshort JNICALL Java_quicktime_QTObjectManagement_##Name(JNIEnv *e, jclass c, jint id) { return disposeAny(id); }
DISPOSE_SHORT(QTDisposeAtomContainer)
DISPOSE_VOID(DisposeCTable)
DISPOSE_VOID(DisposeHandle)
DISPOSE_VOID(DisposeRgn)
DISPOSE_SHORT(DisposeCodecNameList)
DISPOSE_VOID(DisposeMatte)
DISPOSE_VOID(DisposePtr)
DISPOSE_SHORT(DisposeMovieEditState)
DISPOSE_VOID(DisposeTimeBase)
DISPOSE_SHORT(DisposeTrackEditState)
DISPOSE_SHORT(DisposeUserData)
DISPOSE_VOID(DisposeMovieController)
DISPOSE_VOID(DisposeMovie)
DISPOSE_SHORT(CloseComponent)
DISPOSE_SHORT(CDSequenceEnd)
DISPOSE_VOID(DisposeSpriteWorld)
DISPOSE_VOID(KillPicture)
DISPOSE_VOID(KillPoly)
DISPOSE_SHORT(SPBCloseDevice)

JNIEXPORT void JNICALL Java_quicktime_QTObjectManagement_DisposeGWorld(JNIEnv *e, jclass c, jint gw) { qt_disposeGWorld(gw); }
JNIEXPORT jshort JNICALL Java_quicktime_QTObjectManagement_SndDisposeChannel(JNIEnv *e, jclass c, jint ch, jbyte quiet) { return disposeAny(ch); }
JNIEXPORT jint JNICALL Java_quicktime_QTObjectManagement_NADisposeNoteChannel(JNIEnv *e, jclass c, jint na, jint nc) { return disposeAny(nc); }
JNIEXPORT jint JNICALL Java_quicktime_QTObjectManagement_SGDisposeDeviceList(JNIEnv *e, jclass c, jint sg, jint list) { return disposeAny(list); }
JNIEXPORT jshort JNICALL Java_quicktime_QTObjectManagement_QTSDisposePresentation(JNIEnv *e, jclass c, jint p, jint f) { return disposeAny(p); }
JNIEXPORT jshort JNICALL Java_quicktime_QTObjectManagement_QTSDisposeStream(JNIEnv *e, jclass c, jint s, jint f) { return disposeAny(s); }
