/*
 * Part of the stand-in for the QuickTime engine (not on these machines): the standard image
 * compression dialog ('scdi' 'imag'). Serves the natives of ImageCompressionDialog,
 * CompressionDialog, SCSequence, ColorTable, Pict, ImageDescription, QDGraphics' SCNewGWorld, and
 * QTHandleRef's/QTHandle's SCCompressSequenceFrame and SCGetInfo. The dialog keeps its settings
 * after the component header; dialogs answer as if the shown settings were accepted (a dialog with
 * no compressor chosen, codec type 0, is cancelled). Compressing decodes nothing: the data are the
 * source's first pixel bytes, sized from the source bounds, the depth and the quality settings.
 */
#include <unistd.h>
#include "qtstub.h"
#include "quicktime_std_qtcomponents_ImageCompressionDialog.h"
#include "quicktime_std_qtcomponents_CompressionDialog.h"
#include "quicktime_std_qtcomponents_SCSequence.h"
#include "quicktime_util_QTHandleRef.h"
#include "quicktime_util_QTHandle.h"
#include "quicktime_qd_ColorTable.h"
#include "quicktime_qd_Pict.h"
#include "quicktime_qd_QDGraphics.h"
#include "quicktime_std_image_ImageDescription.h"

#define SCDI QT_FOUR('s', 'c', 'd', 'i')
#define scTypeNotFoundErr (-8971)
#define codecNormalQuality 0x200
#define codecLosslessQuality 0x400
#define CT_MAX (8 + 8 * 256)
#define CDEC_MAX 1024

int qtx_fileFd(int refNum);   /* export.c: the open file of a reference number, -1 if none */

#pragma pack(push, 2)
typedef struct { int32_t codecType, codec; int16_t depth; int32_t quality; } Spatial;        /* 14 */
typedef struct { int32_t quality, frameRate, keyFrameRate; } Temporal;                          /* 12 */
typedef struct { int32_t dataRate, frameDuration, minSpatial, minTemporal; } DataRate;          /* 16 */
#pragma pack(pop)

/* what SCGetInfo 'ssta' hands out and SCSetInfo 'ssta' restores */
typedef struct {
    Spatial sp; Temporal tp; DataRate dr;
    int32_t compressFlags, extraSel[8], extraVal[8], nExtra, ctSize, cdecSize;
    int16_t codecFlags;
    uint8_t ct[CT_MAX], cdec[CDEC_MAX];
} Settings;

typedef struct {
    QTComponentHdr h;
    int32_t ready;                      /* settings initialised */
    Settings s;
    QTRect srcBounds, testRect;         /* defaults' source and the test image */
    int16_t srcDepth, testDepth, testDither, userCanChange;
    int32_t seqDesc, seqData, seqFrame; /* the sequence being compressed */
    QTRect seqBounds;
    int16_t seqDepth;
} SC;

static SC *dialog(jint id) {
    SC *d = qt_component(id, SCDI);
    if (d && !d->ready) {
        d->ready = 1;
        d->s.sp = (Spatial){ QT_FOUR('j', 'p', 'e', 'g'), 0, 0, codecNormalQuality };
        d->s.tp.quality = codecNormalQuality;
        d->s.extraSel[0] = QT_FOUR('c', 'm', 'f', 'r'); d->s.extraVal[0] = QT_FOUR('a', 'p', 'p', 'l');
        d->s.extraSel[1] = QT_FOUR('s', 'e', 'q', 'u');
        d->s.nExtra = 2;
    }
    return d;
}

static int clampQ(int32_t q) { return q < 0 ? 0 : q > codecLosslessQuality ? codecLosslessQuality : q; }

