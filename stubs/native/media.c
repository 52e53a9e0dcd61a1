/*
 * Part of the stand-in for the QuickTime engine (not on these machines): media and media
 * handlers. Serves the natives of quicktime.std.movies.media (Media, FlashMediaHandler,
 * MPEGMediaHandler, MovieMediaHandler) and the qtm_ media calls of movies.h.
 * A media keeps its type, time scale, sample descriptions and samples (their data while it fits);
 * its handler keeps what its setters set. The Flash handler reads frames, frame rate and frame
 * labels from the SWF (uncompressed) of the media's first sample; the movie media handler's child
 * movie is read from the data its data reference names, in the form the movie exporter writes
 * ('moov' holding 'mvhd': time scale, duration, track count; and a 'trak' per track: index,
 * media type, media time scale, duration, width, height; all big-endian).
 */
#include <stdio.h>
#include <stdlib.h>
#include "movies.h"
#include "quicktime_std_movies_media_Media.h"
#include "quicktime_std_movies_media_FlashMediaHandler.h"
#include "quicktime_std_movies_media_MPEGMediaHandler.h"
#include "quicktime_std_movies_media_MovieMediaHandler.h"

#define FLSH QT_FOUR('f', 'l', 's', 'h')
#define MPEG QT_FOUR('M', 'P', 'E', 'G')
#define MOOV QT_FOUR('m', 'o', 'o', 'v')
#define URL QT_FOUR('u', 'r', 'l', ' ')
#define HNDL QT_FOUR('h', 'n', 'd', 'l')

/* ---------------------------------------------------------------- media */

static QTMMedia *med(jint id) {
    QTMMedia *m = qtm_mediaOf(id);
    qtm_error = m ? noErr : invalidMedia;
    return m;
}

static QTMMovie *movieOfMedia(QTMMedia *m) { return qtm_movieOf(m->movie); }

int32_t qtm_newMedia(int32_t track, int32_t type, int32_t timeScale) {
    QTMTrack *t = qtm_trackOf(track);
    if (!t || t->hasMedia || timeScale <= 0) return 0;
    QTMMedia *m = &t->media;
    memset(m, 0, sizeof *m);
    m->tag = QTM_MEDIA_TAG; m->movie = t->movie; m->track = track;
    m->type = type; m->timeScale = timeScale;
    m->handler.tag = QTM_HANDLER_TAG; m->handler.movie = t->movie; m->handler.media = QT_OFF(m);
    t->hasMedia = 1;
    return QT_OFF(m);
}

int32_t qtm_mediaHandler(int32_t media) { QTMMedia *m = med(media); return m ? QT_OFF(&m->handler) : 0; }
int32_t qtm_handlerMedia(int32_t handler) { QTMHandler *h = qtm_handlerOf(handler); return h ? h->media : 0; }
int32_t qtm_mediaTimeScale(int32_t media) { QTMMedia *m = qtm_mediaOf(media); return m ? m->timeScale : 0; }

int32_t qtm_mediaCurrentTime(int32_t media) {
    QTMMedia *m = qtm_mediaOf(media);
    if (!m) return 0;
    return (int32_t)((int64_t)qtm_movieTime(m->movie) * m->timeScale / movieOfMedia(m)->timeScale);
}

int qtm_addSample(int32_t media, const void *data, int32_t size, int32_t duration, int32_t descH, int32_t count, int32_t *time) {
    QTMMedia *m = qtm_mediaOf(media);
    int32_t dsize = qt_handleSize(descH);
    if (!m || dsize < 8 || dsize > QTM_DESC_BYTES || size < 0 || duration <= 0 || count <= 0) return paramErr;
    if (m->runCount == QTM_MAX_RUNS) return memFullErr;
    const uint8_t *d = QT_PTR(qt_handleData(descH));
    int i = 0;
    while (i < m->descCount && (m->descSize[i] != dsize || memcmp(m->desc[i], d, dsize))) i++;
    if (i == m->descCount) {
        if (i == QTM_MAX_DESCS) return memFullErr;
        memcpy(m->desc[i], d, dsize);
        m->descSize[m->descCount++] = dsize;
    }
    QTMRun *r = &m->runs[m->runCount++];
    r->time = m->duration; r->count = count; r->duration = duration; r->desc = i; r->dataSize = size; r->offset = -1;
    if (data && m->poolUsed + size <= QTM_POOL) {
        memcpy(m->pool + m->poolUsed, data, size);
        r->offset = m->poolUsed;
        m->poolUsed += size;
    }
    *time = r->time;
    m->duration += count * duration;
    return noErr;
}

