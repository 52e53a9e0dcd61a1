/*
 * Part of the stand-in for the QuickTime engine (not on these machines): the time code media
 * handler ('mhlr' 'tmcd'). Serves the natives of TimeCoder, and QTHandle's and UserData's
 * TCGetCurrentTimeCode, TCGetTimeCodeAtTime and TCGetSourceRef. Frame numbers and time codes
 * convert with the TimeCodeDef's frame count per second and flags: drop frame (tcDropFrame) skips
 * fps/15 frame numbers (2 at 30 fps) at each minute but every tenth, tc24HourMax wraps the hours,
 * tcNegTimesOK allows negative times, tcCounter counts frames. A source reference is kept in the
 * time code description, after its definition, as a 'name' user data atom (as QuickTime does).
 * A time code sample holds its first frame number (big-endian).
 */
#include <stdio.h>
#include <stdlib.h>
#include "qtstub.h"
#include "movies.h"
#include "quicktime_std_qtcomponents_TimeCoder.h"
#include "quicktime_util_QTHandle.h"
#include "quicktime_std_movies_media_UserData.h"

#define tcDropFrame 1
#define tc24HourMax 2
#define tcNegTimesOK 4
#define tcCounter 8
#define DESC_SIZE 34               /* a time code description without source reference */
#define TC_STATE_TAG QT_FOUR('t', 'c', 's', 't')

typedef struct { int32_t flags, timeScale, frameDuration; uint8_t numFrames, pad[3]; } Def;
typedef struct { uint8_t hours, minutes, seconds, frames; } Rec;

/* the handler's own state */
typedef struct { int32_t tag, flags; uint8_t options[20]; } TCState;

static TCState *coder(jint mh) {
    QTMHandler *h = qtm_handlerOf(mh);
    QTMMedia *m = h ? qtm_mediaOf(qtm_handlerMedia(mh)) : NULL;
    if (!m || m->type != QT_FOUR('t', 'm', 'c', 'd')) return NULL;
    TCState *s = (TCState *)h->state;
    if (s->tag != TC_STATE_TAG) {   /* defaults: 12 point, black on white */
        s->tag = TC_STATE_TAG;
        *(int16_t *)(s->options + 4) = 12;
        memset(s->options + 14, 0xFF, 6);
    }
    return s;
}

static int dropPerMinute(const Def *d) { return d->flags & tcDropFrame ? d->numFrames / 15 : 0; }

static int frameToRec(const Def *d, int32_t frame, void *out) {
    int fps = d->numFrames, D = dropPerMinute(d);
    if (!fps) return paramErr;
    if (d->flags & tcCounter) { memcpy(out, &frame, 4); return noErr; }
    int neg = frame < 0;
    if (neg && !(d->flags & tcNegTimesOK)) return paramErr;
    int64_t f = neg ? -(int64_t)frame : frame;
    if (D) {
        int64_t perTen = fps * 600 - 9 * D, perMin = fps * 60 - D, rem = f % perTen;
        f += 9 * D * (f / perTen) + (rem > D ? D * ((rem - D) / perMin) : 0);
    }
    int64_t hours = f / (fps * 3600);
    if (d->flags & tc24HourMax) hours %= 24;
    if (hours > 255) return paramErr;
    Rec r = { (uint8_t)hours, (uint8_t)(f / (fps * 60) % 60 | (neg ? 0x80 : 0)), (uint8_t)(f / fps % 60), (uint8_t)(f % fps) };
    memcpy(out, &r, 4);
    return noErr;
}

static int recToFrame(const Def *d, const void *in, int32_t *frame) {
    int fps = d->numFrames, D = dropPerMinute(d);
    Rec r;
    if (!fps) return paramErr;
    if (d->flags & tcCounter) { memcpy(frame, in, 4); return noErr; }
    memcpy(&r, in, 4);
    int mins = r.minutes & 0x7F, neg = r.minutes & 0x80;
    if (mins > 59 || r.seconds > 59 || r.frames >= fps || (neg && !(d->flags & tcNegTimesOK))) return paramErr;
    if (D && r.seconds == 0 && mins % 10 && r.frames < D) return paramErr;   /* dropped numbers */
    int64_t total = r.hours * 60 + mins, f = (total * 60 + r.seconds) * fps + r.frames - D * (total - total / 10);
    *frame = (int32_t)(neg ? -f : f);
    return noErr;
}

/* "hh:mm:ss:ff" (";ff" when drop frame, "-" before a negative time), or the count, as a Pascal string */
static int recToString(const Def *d, const void *in, uint8_t *out) {
    char s[32];
    if (d->flags & tcCounter) {
        int32_t c;
        memcpy(&c, in, 4);
        snprintf(s, sizeof s, "%d", c);
    } else {
        Rec r;
        memcpy(&r, in, 4);
        snprintf(s, sizeof s, "%s%02d:%02d:%02d%c%02d", r.minutes & 0x80 ? "-" : "", r.hours, r.minutes & 0x7F, r.seconds, d->flags & tcDropFrame ? ';' : ':', r.frames);
    }
    out[0] = (uint8_t)strlen(s);
    memcpy(out + 1, s, out[0]);
    return noErr;
}