/* bytes of a compressed frame of r at depth; non-key frames are scaled by the temporal quality */
static int32_t compressedSize(SC *d, QTRect r, int depth, int key, int rated) {
    int32_t w = r.right - r.left, h = r.bottom - r.top;
    if (w <= 0 || h <= 0) return -1;
    int dd = d->s.sp.depth > 0 ? d->s.sp.depth : depth > 0 ? depth : 32;
    int64_t size = (int64_t)((w * dd + 7) / 8) * h * (clampQ(d->s.sp.quality) + 256) / 1280;
    if (!key) size = size * (clampQ(d->s.tp.quality) + 256) / 2560;
    if (rated && d->s.dr.dataRate > 0 && d->s.dr.frameDuration > 0) {
        int64_t cap = (int64_t)d->s.dr.dataRate * d->s.dr.frameDuration / 1000;
        if (size > cap) size = cap;
    }
    return size < 1 ? 1 : (int32_t)size;
}

/* sizes handle h to size and fills it with the source bytes (zeros past their end) */
static int fillHandle(int32_t h, int32_t size, const void *src, int32_t srcLen) {
    int err = qt_setHandleSize(h, size);
    if (err) return err;
    uint8_t *p = QT_PTR(qt_handleData(h));
    int32_t n = src && srcLen > 0 ? (srcLen < size ? srcLen : size) : 0;
    memcpy(p, src, n);
    memset(p + n, 0, size - n);
    return noErr;
}

static int32_t newDescription(SC *d, QTRect r, int depth, int32_t dataSize) {
    int32_t h = qt_newHandle(86, 1);
    if (!h) return 0;
    uint8_t *p = QT_PTR(qt_handleData(h));
    *(int32_t *)p = 86;
    *(int32_t *)(p + 4) = d->s.sp.codecType;
    *(int32_t *)(p + 24) = d->s.tp.quality;
    *(int32_t *)(p + 28) = d->s.sp.quality;
    *(int16_t *)(p + 32) = r.right - r.left;
    *(int16_t *)(p + 34) = r.bottom - r.top;
    *(int32_t *)(p + 36) = *(int32_t *)(p + 40) = 72 << 16;
    *(int32_t *)(p + 44) = dataSize;
    *(int16_t *)(p + 48) = 1;
    *(int16_t *)(p + 82) = d->s.sp.depth > 0 ? d->s.sp.depth : depth;
    *(int16_t *)(p + 84) = -1;
    return h;
}

/* a PixMap handle's bounds, depth and pixels */
static int pixMapInfo(jint pm, QTRect *r, int16_t *depth, const uint8_t **pix, int32_t *len) {
    if (qt_handleSize(pm) < 50) return paramErr;
    uint8_t *p = QT_PTR(qt_handleData(pm));
    *r = qt_pixMapBounds(pm);
    *depth = *(int16_t *)(p + 32);
    int32_t base = *(int32_t *)p;
    *len = qt_ptrSize(base);
    *pix = *len > 0 ? QT_PTR(base) : NULL;
    return noErr;
}

/* a picture handle's frame; paramErr if it is not a picture */
static int pictFrame(jint pict, QTRect *r) {
    if (qt_handleSize(pict) < 10) return paramErr;
    memcpy(r, (uint8_t *)QT_PTR(qt_handleData(pict)) + 2, sizeof *r);
    return noErr;
}

/* the picture held by a picture file (after its 512-byte header), as a new handle */
static int readPictFile(int refNum, int32_t *pict) {
    int fd = qtx_fileFd(refNum);
    if (fd < 0) return -51;   /* rfNumErr */
    off_t end = lseek(fd, 0, SEEK_END);
    if (end < 512 + 10) return -39;   /* eofErr */
    *pict = qt_newHandle((int32_t)(end - 512), 0);
    if (!*pict) return memFullErr;
    if (pread(fd, QT_PTR(qt_handleData(*pict)), end - 512, 512) != end - 512) { qt_disposeHandle(*pict); return -36; }
    return noErr;
}