/* a handle holding a description, refilled on each call */
static int32_t scratchDesc;

int qtm_sampleAt(int32_t media, int32_t mediaTime, int32_t *sampleTime, int32_t *descH, const uint8_t **data, int32_t *size) {
    QTMMedia *m = qtm_mediaOf(media);
    for (int i = 0; m && i < m->runCount; i++) {
        QTMRun *r = &m->runs[i];
        if (mediaTime < r->time || mediaTime >= r->time + r->count * r->duration) continue;
        int32_t k = (mediaTime - r->time) / r->duration, each = r->dataSize / r->count;
        if (!qt_isHandle(scratchDesc)) scratchDesc = qt_newHandle(0, 0);
        if (!scratchDesc || qt_setHandleSize(scratchDesc, m->descSize[r->desc])) return memFullErr;
        memcpy(QT_PTR(qt_handleData(scratchDesc)), m->desc[r->desc], m->descSize[r->desc]);
        *sampleTime = r->time + k * r->duration;
        *descH = scratchDesc;
        *data = r->offset < 0 ? NULL : m->pool + r->offset + k * each;
        *size = each;
        return noErr;
    }
    return paramErr;
}

#define MEDIA(name) Java_quicktime_std_movies_media_Media_##name

JNIEXPORT jint JNICALL MEDIA(NewTrackMedia)(JNIEnv *env, jclass c, jint track, jint type, jint ts, jint dataRef, jint dataRefType) {
    int32_t m = qtm_newMedia(track, type, ts);
    qtm_error = m ? noErr : qtm_trackOf(track) ? paramErr : invalidTrack;
    if (m) { qtm_mediaOf(m)->dataRef = dataRef; qtm_mediaOf(m)->dataRefType = dataRefType; }
    return m;
}

JNIEXPORT jshort JNICALL MEDIA(GetMoviesError)(JNIEnv *env, jclass c) { return qtm_error; }

JNIEXPORT jint JNICALL MEDIA(GetTrackMedia)(JNIEnv *env, jclass c, jint track) {
    QTMTrack *t = qtm_trackOf(track);
    qtm_error = !t ? invalidTrack : !t->hasMedia ? invalidMedia : noErr;
    return qtm_error ? 0 : QT_OFF(&t->media);
}

JNIEXPORT jshort JNICALL MEDIA(GetMediaHandlerDescription)(JNIEnv *env, jclass c, jint media, jintArray type) {
    QTMMedia *m = med(media);
    if (m) (*env)->SetIntArrayRegion(env, type, 0, 1, &m->type);
    return qtm_error;
}

JNIEXPORT jint JNICALL MEDIA(GetMediaHandler)(JNIEnv *env, jclass c, jint media) { return qtm_mediaHandler(media); }

JNIEXPORT void JNICALL MEDIA(GetMediaSampleDescription)(JNIEnv *env, jclass c, jint media, jint index, jint descH) {
    QTMMedia *m = med(media);
    if (!m) return;
    if (index < 1 || index > m->descCount || !qt_isHandle(descH)) { qtm_error = paramErr; return; }
    if ((qtm_error = qt_setHandleSize(descH, m->descSize[index - 1]))) return;
    memcpy(QT_PTR(qt_handleData(descH)), m->desc[index - 1], m->descSize[index - 1]);
}

JNIEXPORT jint JNICALL MEDIA(GetMediaTimeScale)(JNIEnv *env, jclass c, jint media) { QTMMedia *m = med(media); return m ? m->timeScale : 0; }
JNIEXPORT jint JNICALL MEDIA(GetMediaDuration)(JNIEnv *env, jclass c, jint media) { QTMMedia *m = med(media); return m ? m->duration : 0; }