static int getDef(JNIEnv *env, jbyteArray a, Def *d) {
    if (!a) return paramErr;
    memset(d, 0, sizeof *d);
    qt_copyFromArray(env, a, 0, d, 13);
    return noErr;
}

#define TC(name) Java_quicktime_std_qtcomponents_TimeCoder_##name

JNIEXPORT jint JNICALL TC(TCTimeCodeToString__I_3B_3B_3B)(JNIEnv *env, jclass c, jint mh, jbyteArray def, jbyteArray rec, jbyteArray str) {
    Def d; uint8_t r[4], s[256];
    if (!coder(mh) || getDef(env, def, &d) || !rec) return paramErr;
    qt_copyFromArray(env, rec, 0, r, 4);
    recToString(&d, r, s);
    qt_copyToArray(env, str, 0, s, s[0] + 1);
    return noErr;
}

JNIEXPORT jint JNICALL TC(TCTimeCodeToString__I_3B_3I_3B)(JNIEnv *env, jclass c, jint mh, jbyteArray def, jintArray frame, jbyteArray str) {
    Def d; uint8_t r[4], s[256]; jint f;
    if (!coder(mh) || getDef(env, def, &d) || !frame) return paramErr;
    (*env)->GetIntArrayRegion(env, frame, 0, 1, &f);
    int err = frameToRec(&d, f, r);
    if (err) return err;
    recToString(&d, r, s);
    qt_copyToArray(env, str, 0, s, s[0] + 1);
    return noErr;
}

JNIEXPORT jint JNICALL TC(TCTimeCodeToFrameNumber)(JNIEnv *env, jclass c, jint mh, jbyteArray def, jbyteArray rec, jintArray frame) {
    Def d; uint8_t r[4]; int32_t f;
    if (!coder(mh) || getDef(env, def, &d) || !rec) return paramErr;
    qt_copyFromArray(env, rec, 0, r, 4);
    int err = recToFrame(&d, r, &f);
    if (!err) (*env)->SetIntArrayRegion(env, frame, 0, 1, &f);
    return err;
}

JNIEXPORT jint JNICALL TC(TCFrameNumberToTimeCode)(JNIEnv *env, jclass c, jint mh, jint frame, jbyteArray def, jbyteArray rec) {
    Def d; uint8_t r[4];
    if (!coder(mh) || getDef(env, def, &d) || !rec) return paramErr;
    int err = frameToRec(&d, frame, r);
    if (!err) qt_copyToArray(env, rec, 0, r, 4);
    return err;
}

JNIEXPORT jint JNICALL TC(TCSetTimeCodeFlags)(JNIEnv *env, jclass c, jint mh, jint flags, jint mask) {
    TCState *s = coder(mh);
    if (!s) return paramErr;
    s->flags = (s->flags & ~mask) | (flags & mask);
    return noErr;
}

JNIEXPORT jint JNICALL TC(TCGetTimeCodeFlags)(JNIEnv *env, jclass c, jint mh, jintArray flags) {
    TCState *s = coder(mh);
    if (!s) return paramErr;
    (*env)->SetIntArrayRegion(env, flags, 0, 1, &s->flags);
    return noErr;
}

JNIEXPORT jint JNICALL TC(TCSetDisplayOptions)(JNIEnv *env, jclass c, jint mh, jbyteArray opt) {
    TCState *s = coder(mh);
    if (!s || !opt) return paramErr;
    qt_copyFromArray(env, opt, 0, s->options, sizeof s->options);
    return noErr;
}

JNIEXPORT jint JNICALL TC(TCGetDisplayOptions)(JNIEnv *env, jclass c, jint mh, jbyteArray opt) {
    TCState *s = coder(mh);
    if (!s || !opt) return paramErr;
    qt_copyToArray(env, opt, 0, s->options, sizeof s->options);
    return noErr;
}

/* ---------------------------------------------------------------- source references */