/* the compressed picture of src: its frame, then the compressed data */
static int compressPict(SC *d, jint src, int32_t *dst) {
    QTRect r;
    if (pictFrame(src, &r)) return paramErr;
    int32_t size = compressedSize(d, r, 32, 1, 0);
    if (size < 0) return paramErr;
    *dst = qt_newHandle(10 + size, 1);
    if (!*dst) return memFullErr;
    uint8_t *p = QT_PTR(qt_handleData(*dst)), *s = QT_PTR(qt_handleData(src));
    int32_t srcLen = qt_handleSize(src) - 10, n = srcLen < size ? srcLen : size;
    *(int16_t *)p = (int16_t)(10 + size);
    memcpy(p + 2, &r, sizeof r);
    memcpy(p + 10, s + 10, n);
    return noErr;
}

static void defaultsFrom(SC *d, QTRect r, int16_t depth, jshort userCanChange) {
    d->srcBounds = r;
    d->srcDepth = depth;
    d->s.sp.depth = userCanChange ? 0 : depth;   /* a depth the user may change starts as the best depth */
    d->s.sp.quality = codecNormalQuality;
    d->userCanChange = userCanChange;
}

#define ICD(name) Java_quicktime_std_qtcomponents_ImageCompressionDialog_##name

JNIEXPORT jint JNICALL ICD(SCDefaultPixMapSettings)(JNIEnv *env, jclass c, jint ci, jint pm, jshort ucc) {
    SC *d = dialog(ci);
    QTRect r; int16_t depth; const uint8_t *pix; int32_t len;
    if (!d || pixMapInfo(pm, &r, &depth, &pix, &len)) return paramErr;
    defaultsFrom(d, r, depth, ucc);
    return noErr;
}

JNIEXPORT jint JNICALL ICD(SCDefaultPictHandleSettings)(JNIEnv *env, jclass c, jint ci, jint pict, jshort ucc) {
    SC *d = dialog(ci);
    QTRect r;
    if (!d || pictFrame(pict, &r)) return paramErr;
    defaultsFrom(d, r, 32, ucc);
    return noErr;
}

JNIEXPORT jint JNICALL ICD(SCDefaultPictFileSettings)(JNIEnv *env, jclass c, jint ci, jshort ref, jshort ucc) {
    SC *d = dialog(ci);
    int32_t pict = 0;
    if (!d) return paramErr;
    int err = readPictFile(ref, &pict);
    if (err) return err;
    QTRect r;
    pictFrame(pict, &r);
    qt_disposeHandle(pict);
    defaultsFrom(d, r, 32, ucc);
    return noErr;
}

/* the dialog, accepted as shown: 1 (cancelled) when there is no compressor to accept. With the
   best depth (0) chosen, the depth is the test image's, unless the defaults are not to be changed. */
static jint request(jint ci) {
    SC *d = dialog(ci);
    if (!d) return paramErr;
    if (d->s.sp.codecType == 0) return 1;
    if (d->s.sp.depth == 0 && d->testDepth && (d->userCanChange || !d->srcDepth)) d->s.sp.depth = d->testDepth;
    return noErr;
}
JNIEXPORT jint JNICALL ICD(SCRequestSequenceSettings)(JNIEnv *env, jclass c, jint ci) { return request(ci); }
JNIEXPORT jint JNICALL Java_quicktime_std_qtcomponents_CompressionDialog_SCRequestImageSettings(JNIEnv *env, jclass c, jint ci) { return request(ci); }

JNIEXPORT jint JNICALL ICD(SCCompressPictureFile)(JNIEnv *env, jclass c, jint ci, jshort src, jshort dst) {
    SC *d = dialog(ci);
    int32_t pict = 0, out = 0;
    int fd = qtx_fileFd(dst);
    if (!d) return paramErr;
    if (fd < 0) return -51;
    int err = readPictFile(src, &pict);
    if (!err) err = compressPict(d, pict, &out);
    if (!err) {
        static const uint8_t header[512];
        int32_t n = qt_handleSize(out);
        if (ftruncate(fd, 0) || pwrite(fd, header, 512, 0) != 512 || pwrite(fd, QT_PTR(qt_handleData(out)), n, 512) != n) err = -36;
    }
    if (pict) qt_disposeHandle(pict);
    if (out) qt_disposeHandle(out);
    return err;
}