JNIEXPORT jshort JNICALL MEDIA(AddMediaSample)(JNIEnv *env, jclass c, jint media, jint dataH, jint off, jint size, jint dur, jint descH, jint n, jshort flags, jintArray time) {
    if (!med(media)) return invalidMedia;
    if (!qt_isHandle(dataH) || off < 0 || size < 0 || off + size > qt_handleSize(dataH)) return paramErr;
    uint8_t *copy = malloc(size ? size : 1);   /* the data handle may move while the description is stored */
    if (!copy) return memFullErr;
    memcpy(copy, (uint8_t *)QT_PTR(qt_handleData(dataH)) + off, size);
    int32_t t = 0;
    int err = qtm_addSample(media, copy, size, dur, descH, n, &t);
    free(copy);
    if (!err) (*env)->SetIntArrayRegion(env, time, 0, 1, &t);
    return err;
}

/* ---------------------------------------------------------------- handlers */

/* the handler's record when its media is of the type; its state as a T */
static QTMHandler *hlr(jint id, int32_t type, QTMMedia **media) {
    QTMHandler *h = qtm_handlerOf(id);
    QTMMedia *m = h ? qtm_mediaOf(h->media) : NULL;
    if (!m || m->type != type) return NULL;
    if (media) *media = m;
    return h;
}

static void setInt(JNIEnv *env, jintArray a, int32_t v) { (*env)->SetIntArrayRegion(env, a, 0, 1, &v); }

/* ---------------------------------------------------------------- Flash */

typedef struct { char path[32], name[32], value[64]; } FlashVar;
typedef struct {
    int16_t panX, panY, zoom, zoomSet;
    int32_t zoomRect[4];       /* left, top, right, bottom */
    int32_t varCount;
    FlashVar vars[6];
} Flash;

#define FLASH(name) Java_quicktime_std_movies_media_FlashMediaHandler_##name
#define FL(id) QTMMedia *m; QTMHandler *h = hlr(id, FLSH, &m); if (!h) return paramErr; Flash *f = (Flash *)h->state; if (!f->zoom) f->zoom = 100

JNIEXPORT jint JNICALL FLASH(FlashMediaSetPan)(JNIEnv *env, jclass c, jint mh, jshort x, jshort y) { FL(mh); f->panX = x; f->panY = y; return noErr; }

JNIEXPORT jint JNICALL FLASH(FlashMediaSetZoom)(JNIEnv *env, jclass c, jint mh, jshort z) {
    FL(mh);
    if (z <= 0) return paramErr;
    f->zoom = z;
    return noErr;
}

JNIEXPORT jint JNICALL FLASH(FlashMediaSetZoomRect)(JNIEnv *env, jclass c, jint mh, jint l, jint t, jint r, jint b) {
    FL(mh);
    if (r < l || b < t) return paramErr;
    f->zoomRect[0] = l; f->zoomRect[1] = t; f->zoomRect[2] = r; f->zoomRect[3] = b;
    f->zoomSet = 1;
    return noErr;
}

/* a ref con names a Flash object: its id plus one (0 names none) */
JNIEXPORT jint JNICALL FLASH(FlashMediaIDToRefCon)(JNIEnv *env, jclass c, jint mh, jint id, jintArray refCon) {
    FL(mh);
    if (id < 0) return paramErr;
    setInt(env, refCon, id + 1);
    return noErr;
}

JNIEXPORT jint JNICALL FLASH(FlashMediaGetRefConID)(JNIEnv *env, jclass c, jint mh, jint refCon, jintArray id) {
    FL(mh);
    if (refCon <= 0) return paramErr;
    setInt(env, id, refCon - 1);
    return noErr;
}

/* an object's bounds on screen: the zoom rectangle (or the track's box) moved by the pan and
   scaled by the zoom (percent) */
JNIEXPORT jint JNICALL FLASH(FlashMediaGetRefConBounds)(JNIEnv *env, jclass c, jint mh, jint refCon, jintArray l, jintArray t, jintArray r, jintArray b) {
    FL(mh);
    if (refCon <= 0) return paramErr;
    QTMTrack *tr = qtm_trackOf(m->track);
    int32_t box[4] = { 0, 0, tr->width >> 16, tr->height >> 16 };
    const int32_t *s = f->zoomSet ? f->zoomRect : box;
    setInt(env, l, (s[0] + f->panX) * f->zoom / 100);
    setInt(env, t, (s[1] + f->panY) * f->zoom / 100);
    setInt(env, r, (s[2] + f->panX) * f->zoom / 100);
    setInt(env, b, (s[3] + f->panY) * f->zoom / 100);
    return noErr;
}

