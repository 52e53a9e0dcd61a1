/*
 * Part of the stand-in for the QuickTime engine (not on these machines): the sequence grabber
 * and video digitizer, a virtual capture device. Serves the natives of quicktime.std.sg
 * (SequenceGrabber, VideoDigitizer, SGChannel, SGVideoChannel, SGOutput) and the
 * fromSequenceGrabber natives of QDGraphics, GDevice, Movie, UserData, Pict, QTFile, DataRef and
 * TimeBase. Frames are blank buffers of a channel's bounds, one per idle (30 a second); the clock
 * counts ticks (1/60 s).
 */
#include <stdio.h>
#include <stdlib.h>
#include "movies.h"
#include "quicktime_std_sg_SequenceGrabber.h"
#include "quicktime_std_sg_VideoDigitizer.h"
#include "quicktime_std_sg_SGChannel.h"
#include "quicktime_std_sg_SGVideoChannel.h"
#include "quicktime_std_sg_SGOutput.h"
#include "quicktime_io_QTFile.h"
#include "quicktime_qd_Pict.h"
#include "quicktime_qd_QDGraphics.h"
#include "quicktime_qd_GDevice.h"
#include "quicktime_std_movies_Movie.h"
#include "quicktime_std_movies_media_UserData.h"
#include "quicktime_std_movies_media_DataRef.h"
#include "quicktime_std_clocks_TimeBase.h"

#define SG_TYPE QT_FOUR('b', 'a', 'r', 'g')
#define CH_TYPE QT_FOUR('s', 'g', 'c', 'h')
#define VD_TYPE QT_FOUR('v', 'd', 'i', 'g')
#define OUT_TAG QT_FOUR('s', 'g', 'o', 'u')
#define VIDE QT_FOUR('v', 'i', 'd', 'e')
#define SOUN QT_FOUR('s', 'o', 'u', 'n')
#define HNDL QT_FOUR('h', 'n', 'd', 'l')
#define URL QT_FOUR('u', 'r', 'l', ' ')
#define grabTimeComplete (-9401)
#define noDeviceForChannel (-9400)
#define seqGrabToMemory 2
#define seqGrabAppendToFile 8
#define seqGrabDontMakeMovie 32
#define TICKS_PER_FRAME 2
#define SG_SCALE 600                 /* time scale of the recorded movie and of data proc times */
#define SG_DISK (256 << 20)          /* the virtual device's storage */
#define SOUND_FRAME 1470             /* 22050 Hz, 16 bit, mono, per frame */
#define MAXCH 16

typedef struct {
    QTComponentHdr h;
    int32_t gworld, device, chans[MAXCH], nchan;
    int8_t preview, record, paused, prepPreview, prepRecord;
    int32_t outFlags; char outPath[256];
    int32_t dataRef, dataRefType, dataRefFlags;
    int32_t maxTime, elapsed, recorded;
    int32_t dataProc, refCon;
    int32_t movie, timeBase;
} SG;

typedef struct { QTComponentHdr h; int32_t sg, clip, vdig, media, desc; QTRect bounds; } Chan;
typedef struct { QTComponentHdr h; int16_t input, standard, clipState; int32_t clip; } VD;
typedef struct { int32_t tag, sg, dataRef, type, flags; } Out;

static int32_t curPort, curDevice;   /* QuickDraw's current port for GetGWorld/SetGWorld */

static SG *sgOf(jint id) { return qt_component(id, SG_TYPE); }
static Chan *chanOf(jint id) { return qt_component(id, CH_TYPE); }
static VD *vdOf(jint id) { return qt_component(id, VD_TYPE); }
/* the record of an id, or answer paramErr */
#define GRAB(s, id) SG *s = sgOf(id); if (!s) return paramErr
#define CHANNEL(c, id) Chan *c = chanOf(id); if (!c) return paramErr
#define DIGITIZER(v, id) VD *v = vdOf(id); if (!v) return paramErr