/* ---------------------------------------------------------------- SCGetInfo / SCSetInfo */

static int32_t copyOut(const void *p, int32_t n) { return qt_newHandleFrom(p, n); }

static int copyIn(int32_t h, uint8_t *dst, int32_t *size, int32_t max) {
    int32_t n = qt_handleSize(h);
    if (n < 0 || n > max) return paramErr;
    memcpy(dst, QT_PTR(qt_handleData(h)), n);
    *size = n;
    return noErr;
}

/* the info of a selector into buf (at most len bytes); handles handed out are new copies */
static int getInfo(SC *d, int32_t sel, uint8_t *buf, int len) {
    int32_t v = 0;
    const void *src = &v;
    int n = 4;
    switch (sel) {
    case QT_FOUR('s', 'p', 't', 'l'): src = &d->s.sp; n = sizeof(Spatial); break;
    case QT_FOUR('t', 'p', 'r', 'l'): src = &d->s.tp; n = sizeof(Temporal); break;
    case QT_FOUR('d', 'r', 'a', 't'): src = &d->s.dr; n = sizeof(DataRate); break;
    case QT_FOUR('c', 'f', 'l', 'g'): src = &d->s.codecFlags; n = 2; break;
    case QT_FOUR('c', 'l', 'u', 't'): if (d->s.ctSize && !(v = copyOut(d->s.ct, d->s.ctSize))) return memFullErr; break;
    case QT_FOUR('c', 'd', 'e', 'c'): if (!(v = copyOut(d->s.cdec, d->s.cdecSize))) return memFullErr; break;
    case QT_FOUR('s', 's', 't', 'a'): if (!(v = copyOut(&d->s, sizeof(Settings)))) return memFullErr; break;
    default: {
        int i = 0;
        while (i < d->s.nExtra && d->s.extraSel[i] != sel) i++;
        if (i == d->s.nExtra) return scTypeNotFoundErr;
        v = d->s.extraVal[i];
    }
    }
    memcpy(buf, src, n < len ? n : len);
    return noErr;
}

static int setInfo(SC *d, int32_t sel, const uint8_t *buf, int len) {
    int32_t v = 0;
    memcpy(&v, buf, len < 4 ? len : 4);
    switch (sel) {
    case QT_FOUR('s', 'p', 't', 'l'): memcpy(&d->s.sp, buf, len < (int)sizeof(Spatial) ? len : (int)sizeof(Spatial)); return noErr;
    case QT_FOUR('t', 'p', 'r', 'l'): memcpy(&d->s.tp, buf, len < (int)sizeof(Temporal) ? len : (int)sizeof(Temporal)); return noErr;
    case QT_FOUR('d', 'r', 'a', 't'): memcpy(&d->s.dr, buf, len < (int)sizeof(DataRate) ? len : (int)sizeof(DataRate)); return noErr;
    case QT_FOUR('c', 'f', 'l', 'g'): memcpy(&d->s.codecFlags, buf, len < 2 ? len : 2); return noErr;
    case QT_FOUR('c', 'l', 'u', 't'): if (!v) { d->s.ctSize = 0; return noErr; } return copyIn(v, d->s.ct, &d->s.ctSize, CT_MAX);
    case QT_FOUR('c', 'd', 'e', 'c'): return copyIn(v, d->s.cdec, &d->s.cdecSize, CDEC_MAX);
    case QT_FOUR('s', 's', 't', 'a'): {
        if (qt_handleSize(v) != sizeof(Settings)) return paramErr;
        memcpy(&d->s, QT_PTR(qt_handleData(v)), sizeof(Settings));
        return noErr;
    }
    default: {
        int i = 0;
        while (i < d->s.nExtra && d->s.extraSel[i] != sel) i++;
        if (i == 8) return scTypeNotFoundErr;
        if (i == d->s.nExtra) d->s.extraSel[d->s.nExtra++] = sel;
        d->s.extraVal[i] = v;
        return noErr;
    }
    }
}