/* the SWF of the media's first sample: frame rate (8.8), frame count, and the frame a label names */
static int swf(QTMMedia *m, int32_t *rate, int32_t *frames, const char *label, int32_t *labelFrame) {
    int32_t t0, desc, n;
    const uint8_t *d;
    if (qtm_sampleAt(QT_OFF(m), 0, &t0, &desc, &d, &n) || !d || n < 13 || memcmp(d, "FWS", 3)) return paramErr;
    int32_t p = 8 + (5 + 4 * (d[8] >> 3) + 7) / 8, frame = 0;
    if (p + 4 > n) return paramErr;
    *rate = d[p] | d[p + 1] << 8;
    *frames = d[p + 2] | d[p + 3] << 8;
    for (p += 4; p + 2 <= n;) {
        int32_t code = (d[p] | d[p + 1] << 8) >> 6, len = d[p] & 0x3f;
        p += 2;
        if (len == 0x3f) { if (p + 4 > n) break; len = d[p] | d[p + 1] << 8 | d[p + 2] << 16 | d[p + 3] << 24; p += 4; }
        if (code == 0 || len < 0 || p + len > n) break;
        if (code == 1) frame++;
        if (code == 43 && label && !strncmp((const char *)d + p, label, len)) { *labelFrame = frame; return noErr; }
        p += len;
    }
    return label ? paramErr : noErr;
}

/* a frame's movie time: frame / frame rate seconds */
static int32_t frameTime(QTMMedia *m, int32_t frame, int32_t rate) {
    return (int32_t)((int64_t)frame * movieOfMedia(m)->timeScale * 256 / rate);
}

JNIEXPORT jint JNICALL FLASH(FlashMediaGetDisplayedFrameNumber)(JNIEnv *env, jclass c, jint mh, jintArray num) {
    FL(mh);
    int32_t rate, frames;
    if (swf(m, &rate, &frames, NULL, NULL) || !rate) return paramErr;
    int64_t fr = (int64_t)qtm_movieTime(m->movie) * rate / 256 / movieOfMedia(m)->timeScale;
    setInt(env, num, (int32_t)(fr >= frames ? frames - 1 : fr));
    return noErr;
}

JNIEXPORT jint JNICALL FLASH(FlashMediaFrameNumberToMovieTime)(JNIEnv *env, jclass c, jint mh, jint frame, jintArray time) {
    FL(mh);
    int32_t rate, frames;
    if (swf(m, &rate, &frames, NULL, NULL) || !rate || frame < 0 || frame >= frames) return paramErr;
    setInt(env, time, frameTime(m, frame, rate));
    return noErr;
}

JNIEXPORT jint JNICALL FLASH(FlashMediaFrameLabelToMovieTime)(JNIEnv *env, jclass c, jint mh, jint label, jintArray time) {
    FL(mh);
    int32_t rate, frames, frame;
    if (!qt_isBlock(label) || swf(m, &rate, &frames, QT_PTR(label), &frame) || !rate) return paramErr;
    setInt(env, time, frameTime(m, frame, rate));
    return noErr;
}

static void cstr(JNIEnv *env, jbyteArray a, char *dst, int size) {
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (n >= size) n = size - 1;
    memset(dst, 0, size);
    if (n > 0) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)dst);
}

static FlashVar *findVar(Flash *f, const char *path, const char *name) {
    for (int i = 0; i < f->varCount; i++)
        if (!strcmp(f->vars[i].path, path) && !strcmp(f->vars[i].name, name)) return &f->vars[i];
    return NULL;
}

JNIEXPORT jint JNICALL FLASH(FlashMediaSetFlashVariable)(JNIEnv *env, jclass c, jint mh, jbyteArray path, jbyteArray name, jbyteArray value, jbyte focus) {
    FL(mh);
    FlashVar v;
    cstr(env, path, v.path, sizeof v.path); cstr(env, name, v.name, sizeof v.name); cstr(env, value, v.value, sizeof v.value);
    FlashVar *old = findVar(f, v.path, v.name);
    if (!old && f->varCount == 6) return memFullErr;
    *(old ? old : &f->vars[f->varCount++]) = v;
    return noErr;
}

/* the value, as a new C string handle */
JNIEXPORT jint JNICALL FLASH(FlashMediaGetFlashVariable)(JNIEnv *env, jclass c, jint mh, jbyteArray path, jbyteArray name, jintArray out) {
    FL(mh);
    char p[32], n[32];
    cstr(env, path, p, sizeof p); cstr(env, name, n, sizeof n);
    FlashVar *v = findVar(f, p, n);
    if (!v) return paramErr;
    int32_t hd = qt_newHandleFrom(v->value, (int32_t)strlen(v->value) + 1);
    if (!hd) return memFullErr;
    setInt(env, out, hd);
    return noErr;
}