static int32_t copyRegion(int32_t rgn) { return qt_isHandle(rgn) ? qt_newRegion(qt_regionBounds(rgn)) : 0; }
static void disposeHandle(int32_t *h) { if (qt_isHandle(*h)) qt_disposeHandle(*h); *h = 0; }
static void setByte(JNIEnv *env, jbyteArray a, int v) { jbyte b = (jbyte)v; (*env)->SetByteArrayRegion(env, a, 0, 1, &b); }
static void setInt(JNIEnv *env, jintArray a, int32_t v) { if (a) (*env)->SetIntArrayRegion(env, a, 0, 1, &v); }
static void setShort(JNIEnv *env, jshortArray a, int v) { jshort s = (jshort)v; (*env)->SetShortArrayRegion(env, a, 0, 1, &s); }

/* bytes one frame of the channel holds */
static int32_t frameSize(Chan *c) {
    if (c->h.subType == VIDE) return (c->bounds.right - c->bounds.left) * (c->bounds.bottom - c->bounds.top) * 4;
    return c->h.subType == SOUN ? SOUND_FRAME : 0;
}

static int32_t bytesPerFrame(SG *s) {
    int32_t n = 0;
    for (int i = 0; i < s->nchan; i++) n += frameSize(chanOf(s->chans[i]));
    return n;
}

static int32_t spaceRemaining(SG *s) {
    int64_t space = SG_DISK - (int64_t)s->recorded;
    if (s->maxTime > 0) {
        int64_t forTime = (int64_t)bytesPerFrame(s) * ((s->maxTime - s->elapsed + TICKS_PER_FRAME - 1) / TICKS_PER_FRAME);
        if (forTime < space) space = forTime;
    }
    return space < 0 ? 0 : (int32_t)space;
}

/* the handle a 'hndl' data ref names, or 0 */
static int32_t refHandle(int32_t ref, int32_t type) {
    int32_t h = ref && type == HNDL && qt_handleSize(ref) >= 4 ? *(int32_t *)QT_PTR(qt_handleData(ref)) : 0;
    return qt_isHandle(h) ? h : 0;
}

/* the file a 'url ' data ref names (a path, or file:// and a path), or NULL */
static const char *refPath(int32_t ref, int32_t type) {
    const char *d = type == URL ? QT_PTR(qt_handleData(ref)) : NULL;
    if (!d || !memchr(d, 0, qt_handleSize(ref))) return NULL;
    return strncmp(d, "file://", 7) ? d : d + 7;
}

/* the file recording goes to: the data ref's, else the data output's; NULL when recording to memory */
static const char *recordPath(SG *s) {
    if (s->dataRef) return s->dataRefFlags & seqGrabToMemory ? NULL : refPath(s->dataRef, s->dataRefType);
    return s->outPath[0] && !(s->outFlags & seqGrabToMemory) ? s->outPath : NULL;
}

/* appends data to the file of a path, else to a handle; *at: where it begins */
static int append(const char *path, int32_t h, const void *p, int32_t len, int64_t *at) {
    if (path) {
        FILE *f = fopen(path, "ab");
        if (!f) return -43; /* fnfErr */
        fseek(f, 0, SEEK_END);
        *at = ftell(f);
        fwrite(p, 1, len, f);
        fclose(f);
        return noErr;
    }
    if (!h) return paramErr;
    int32_t size = qt_handleSize(h);
    if (qt_setHandleSize(h, size + len)) return memFullErr;
    memcpy(QT_PTR(qt_handleData(h) + size), p, len);
    *at = size;
    return noErr;
}

/* appends recorded data to the data output: a file, or the handle a 'hndl' data ref names */
static void writeOutput(SG *s, const void *p, int32_t len) {
    int64_t at;
    append(recordPath(s), refHandle(s->dataRef, s->dataRefType), p, len, &at);
    s->recorded += len;
}

static int callDataProc(JNIEnv *env, SG *s, int32_t chan, int32_t p, int32_t len, int32_t offset) {
    jmethodID mid;
    jobject target = s->dataProc ? qt_callbackTarget(env, s->dataProc, &mid) : NULL;
    if (!target) return noErr;
    jint err = (*env)->CallIntMethod(env, target, mid, chan, p, len, offset, 0, s->elapsed * (SG_SCALE / 60), (jshort)0, s->refCon);
    return (*env)->ExceptionCheck(env) ? paramErr : err;
}

static void addSample(SG *s, Chan *c, int32_t p, int32_t len);
static void startMovie(SG *s);