static jint getInfoArray(JNIEnv *env, jint ci, jint sel, jarray a, int elem) {
    SC *d = dialog(ci);
    uint8_t buf[sizeof(Settings)];
    if (!d || !a) return paramErr;
    int len = (*env)->GetArrayLength(env, a) * elem;
    if (len > (int)sizeof buf) len = sizeof buf;
    memset(buf, 0, sizeof buf);
    int err = getInfo(d, sel, buf, len);
    if (!err) qt_copyToArray(env, a, 0, buf, len);
    return err;
}

static jint setInfoArray(JNIEnv *env, jint ci, jint sel, jarray a, int elem) {
    SC *d = dialog(ci);
    uint8_t buf[64] = {0};
    if (!d || !a) return paramErr;
    int len = (*env)->GetArrayLength(env, a) * elem;
    if (len > (int)sizeof buf) len = sizeof buf;
    qt_copyFromArray(env, a, 0, buf, len);
    return setInfo(d, sel, buf, len);
}

JNIEXPORT jint JNICALL ICD(SCGetInfo__II_3I)(JNIEnv *e, jclass c, jint ci, jint t, jintArray a) { return getInfoArray(e, ci, t, a, 4); }
JNIEXPORT jint JNICALL ICD(SCGetInfo__II_3S)(JNIEnv *e, jclass c, jint ci, jint t, jshortArray a) { return getInfoArray(e, ci, t, a, 2); }
JNIEXPORT jint JNICALL ICD(SCGetInfo__II_3B)(JNIEnv *e, jclass c, jint ci, jint t, jbyteArray a) { return getInfoArray(e, ci, t, a, 1); }
JNIEXPORT jint JNICALL ICD(SCSetInfo__II_3I)(JNIEnv *e, jclass c, jint ci, jint t, jintArray a) { return setInfoArray(e, ci, t, a, 4); }
JNIEXPORT jint JNICALL ICD(SCSetInfo__II_3S)(JNIEnv *e, jclass c, jint ci, jint t, jshortArray a) { return setInfoArray(e, ci, t, a, 2); }
JNIEXPORT jint JNICALL ICD(SCSetInfo__II_3B)(JNIEnv *e, jclass c, jint ci, jint t, jbyteArray a) { return setInfoArray(e, ci, t, a, 1); }
JNIEXPORT jint JNICALL ICD(SCSetInfo__III)(JNIEnv *e, jclass c, jint ci, jint t, jint v) {
    SC *d = dialog(ci);
    return d ? setInfo(d, t, (uint8_t *)&v, 4) : paramErr;
}
JNIEXPORT jint JNICALL Java_quicktime_util_QTHandleRef_SCGetInfo(JNIEnv *e, jclass c, jint ci, jint t, jintArray a) { return getInfoArray(e, ci, t, a, 4); }
JNIEXPORT jint JNICALL Java_quicktime_util_QTHandle_SCGetInfo(JNIEnv *e, jclass c, jint ci, jint t, jintArray a) { return getInfoArray(e, ci, t, a, 4); }
JNIEXPORT jint JNICALL Java_quicktime_qd_ColorTable_SCGetInfo(JNIEnv *e, jclass c, jint ci, jint t, jintArray a) { return getInfoArray(e, ci, t, a, 4); }

JNIEXPORT jint JNICALL ICD(SCSetCompressFlags)(JNIEnv *e, jclass c, jint ci, jint flags) {
    SC *d = dialog(ci);
    if (!d) return paramErr;
    d->s.compressFlags = flags;
    return noErr;
}

