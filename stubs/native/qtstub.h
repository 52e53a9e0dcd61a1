/*
 * Stand-in for the QuickTime engine (not on these machines): the shared declarations of
 * the engine stand-in that libQTJava.so builds from the C files of stubs/native.
 *
 * Memory: one arena; every pointer, handle and object id handed to Java is a 32-bit offset
 * into it (0 is NULL). A handle is the offset of a master pointer holding its block's offset.
 * Engine objects are blocks whose first field is a four-character tag.
 */
#ifndef QTSTUB_H
#define QTSTUB_H

#include <jni.h>
#include <stdint.h>
#include <string.h>

/* QuickTime error codes the library checks for */
#define noErr 0
#define paramErr (-50)
#define memFullErr (-108)
#define nilHandleErr (-109)
#define memWZErr (-111)
#define userCanceledErr (-128)
#define badComponentType (-2005)
#define invalidMovie (-2010)
#define invalidTrack (-2009)
#define invalidMedia (-2008)
#define badComponentInstance ((int32_t)0x80008001)

extern uint8_t *qt_arena;

/* arena offset <-> address */
#define QT_PTR(off) ((void *)(qt_arena + (uint32_t)(off)))
#define QT_OFF(p) ((int32_t)((uint8_t *)(p) - qt_arena))

/* Memory Manager */
int32_t qt_newPtr(int32_t size, int clear);          /* 0 and memFullErr when it fails */
void qt_disposePtr(int32_t ptr);
int32_t qt_ptrSize(int32_t ptr);                      /* -1 if not a live block */
int qt_isBlock(int32_t ptr);                          /* a live block (pointer or object) */
int32_t qt_newHandle(int32_t size, int clear);
void qt_disposeHandle(int32_t h);
int qt_isHandle(int32_t h);
int32_t qt_handleSize(int32_t h);                     /* -1 if not a handle */
int qt_setHandleSize(int32_t h, int32_t size);        /* moves the block; returns an error code */
int32_t qt_handleData(int32_t h);                     /* the master pointer's value */
void qt_setHandleLock(int32_t h, int locked);
int qt_handleLocked(int32_t h);
int32_t qt_newHandleFrom(const void *data, int32_t size); /* a new handle holding a copy */
extern int16_t qt_memError;                           /* MemError(): last Memory Manager result */

/* engine objects: tagged blocks, ids are their offsets */
int32_t qt_newObject(int32_t tag, int32_t size);      /* zeroed, tag in the first 4 bytes */
void *qt_object(int32_t id, int32_t tag);             /* NULL if id is 0, not live, or another tag */
void qt_disposeObject(int32_t id);

/* four-character codes */
#define QT_FOUR(a, b, c, d) ((int32_t)(((uint32_t)(a) << 24) | ((uint32_t)(b) << 16) | ((uint32_t)(c) << 8) | (uint32_t)(d)))

/* Callbacks: the Java dispatcher that QTCallbackManagement.registerForCallback registered under
   the id its ID() returns. Returns NULL (and *mid untouched) when none is registered. */
jobject qt_callbackTarget(JNIEnv *env, int32_t id, jmethodID *mid);
JNIEnv *qt_env(void);                                 /* this thread's JNIEnv (attached if needed) */

/* Java array helpers (native byte order) */
void qt_copyToArray(JNIEnv *env, jarray array, int32_t byteStart, const void *src, int32_t size);
void qt_copyFromArray(JNIEnv *env, jarray array, int32_t byteStart, void *dst, int32_t size);

/* big-endian helpers for engine structures that QuickTime keeps big-endian */
static inline int32_t qt_be32(const void *p) { const uint8_t *b = p; return (int32_t)((uint32_t)b[0] << 24 | (uint32_t)b[1] << 16 | (uint32_t)b[2] << 8 | b[3]); }
static inline int16_t qt_be16(const void *p) { const uint8_t *b = p; return (int16_t)(b[0] << 8 | b[1]); }
static inline void qt_setBe32(void *p, int32_t v) { uint8_t *b = p; b[0] = (uint8_t)(v >> 24); b[1] = (uint8_t)(v >> 16); b[2] = (uint8_t)(v >> 8); b[3] = (uint8_t)v; }
static inline void qt_setBe16(void *p, int16_t v) { uint8_t *b = p; b[0] = (uint8_t)(v >> 8); b[1] = (uint8_t)v; }

/* QuickDraw records, kept in handles in native byte order, as the Java code reads them with
   get*FromHandle: a Rect is top,left,bottom,right (shorts).
   Region handle: rgnSize (short) @0, rgnBBox (Rect) @2.
   PixMap handle: baseAddr (int) @0, rowBytes (short, high bit set) @4, bounds (Rect) @6,
   pmVersion @14, packType @16, packSize @18, hRes @22, vRes @26, pixelType @30, pixelSize @32,
   cmpCount @34, cmpSize @36, pixelFormat @38, pmTable @42, pmExt @46; 50 bytes.
   A GWorld (QDGraphics) is an object tagged 'GWLD' holding its PixMap handle and clip Region. */
typedef struct { int16_t top, left, bottom, right; } QTRect;
typedef struct { int32_t tag; int32_t pixMap; int32_t clip; int32_t device; } QTGWorld;
#define QT_GWORLD_TAG QT_FOUR('G', 'W', 'L', 'D')
int32_t qt_newRegion(QTRect r);
QTRect qt_regionBounds(int32_t rgn);
int32_t qt_newPixMap(QTRect bounds, int16_t depth);   /* with a cleared pixel buffer */
QTRect qt_pixMapBounds(int32_t pm);
int32_t qt_newGWorld(QTRect bounds, int16_t depth);   /* 0 if the bounds are empty */
void qt_disposeGWorld(int32_t gw);
QTRect qt_rectFromArray(JNIEnv *env, jbyteArray r);   /* a QDRect.getRect() array; empty if null */
void qt_rectToArray(JNIEnv *env, jbyteArray r, QTRect rect);

/* Components: one table of the kinds the stand-in serves (type, subtype; subtype 0 matches any).
   An instance is a zeroed block of QT_COMPONENT_SIZE bytes whose first fields are QTComponentHdr;
   each area keeps its own state after the header. */
#define QT_COMPONENT_SIZE 16384
#define QT_COMPONENT_TAG QT_FOUR('C', 'O', 'M', 'P')
typedef struct { int32_t tag; int32_t type; int32_t subType; } QTComponentHdr;
int32_t qt_openComponent(int32_t type, int32_t subType);  /* 0 when no such component */
void *qt_component(int32_t id, int32_t type);          /* NULL unless a live instance of type (0: any) */

#endif