/* the newest SWF version the handler plays (QuickTime 6: Flash 5) */
JNIEXPORT jint JNICALL FLASH(FlashMediaGetSupportedSwfVersion)(JNIEnv *env, jclass c, jint mh, jbyteArray v) {
    FL(mh);
    jbyte five = 5;
    (*env)->SetByteArrayRegion(env, v, 0, 1, &five);
    return noErr;
}

/* ---------------------------------------------------------------- MPEG audio */

#define MAX_BANDS 32
typedef struct { int16_t balance, bass, treble; int8_t metering; int32_t bandCount, bands[MAX_BANDS]; } Mpeg;

#define MPEGH(name) Java_quicktime_std_movies_media_MPEGMediaHandler_##name
#define MP(id) QTMHandler *h = hlr(id, MPEG, NULL); if (!h) return paramErr; Mpeg *a = (Mpeg *)h->state

JNIEXPORT jint JNICALL MPEGH(MediaGetSoundBalance)(JNIEnv *env, jclass c, jint mh, jshortArray b) { MP(mh); (*env)->SetShortArrayRegion(env, b, 0, 1, &a->balance); return noErr; }
JNIEXPORT jint JNICALL MPEGH(MediaSetSoundBalance)(JNIEnv *env, jclass c, jint mh, jshort b) { MP(mh); a->balance = b; return noErr; }

JNIEXPORT jint JNICALL MPEGH(MediaGetSoundLevelMeteringEnabled)(JNIEnv *env, jclass c, jint mh, jbyteArray e) {
    MP(mh);
    (*env)->SetByteArrayRegion(env, e, 0, 1, (jbyte *)&a->metering);
    return noErr;
}

JNIEXPORT jint JNICALL MPEGH(MediaSetSoundLevelMeteringEnabled)(JNIEnv *env, jclass c, jint mh, jbyte e) { MP(mh); a->metering = e != 0; return noErr; }

/* the equalizer's bands: count (int), then each frequency; the caller's array says how many it takes */
JNIEXPORT jint JNICALL MPEGH(MediaGetSoundEqualizerBands)(JNIEnv *env, jclass c, jint mh, jbyteArray bands) {
    MP(mh);
    int32_t room = ((*env)->GetArrayLength(env, bands) - 4) / 4, n = a->bandCount < room ? a->bandCount : room;
    if (room < 0) return paramErr;
    qt_copyToArray(env, bands, 0, &n, 4);
    qt_copyToArray(env, bands, 4, a->bands, 4 * n);
    return noErr;
}

JNIEXPORT jint JNICALL MPEGH(MediaSetSoundEqualizerBands)(JNIEnv *env, jclass c, jint mh, jbyteArray bands) {
    MP(mh);
    int32_t n;
    jsize len = (*env)->GetArrayLength(env, bands);
    if (len < 4) return paramErr;
    qt_copyFromArray(env, bands, 0, &n, 4);
    if (n < 0 || n > MAX_BANDS || 4 + 4 * n > len) return paramErr;
    a->bandCount = n;
    qt_copyFromArray(env, bands, 4, a->bands, 4 * n);
    return noErr;
}

JNIEXPORT jint JNICALL MPEGH(MediaSetSoundBassAndTreble)(JNIEnv *env, jclass c, jint mh, jshort bass, jshort treble) {
    MP(mh);
    if (bass < -256 || bass > 256 || treble < -256 || treble > 256) return paramErr;
    a->bass = bass; a->treble = treble;
    return noErr;
}

JNIEXPORT jint JNICALL MPEGH(MediaGetSoundBassAndTreble)(JNIEnv *env, jclass c, jint mh, jshortArray bass, jshortArray treble) {
    MP(mh);
    (*env)->SetShortArrayRegion(env, bass, 0, 1, &a->bass);
    (*env)->SetShortArrayRegion(env, treble, 0, 1, &a->treble);
    return noErr;
}

