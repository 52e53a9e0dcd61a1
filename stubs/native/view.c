/*
 * Stand-in for the QuickTime engine (not on these machines), view part: QuickDraw ports, regions
 * and pixel maps (QDGraphics, Region, PixMap), the graphics context of a displayed AWT component
 * (NativeGraphics, QTJavaJNIAWTCanvas, and the JAWT drawing surfaces of WinNativeHelper), the
 * NSViews of QTJavaCocoaCanvas, and graphics importers (GraphicsImporter), which read an image
 * file's header (PNG, JPEG, GIF, BMP) for its size but decode and draw no pixels.
 */
#include <stdio.h>
#include <stdlib.h>
#include "qtstub.h"
#include "quicktime_WinNativeHelper.h"
#include "quicktime_app_view_QTJavaCocoaCanvas.h"
#include "quicktime_app_view_QTJavaJNIAWTCanvas.h"
#include "quicktime_qd_NativeGraphics.h"
#include "quicktime_qd_PixMap.h"
#include "quicktime_qd_QDGraphics.h"
#include "quicktime_qd_Region.h"
#include "quicktime_std_image_GraphicsImporter.h"

#define eofErr (-39)
#define fnfErr (-43)
#define cantFindHandler (-2003)

static QTGWorld *gworld(int32_t id) { return qt_object(id, QT_GWORLD_TAG); }
static int isRegion(int32_t rgn) { return qt_handleSize(rgn) >= 10; }
static void setRegion(int32_t rgn, QTRect r) { memcpy((uint8_t *)QT_PTR(qt_handleData(rgn)) + 2, &r, sizeof r); }
static void setInt(JNIEnv *env, jintArray a, jint v) { (*env)->SetIntArrayRegion(env, a, 0, 1, &v); }

/* ---------------------------------------------------------------- AWT components, through JNI */

static jint callInt(JNIEnv *env, jobject o, const char *name) {
    jclass c = (*env)->GetObjectClass(env, o);
    return (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, c, name, "()I"));
}

/* the component's top-level window, and the component's place in it */
static jobject windowOf(JNIEnv *env, jobject comp, jint *x, jint *y) {
    jclass windowClass = (*env)->FindClass(env, "java/awt/Window");
    jclass compClass = (*env)->FindClass(env, "java/awt/Component");
    jmethodID getParent = (*env)->GetMethodID(env, compClass, "getParent", "()Ljava/awt/Container;");
    *x = *y = 0;
    while (comp && !(*env)->IsInstanceOf(env, comp, windowClass)) {
        *x += callInt(env, comp, "getX");
        *y += callInt(env, comp, "getY");
        comp = (*env)->CallObjectMethod(env, comp, getParent);
    }
    return comp;
}

/* a window handle: the identity of the component's top-level window */
static jint windowHandle(JNIEnv *env, jobject comp) {
    jint x, y;
    jobject w = windowOf(env, comp, &x, &y);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    return w ? (*env)->CallStaticIntMethod(env, sys, (*env)->GetStaticMethodID(env, sys, "identityHashCode", "(Ljava/lang/Object;)I"), w) : 0;
}

/* ---------------------------------------------------------------- WinNativeHelper: JAWT drawing surfaces */

#define SURFACE_TAG QT_FOUR('J', 'A', 'W', 'T')
typedef struct { int32_t tag, locked, bounds[4]; } Surface;

JNIEXPORT jint JNICALL Java_quicktime_WinNativeHelper_getCompHWnd(JNIEnv *env, jclass cls, jobject comp) {
    return comp ? windowHandle(env, comp) : 0;
}

JNIEXPORT jint JNICALL Java_quicktime_WinNativeHelper_getDrawingSurface(JNIEnv *env, jclass cls, jobject comp) {
    return comp ? qt_newObject(SURFACE_TAG, sizeof(Surface)) : 0;
}

JNIEXPORT jint JNICALL Java_quicktime_WinNativeHelper_getDrawingSurfaceHWnd(JNIEnv *env, jclass cls, jobject comp, jint ds) {
    return qt_object(ds, SURFACE_TAG) && comp ? windowHandle(env, comp) : 0;
}