JNIEXPORT jint JNICALL ICD(SCGetCompressFlags)(JNIEnv *e, jclass c, jint ci, jintArray flags) {
    SC *d = dialog(ci);
    if (!d || !flags) return paramErr;
    (*e)->SetIntArrayRegion(e, flags, 0, 1, &d->s.compressFlags);
    return noErr;
}

/* ---------------------------------------------------------------- test images */

static jint setTest(JNIEnv *env, SC *d, QTRect bounds, int16_t depth, jbyteArray srcRect, jshort dither) {
    QTRect r = qt_rectFromArray(env, srcRect);
    d->testRect = srcRect ? r : bounds;
    d->testDepth = depth;
    d->testDither = dither;
    return noErr;
}

JNIEXPORT jint JNICALL ICD(SCSetTestImagePictHandle)(JNIEnv *env, jclass c, jint ci, jint pict, jbyteArray rect, jshort dither) {
    SC *d = dialog(ci);
    QTRect r;
    if (!d || pictFrame(pict, &r)) return paramErr;
    return setTest(env, d, r, 32, rect, dither);
}

JNIEXPORT jint JNICALL ICD(SCSetTestImagePictFile)(JNIEnv *env, jclass c, jint ci, jshort ref, jbyteArray rect, jshort dither) {
    SC *d = dialog(ci);
    int32_t pict = 0;
    QTRect r;
    if (!d) return paramErr;
    int err = readPictFile(ref, &pict);
    if (err) return err;
    pictFrame(pict, &r);
    qt_disposeHandle(pict);
    return setTest(env, d, r, 32, rect, dither);
}

JNIEXPORT jint JNICALL ICD(SCSetTestImagePixMap)(JNIEnv *env, jclass c, jint ci, jint pm, jbyteArray rect, jshort dither) {
    SC *d = dialog(ci);
    QTRect r; int16_t depth; const uint8_t *pix; int32_t len;
    if (!d || pixMapInfo(pm, &r, &depth, &pix, &len)) return paramErr;
    return setTest(env, d, r, depth, rect, dither);
}

/* ---------------------------------------------------------------- compressing */