/* the meters need metering on; nothing sounds here, so the levels are 0 (two channels) */
JNIEXPORT jint JNICALL MPEGH(MediaGetSoundLevelMeterInfo)(JNIEnv *env, jclass c, jint mh, jbyteArray info) {
    MP(mh);
    if (!a->metering) return paramErr;
    uint8_t i[4] = { 0 };
    int16_t channels = 2;
    memcpy(i, &channels, 2);
    qt_copyToArray(env, info, 0, i, 4);
    return noErr;
}

/* a level per equalizer band, 0 in silence; as many bands as the equalizer has */
JNIEXPORT jint JNICALL MPEGH(MediaGetSoundEqualizerBandLevels)(JNIEnv *env, jclass c, jint mh, jbyteArray levels) {
    MP(mh);
    if (!a->metering || (*env)->GetArrayLength(env, levels) > a->bandCount) return paramErr;
    return noErr;
}

/* ---------------------------------------------------------------- movie media: child movies */

#define REFS 4
#define REF_BYTES 128
typedef struct {
    int32_t refType[REFS], refSize[REFS];
    uint8_t ref[REFS][REF_BYTES];
    int32_t loaded, timeScale, duration, trackCount, types[QTM_MAX_TRACKS];
    QTRect bounds;   /* natural: the tracks' boxes from 0,0 */
} Child;

#define MMH(name) Java_quicktime_std_movies_media_MovieMediaHandler_##name
#define CH(id) QTMMedia *m; QTMHandler *h = hlr(id, MOOV, &m); if (!h) return paramErr; Child *ch = (Child *)h->state

/* the child movie's data from the data reference, by its type: a handle's bytes (a handle data
   reference holds the handle), or a file's (a URL data reference holds a URL or path) */
static uint8_t *refData(Child *ch, int i, int32_t *size) {
    int32_t hd = 0;
    if (ch->refSize[i] == 4) memcpy(&hd, ch->ref[i], 4);
    if (ch->refType[i] == HNDL && qt_isHandle(hd)) {
        uint8_t *b = malloc((*size = qt_handleSize(hd)) + 1);
        if (b) memcpy(b, QT_PTR(qt_handleData(hd)), *size);
        return b;
    }
    if (ch->refType[i] != URL) return NULL;
    char path[REF_BYTES + 1] = { 0 };
    memcpy(path, ch->ref[i], ch->refSize[i]);
    FILE *f = fopen(strncmp(path, "file://", 7) ? path : path + 7, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *size = (int32_t)ftell(f);
    rewind(f);
    uint8_t *b = malloc(*size + 1);
    if (b && fread(b, 1, *size, f) != (size_t)*size) { free(b); b = NULL; }
    fclose(f);
    return b;
}

JNIEXPORT jint JNICALL MMH(MovieMediaLoadChildMovieFromDataReference)(JNIEnv *env, jclass c, jint mh, jint index) {
    CH(mh);
    if (index < 1 || index > REFS || !ch->refSize[index - 1]) return paramErr;
    int32_t n = 0;
    uint8_t *d = refData(ch, index - 1, &n);
    int err = !d || n < 28 || qt_be32(d + 4) != MOOV || qt_be32(d + 12) != QT_FOUR('m', 'v', 'h', 'd') ? invalidMovie : noErr;
    if (!err) {
        ch->timeScale = qt_be32(d + 16);
        ch->duration = qt_be32(d + 20);
        ch->trackCount = 0;
        ch->bounds = (QTRect){ 0, 0, 0, 0 };
        for (int32_t p = 28; p + 32 <= n && ch->trackCount < QTM_MAX_TRACKS; p += 32) {
            if (qt_be32(d + p + 4) != QT_FOUR('t', 'r', 'a', 'k')) continue;
            ch->types[ch->trackCount++] = qt_be32(d + p + 12);
            int16_t w = (int16_t)(qt_be32(d + p + 24) >> 16), h = (int16_t)(qt_be32(d + p + 28) >> 16);
            if (w > ch->bounds.right) ch->bounds.right = w;
            if (h > ch->bounds.bottom) ch->bounds.bottom = h;
        }
        ch->loaded = 1;
    }
    free(d);
    return err;
}

JNIEXPORT jint JNICALL MMH(MovieMediaSetChildMovieDataReference)(JNIEnv *env, jclass c, jint mh, jint index, jint type, jbyteArray ref) {
    CH(mh);
    jsize n = ref ? (*env)->GetArrayLength(env, ref) : -1;
    if (index < 1 || index > REFS || n <= 0 || n > REF_BYTES) return paramErr;
    ch->refType[index - 1] = type;
    ch->refSize[index - 1] = n;
    qt_copyFromArray(env, ref, 0, ch->ref[index - 1], n);
    return noErr;
}

/* the reference's bytes, as many as the caller's array holds */
JNIEXPORT jint JNICALL MMH(MovieMediaGetChildMovieDataReference)(JNIEnv *env, jclass c, jint mh, jint index, jint type, jint flags, jbyteArray ref, jint trackIndex, jint trackID) {
    CH(mh);
    if (index < 1 || index > REFS || !ch->refSize[index - 1]) return paramErr;
    jsize n = (*env)->GetArrayLength(env, ref);
    qt_copyToArray(env, ref, 0, ch->ref[index - 1], n < ch->refSize[index - 1] ? n : ch->refSize[index - 1]);
    return noErr;
}

static int32_t childTime(QTMMedia *m, Child *ch) {
    int64_t t = (int64_t)qtm_movieTime(m->movie) * ch->timeScale / movieOfMedia(m)->timeScale;
    return (int32_t)(t > ch->duration ? ch->duration : t);
}

JNIEXPORT jint JNICALL Java_quicktime_std_movies_media_MovieMediaHandler_MovieMediaGetCurrentMovieProperty__II_3I(JNIEnv *env, jclass c, jint mh, jint prop, jintArray data) {
    CH(mh);
    if (!ch->loaded) return invalidMovie;
    switch (prop) {
    case QT_FOUR('d', 'u', 'r', 'a'): setInt(env, data, ch->duration); return noErr;
    case QT_FOUR('t', 'i', 'm', 's'): setInt(env, data, ch->timeScale); return noErr;
    case QT_FOUR('t', 'l', 's', 't'): setInt(env, data, ch->trackCount); return noErr;
    }
    return paramErr;
}

/* the natural bounds and the matrix (identity) */
JNIEXPORT jint JNICALL Java_quicktime_std_movies_media_MovieMediaHandler_MovieMediaGetCurrentMovieProperty__II_3B(JNIEnv *env, jclass c, jint mh, jint prop, jbyteArray data) {
    CH(mh);
    if (!ch->loaded) return invalidMovie;
    if (prop == QT_FOUR('n', 'a', 't', 'b')) { qt_rectToArray(env, data, ch->bounds); return noErr; }
    if (prop != QT_FOUR('m', 't', 'r', 'x') || (*env)->GetArrayLength(env, data) < 36) return paramErr;
    int32_t mx[9] = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };
    qt_copyToArray(env, data, 0, mx, 36);
    return noErr;
}