/* locking reads the component's bounds in its window; the locked surface is its own info handle */
JNIEXPORT jint JNICALL Java_quicktime_WinNativeHelper_lockDrawingSurface(JNIEnv *env, jclass cls, jobject comp, jint ds) {
    Surface *s = qt_object(ds, SURFACE_TAG);
    if (!s || !comp) return 0;
    windowOf(env, comp, &s->bounds[0], &s->bounds[1]);
    s->bounds[2] = callInt(env, comp, "getWidth");
    s->bounds[3] = callInt(env, comp, "getHeight");
    s->locked = 1;
    return ds;
}

JNIEXPORT void JNICALL Java_quicktime_WinNativeHelper_unlockDrawingSurface(JNIEnv *env, jclass cls, jobject comp, jint ds) {
    Surface *s = qt_object(ds, SURFACE_TAG);
    if (s) s->locked = 0;
}

JNIEXPORT void JNICALL Java_quicktime_WinNativeHelper_getBounds(JNIEnv *env, jclass cls, jobject comp, jint ds, jintArray bounds) {
    Surface *s = qt_object(ds, SURFACE_TAG);
    if (s && s->locked) (*env)->SetIntArrayRegion(env, bounds, 0, 4, s->bounds);
}

JNIEXPORT void JNICALL Java_quicktime_WinNativeHelper_freeDrawingSurface(JNIEnv *env, jclass cls, jobject comp, jint ds) {
    if (qt_object(ds, SURFACE_TAG)) qt_disposeObject(ds);
}

/* ---------------------------------------------------------------- NativeGraphics: a component's context */

/* A context holds the port of the component's window (a GWorld whose device is the context) and,
   on Windows, the drawing surface it got the window from. */
#define CONTEXT_TAG QT_FOUR('N', 'G', 'C', 'X')
typedef struct { int32_t tag, port, surface, pad; jweak comp; } Context;

static jint winHelper(JNIEnv *env, const char *name, const char *sig, jobject comp, jint ds, jintArray bounds) {
    jclass c = (*env)->FindClass(env, "quicktime/WinNativeHelper");
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (sig[strlen(sig) - 1] == 'I') return (*env)->CallStaticIntMethod(env, c, m, comp, ds, bounds);
    (*env)->CallStaticVoidMethod(env, c, m, comp, ds, bounds);
    return 0;
}