/* the description's source reference atom: size and 'name' (big-endian), then its bytes */
JNIEXPORT jint JNICALL TC(TCSetSourceRef)(JNIEnv *env, jclass c, jint mh, jint desc, jint ref) {
    int32_t n = qt_handleSize(desc), refSize = 0;
    const void *bytes = NULL;
    if (!coder(mh) || n < DESC_SIZE) return paramErr;
    if (qt_isHandle(ref)) { refSize = qt_handleSize(ref); bytes = QT_PTR(qt_handleData(ref)); }
    else if (qtm_userDataBytes(ref, &bytes, &refSize)) return paramErr;
    uint8_t *copy = malloc(refSize ? refSize : 1);
    if (!copy) return memFullErr;
    memcpy(copy, bytes, refSize);   /* the handle may move below */
    int err = qt_setHandleSize(desc, DESC_SIZE + 8 + refSize);
    if (!err) {
        uint8_t *p = QT_PTR(qt_handleData(desc));
        *(int32_t *)p = DESC_SIZE + 8 + refSize;
        qt_setBe32(p + DESC_SIZE, 8 + refSize);
        qt_setBe32(p + DESC_SIZE + 4, QT_FOUR('n', 'a', 'm', 'e'));
        memcpy(p + DESC_SIZE + 8, copy, refSize);
    }
    free(copy);
    return err;
}

/* the source reference's bytes; paramErr if the description has none */
static int sourceRef(jint mh, jint desc, uint8_t **bytes, int32_t *size) {
    int32_t n = qt_handleSize(desc);
    if (!coder(mh) || n < DESC_SIZE + 8) return paramErr;
    uint8_t *p = QT_PTR(qt_handleData(desc));
    *size = qt_be32(p + DESC_SIZE) - 8;
    *bytes = p + DESC_SIZE + 8;
    return *size < 0 || DESC_SIZE + 8 + *size > n ? paramErr : noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_util_QTHandle_TCGetSourceRef(JNIEnv *env, jclass c, jint mh, jint desc, jintArray ref) {
    uint8_t *b; int32_t n;
    int err = sourceRef(mh, desc, &b, &n);
    if (err) return err;
    int32_t h = qt_newHandleFrom(b, n);
    if (!h) return memFullErr;
    (*env)->SetIntArrayRegion(env, ref, 0, 1, &h);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_movies_media_UserData_TCGetSourceRef(JNIEnv *env, jclass c, jint mh, jint desc, jintArray ref) {
    uint8_t *b; int32_t n;
    int err = sourceRef(mh, desc, &b, &n);
    if (err) return err;
    int32_t ud = qtm_newUserDataFrom(b, n);
    if (!ud) return memFullErr;
    (*env)->SetIntArrayRegion(env, ref, 0, 1, &ud);
    return noErr;
}

/* ---------------------------------------------------------------- the media's time codes */

JNIEXPORT jint JNICALL TC(GetMediaHandler)(JNIEnv *env, jclass c, jint media) {
    return qtm_mediaHandler(media);
}

JNIEXPORT jshort JNICALL TC(GetMoviesError)(JNIEnv *env, jclass c) {
    return qtm_moviesError();
}

/* the time code at a media time: the sample there gives the definition (its description) and its
   first frame number; the frames since the sample's start follow from the definition's frame rate */
static int timeCodeAt(JNIEnv *env, jint mh, int32_t mediaTime, jintArray frame, jbyteArray def, jbyteArray rec) {
    int32_t media = qtm_handlerMedia(mh), sampleTime, desc;
    const uint8_t *data;
    int32_t dataSize;
    if (!coder(mh) || !media) return paramErr;
    int err = qtm_sampleAt(media, mediaTime, &sampleTime, &desc, &data, &dataSize);
    if (err) return err;
    if (qt_handleSize(desc) < DESC_SIZE || dataSize < 4) return paramErr;
    Def d;
    memset(&d, 0, sizeof d);
    memcpy(&d, (uint8_t *)QT_PTR(qt_handleData(desc)) + 20, 13);
    if (!d.numFrames || d.frameDuration <= 0) return paramErr;
    int64_t elapsed = (int64_t)(mediaTime - sampleTime) * d.timeScale / ((int64_t)qtm_mediaTimeScale(media) * d.frameDuration);
    int32_t f = qt_be32(data) + (int32_t)elapsed;
    uint8_t r[4];
    if ((err = frameToRec(&d, f, r))) return err;
    (*env)->SetIntArrayRegion(env, frame, 0, 1, &f);
    qt_copyToArray(env, def, 0, &d, 13);
    qt_copyToArray(env, rec, 0, r, 4);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_util_QTHandle_TCGetTimeCodeAtTime(JNIEnv *env, jclass c, jint mh, jint time, jintArray frame, jbyteArray def, jbyteArray rec) {
    return timeCodeAt(env, mh, time, frame, def, rec);
}

JNIEXPORT jint JNICALL Java_quicktime_util_QTHandle_TCGetCurrentTimeCode(JNIEnv *env, jclass c, jint mh, jintArray frame, jbyteArray def, jbyteArray rec) {
    int32_t media = qtm_handlerMedia(mh);
    return media ? timeCodeAt(env, mh, qtm_mediaCurrentTime(media), frame, def, rec) : paramErr;
}