/* ---------------------------------------------------------------- SequenceGrabber */

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGInitialize(JNIEnv *env, jclass cl, jint id) {
    return sgOf(id) ? noErr : paramErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGSetGWorld(JNIEnv *env, jclass cl, jint id, jint gw, jint dev) {
    SG *s = sgOf(id);
    if (!s || !qt_object(gw, QT_GWORLD_TAG)) return paramErr;
    s->gworld = gw; s->device = dev;
    return noErr;
}

JNIEXPORT void JNICALL Java_quicktime_std_sg_SequenceGrabber_GetGWorld(JNIEnv *env, jclass cl, jintArray gw, jintArray dev) {
    setInt(env, gw, curPort); setInt(env, dev, curDevice);
}

JNIEXPORT void JNICALL Java_quicktime_std_sg_SequenceGrabber_SetGWorld(JNIEnv *env, jclass cl, jint gw, jint dev) {
    curPort = gw; curDevice = dev;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGWriteExtendedMovieData(JNIEnv *env, jclass cl, jint id, jint chan, jint p, jint len, jbyteArray offset, jint out) {
    Out *o = qt_object(out, OUT_TAG);
    if (!sgOf(id) || !chanOf(chan) || !o || o->sg != id || len < 0 || (len && qt_ptrSize(p) < len)) return paramErr;
    /* the output's destination: the handle of a 'hndl' data ref, the file of a 'url ' one */
    int64_t at;
    int err = append(refPath(o->dataRef, o->type), refHandle(o->dataRef, o->type), QT_PTR(p), len, &at);
    if (!err) (*env)->SetByteArrayRegion(env, offset, 0, 8, (jbyte *)&at);
    return err;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGStartPreview(JNIEnv *env, jclass cl, jint id) {
    GRAB(s, id);
    s->preview = 1; s->record = 0; s->elapsed = 0;
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGStartRecord(JNIEnv *env, jclass cl, jint id) {
    GRAB(s, id);
    int32_t flags = s->dataRef ? s->dataRefFlags : s->outFlags;
    int32_t h = refHandle(s->dataRef, s->dataRefType);
    const char *path = recordPath(s);
    s->preview = 0; s->record = 1; s->elapsed = 0; s->recorded = 0;
    if (path) {
        FILE *f = fopen(path, (flags & seqGrabAppendToFile) ? "ab" : "wb");
        if (!f) return -43; /* fnfErr */
        s->recorded = (int32_t)ftell(f);
        fclose(f);
    } else if (h) {
        if (!(flags & seqGrabAppendToFile)) qt_setHandleSize(h, 0);
        s->recorded = qt_handleSize(h);
    }
    if (!(flags & seqGrabDontMakeMovie)) startMovie(s);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGIdle(JNIEnv *env, jclass cl, jint id) {
    GRAB(s, id);
    if (!(s->preview || s->record) || s->paused) return noErr;
    if (s->record && s->maxTime > 0 && s->elapsed >= s->maxTime) return grabTimeComplete;
    for (int i = 0; i < s->nchan; i++) {
        Chan *c = chanOf(s->chans[i]);
        int32_t len = frameSize(c), p;
        if (len <= 0) continue;
        if (!(p = qt_newPtr(len, 1))) return memFullErr;
        int err = callDataProc(env, s, s->chans[i], p, len, s->record ? s->recorded : 0);
        if (!err && s->record) {
            writeOutput(s, QT_PTR(p), len);
            addSample(s, c, p, len);
        }
        qt_disposePtr(p);
        if (err) return err;
    }
    s->elapsed += TICKS_PER_FRAME;
    return s->record && s->maxTime > 0 && s->elapsed >= s->maxTime ? grabTimeComplete : noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGUpdate(JNIEnv *env, jclass cl, jint id, jint rgn) {
    return sgOf(id) && (!rgn || qt_isHandle(rgn)) ? noErr : paramErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGStop(JNIEnv *env, jclass cl, jint id) {
    GRAB(s, id);
    s->preview = s->record = 0;
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGPause(JNIEnv *env, jclass cl, jint id, jbyte pause) {
    GRAB(s, id);
    s->paused = pause;
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGGetPause(JNIEnv *env, jclass cl, jint id, jbyteArray pause) {
    GRAB(s, id);
    setByte(env, pause, s->paused);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGPrepare(JNIEnv *env, jclass cl, jint id, jbyte preview, jbyte record) {
    GRAB(s, id);
    s->prepPreview = preview; s->prepRecord = record;
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGRelease(JNIEnv *env, jclass cl, jint id) {
    GRAB(s, id);
    s->prepPreview = s->prepRecord = 0;
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGSetDataOutput(JNIEnv *env, jclass cl, jint id, jbyteArray file, jint flags) {
    GRAB(s, id);
    memset(s->outPath, 0, sizeof s->outPath);
    if (file) {
        jsize n = (*env)->GetArrayLength(env, file);
        (*env)->GetByteArrayRegion(env, file, 0, n < 255 ? n : 255, (jbyte *)s->outPath);
    }
    s->outFlags = flags;
    disposeHandle(&s->dataRef);
    return noErr;
}

static jint getDataOutput(JNIEnv *env, jint id, jbyteArray spec, jintArray flags) {
    GRAB(s, id);
    jsize n = (*env)->GetArrayLength(env, spec), len = (jsize)strlen(s->outPath) + 1;
    (*env)->SetByteArrayRegion(env, spec, 0, len < n ? len : n, (jbyte *)s->outPath);
    setInt(env, flags, s->outFlags);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGGetDataOutput(JNIEnv *env, jclass cl, jint id, jbyteArray spec, jintArray flags) {
    return getDataOutput(env, id, spec, flags);
}

JNIEXPORT jint JNICALL Java_quicktime_io_QTFile_SGGetDataOutput(JNIEnv *env, jclass cl, jint id, jbyteArray spec, jintArray flags) {
    return getDataOutput(env, id, spec, flags);
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGSetDataRef(JNIEnv *env, jclass cl, jint id, jint ref, jint type, jint flags) {
    SG *s = sgOf(id);
    if (!s || (ref && !qt_isHandle(ref))) return paramErr;
    disposeHandle(&s->dataRef);
    if (ref) {
        s->dataRef = qt_newHandleFrom(QT_PTR(qt_handleData(ref)), qt_handleSize(ref));
        if (!s->dataRef) return memFullErr;
        s->outPath[0] = 0;
    }
    s->dataRefType = ref ? type : 0; s->dataRefFlags = flags;
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGGetDataRef(JNIEnv *env, jclass cl, jint id, jintArray ref, jintArray type, jintArray flags) {
    GRAB(s, id);
    setInt(env, ref, s->dataRef); setInt(env, type, s->dataRefType); setInt(env, flags, s->dataRefFlags);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGSetMaximumRecordTime(JNIEnv *env, jclass cl, jint id, jint max) {
    SG *s = sgOf(id);
    if (!s || max < 0) return paramErr;
    s->maxTime = max;
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGGetMaximumRecordTime(JNIEnv *env, jclass cl, jint id, jintArray max) {
    GRAB(s, id);
    setInt(env, max, s->maxTime);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGGetStorageSpaceRemaining(JNIEnv *env, jclass cl, jint id, jintArray rem) {
    GRAB(s, id);
    setInt(env, rem, spaceRemaining(s));
    return noErr;
}

/* seconds of recording left: to the maximum record time, else until the storage is full */
JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGGetTimeRemaining(JNIEnv *env, jclass cl, jint id, jintArray rem) {
    GRAB(s, id);
    int32_t rate = bytesPerFrame(s) * (60 / TICKS_PER_FRAME), left;
    if (s->maxTime > 0) left = s->elapsed < s->maxTime ? (s->maxTime - s->elapsed) / 60 : 0;
    else left = rate ? spaceRemaining(s) / rate : 0x7fffffff;
    setInt(env, rem, left);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGGetMode(JNIEnv *env, jclass cl, jint id, jbyteArray preview, jbyteArray record) {
    GRAB(s, id);
    setByte(env, preview, s->preview); setByte(env, record, s->record);
    return noErr;
}

/* a picture of the bounds and depth: picSize and picFrame in this machine's byte order, as Pict reads them, then blank pixels */
static jint grabPict(JNIEnv *env, jint id, jintArray pict, jbyteArray rect, jshort depth) {
    QTRect r = qt_rectFromArray(env, rect);
    int32_t w = r.right - r.left, h = r.bottom - r.top, d = depth > 0 ? depth : 32;
    if (!sgOf(id) || w <= 0 || h <= 0 || d > 32) return paramErr;
    int32_t size = 10 + (w * d + 7) / 8 * h, pic = qt_newHandle(size, 1);
    if (!pic) return memFullErr;
    uint8_t *p = QT_PTR(qt_handleData(pic));
    *(int16_t *)p = (int16_t)size;
    memcpy(p + 2, &r, sizeof r);
    setInt(env, pict, pic);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGGrabPict(JNIEnv *env, jclass cl, jint id, jintArray pict, jbyteArray rect, jshort depth, jint flags) {
    return grabPict(env, id, pict, rect, depth);
}

JNIEXPORT jint JNICALL Java_quicktime_qd_Pict_SGGrabPict(JNIEnv *env, jclass cl, jint id, jintArray pict, jbyteArray rect, jshort depth, jint flags) {
    return grabPict(env, id, pict, rect, depth);
}

static jint getIndChannel(JNIEnv *env, jint id, jshort index, jintArray chan, jintArray type) {
    SG *s = sgOf(id);
    if (!s || index < 1 || index > s->nchan) return paramErr;
    setInt(env, chan, s->chans[index - 1]);
    setInt(env, type, chanOf(s->chans[index - 1])->h.subType);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGGetIndChannel__ISI_3I(JNIEnv *env, jclass cl, jint id, jshort index, jint c, jintArray type) {
    return getIndChannel(env, id, index, NULL, type);
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGGetIndChannel__IS_3I_3I(JNIEnv *env, jclass cl, jint id, jshort index, jintArray chan, jintArray type) {
    return getIndChannel(env, id, index, chan, type);
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGSetDataProc(JNIEnv *env, jclass cl, jint id, jint proc, jint refCon) {
    GRAB(s, id);
    s->dataProc = proc; s->refCon = refCon;
    return noErr;
}

JNIEXPORT void JNICALL Java_quicktime_std_sg_SequenceGrabber_setLongInArray(JNIEnv *env, jclass cl, jbyteArray a, jint index, jlong v) {
    (*env)->SetByteArrayRegion(env, a, index, 8, (jbyte *)&v);
}

/* ---------------------------------------------------------------- channels and outputs */

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SGChannel_SGNewChannel(JNIEnv *env, jclass cl, jint id, jint type, jintArray chan) {
    GRAB(s, id);
    if (s->nchan == MAXCH) return memFullErr;
    int32_t c = qt_openComponent(CH_TYPE, type);
    if (!c) return noDeviceForChannel;
    Chan *ch = QT_PTR(c);
    ch->sg = id;
    if (type == VIDE) {
        ch->vdig = qt_openComponent(VD_TYPE, 0);
        ch->bounds = (QTRect){0, 0, 120, 160};
    }
    s->chans[s->nchan++] = c;
    setInt(env, chan, c);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SGChannel_SGDisposeChannel(JNIEnv *env, jclass cl, jint id, jint c) {
    SG *s = sgOf(id);
    Chan *ch = chanOf(c);
    if (!s || !ch || ch->sg != id) return paramErr;
    for (int i = 0; i < s->nchan; i++)
        if (s->chans[i] == c) { memmove(&s->chans[i], &s->chans[i + 1], (s->nchan - i - 1) * sizeof(int32_t)); s->nchan--; break; }
    disposeHandle(&ch->clip);
    disposeHandle(&ch->desc);
    if (ch->vdig) { VD *v = vdOf(ch->vdig); if (v) disposeHandle(&v->clip); qt_disposeObject(ch->vdig); }
    qt_disposeObject(c);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SGVideoChannel_SGGetChannelBounds(JNIEnv *env, jclass cl, jint c, jbyteArray r) {
    CHANNEL(ch, c);
    qt_rectToArray(env, r, ch->bounds);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SGVideoChannel_SGSetChannelBounds(JNIEnv *env, jclass cl, jint c, jbyteArray r) {
    Chan *ch = chanOf(c);
    QTRect b = qt_rectFromArray(env, r);
    if (!ch || b.right < b.left || b.bottom < b.top) return paramErr;
    ch->bounds = b;
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SGVideoChannel_SGGetChannelClip(JNIEnv *env, jclass cl, jint c, jintArray rgn) {
    CHANNEL(ch, c);
    setInt(env, rgn, copyRegion(ch->clip));
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SGVideoChannel_SGSetChannelClip(JNIEnv *env, jclass cl, jint c, jint rgn) {
    Chan *ch = chanOf(c);
    if (!ch || (rgn && !qt_isHandle(rgn))) return paramErr;
    disposeHandle(&ch->clip);
    ch->clip = copyRegion(rgn);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SGVideoChannel_SGGetVideoDigitizerComponent(JNIEnv *env, jclass cl, jint c) {
    Chan *ch = chanOf(c);
    return ch ? ch->vdig : 0;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SGOutput_SGNewOutput(JNIEnv *env, jclass cl, jint id, jint ref, jint type, jint flags, jintArray out) {
    if (!sgOf(id) || !qt_isHandle(ref)) return paramErr;
    int32_t o = qt_newObject(OUT_TAG, sizeof(Out));
    if (!o) return memFullErr;
    Out *p = QT_PTR(o);
    p->sg = id; p->type = type; p->flags = flags;
    p->dataRef = qt_newHandleFrom(QT_PTR(qt_handleData(ref)), qt_handleSize(ref));
    setInt(env, out, o);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SGOutput_SGDisposeOutput(JNIEnv *env, jclass cl, jint id, jint out) {
    Out *o = qt_object(out, OUT_TAG);
    if (!o || o->sg != id) return paramErr;
    disposeHandle(&o->dataRef);
    qt_disposeObject(out);
    return noErr;
}

/* ---------------------------------------------------------------- VideoDigitizer */

#define VD_INPUTS 3   /* compositeIn, sVideoIn, rgbComponentIn */

JNIEXPORT jint JNICALL Java_quicktime_std_sg_VideoDigitizer_VDGetNumberOfInputs(JNIEnv *env, jclass cl, jint id, jshortArray n) {
    if (!vdOf(id)) return paramErr;
    setShort(env, n, VD_INPUTS - 1);   /* inputs are numbered from 0: the highest number */
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_VideoDigitizer_VDSetInput(JNIEnv *env, jclass cl, jint id, jshort input) {
    VD *v = vdOf(id);
    if (!v || input < 0 || input >= VD_INPUTS) return paramErr;
    v->input = input;
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_VideoDigitizer_VDGetInput(JNIEnv *env, jclass cl, jint id, jshortArray input) {
    DIGITIZER(v, id);
    setShort(env, input, v->input);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_VideoDigitizer_VDSetClipRgn(JNIEnv *env, jclass cl, jint id, jint rgn) {
    VD *v = vdOf(id);
    if (!v || !qt_isHandle(rgn)) return paramErr;
    disposeHandle(&v->clip);
    v->clip = copyRegion(rgn);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_VideoDigitizer_VDClearClipRgn(JNIEnv *env, jclass cl, jint id, jint rgn) {
    VD *v = vdOf(id);
    if (!v || !qt_isHandle(rgn)) return paramErr;
    disposeHandle(&v->clip);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_VideoDigitizer_VDSetClipState(JNIEnv *env, jclass cl, jint id, jshort state) {
    DIGITIZER(v, id);
    v->clipState = state;
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_VideoDigitizer_VDGetClipState(JNIEnv *env, jclass cl, jint id, jshortArray state) {
    DIGITIZER(v, id);
    setShort(env, state, v->clipState);
    return noErr;
}

/* DigitizerInfo, 68k-aligned: vdigType @0, input/output capability flags @2/@6, input/output current
   flags @10/@14, slot @18, gdh @20, maskgdh @24, min dest height/width @28/@30, max @32/@34,
   blendLevels @36, reserved @38 */
JNIEXPORT jint JNICALL Java_quicktime_std_sg_VideoDigitizer_VDGetDigitizerInfo(JNIEnv *env, jclass cl, jint id, jbyteArray info) {
    VD *v = vdOf(id);
    if (!v || (*env)->GetArrayLength(env, info) < 42) return paramErr;
    uint8_t b[42] = {0};
    int32_t inCaps = 0x7 | 0x700 | 0x1000, outCaps = 0x3f | 0x200;   /* NTSC/PAL/SECAM, composite/S-video/component, colour; 1-32 bit, mask */
    int32_t inCur = (1 << (v->standard == 3 ? 0 : v->standard)) | (0x100 << v->input) | 0x1000;
    int32_t outCur = 0x20 | (v->clipState && v->clip ? 0x200 : 0);
    int16_t type = 2 /* vdTypeMask */, dims[4] = {0, 0, 480, 640};
    memcpy(b, &type, 2); memcpy(b + 2, &inCaps, 4); memcpy(b + 6, &outCaps, 4);
    memcpy(b + 10, &inCur, 4); memcpy(b + 14, &outCur, 4); memcpy(b + 28, dims, 8);
    (*env)->SetByteArrayRegion(env, info, 0, 42, (jbyte *)b);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_VideoDigitizer_VDGetInputFormat(JNIEnv *env, jclass cl, jint id, jshort input, jshortArray format) {
    if (!vdOf(id) || input < 0 || input >= VD_INPUTS) return paramErr;
    setShort(env, format, input);   /* input n is of format n: compositeIn 0, sVideoIn 1, rgbComponentIn 2 */
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_VideoDigitizer_VDSetInputStandard(JNIEnv *env, jclass cl, jint id, jshort standard) {
    VD *v = vdOf(id);
    if (!v || standard < 0 || standard > 3) return paramErr;   /* ntscIn, palIn, secamIn, ntscReallyIn */
    v->standard = standard;
    return noErr;
}

/* ---------------------------------------------------------------- the recorded movie and the fromSequenceGrabber natives */

#define FRAME_DURATION (SG_SCALE * TICKS_PER_FRAME / 60)

/* a new movie with a track and media for each channel that gives data; the old one goes */
static void startMovie(SG *s) {
    if (qtm_movieOf(s->movie)) qt_disposeObject(s->movie);
    s->movie = qtm_newMovie();
    for (int i = 0; i < s->nchan; i++) {
        Chan *c = chanOf(s->chans[i]);
        int video = c->h.subType == VIDE;
        c->media = 0;
        if (!s->movie || frameSize(c) <= 0) continue;
        int32_t w = c->bounds.right - c->bounds.left, h = c->bounds.bottom - c->bounds.top;
        int32_t t = qtm_newTrack(s->movie, video ? w << 16 : 0, video ? h << 16 : 0, video ? 0 : 0x100);
        c->media = t ? qtm_newMedia(t, c->h.subType, SG_SCALE) : 0;
        /* sample description, big-endian: an ImageDescription ('raw ', size, 32 bit) or a SoundDescription ('twos', 1 channel, 16 bit, 22050 Hz) */
        disposeHandle(&c->desc);
        int32_t n = video ? 86 : 36;
        if (!(c->desc = qt_newHandle(n, 1))) continue;
        uint8_t *d = QT_PTR(qt_handleData(c->desc));
        qt_setBe32(d, n);
        qt_setBe32(d + 4, video ? QT_FOUR('r', 'a', 'w', ' ') : QT_FOUR('t', 'w', 'o', 's'));
        qt_setBe16(d + 14, 1);
        if (video) {
            qt_setBe16(d + 32, (int16_t)w); qt_setBe16(d + 34, (int16_t)h);
            qt_setBe32(d + 36, 72 << 16); qt_setBe32(d + 40, 72 << 16);
            qt_setBe16(d + 48, 1); qt_setBe16(d + 82, 32); qt_setBe16(d + 84, -1);
        } else {
            qt_setBe16(d + 24, 1); qt_setBe16(d + 26, 16); qt_setBe32(d + 32, (int32_t)(22050u << 16));
        }
    }
}

/* a frame of a channel becomes a sample of its media; equal frames extend the last run */
static void addSample(SG *s, Chan *c, int32_t p, int32_t len) {
    QTMMedia *m = qtm_mediaOf(c->media);
    int32_t t;
    if (!m || !qtm_movieOf(s->movie)) return;
    QTMRun *r = m->runCount ? &m->runs[m->runCount - 1] : NULL;
    if (r && r->offset < 0 && r->duration == FRAME_DURATION && r->dataSize == r->count * len) {
        r->count++; r->dataSize += len; m->duration += FRAME_DURATION;
    } else
        qtm_addSample(c->media, NULL, len, FRAME_DURATION, c->desc, 1, &t);
}

static jint getGWorld(JNIEnv *env, jint id, jintArray gw, jintArray dev) {
    GRAB(s, id);
    setInt(env, gw, s->gworld); setInt(env, dev, s->device);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGGetGWorld(JNIEnv *env, jclass cl, jint id, jintArray gw, jintArray dev) {
    return getGWorld(env, id, gw, dev);
}

JNIEXPORT jint JNICALL Java_quicktime_qd_QDGraphics_SGGetGWorld(JNIEnv *env, jclass cl, jint id, jintArray gw, jintArray dev) {
    return getGWorld(env, id, gw, dev);
}

JNIEXPORT jint JNICALL Java_quicktime_qd_GDevice_SGGetGWorld(JNIEnv *env, jclass cl, jint id, jintArray gw, jintArray dev) {
    return getGWorld(env, id, gw, dev);
}

JNIEXPORT jint JNICALL Java_quicktime_std_movies_Movie_SGGetMovie(JNIEnv *env, jclass cl, jint id) {
    SG *s = sgOf(id);
    return s && qtm_movieOf(s->movie) ? s->movie : 0;
}

JNIEXPORT jint JNICALL Java_quicktime_std_movies_media_DataRef_SGGetDataRef(JNIEnv *env, jclass cl, jint id, jintArray ref, jintArray type, jintArray flags) {
    return Java_quicktime_std_sg_SequenceGrabber_SGGetDataRef(env, cl, id, ref, type, flags);
}

/* the grabber's time base: time scale 60, its time the grabber's clock */
typedef struct { int32_t tag, timeScale, sg; } TimeBase;
#define TB_TAG QT_FOUR('t', 'b', 'a', 's')

JNIEXPORT jint JNICALL Java_quicktime_std_clocks_TimeBase_SGGetTimeBase(JNIEnv *env, jclass cl, jint id, jintArray tb) {
    GRAB(s, id);
    if (!qt_object(s->timeBase, TB_TAG)) {
        if (!(s->timeBase = qt_newObject(TB_TAG, sizeof(TimeBase)))) return memFullErr;
        TimeBase *t = QT_PTR(s->timeBase);
        t->timeScale = 60; t->sg = id;
    }
    setInt(env, tb, s->timeBase);
    return noErr;
}

/* settings, as user data bytes: maximum record time, data output flags, data ref flags, channel
   count, then each channel's type and bounds */
typedef struct { int32_t maxTime, outFlags, dataRefFlags, nchan; struct { int32_t type; QTRect bounds; } ch[MAXCH]; } Settings;

JNIEXPORT jint JNICALL Java_quicktime_std_movies_media_UserData_SGGetSettings(JNIEnv *env, jclass cl, jint id, jintArray ud, jint flags) {
    GRAB(s, id);
    Settings st = { s->maxTime, s->outFlags, s->dataRefFlags, s->nchan, {{0}} };
    for (int i = 0; i < s->nchan; i++) {
        Chan *c = chanOf(s->chans[i]);
        st.ch[i].type = c->h.subType; st.ch[i].bounds = c->bounds;
    }
    int32_t u = qtm_newUserDataFrom(&st, (int32_t)((uint8_t *)&st.ch[s->nchan] - (uint8_t *)&st));
    if (!u) return memFullErr;
    setInt(env, ud, u);
    return noErr;
}

/* applies settings: the grabber's, and the bounds of each channel whose type matches at its index */
JNIEXPORT jint JNICALL Java_quicktime_std_sg_SequenceGrabber_SGSetSettings(JNIEnv *env, jclass cl, jint id, jint ud, jint flags) {
    SG *s = sgOf(id);
    const Settings *st;
    int32_t size;
    if (!s || qtm_userDataBytes(ud, (const void **)&st, &size) || size < 16 || st->nchan < 0 || st->nchan > MAXCH
        || size < (int32_t)((uint8_t *)&st->ch[st->nchan] - (uint8_t *)st)) return paramErr;
    s->maxTime = st->maxTime; s->outFlags = st->outFlags; s->dataRefFlags = st->dataRefFlags;
    for (int i = 0; i < st->nchan && i < s->nchan; i++) {
        Chan *c = chanOf(s->chans[i]);
        if (c->h.subType == st->ch[i].type) c->bounds = st->ch[i].bounds;
    }
    return noErr;
}