JNIEXPORT jint JNICALL Java_quicktime_qd_NativeGraphics_NewContext(JNIEnv *env, jclass cls, jobject comp, jboolean win, jintArray context) {
    if (!comp) return paramErr;
    jint x, y, b[4] = {0, 0, 0, 0}, surface = 0;
    jobject w = windowOf(env, comp, &x, &y);
    if (win) {  /* the window's bounds through the JAWT drawing surface */
        surface = winHelper(env, "getDrawingSurface", "(Ljava/awt/Component;)I", comp, 0, NULL);
        jint hds = winHelper(env, "lockDrawingSurface", "(Ljava/awt/Component;I)I", comp, surface, NULL);
        jintArray ba = (*env)->NewIntArray(env, 4);
        winHelper(env, "getBounds", "(Ljava/awt/Component;I[I)V", comp, hds, ba);
        winHelper(env, "unlockDrawingSurface", "(Ljava/awt/Component;I)V", comp, hds, NULL);
        (*env)->GetIntArrayRegion(env, ba, 0, 4, b);
        b[2] += b[0], b[3] += b[1];
    } else if (w) {
        b[2] = callInt(env, w, "getWidth");
        b[3] = callInt(env, w, "getHeight");
    }
    QTRect r = {0, 0, (int16_t)(b[3] > 0 ? b[3] : 1), (int16_t)(b[2] > 0 ? b[2] : 1)};
    int32_t id = qt_newObject(CONTEXT_TAG, sizeof(Context)), port = id ? qt_newGWorld(r, 32) : 0;
    if (!port) {
        if (id) qt_disposeObject(id);
        return memFullErr;
    }
    Context *c = QT_PTR(id);
    c->port = port;
    c->surface = surface;
    c->comp = (*env)->NewWeakGlobalRef(env, comp);
    gworld(port)->device = id;
    setInt(env, context, id);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_qd_NativeGraphics_GetContextPort(JNIEnv *env, jclass cls, jint context, jintArray port) {
    Context *c = qt_object(context, CONTEXT_TAG);
    if (!c || !c->port) return paramErr;
    setInt(env, port, c->port);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_qd_NativeGraphics_GetContextLocation(JNIEnv *env, jclass cls, jint context, jintArray xy) {
    Context *c = qt_object(context, CONTEXT_TAG);
    jobject comp = c ? (*env)->NewLocalRef(env, c->comp) : NULL;
    if (!comp) return paramErr;
    jint p[2];
    windowOf(env, comp, &p[0], &p[1]);
    (*env)->SetIntArrayRegion(env, xy, 0, 2, p);
    return noErr;
}

JNIEXPORT void JNICALL Java_quicktime_qd_NativeGraphics_DisposeContext(JNIEnv *env, jclass cls, jint context) {
    Context *c = qt_object(context, CONTEXT_TAG);
    if (!c) return;
    qt_disposeGWorld(c->port);
    (*env)->DeleteWeakGlobalRef(env, c->comp);
    qt_disposeObject(context);
}

/* Windows: frees the drawing surface and the port associated with its window */
JNIEXPORT void JNICALL Java_quicktime_app_view_QTJavaJNIAWTCanvas_RemoveNewContext(JNIEnv *env, jclass cls, jobject ng) {
    jclass o = (*env)->FindClass(env, "quicktime/QTObject");
    jint id = ng ? (*env)->CallStaticIntMethod(env, o, (*env)->GetStaticMethodID(env, o, "ID", "(Lquicktime/QTObject;)I"), ng) : 0;
    Context *c = qt_object(id, CONTEXT_TAG);
    if (!c) return;
    jobject comp = (*env)->NewLocalRef(env, c->comp);
    if (c->surface) winHelper(env, "freeDrawingSurface", "(Ljava/awt/Component;I)V", comp, c->surface, NULL);
    qt_disposeGWorld(c->port);
    c->surface = c->port = 0;
}

/* ---------------------------------------------------------------- QDGraphics, Region, PixMap */

JNIEXPORT jshort JNICALL Java_quicktime_qd_QDGraphics_NewGWorld(JNIEnv *env, jclass cls, jintArray gw, jshort depth, jbyteArray bounds, jint cTable, jint device, jint flags) {
    QTRect r = qt_rectFromArray(env, bounds);
    if (r.right <= r.left || r.bottom <= r.top) return paramErr;
    int32_t id = qt_newGWorld(r, depth);
    if (!id) return memFullErr;
    gworld(id)->device = device;
    setInt(env, gw, id);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_qd_QDGraphics_GetGWorldPixMap(JNIEnv *env, jclass cls, jint gw) {
    QTGWorld *g = gworld(gw);
    return g ? g->pixMap : 0;
}

/* a window's port is the one a NativeGraphics context made; every other GWorld is offscreen */
JNIEXPORT jboolean JNICALL Java_quicktime_qd_QDGraphics_IsPortOffscreen(JNIEnv *env, jclass cls, jint port) {
    QTGWorld *g = gworld(port);
    return g && !qt_object(g->device, CONTEXT_TAG);
}

JNIEXPORT void JNICALL Java_quicktime_qd_QDGraphics_GetPortClipRegion(JNIEnv *env, jclass cls, jint port, jint rgn) {
    QTGWorld *g = gworld(port);
    if (g && isRegion(rgn)) setRegion(rgn, qt_regionBounds(g->clip));
}

JNIEXPORT void JNICALL Java_quicktime_qd_QDGraphics_SetPortClipRegion(JNIEnv *env, jclass cls, jint port, jint rgn) {
    QTGWorld *g = gworld(port);
    if (g && isRegion(rgn)) setRegion(g->clip, qt_regionBounds(rgn));
}

JNIEXPORT void JNICALL Java_quicktime_qd_QDGraphics_GetPortBounds(JNIEnv *env, jclass cls, jint port, jbyteArray rect) {
    QTGWorld *g = gworld(port);
    if (g) qt_rectToArray(env, rect, qt_pixMapBounds(g->pixMap));
}

JNIEXPORT void JNICALL Java_quicktime_qd_QDGraphics_ClipRect(JNIEnv *env, jclass cls, jint port, jbyteArray rect) {
    QTGWorld *g = gworld(port);
    if (g) setRegion(g->clip, qt_rectFromArray(env, rect));
}

JNIEXPORT jint JNICALL Java_quicktime_qd_Region_NewRgn(JNIEnv *env, jclass cls) {
    QTRect empty = {0, 0, 0, 0};
    return qt_newRegion(empty);
}

JNIEXPORT void JNICALL Java_quicktime_qd_Region_RectRgn(JNIEnv *env, jclass cls, jint rgn, jbyteArray rect) {
    if (isRegion(rgn)) setRegion(rgn, qt_rectFromArray(env, rect));
}

JNIEXPORT void JNICALL Java_quicktime_qd_Region_GetRegionBounds(JNIEnv *env, jclass cls, jint rgn, jbyteArray rect) {
    qt_rectToArray(env, rect, qt_regionBounds(rgn));
}

JNIEXPORT jint JNICALL Java_quicktime_qd_PixMap_GetPixRowBytes(JNIEnv *env, jclass cls, jint pm) {
    return qt_handleSize(pm) >= 50 ? *(int16_t *)((uint8_t *)QT_PTR(qt_handleData(pm)) + 4) & 0x3FFF : 0;
}

/* ---------------------------------------------------------------- QTJavaCocoaCanvas: its NSViews */

#define VIEW_TAG QT_FOUR('N', 'S', 'V', 'w')
typedef struct { int32_t tag, width, height, movie, controller, importer, grabber, fullScreen; } View;
static jobject globalLock, globalOffScreen;

static jint intValue(JNIEnv *env, jobject integer) {
    return integer ? callInt(env, integer, "intValue") : 0;
}

static View *viewOf(JNIEnv *env, jobject canvas) {
    jclass c = (*env)->GetObjectClass(env, canvas);
    return qt_object((*env)->GetIntField(env, canvas, (*env)->GetFieldID(env, c, "qtjavaView", "I")), VIEW_TAG);
}

static jint newView(jint w, jint h, jint movie, jint controller, jint importer, jint grabber) {
    int32_t id = qt_newObject(VIEW_TAG, sizeof(View));
    if (id) *(View *)QT_PTR(id) = (View){VIEW_TAG, w, h, movie, controller, importer, grabber, 0};
    return id;
}

JNIEXPORT void JNICALL Java_quicktime_app_view_QTJavaCocoaCanvas_initGlobalLock(JNIEnv *env, jclass cls, jobject lock) {
    globalLock = (*env)->NewGlobalRef(env, lock);
}

JNIEXPORT void JNICALL Java_quicktime_app_view_QTJavaCocoaCanvas_initGlobalOffScreen(JNIEnv *env, jclass cls, jobject qdGraphics) {
    globalOffScreen = (*env)->NewGlobalRef(env, qdGraphics);
}

JNIEXPORT void JNICALL Java_quicktime_app_view_QTJavaCocoaCanvas_setFullScreen(JNIEnv *env, jobject canvas, jbyte value) {
    View *v = viewOf(env, canvas);
    if (v) v->fullScreen = value;
}

JNIEXPORT void JNICALL Java_quicktime_app_view_QTJavaCocoaCanvas_setMovie(JNIEnv *env, jobject canvas, jint atom, jobject movie) {
    View *v = viewOf(env, canvas);
    if (v) v->movie = intValue(env, movie);
}

JNIEXPORT void JNICALL Java_quicktime_app_view_QTJavaCocoaCanvas_setMovieController(JNIEnv *env, jobject canvas, jint select, jobject mc) {
    View *v = viewOf(env, canvas);
    if (v) v->controller = intValue(env, mc);
}

JNIEXPORT jint JNICALL Java_quicktime_app_view_QTJavaCocoaCanvas_createNSViewNative(JNIEnv *env, jobject canvas, jfloat w, jfloat h, jobject movie, jobject mc) {
    return newView((jint)w, (jint)h, intValue(env, movie), intValue(env, mc), 0, 0);
}

JNIEXPORT jint JNICALL Java_quicktime_app_view_QTJavaCocoaCanvas_createImageNSViewNative(JNIEnv *env, jobject canvas, jint w, jint h, jobject importer) {
    return newView(w, h, 0, 0, intValue(env, importer), 0);
}

JNIEXPORT jint JNICALL Java_quicktime_app_view_QTJavaCocoaCanvas_createSequenceGrabberNSView(JNIEnv *env, jobject canvas, jint w, jint h, jobject sg) {
    return newView(w, h, 0, 0, 0, intValue(env, sg));
}

/* the id of the controller the view shows, as an Integer, or null */
JNIEXPORT jobject JNICALL Java_quicktime_app_view_QTJavaCocoaCanvas_getMovieController(JNIEnv *env, jobject canvas, jint view) {
    View *v = qt_object(view, VIEW_TAG);
    if (!v || !v->controller) return NULL;
    jclass c = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;"), v->controller);
}

JNIEXPORT void JNICALL Java_quicktime_app_view_QTJavaCocoaCanvas_removeMovie(JNIEnv *env, jobject canvas, jint view) {
    View *v = qt_object(view, VIEW_TAG);
    if (v) v->movie = v->controller = 0;
}

/* ---------------------------------------------------------------- graphics importers */

#define GRIP QT_FOUR('g', 'r', 'i', 'p')
typedef struct {
    QTComponentHdr hdr;
    int32_t dataHandle;     /* the handle holding the image ('hndl' data references), else 0 and path is set */
    int32_t format, depth;  /* the codec type and pixel depth the header gives */
    QTRect natural;
    int32_t matrix[9];      /* a b u / c d v / tx ty w: maps the natural bounds into the GWorld */
    int32_t hasClip;
    QTRect clip;
    int32_t mode;
    uint16_t opColor[3];
    int32_t gworld, gdevice;
    char path[4096];
} Importer;

/* all of the image's data (malloc'd), or NULL if it cannot be read */
static uint8_t *importerData(Importer *gi, int32_t *size) {
    uint8_t *d = NULL;
    if (gi->dataHandle) {
        if ((*size = qt_handleSize(gi->dataHandle)) < 0 || !(d = malloc(*size + 1))) return NULL;
        memcpy(d, QT_PTR(qt_handleData(gi->dataHandle)), *size);
        return d;
    }
    FILE *f = fopen(gi->path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *size = (int32_t)ftell(f);
    fseek(f, 0, SEEK_SET);
    if (*size < 0 || !(d = malloc(*size + 1)) || fread(d, 1, *size, f) != (size_t)*size) {
        free(d);
        d = NULL;
    }
    fclose(f);
    return d;
}

static int le16(const uint8_t *p) { return p[0] | p[1] << 8; }
static int32_t le32(const uint8_t *p) { return (int32_t)((uint32_t)le16(p) | (uint32_t)le16(p + 2) << 16); }

/* reads the size, format and depth from the image's header; returns the component subtype, 0 if unknown */
static int32_t readHeader(Importer *gi, const uint8_t *d, int32_t n) {
    int32_t w = 0, h = 0, sub = 0;
    if (n >= 26 && !memcmp(d, "\x89PNG\r\n\x1a\n", 8) && !memcmp(d + 12, "IHDR", 4)) {
        static const int channels[] = {1, 0, 3, 1, 2, 0, 4};
        w = qt_be32(d + 16), h = qt_be32(d + 20);
        gi->depth = d[25] <= 6 ? d[24] * channels[d[25]] + (d[25] == 0 ? 32 : 0) : 0;
        gi->format = QT_FOUR('p', 'n', 'g', ' '), sub = QT_FOUR('P', 'N', 'G', 'f');
    } else if (n >= 11 && !memcmp(d, "GIF8", 4)) {
        w = le16(d + 6), h = le16(d + 8), gi->depth = (d[10] & 7) + 1;
        gi->format = QT_FOUR('g', 'i', 'f', ' '), sub = QT_FOUR('G', 'I', 'F', 'f');
    } else if (n >= 30 && d[0] == 'B' && d[1] == 'M') {
        w = le32(d + 18), h = abs(le32(d + 22)), gi->depth = le16(d + 28);
        gi->format = QT_FOUR('W', 'R', 'L', 'E'), sub = QT_FOUR('B', 'M', 'P', 'f');
    } else if (n >= 4 && d[0] == 0xFF && d[1] == 0xD8) {  /* JPEG: the first start-of-frame segment */
        for (int32_t i = 2; i + 9 < n && d[i] == 0xFF; i += 2 + (d[i + 2] << 8 | d[i + 3])) {
            uint8_t m = d[i + 1];
            if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
                h = d[i + 5] << 8 | d[i + 6], w = d[i + 7] << 8 | d[i + 8];
                gi->depth = d[i + 9] == 1 ? 40 : 24;
                gi->format = QT_FOUR('j', 'p', 'e', 'g'), sub = QT_FOUR('J', 'P', 'E', 'G');
                break;
            }
        }
    }
    if (!sub || w <= 0 || h <= 0 || w > 32767 || h > 32767) return 0;
    gi->natural = (QTRect){0, 0, (int16_t)h, (int16_t)w};
    return sub;
}

/* opens the importer for the image in the file at path, or in the handle */
static jint openImporter(JNIEnv *env, const char *path, int32_t dataHandle, jintArray result) {
    Importer probe = {{0}};
    int32_t size;
    probe.dataHandle = dataHandle;
    if (path) snprintf(probe.path, sizeof probe.path, "%s", path);
    uint8_t *d = importerData(&probe, &size);
    if (!d) return dataHandle ? paramErr : fnfErr;
    int32_t sub = readHeader(&probe, d, size);
    free(d);
    int32_t id = sub ? qt_openComponent(GRIP, sub) : 0;
    if (!id) return sub ? memFullErr : cantFindHandler;
    Importer *gi = QT_PTR(id);
    probe.hdr = gi->hdr;
    probe.matrix[0] = probe.matrix[4] = 0x10000;
    probe.matrix[8] = 0x40000000;
    probe.mode = 64;  /* ditherCopy */
    *gi = probe;
    setInt(env, result, id);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_image_GraphicsImporter_GetGraphicsImporterForFile(JNIEnv *env, jclass cls, jbyteArray fsSpec, jintArray gi) {
    char path[4096] = {0};
    jsize n = fsSpec ? (*env)->GetArrayLength(env, fsSpec) : 0;
    if (!n) return paramErr;
    (*env)->GetByteArrayRegion(env, fsSpec, 0, n < (jsize)sizeof path - 1 ? n : (jsize)sizeof path - 1, (jbyte *)path);
    return openImporter(env, path, 0, gi);
}

/* 'hndl': the data reference holds the handle of the image; 'url ' and 'alis': it holds the file's path or file: URL */
JNIEXPORT jint JNICALL Java_quicktime_std_image_GraphicsImporter_GetGraphicsImporterForDataRef(JNIEnv *env, jclass cls, jint dataRef, jint type, jintArray gi) {
    int32_t n = qt_handleSize(dataRef);
    if (n < 4) return paramErr;
    const uint8_t *d = QT_PTR(qt_handleData(dataRef));
    if (type == QT_FOUR('h', 'n', 'd', 'l')) {
        int32_t h;
        memcpy(&h, d, 4);
        return qt_isHandle(h) ? openImporter(env, NULL, h, gi) : paramErr;
    }
    if (type != QT_FOUR('u', 'r', 'l', ' ') && type != QT_FOUR('a', 'l', 'i', 's')) return cantFindHandler;
    char path[4096];
    snprintf(path, sizeof path, "%.*s", (int)n, (const char *)d);
    return openImporter(env, strncmp(path, "file://", 7) ? path : path + 7, 0, gi);
}

#define IMPORTER(id) Importer *gi = qt_component(id, GRIP); if (!gi) return badComponentInstance

JNIEXPORT jint JNICALL Java_quicktime_std_image_GraphicsImporter_GraphicsImportGetNaturalBounds(JNIEnv *env, jclass cls, jint id, jbyteArray rect) {
    IMPORTER(id);
    qt_rectToArray(env, rect, gi->natural);
    return noErr;
}

/* the natural bounds through the matrix */
JNIEXPORT jint JNICALL Java_quicktime_std_image_GraphicsImporter_GraphicsImportGetBoundsRect(JNIEnv *env, jclass cls, jint id, jbyteArray rect) {
    IMPORTER(id);
    const int32_t *m = gi->matrix;
    double x0 = 1e9, y0 = 1e9, x1 = -1e9, y1 = -1e9;
    for (int i = 0; i < 4; i++) {
        double x = i & 1 ? gi->natural.right : gi->natural.left, y = i & 2 ? gi->natural.bottom : gi->natural.top;
        double tx = (m[0] * x + m[3] * y + m[6]) / 65536.0, ty = (m[1] * x + m[4] * y + m[7]) / 65536.0;
        if (tx < x0) x0 = tx;
        if (tx > x1) x1 = tx;
        if (ty < y0) y0 = ty;
        if (ty > y1) y1 = ty;
    }
    QTRect r = {(int16_t)(y0 + (y0 < 0 ? -0.5 : 0.5)), (int16_t)(x0 + (x0 < 0 ? -0.5 : 0.5)), (int16_t)(y1 + (y1 < 0 ? -0.5 : 0.5)), (int16_t)(x1 + (x1 < 0 ? -0.5 : 0.5))};
    qt_rectToArray(env, rect, r);
    return noErr;
}

/* the matrix that scales and moves the natural bounds onto the rectangle */
JNIEXPORT jint JNICALL Java_quicktime_std_image_GraphicsImporter_GraphicsImportSetBoundsRect(JNIEnv *env, jclass cls, jint id, jbyteArray rect) {
    IMPORTER(id);
    QTRect r = qt_rectFromArray(env, rect), n = gi->natural;
    double sx = (double)(r.right - r.left) / (n.right - n.left), sy = (double)(r.bottom - r.top) / (n.bottom - n.top);
    int32_t m[9] = {(int32_t)(sx * 65536), 0, 0, 0, (int32_t)(sy * 65536), 0,
                    (int32_t)((r.left - n.left * sx) * 65536), (int32_t)((r.top - n.top * sy) * 65536), 0x40000000};
    memcpy(gi->matrix, m, sizeof m);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_image_GraphicsImporter_GraphicsImportGetMatrix(JNIEnv *env, jclass cls, jint id, jbyteArray matrix) {
    IMPORTER(id);
    if (!matrix || (*env)->GetArrayLength(env, matrix) < 36) return paramErr;
    qt_copyToArray(env, matrix, 0, gi->matrix, 36);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_image_GraphicsImporter_GraphicsImportSetMatrix(JNIEnv *env, jclass cls, jint id, jbyteArray matrix) {
    IMPORTER(id);
    if (!matrix || (*env)->GetArrayLength(env, matrix) < 36) return paramErr;
    qt_copyFromArray(env, matrix, 0, gi->matrix, 36);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_image_GraphicsImporter_GraphicsImportGetClip(JNIEnv *env, jclass cls, jint id, jintArray rgn) {
    IMPORTER(id);
    int32_t r = gi->hasClip ? qt_newRegion(gi->clip) : 0;
    if (gi->hasClip && !r) return memFullErr;
    setInt(env, rgn, r);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_image_GraphicsImporter_GraphicsImportSetClip(JNIEnv *env, jclass cls, jint id, jint rgn) {
    IMPORTER(id);
    if (rgn && !isRegion(rgn)) return paramErr;
    gi->hasClip = rgn != 0;
    if (rgn) gi->clip = qt_regionBounds(rgn);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_image_GraphicsImporter_GraphicsImportGetGraphicsMode(JNIEnv *env, jclass cls, jint id, jintArray mode, jbyteArray opColor) {
    IMPORTER(id);
    setInt(env, mode, gi->mode);
    qt_copyToArray(env, opColor, 0, gi->opColor, 6);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_image_GraphicsImporter_GraphicsImportSetGraphicsMode(JNIEnv *env, jclass cls, jint id, jint mode, jbyteArray opColor) {
    IMPORTER(id);
    if (!opColor || (*env)->GetArrayLength(env, opColor) < 6) return paramErr;
    gi->mode = mode;
    qt_copyFromArray(env, opColor, 0, gi->opColor, 6);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_image_GraphicsImporter_GraphicsImportSetGWorld(JNIEnv *env, jclass cls, jint id, jint port, jint gdh) {
    IMPORTER(id);
    if (port && !gworld(port)) return paramErr;
    gi->gworld = port;
    gi->gdevice = gdh;
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_qd_QDGraphics_GraphicsImportGetGWorld(JNIEnv *env, jclass cls, jint id, jintArray port, jintArray gdh) {
    IMPORTER(id);
    setInt(env, port, gi->gworld);
    setInt(env, gdh, gi->gdevice);
    return noErr;
}

/* draws no pixels, but needs its data and its GWorld still there */
JNIEXPORT jint JNICALL Java_quicktime_std_image_GraphicsImporter_GraphicsImportDraw(JNIEnv *env, jclass cls, jint id) {
    IMPORTER(id);
    if (gi->gworld && !gworld(gi->gworld)) return paramErr;
    if (gi->dataHandle) return qt_isHandle(gi->dataHandle) ? noErr : paramErr;
    FILE *f = fopen(gi->path, "rb");
    if (!f) return fnfErr;
    fclose(f);
    return noErr;
}

static int32_t dataSize(Importer *gi) {
    if (gi->dataHandle) return qt_handleSize(gi->dataHandle);
    FILE *f = fopen(gi->path, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    int32_t n = (int32_t)ftell(f);
    fclose(f);
    return n;
}

/* an ImageDescription (86 bytes, this machine's byte order): its format, size, resolution and depth */
JNIEXPORT jint JNICALL Java_quicktime_std_image_GraphicsImporter_GraphicsImportGetImageDescription(JNIEnv *env, jclass cls, jint id, jintArray desc) {
    IMPORTER(id);
    int32_t h = qt_newHandle(86, 1);
    if (!h) return memFullErr;
    uint8_t *p = QT_PTR(qt_handleData(h));
    const char *name = gi->format == QT_FOUR('p', 'n', 'g', ' ') ? "PNG" : gi->format == QT_FOUR('j', 'p', 'e', 'g') ? "Photo - JPEG"
                     : gi->format == QT_FOUR('g', 'i', 'f', ' ') ? "GIF" : "BMP";
    *(int32_t *)p = 86;
    *(int32_t *)(p + 4) = gi->format;
    *(int16_t *)(p + 32) = gi->natural.right - gi->natural.left;
    *(int16_t *)(p + 34) = gi->natural.bottom - gi->natural.top;
    *(int32_t *)(p + 36) = *(int32_t *)(p + 40) = 72 << 16;
    *(int32_t *)(p + 44) = dataSize(gi);
    *(int16_t *)(p + 48) = 1;
    p[50] = (uint8_t)strlen(name);
    memcpy(p + 51, name, p[50]);
    *(int16_t *)(p + 82) = (int16_t)gi->depth;
    *(int16_t *)(p + 84) = -1;
    setInt(env, desc, h);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_image_GraphicsImporter_GraphicsImportGetDataOffsetAndSize(JNIEnv *env, jclass cls, jint id, jintArray offset, jintArray size) {
    IMPORTER(id);
    int32_t n = dataSize(gi);
    if (n < 0) return gi->dataHandle ? paramErr : fnfErr;
    setInt(env, offset, 0);
    setInt(env, size, n);
    return noErr;
}

/* copies size bytes of the image's data from offset into the pointer or handle data */
JNIEXPORT jint JNICALL Java_quicktime_std_image_GraphicsImporter_GraphicsImportReadData(JNIEnv *env, jclass cls, jint id, jint data, jint offset, jint size) {
    IMPORTER(id);
    int32_t room = qt_isHandle(data) ? qt_handleSize(data) : qt_ptrSize(data), n;
    if (room < 0 || size < 0 || offset < 0 || size > room) return paramErr;
    uint8_t *d = importerData(gi, &n);
    if (!d) return gi->dataHandle ? paramErr : fnfErr;
    int err = (int64_t)offset + size > n ? eofErr : noErr;
    if (!err) memcpy(QT_PTR(qt_isHandle(data) ? qt_handleData(data) : data), d + offset, size);
    free(d);
    return err;
}