/* the current time, into a TimeRecord */
JNIEXPORT jint JNICALL Java_quicktime_std_movies_media_MovieMediaHandler_MovieMediaGetCurrentMovieProperty__III(JNIEnv *env, jclass c, jint mh, jint prop, jint tr) {
    CH(mh);
    if (!ch->loaded) return invalidMovie;
    if (prop != QT_FOUR('t', 'i', 'm', 'v') || qt_ptrSize(tr) < 16) return paramErr;
    int64_t v = childTime(m, ch);
    memcpy(QT_PTR(tr), &v, 8);
    memcpy((uint8_t *)QT_PTR(tr) + 8, &ch->timeScale, 4);
    return noErr;
}

JNIEXPORT jint JNICALL MMH(MovieMediaGetCurrentTrackProperty)(JNIEnv *env, jclass c, jint mh, jint prop, jint index, jintArray value) {
    CH(mh);
    if (!ch->loaded) return invalidMovie;
    if (prop != QT_FOUR('m', 't', 'y', 'p') || index < 1 || index > ch->trackCount) return paramErr;
    setInt(env, value, ch->types[index - 1]);
    return noErr;
}

JNIEXPORT void JNICALL MMH(copyArrayToPointer)(JNIEnv *env, jclass c, jintArray src, jint srcOffset, jint dst, jint offset, jint size) {
    qt_copyFromArray(env, src, srcOffset, (uint8_t *)QT_PTR(dst) + offset, size);
}

JNIEXPORT jint JNICALL MMH(getIntFromArray)(JNIEnv *env, jclass c, jbyteArray a, jint offset) {
    int32_t v = 0;
    qt_copyFromArray(env, a, offset, &v, 4);
    return v;
}