JNIEXPORT jint JNICALL Java_quicktime_std_image_ImageDescription_SCCompressImage(JNIEnv *env, jclass c, jint ci, jint pm, jbyteArray rect, jintArray desc, jint data) {
    SC *d = dialog(ci);
    QTRect r; int16_t depth; const uint8_t *pix; int32_t len;
    if (!d || pixMapInfo(pm, &r, &depth, &pix, &len) || !qt_isHandle(data)) return paramErr;
    if (rect) r = qt_rectFromArray(env, rect);
    int32_t size = compressedSize(d, r, depth, 1, 0);
    if (size < 0) return paramErr;
    int err = fillHandle(data, size, pix, len);
    if (err) return err;
    int32_t h = newDescription(d, r, depth, size);
    if (!h) return memFullErr;
    (*env)->SetIntArrayRegion(env, desc, 0, 1, &h);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_qd_Pict_SCCompressPicture(JNIEnv *env, jclass c, jint ci, jint src, jintArray dst) {
    SC *d = dialog(ci);
    int32_t out = 0;
    if (!d) return paramErr;
    int err = compressPict(d, src, &out);
    if (!err) (*env)->SetIntArrayRegion(env, dst, 0, 1, &out);
    return err;
}

JNIEXPORT jint JNICALL Java_quicktime_std_qtcomponents_SCSequence_SCCompressSequenceBegin(JNIEnv *env, jclass c, jint ci, jint pm, jbyteArray rect, jintArray desc) {
    SC *d = dialog(ci);
    QTRect r; int16_t depth; const uint8_t *pix; int32_t len;
    if (!d || pixMapInfo(pm, &r, &depth, &pix, &len)) return paramErr;
    if (rect) r = qt_rectFromArray(env, rect);
    if (r.right <= r.left || r.bottom <= r.top) return paramErr;
    if (d->seqDesc) qt_disposeHandle(d->seqDesc);
    if (!d->seqData) d->seqData = qt_newHandle(0, 0);
    d->seqDesc = newDescription(d, r, depth, 0);
    if (!d->seqDesc || !d->seqData) return memFullErr;
    d->seqBounds = r;
    d->seqDepth = depth;
    d->seqFrame = 0;
    (*env)->SetIntArrayRegion(env, desc, 0, 1, &d->seqDesc);
    return noErr;
}

/* the next frame of the sequence: a key frame every keyFrameRate frames (only the first if 0) */
JNIEXPORT jint JNICALL Java_quicktime_util_QTHandleRef_SCCompressSequenceFrame(JNIEnv *env, jclass c, jint ci, jint pm, jbyteArray rect, jintArray hdl, jintArray sz, jshortArray type) {
    SC *d = dialog(ci);
    QTRect r; int16_t depth; const uint8_t *pix; int32_t len;
    if (!d || !d->seqDesc || pixMapInfo(pm, &r, &depth, &pix, &len)) return paramErr;
    r = rect ? qt_rectFromArray(env, rect) : d->seqBounds;
    int key = d->seqFrame == 0 || (d->s.tp.keyFrameRate > 0 && d->seqFrame % d->s.tp.keyFrameRate == 0);
    int32_t size = compressedSize(d, r, depth, key, 1);
    if (size < 0) return paramErr;
    int err = fillHandle(d->seqData, size, pix, len);
    if (err) return err;
    d->seqFrame++;
    *(int32_t *)((uint8_t *)QT_PTR(qt_handleData(d->seqDesc)) + 44) = size;
    jshort notSync = !key;
    (*env)->SetIntArrayRegion(env, hdl, 0, 1, &d->seqData);
    (*env)->SetIntArrayRegion(env, sz, 0, 1, &size);
    (*env)->SetShortArrayRegion(env, type, 0, 1, &notSync);
    return noErr;
}

/* ---------------------------------------------------------------- color tables, GWorlds */

/* the standard tables 1, 2, 4, 8 (and 33, 34, 36, 40 for grays): ramps from white to black */
JNIEXPORT jint JNICALL Java_quicktime_qd_ColorTable_GetCTable(JNIEnv *env, jclass c, jshort id) {
    int depth = id > 32 ? id - 32 : id;
    if (depth != 1 && depth != 2 && depth != 4 && depth != 8) return 0;
    int n = 1 << depth;
    int32_t h = qt_newHandle(8 + 8 * n, 1);
    if (!h) return 0;
    uint8_t *p = QT_PTR(qt_handleData(h));
    *(int32_t *)p = id;
    *(int16_t *)(p + 4) = id > 32 ? (int16_t)0x8000 : 0;
    *(int16_t *)(p + 6) = (int16_t)(n - 1);
    for (int i = 0; i < n; i++) {
        uint16_t v = (uint16_t)(65535 - 65535 * i / (n - 1));
        uint16_t *e = (uint16_t *)(p + 8 + 8 * i);
        e[0] = (uint16_t)i; e[1] = e[2] = e[3] = v;
    }
    return h;
}

/* a GWorld for the dialog's settings: the spatial depth, else the defaults' source depth */
JNIEXPORT jint JNICALL Java_quicktime_qd_QDGraphics_SCNewGWorld(JNIEnv *env, jclass c, jint ci, jintArray gw, jbyteArray rect, jint flags) {
    SC *d = dialog(ci);
    QTRect r = rect ? qt_rectFromArray(env, rect) : (d ? d->srcBounds : (QTRect){0, 0, 0, 0});
    if (!d) return paramErr;
    int16_t depth = d->s.sp.depth > 0 ? d->s.sp.depth : d->srcDepth > 0 ? d->srcDepth : 32;
    int32_t g = qt_newGWorld(r, depth);
    if (!g) return paramErr;
    (*env)->SetIntArrayRegion(env, gw, 0, 1, &g);
    return noErr;
}
