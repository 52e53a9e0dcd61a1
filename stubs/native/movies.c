/*
 * Part of the stand-in for the QuickTime engine (not on these machines): movies, tracks, movie
 * controllers and the callbacks they make. Serves the natives of quicktime.std.movies (Movie but
 * its SGGetMovie, MovieController, MultiMovieController, MoviesDispatcher, AtomContainer.PtrToHand)
 * and the qtm_ calls of movies.h for movies, tracks, controllers and user data.
 * A movie's time moves with its rate in real time; a controller's actions go through the action
 * filter first (QuickTime's MCDoAction), and only when it does not handle them does the
 * controller act. Nothing is drawn: drawing is the drawing-complete procedure being called.
 */
#include <stdlib.h>
#include <time.h>
#include "movies.h"
#include "quicktime_std_movies_Movie.h"
#include "quicktime_std_movies_MovieController.h"
#include "quicktime_std_movies_MultiMovieController.h"
#include "quicktime_std_movies_MoviesDispatcher.h"
#include "quicktime_std_movies_AtomContainer.h"

#define ARENA_LIMIT (1u << 30)
#define BAR 16                         /* height of the controller's bar */
#define movieProgressOpen 0
#define movieProgressUpdatePercent 1
#define movieProgressClose 2
#define progressOpLoadMovieIntoRam 8
#define mcNotVisible 8

int16_t qtm_error;
int16_t qtm_moviesError(void) { return qtm_error; }

int64_t qtm_now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

/* ---------------------------------------------------------------- records */

/* a record inside a live movie's block: its tag, then the movie's id */
static void *part(int32_t id, int32_t tag) {
    if (id <= 0 || (id & 3) || (uint32_t)id > ARENA_LIMIT - 16) return NULL;
    int32_t *p = QT_PTR(id);
    if (p[0] != tag || !qt_object(p[1], QTM_MOVIE_TAG)) return NULL;
    return id >= p[1] && id < p[1] + (int32_t)sizeof(QTMMovie) ? p : NULL;
}

QTMMovie *qtm_movieOf(int32_t id) { return qt_object(id, QTM_MOVIE_TAG); }
QTMTrack *qtm_trackOf(int32_t id) { return part(id, QTM_TRACK_TAG); }
QTMMedia *qtm_mediaOf(int32_t id) { return part(id, QTM_MEDIA_TAG); }
QTMHandler *qtm_handlerOf(int32_t id) { return part(id, QTM_HANDLER_TAG); }
QTMController *qtm_controllerOf(int32_t id) { return qt_component(id, QTM_PLAY); }

/* the movie's record, setting qtm_error */
static QTMMovie *mov(jint id) {
    QTMMovie *m = qtm_movieOf(id);
    qtm_error = m ? noErr : invalidMovie;
    return m;
}

/* ---------------------------------------------------------------- times */

static int32_t scaleTime(int64_t t, int32_t from, int32_t to) {
    return from > 0 ? (int32_t)((t * to + from - 1) / from) : 0;
}

int32_t qtm_trackDuration(int32_t track) {
    QTMTrack *t = qtm_trackOf(track);
    if (!t || !t->hasMedia) return 0;
    return scaleTime(t->media.duration, t->media.timeScale, qtm_movieOf(t->movie)->timeScale);
}

int32_t qtm_duration(int32_t movie) {
    QTMMovie *m = qtm_movieOf(movie);
    int32_t d = 0;
    for (int i = 0; m && i < m->trackCount; i++) {
        int32_t td = qtm_trackDuration(QT_OFF(&m->tracks[i]));
        if (td > d) d = td;
    }
    return d;
}

int32_t qtm_movieTime(int32_t movie) {
    QTMMovie *m = qtm_movieOf(movie);
    if (!m) return 0;
    int64_t t = m->time;
    if (m->rate) t += (qtm_now() - m->stamp) * m->rate / 65536 * m->timeScale / 1000000;
    int32_t d = qtm_duration(movie);
    return t < 0 ? 0 : t > d ? d : (int32_t)t;
}

static void setTime(QTMMovie *m, int32_t t) { m->time = t; m->stamp = qtm_now(); }
static void setRate(QTMMovie *m, int32_t rate) { setTime(m, qtm_movieTime(QT_OFF(m))); m->rate = rate; }

/* ---------------------------------------------------------------- movies and tracks */

int32_t qtm_newMovie(void) {
    int32_t id = qt_newObject(QTM_MOVIE_TAG, sizeof(QTMMovie));
    if (!id) return 0;
    QTMMovie *m = QT_PTR(id);
    m->timeScale = 600;
    m->active = 1;
    m->stamp = qtm_now();
    return id;
}

int32_t qtm_newTrack(int32_t movie, int32_t width, int32_t height, int16_t volume) {
    QTMMovie *m = qtm_movieOf(movie);
    if (!m || m->trackCount == QTM_MAX_TRACKS) return 0;
    QTMTrack *t = &m->tracks[m->trackCount++];
    t->tag = QTM_TRACK_TAG;
    t->movie = movie;
    t->width = width;
    t->height = height;
    t->volume = volume;
    /* the movie's box takes in the new track's */
    int16_t w = (int16_t)(width >> 16), h = (int16_t)(height >> 16);
    if (m->box.right - m->box.left < w) m->box.right = m->box.left + w;
    if (m->box.bottom - m->box.top < h) m->box.bottom = m->box.top + h;
    return QT_OFF(t);
}

int qtm_trackCount(int32_t movie) { QTMMovie *m = qtm_movieOf(movie); return m ? m->trackCount : -1; }

int32_t qtm_track(int32_t movie, int index) {
    QTMMovie *m = qtm_movieOf(movie);
    return m && index >= 1 && index <= m->trackCount ? QT_OFF(&m->tracks[index - 1]) : 0;
}

int qtm_trackIndex(int32_t movie, int32_t track) {
    QTMMovie *m = qtm_movieOf(movie);
    for (int i = 0; m && i < m->trackCount; i++)
        if (QT_OFF(&m->tracks[i]) == track) return i + 1;
    return 0;
}

int32_t qtm_timeScale(int32_t movie) { QTMMovie *m = qtm_movieOf(movie); return m ? m->timeScale : 0; }
int32_t qtm_trackMediaType(int32_t track) { QTMTrack *t = qtm_trackOf(track); return t && t->hasMedia ? t->media.type : 0; }
int32_t qtm_trackMediaTimeScale(int32_t track) { QTMTrack *t = qtm_trackOf(track); return t && t->hasMedia ? t->media.timeScale : 0; }

/* ---------------------------------------------------------------- user data */

int32_t qtm_newUserDataFrom(const void *bytes, int32_t size) {
    int32_t id = qt_newObject(QTM_USERDATA_TAG, 8 + size);
    if (id) {
        ((int32_t *)QT_PTR(id))[1] = size;
        memcpy((uint8_t *)QT_PTR(id) + 8, bytes, size);
    }
    return id;
}

int qtm_userDataBytes(int32_t ud, const void **bytes, int32_t *size) {
    int32_t *u = qt_object(ud, QTM_USERDATA_TAG);
    if (!u) return paramErr;
    *size = u[1];
    *bytes = u + 2;
    return noErr;
}

/* ---------------------------------------------------------------- callbacks */

static jobject target(JNIEnv *env, int32_t proc, jmethodID *mid) { return proc ? qt_callbackTarget(env, proc, mid) : NULL; }

/* the drawing-complete procedure, when the movie draws: always, or when its frame changed */
static void drawMovie(JNIEnv *env, QTMMovie *m) {
    int32_t now = qtm_movieTime(QT_OFF(m));
    jmethodID mid;
    jobject t = target(env, m->drawProc, &mid);
    if (m->active && t && ((m->drawFlags & 1) || m->needsDraw || now != m->drawnTime))
        (*env)->CallShortMethod(env, t, mid, QT_OFF(m), 0);
    m->needsDraw = 0;
    m->drawnTime = now;
}

int qtm_filter(JNIEnv *env, int32_t mc, int16_t action, int32_t params) {
    QTMController *c = qtm_controllerOf(mc);
    jmethodID mid;
    jobject t = c ? target(env, c->filter, &mid) : NULL;
    if (!t) return 0;
    jint r = (*env)->CallIntMethod(env, t, mid, mc, action, params, 0);
    return !(*env)->ExceptionCheck(env) && r;
}

/* ---------------------------------------------------------------- Movie */

#define MOVIE(name) Java_quicktime_std_movies_Movie_##name

JNIEXPORT jint JNICALL MOVIE(NewMovie)(JNIEnv *env, jclass c, jint flags) {
    int32_t id = qtm_newMovie();
    qtm_error = id ? noErr : memFullErr;
    return id;
}

JNIEXPORT jshort JNICALL MOVIE(GetMoviesError)(JNIEnv *env, jclass c) { return qtm_error; }

JNIEXPORT jint JNICALL MOVIE(NewMovieTrack)(JNIEnv *env, jclass c, jint movie, jint w, jint h, jshort vol) {
    if (!mov(movie)) return 0;
    int32_t t = w >= 0 && h >= 0 ? qtm_newTrack(movie, w, h, vol) : 0;
    if (!t) qtm_error = paramErr;
    return t;
}

JNIEXPORT jint JNICALL MOVIE(GetMovieTrackCount)(JNIEnv *env, jclass c, jint movie) { QTMMovie *m = mov(movie); return m ? m->trackCount : 0; }
JNIEXPORT jint JNICALL MOVIE(GetMovieTimeScale)(JNIEnv *env, jclass c, jint movie) { QTMMovie *m = mov(movie); return m ? m->timeScale : 0; }

JNIEXPORT void JNICALL MOVIE(SetMovieTimeScale)(JNIEnv *env, jclass c, jint movie, jint ts) {
    QTMMovie *m = mov(movie);
    if (m && ts <= 0) qtm_error = paramErr;
    else if (m) { int32_t t = qtm_movieTime(movie); setTime(m, scaleTime(t, m->timeScale, ts)); m->timeScale = ts; }
}

JNIEXPORT jint JNICALL MOVIE(GetMovieDuration)(JNIEnv *env, jclass c, jint movie) { return mov(movie) ? qtm_duration(movie) : 0; }

JNIEXPORT jint JNICALL MOVIE(GetMovieTime)(JNIEnv *env, jclass c, jint movie, jint tr) {
    QTMMovie *m = mov(movie);
    if (!m) return 0;
    int32_t t = qtm_movieTime(movie);
    if (tr && qt_ptrSize(tr) >= 16) {
        int64_t v = t;
        memcpy(QT_PTR(tr), &v, 8);
        memcpy((uint8_t *)QT_PTR(tr) + 8, &m->timeScale, 4);
    }
    return t;
}

JNIEXPORT jint JNICALL MOVIE(GetMovieRate)(JNIEnv *env, jclass c, jint movie) { QTMMovie *m = mov(movie); return m ? m->rate : 0; }
JNIEXPORT void JNICALL MOVIE(SetMovieRate)(JNIEnv *env, jclass c, jint movie, jint rate) { QTMMovie *m = mov(movie); if (m) setRate(m, rate); }
JNIEXPORT void JNICALL MOVIE(StopMovie)(JNIEnv *env, jclass c, jint movie) { QTMMovie *m = mov(movie); if (m) setRate(m, 0); }

JNIEXPORT jshort JNICALL MOVIE(PrerollMovie)(JNIEnv *env, jclass c, jint movie, jint time, jint rate) {
    if (!mov(movie)) return invalidMovie;
    return time < 0 || time > qtm_duration(movie) ? paramErr : noErr;
}

/* a refused call tells the procedure at once; one that starts completes at the next MoviesTask */
JNIEXPORT jshort JNICALL MOVIE(PrePrerollMovie)(JNIEnv *env, jclass c, jint movie, jint time, jint rate, jint proc) {
    QTMMovie *m = mov(movie);
    if (!m) return invalidMovie;
    jshort err = time < 0 || time > qtm_duration(movie) ? paramErr : noErr;
    if (!err) { m->prePrerollProc = proc; return noErr; }
    jmethodID mid;
    jobject t = target(env, proc, &mid);
    if (t) (*env)->CallVoidMethod(env, t, mid, movie, err, 0);
    return err;
}

JNIEXPORT void JNICALL MOVIE(GetMovieBox)(JNIEnv *env, jclass c, jint movie, jbyteArray r) { QTMMovie *m = mov(movie); if (m) qt_rectToArray(env, r, m->box); }
JNIEXPORT void JNICALL MOVIE(SetMovieBox)(JNIEnv *env, jclass c, jint movie, jbyteArray r) { QTMMovie *m = mov(movie); if (m) { m->box = qt_rectFromArray(env, r); m->needsDraw = 1; } }

JNIEXPORT void JNICALL MOVIE(GetMovieGWorld)(JNIEnv *env, jclass c, jint movie, jintArray port, jintArray gdh) {
    QTMMovie *m = mov(movie);
    if (!m) return;
    (*env)->SetIntArrayRegion(env, port, 0, 1, &m->gworld);
    (*env)->SetIntArrayRegion(env, gdh, 0, 1, &m->device);
}

JNIEXPORT void JNICALL MOVIE(SetMovieGWorld)(JNIEnv *env, jclass c, jint movie, jint port, jint gdh) {
    QTMMovie *m = mov(movie);
    if (m && port && !qt_object(port, QT_GWORLD_TAG)) qtm_error = paramErr;
    else if (m) { m->gworld = port; m->device = gdh; m->needsDraw = 1; }
}

JNIEXPORT void JNICALL MOVIE(SetMovieActive)(JNIEnv *env, jclass c, jint movie, jbyte a) { QTMMovie *m = mov(movie); if (m) m->active = a != 0; }
JNIEXPORT jbyte JNICALL MOVIE(GetMovieActive)(JNIEnv *env, jclass c, jint movie) { QTMMovie *m = mov(movie); return m && m->active; }

JNIEXPORT jshort JNICALL MOVIE(InvalidateMovieRegion)(JNIEnv *env, jclass c, jint movie, jint rgn) {
    QTMMovie *m = mov(movie);
    if (!m) return invalidMovie;
    if (rgn && !qt_isHandle(rgn)) return paramErr;
    m->needsDraw = 1;
    return noErr;
}

JNIEXPORT void JNICALL MOVIE(MoviesTask)(JNIEnv *env, jclass c, jint movie, jint ms) {
    QTMMovie *m = mov(movie);
    if (!m) return;
    jmethodID mid;
    jobject t = target(env, m->prePrerollProc, &mid);
    m->prePrerollProc = 0;
    if (t) (*env)->CallVoidMethod(env, t, mid, movie, (jshort)noErr, 0);
    if (!(*env)->ExceptionCheck(env)) drawMovie(env, m);
}
JNIEXPORT jshort JNICALL MOVIE(UpdateMovie)(JNIEnv *env, jclass c, jint movie) { QTMMovie *m = mov(movie); if (m) m->needsDraw = 1; return qtm_error; }

/* loads each track in turn, telling the progress procedure the part done; it may cancel */
JNIEXPORT jshort JNICALL MOVIE(LoadMovieIntoRam)(JNIEnv *env, jclass c, jint movie, jint time, jint duration, jint flags) {
    QTMMovie *m = mov(movie);
    if (!m) return invalidMovie;
    if (time < 0 || duration < 0) return paramErr;
    jmethodID mid;
    jobject t = target(env, m->progressProc, &mid);
    if (!t) return noErr;
#define PROGRESS(msg, pct) (*env)->CallShortMethod(env, t, mid, movie, (jshort)(msg), (jshort)progressOpLoadMovieIntoRam, (jint)(pct), 0)
    jshort err = PROGRESS(movieProgressOpen, 0);
    for (int i = 0; !err && i < m->trackCount; i++) err = PROGRESS(movieProgressUpdatePercent, (int64_t)(i + 1) * 0x10000 / m->trackCount);
    PROGRESS(movieProgressClose, 0x10000);
    return (*env)->ExceptionCheck(env) ? paramErr : err;
}

JNIEXPORT void JNICALL MOVIE(SetMovieProgressProc)(JNIEnv *env, jclass c, jint movie, jint proc, jint refcon) { QTMMovie *m = mov(movie); if (m) m->progressProc = proc; }

JNIEXPORT void JNICALL MOVIE(SetMovieDrawingCompleteProc)(JNIEnv *env, jclass c, jint movie, jint flags, jint proc, jint refcon) {
    QTMMovie *m = mov(movie);
    if (m) { m->drawProc = proc; m->drawFlags = flags; }
}

JNIEXPORT jshort JNICALL MOVIE(SetMovieExecuteWiredActionsProc)(JNIEnv *env, jclass c, jint movie, jint proc, jint refcon) {
    QTMMovie *m = mov(movie);
    if (m) m->wiredProc = proc;
    return qtm_error;
}

/* the child atom of a type (and id, 0 any) of the atom at `parent` in QT atom data; 0 if none.
   An atom: size, type, id (big-endian), reserved, child count, reserved: 20 bytes, then its data */
static int32_t childAtom(const uint8_t *d, int32_t n, int32_t parent, int32_t type, int32_t id) {
    int32_t end = parent + qt_be32(d + parent);
    for (int32_t p = parent + 20, size; p + 20 <= end && p + 20 <= n; p += size) {
        if ((size = qt_be32(d + p)) < 20) break;
        if (qt_be32(d + p + 4) == type && (!id || qt_be32(d + p + 8) == id)) return p;
    }
    return 0;
}

/* a new block holding bytes (and a terminating 0) */
static int32_t block(const void *bytes, int32_t n) {
    int32_t p = qt_newPtr(n + 1, 1);
    if (p) memcpy(QT_PTR(p), bytes, n);
    return p;
}

/* the filter told of a QT event's actions (a ResolvedQTEventSpec: container, atom, target track,
   refcon); nonzero when it handled them */
static int eventSpec(JNIEnv *env, int32_t mc, int16_t action, int32_t container, int32_t atom) {
    int32_t spec[4] = { container, atom, 0, 0 }, p = block(spec, 16), handled = p && qtm_filter(env, mc, action, p);
    if (p) qt_disposePtr(p);
    return handled;
}

/* the movie an action goes to: the movie itself, or the one its 'targ' atom names or numbers,
   which the application supplies (mcActionGetExternalMovie); NULL when it supplies none */
static QTMMovie *targetMovie(JNIEnv *env, int32_t mc, int32_t movie, const uint8_t *d, int32_t n, int32_t a) {
    int32_t t = childAtom(d, n, a, QT_FOUR('t', 'a', 'r', 'g'), 0);
    int32_t nm = t ? childAtom(d, n, t, QT_FOUR('m', 'v', 'n', 'm'), 0) : 0, id = t ? childAtom(d, n, t, QT_FOUR('m', 'v', 'i', 'd'), 0) : 0;
    if (!nm && !id) return qtm_movieOf(movie);
    /* QTGetExternalMovieRecord: targetType, movieName, movieID, theMovie, theController; then the two answers */
    int32_t rec[7] = { nm ? QT_FOUR('m', 'v', 'n', 'm') : QT_FOUR('m', 'v', 'i', 'd'), nm ? block(d + nm + 20, qt_be32(d + nm) - 20) : 0,
                       nm ? 0 : qt_be32(d + id + 20) }, r = block(rec, 28), found = 0;
    if (r) {
        ((int32_t *)QT_PTR(r))[3] = r + 20;
        ((int32_t *)QT_PTR(r))[4] = r + 24;
        qtm_filter(env, mc, 70 /* mcActionGetExternalMovie */, r);
        found = ((int32_t *)QT_PTR(r))[5];
        qt_disposePtr(r);
    }
    if (rec[1]) qt_disposePtr(rec[1]);
    return qtm_movieOf(found);
}

/* the actions ('actn' atoms under the root 'sean' atom, which follows the container's 12-byte
   header), each told to the filter first (mcActionExecuteOneActionForQTEvent), go to their
   target movie: set rate, go to time; those that need the application go to the controller: go
   to URL (mcActionLinkToURL), debug string (mcActionShowMessageString), status string
   (mcActionShowStatusString), go to time by name (mcActionGetChapterTime) */
static void performActions(JNIEnv *env, int32_t mc, int32_t movie, int32_t actions, const uint8_t *d, int32_t n) {
    for (int32_t a = n >= 32 && qt_be32(d + 16) == QT_FOUR('s', 'e', 'a', 'n') ? 32 : n, size; a + 20 <= n; a += size) {
        if ((size = qt_be32(d + a)) < 20) break;
        int32_t w = childAtom(d, n, a, QT_FOUR('w', 'h', 'i', 'c'), 0), p1 = childAtom(d, n, a, QT_FOUR('p', 'a', 'r', 'm'), 1);
        int32_t p2 = childAtom(d, n, a, QT_FOUR('p', 'a', 'r', 'm'), 2);
        if (qt_be32(d + a + 4) != QT_FOUR('a', 'c', 't', 'n') || !w || eventSpec(env, mc, 64 /* mcActionExecuteOneActionForQTEvent */, actions, a) || !p1) continue;
        QTMMovie *m = targetMovie(env, mc, movie, d, n, a);
        if (!m) continue;
        const uint8_t *v = d + p1 + 20;
        int32_t len = qt_be32(d + p1) - 20, rec[5] = { 0 }, r = 0, x = 0;
        switch (qt_be32(d + w + 20)) {
        case 1025: /* kActionMovieSetRate: Fixed */
            if (len >= 4) setRate(m, qt_be32(v));
            continue;
        case 1027: /* kActionMovieGoToTime: TimeValue */
            if (len >= 4) setTime(m, qt_be32(v));
            continue;
        case 6144: /* kActionGoToURL: a handle with the URL */
            if ((x = qt_newHandleFrom(v, len))) qtm_filter(env, mc, 59, x);
            if (x) qt_disposeHandle(x);
            continue;
        case 6146: /* kActionDebugStr: a Pascal string */
            if ((x = block(v, len))) qtm_filter(env, mc, 68, x);
            break;
        case 6151: /* kActionStatusString: flags and a C string */
            rec[0] = p2 ? qt_be32(d + p2 + 20) : 0;
            rec[1] = x = block(v, len);
            if (x && (r = block(rec, 8))) qtm_filter(env, mc, 69, r);
            break;
        case 1028: /* kActionMovieGoToTimeByName: a Pascal string and a TimeRecord */
            rec[0] = x = block(v, len);
            if (x && (r = block(rec, 20))) qtm_filter(env, mc, 71, r);
            break;
        }
        if (x) qt_disposePtr(x);
        if (r) qt_disposePtr(r);
    }
}

/* the movie's procedure sees the actions first (a non-zero answer stops them); then the
   controller's filter gets them as an action list (mcActionPerformActionList) and as the movie's
   QT event (mcActionExecuteAllActionsForQTEvent, its atom the root, no target track); when it
   handles neither, the actions are performed */
JNIEXPORT jshort JNICALL MOVIE(MovieExecuteWiredActions)(JNIEnv *env, jclass c, jint movie, jint flags, jint actions) {
    QTMMovie *m = mov(movie);
    if (!m) return invalidMovie;
    if (!qt_isHandle(actions)) return paramErr;
    jmethodID mid;
    jobject t = target(env, m->wiredProc, &mid);
    jshort err = t ? (*env)->CallShortMethod(env, t, mid, movie, 0, flags, actions) : noErr;
    if (err || !m->controller) return err;
    int32_t n = qt_handleSize(actions), rec[2] = { actions, 0 }, r;
    uint8_t *d = malloc(n + 1);   /* the handle may move while the filter runs */
    if (!d || !(r = block(rec, 8))) { free(d); return memFullErr; }
    memcpy(d, QT_PTR(qt_handleData(actions)), n);
    int root = n >= 52 && qt_be32(d + 16) == QT_FOUR('s', 'e', 'a', 'n');
    if (root) ((int32_t *)QT_PTR(r))[1] = 32;
    int handled = qtm_filter(env, m->controller, 72 /* mcActionPerformActionList */, r) || eventSpec(env, m->controller, 63, actions, root ? 12 : 0);
    qt_disposePtr(r);
    if (!handled) performActions(env, m->controller, movie, actions, d, n);
    free(d);
    return noErr;
}

/* ---------------------------------------------------------------- controllers */

static QTMController *ctl(jint id) {
    QTMController *c = qtm_controllerOf(id);
    qtm_error = c ? noErr : paramErr;
    return c;
}

static QTRect barOf(QTMController *c) {
    QTRect r = c->bounds;
    if (!c->visible) { r.top = r.bottom; return r; }
    r.top = r.bottom - BAR;
    return r;
}

/* the time slider: the bar after the play button */
static QTRect sliderOf(QTMController *c) { QTRect r = barOf(c); r.left += BAR; return r; }

/* the bounds: the movies' boxes, and the bar below them when visible */
static void fitBounds(QTMController *c) {
    QTRect b = { 0, 0, 0, 0 };
    for (int i = 0; i < c->movieCount; i++) {
        QTMMovie *m = qtm_movieOf(c->movies[i]);
        if (!m) continue;
        if (!i || m->box.top < b.top) b.top = m->box.top;
        if (!i || m->box.left < b.left) b.left = m->box.left;
        if (!i || m->box.bottom > b.bottom) b.bottom = m->box.bottom;
        if (!i || m->box.right > b.right) b.right = m->box.right;
    }
    if (c->visible) b.bottom += BAR;
    c->bounds = b;
}

static int indexOf(QTMController *c, int32_t movie) {
    for (int i = 0; i < c->movieCount; i++)
        if (c->movies[i] == movie) return i;
    return -1;
}

static void removeAt(QTMController *c, int i) {
    QTMMovie *m = qtm_movieOf(c->movies[i]);
    if (m) m->controller = 0;
    memmove(&c->movies[i], &c->movies[i + 1], (--c->movieCount - i) * sizeof(int32_t));
}

static int attach(jint mc, QTMController *c, int32_t movie) {
    QTMMovie *m = qtm_movieOf(movie);
    if (!m) return invalidMovie;
    if (indexOf(c, movie) < 0) {
        if (c->movieCount == QTM_MAX_MOVIES) return paramErr;
        c->movies[c->movieCount++] = movie;
    }
    m->controller = mc;
    return noErr;
}

static QTMMovie *first(QTMController *c) { return c->movieCount ? qtm_movieOf(c->movies[0]) : NULL; }

/* what the controller does with an action the filter did not handle */
static void defaultAction(QTMController *c, int16_t action, int32_t p) {
    QTMMovie *m = first(c);
    switch (action) {
    case 8: case 55: if (m) setRate(m, p); break;                               /* play, preroll and play */
    case 12: {                                                                    /* go to time */
        int64_t v; int32_t scale;
        memcpy(&v, QT_PTR(p), 8); memcpy(&scale, (uint8_t *)QT_PTR(p) + 8, 4);
        if (m && scale > 0) setTime(m, (int32_t)(v * m->timeScale / scale));
        break;
    }
    case 14: c->volume = (int16_t)p; break;
    case 15: memcpy(QT_PTR(p), &c->volume, 2); break;
    case 32: c->keysEnabled = p != 0; break;
    case 33: *(uint8_t *)QT_PTR(p) = (uint8_t)c->keysEnabled; break;
    case 38: c->flags = p; break;
    case 39: memcpy(QT_PTR(p), &c->flags, 4); break;
    case 42: { int32_t r = m ? m->rate : 0; memcpy(QT_PTR(p), &r, 4); break; }
    case 49: { QTRect r = sliderOf(c); memcpy(QT_PTR(p), &r, 8); break; }
    }
}

static void doAction(JNIEnv *env, jint mc, QTMController *c, int16_t action, int32_t p) {
    if (!qtm_filter(env, mc, action, p) && !(*env)->ExceptionCheck(env)) defaultAction(c, action, p);
}

/* an action with a record of size bytes, held in a temporary block */
static int recordAction(JNIEnv *env, jint mc, QTMController *c, int16_t action, const void *rec, int32_t size, void *out) {
    int32_t p = qt_newPtr(size < 16 ? 16 : size, 1);
    if (!p) return memFullErr;
    memcpy(QT_PTR(p), rec, size);
    doAction(env, mc, c, action, p);
    if (out) memcpy(out, QT_PTR(p), size);
    qt_disposePtr(p);
    return noErr;
}

/* the filter told of an event (an EventRecord: what, message, when, where, modifiers) */
static int eventFilter(JNIEnv *env, jint mc, int16_t action, int16_t what, int32_t message, int32_t when, int32_t where, int32_t mods) {
    int32_t p = qt_newPtr(16, 1);
    if (!p) return 0;
    uint8_t *e = QT_PTR(p);
    int16_t m16 = (int16_t)mods;
    memcpy(e, &what, 2); memcpy(e + 2, &message, 4); memcpy(e + 6, &when, 4); memcpy(e + 10, &where, 4); memcpy(e + 14, &m16, 2);
    int handled = qtm_filter(env, mc, action, p);
    qt_disposePtr(p);
    return handled;
}

#define MC(name) Java_quicktime_std_movies_MovieController_##name

JNIEXPORT jint JNICALL MC(NewMovieController)(JNIEnv *env, jclass cl, jint movie, jbyteArray rect, jint flags) {
    if (!mov(movie)) return 0;
    jint mc = qt_openComponent(QTM_PLAY, 0);
    QTMController *c = ctl(mc);
    if (!c) return 0;
    c->visible = !(flags & mcNotVisible);
    c->flags = flags;
    c->volume = 0x100;
    attach(mc, c, movie);
    if (rect) qtm_movieOf(movie)->box = qt_rectFromArray(env, rect);
    fitBounds(c);
    return mc;
}

JNIEXPORT jshort JNICALL MC(GetMoviesError)(JNIEnv *env, jclass cl) { return qtm_error; }

/* adds the movie to the controller, its box's corner at the point, drawn into the port */
static jint setMovie(jint mc, jint movie, jint port, jint where) {
    QTMController *c = ctl(mc);
    if (!c) return paramErr;
    if (!movie) return noErr;
    QTMMovie *m = qtm_movieOf(movie);
    if (!m || (port && !qt_object(port, QT_GWORLD_TAG))) return paramErr;
    int16_t h = (int16_t)(where & 0xffff), v = (int16_t)(where >> 16);
    m->box.right += h - m->box.left; m->box.left = h;
    m->box.bottom += v - m->box.top; m->box.top = v;
    if (port) { m->gworld = port; c->port = port; }
    jint err = attach(mc, c, movie);
    fitBounds(c);
    return err;
}

JNIEXPORT jint JNICALL MC(MCSetMovie)(JNIEnv *env, jclass cl, jint mc, jint movie, jint port, jint where) { return setMovie(mc, movie, port, where); }

static jint indMovie(jint mc, jshort i) {
    QTMController *c = ctl(mc);
    if (!c) return 0;
    if (i < 0 || i >= c->movieCount) { qtm_error = paramErr; return 0; }
    return c->movies[i];
}

/* the controller's movie (MCGetMovie): none is no error */
JNIEXPORT jint JNICALL MC(MCGetIndMovie)(JNIEnv *env, jclass cl, jint mc, jshort i) {
    jint m = indMovie(mc, i);
    if (qtm_error == paramErr && qtm_controllerOf(mc)) qtm_error = noErr;
    return m;
}

static jint removeFirst(jint mc) {
    QTMController *c = ctl(mc);
    if (!c) return paramErr;
    if (c->movieCount) removeAt(c, 0);
    fitBounds(c);
    return noErr;
}

JNIEXPORT jint JNICALL MC(MCRemoveMovie)(JNIEnv *env, jclass cl, jint mc) { return removeFirst(mc); }

JNIEXPORT jint JNICALL MC(MCSetActionFilterWithRefCon)(JNIEnv *env, jclass cl, jint mc, jint proc, jint refCon) {
    QTMController *c = ctl(mc);
    if (c) c->filter = proc;
    return qtm_error;
}

JNIEXPORT jint JNICALL MC(MCGetControllerBoundsRect)(JNIEnv *env, jclass cl, jint mc, jbyteArray r) {
    QTMController *c = ctl(mc);
    if (c) qt_rectToArray(env, r, c->bounds);
    return qtm_error;
}

/* new bounds: the movie fills them above the bar; the filter is told the size changed */
JNIEXPORT jint JNICALL MC(MCSetControllerBoundsRect)(JNIEnv *env, jclass cl, jint mc, jbyteArray r) {
    QTMController *c = ctl(mc);
    if (!c) return paramErr;
    QTRect b = qt_rectFromArray(env, r);
    if (b.bottom < b.top || b.right < b.left) return paramErr;
    c->bounds = b;
    QTMMovie *m = first(c);
    if (m) {
        m->box = b;
        if (c->visible) m->box.bottom = b.bottom - b.top > BAR ? b.bottom - BAR : b.top;
        m->needsDraw = 1;
    }
    doAction(env, mc, c, 26 /* mcActionControllerSizeChanged */, 0);
    return noErr;
}

JNIEXPORT jint JNICALL MC(MCGetControllerPort)(JNIEnv *env, jclass cl, jint mc) { QTMController *c = ctl(mc); return c ? c->port : 0; }

JNIEXPORT jint JNICALL MC(MCSetControllerPort)(JNIEnv *env, jclass cl, jint mc, jint port) {
    QTMController *c = ctl(mc);
    if (!c || (port && !qt_object(port, QT_GWORLD_TAG))) return paramErr;
    c->port = port;
    for (int i = 0; i < c->movieCount; i++) { QTMMovie *m = qtm_movieOf(c->movies[i]); if (m) m->gworld = port; }
    return noErr;
}

JNIEXPORT jint JNICALL MC(MCGetVisible)(JNIEnv *env, jclass cl, jint mc) { QTMController *c = ctl(mc); return c ? c->visible : paramErr; }

JNIEXPORT jint JNICALL MC(MCSetVisible)(JNIEnv *env, jclass cl, jint mc, jbyte v) {
    QTMController *c = ctl(mc);
    if (!c) return paramErr;
    c->visible = v != 0;
    fitBounds(c);
    return noErr;
}

JNIEXPORT jint JNICALL MC(MCActivate)(JNIEnv *env, jclass cl, jint mc, jint window, jbyte activate) {
    QTMController *c = ctl(mc);
    if (!c) return paramErr;
    if (!qtm_filter(env, mc, activate ? 3 : 4 /* mcActionActivate, mcActionDeactivate */, window)) c->active = activate != 0;
    return noErr;
}

/* idle: the filter first (mcActionIdle), then the movies play and draw; one played to the end of
   what it holds stops, and the application may give the next URL (mcActionGetNextURL: a handle
   with room for it), which the controller links to (mcActionLinkToURL) */
JNIEXPORT jint JNICALL MC(MCIdle)(JNIEnv *env, jclass cl, jint mc) {
    QTMController *c = ctl(mc);
    if (!c) return paramErr;
    if (qtm_filter(env, mc, 1 /* mcActionIdle */, 0)) return noErr;
    for (int i = 0; i < c->movieCount; i++) {
        QTMMovie *m = qtm_movieOf(c->movies[i]);
        if (!m) continue;
        drawMovie(env, m);
        int32_t d = qtm_duration(QT_OFF(m));
        if (m->rate <= 0 || !d || qtm_movieTime(QT_OFF(m)) < d) continue;
        setRate(m, 0);
        int32_t h = qt_newHandle(256, 1);
        if (h && qtm_filter(env, mc, 76 /* mcActionGetNextURL */, h) && *(char *)QT_PTR(qt_handleData(h))) qtm_filter(env, mc, 59, h);
        if (h) qt_disposeHandle(h);
    }
    return noErr;
}

JNIEXPORT jint JNICALL MC(MCDraw)(JNIEnv *env, jclass cl, jint mc, jint window) {
    QTMController *c = ctl(mc);
    if (!c) return paramErr;
    if (qtm_filter(env, mc, 2 /* mcActionDraw */, window)) return noErr;
    for (int i = 0; i < c->movieCount; i++) {
        QTMMovie *m = qtm_movieOf(c->movies[i]);
        if (m) { m->needsDraw = 1; drawMovie(env, m); }
    }
    return noErr;
}

JNIEXPORT jint JNICALL MC(MCInvalidate)(JNIEnv *env, jclass cl, jint mc, jint window, jint rgn) {
    QTMController *c = ctl(mc);
    if (!c || (rgn && !qt_isHandle(rgn))) return paramErr;
    for (int i = 0; i < c->movieCount; i++) { QTMMovie *m = qtm_movieOf(c->movies[i]); if (m) m->needsDraw = 1; }
    return noErr;
}

/* a key (mcActionKey, an EventRecord); with keys enabled the space bar plays or stops */
JNIEXPORT jint JNICALL MC(MCKey)(JNIEnv *env, jclass cl, jint mc, jbyte key, jint mods) {
    QTMController *c = ctl(mc);
    if (!c) return paramErr;
    int handled = eventFilter(env, mc, 6 /* mcActionKey */, 3 /* keyDown */, (uint8_t)key, 0, 0, mods);
    QTMMovie *m = first(c);
    if (!handled && c->keysEnabled && key == ' ' && m) doAction(env, mc, c, 8, m->rate ? 0 : 0x10000);
    return noErr;
}

/* a click (mcActionMouseDown): on the play button it plays or stops, on the slider it goes to
   the time there, in a movie the filter gets the point (mcActionClickAndHoldPoint) */
JNIEXPORT jint JNICALL MC(MCClick)(JNIEnv *env, jclass cl, jint mc, jint window, jint where, jint when, jint mods) {
    QTMController *c = ctl(mc);
    if (!c) return paramErr;
    int handled = eventFilter(env, mc, 5 /* mcActionMouseDown */, 1 /* mouseDown */, 0, when, where, mods);
    int16_t h = (int16_t)(where & 0xffff), v = (int16_t)(where >> 16);
    QTRect bar = barOf(c), s = sliderOf(c);
    QTMMovie *m = first(c);
    if (handled || !m) return noErr;
    if (v >= bar.top && v < bar.bottom && h >= bar.left && h < s.left) doAction(env, mc, c, 8, m->rate ? 0 : 0x10000);
    else if (v >= s.top && v < s.bottom && h >= s.left && h < s.right) {
        uint8_t tr[16] = { 0 };
        int64_t t = (int64_t)(h - s.left) * qtm_duration(QT_OFF(m)) / (s.right - s.left);
        memcpy(tr, &t, 8); memcpy(tr + 8, &m->timeScale, 4);
        return recordAction(env, mc, c, 12 /* mcActionGoToTime */, tr, 16, NULL);
    } else
        for (int i = 0; i < c->movieCount; i++) {
            QTMMovie *x = qtm_movieOf(c->movies[i]);
            if (x && v >= x->box.top && v < x->box.bottom && h >= x->box.left && h < x->box.right) {
                qtm_filter(env, mc, 67 /* mcActionClickAndHoldPoint */, where);
                break;
            }
        }
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_movies_MovieController_MCDoAction__ISI(JNIEnv *env, jclass cl, jint mc, jshort action, jint params) {
    QTMController *c = ctl(mc);
    if (!c || (action == 12 && qt_ptrSize(params) < 16)) return paramErr;
    doAction(env, mc, c, action, params);
    return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_movies_MovieController_MCDoAction__IS_3B(JNIEnv *env, jclass cl, jint mc, jshort action, jbyteArray params) {
    QTMController *c = ctl(mc);
    if (!c) return paramErr;
    jsize n = (*env)->GetArrayLength(env, params);
    uint8_t buf[64];
    if (n > (jsize)sizeof buf) return paramErr;
    qt_copyFromArray(env, params, 0, buf, n);
    int err = recordAction(env, mc, c, action, buf, n, buf);
    qt_copyToArray(env, params, 0, buf, n);
    return err;
}

/* ---------------------------------------------------------------- MultiMovieController */

#define MMC(name) Java_quicktime_std_movies_MultiMovieController_##name

JNIEXPORT jint JNICALL MMC(MCMovieChanged)(JNIEnv *env, jclass cl, jint mc, jint movie) {
    QTMController *c = ctl(mc);
    if (!c || indexOf(c, movie) < 0) return paramErr;
    fitBounds(c);
    return noErr;
}

JNIEXPORT jint JNICALL MMC(MCRemoveMovie)(JNIEnv *env, jclass cl, jint mc) { return removeFirst(mc); }
JNIEXPORT jint JNICALL MMC(MCSetMovie)(JNIEnv *env, jclass cl, jint mc, jint movie, jint port, jint where) { return setMovie(mc, movie, port, where); }
JNIEXPORT jint JNICALL MMC(MCGetIndMovie)(JNIEnv *env, jclass cl, jint mc, jshort i) { return indMovie(mc, i); }
JNIEXPORT jshort JNICALL MMC(GetMoviesError)(JNIEnv *env, jclass cl) { return qtm_error; }

JNIEXPORT jint JNICALL MMC(MCRemoveAllMovies)(JNIEnv *env, jclass cl, jint mc) {
    QTMController *c = ctl(mc);
    if (!c) return paramErr;
    while (c->movieCount) removeAt(c, 0);
    fitBounds(c);
    return noErr;
}

JNIEXPORT jint JNICALL MMC(MCRemoveAMovie)(JNIEnv *env, jclass cl, jint mc, jint movie) {
    QTMController *c = ctl(mc);
    int i = c ? indexOf(c, movie) : -1;
    if (i < 0) return paramErr;
    removeAt(c, i);
    fitBounds(c);
    return noErr;
}

/* ---------------------------------------------------------------- MoviesDispatcher: the records the engine hands the callbacks */

#define MD(name) Java_quicktime_std_movies_MoviesDispatcher_##name
#define AT(ptr, off) ((uint8_t *)QT_PTR((ptr) + (off)))

JNIEXPORT jshort JNICALL MD(getShortFromPointer)(JNIEnv *e, jclass c, jint p, jint o) { int16_t v; memcpy(&v, AT(p, o), 2); return v; }
JNIEXPORT void JNICALL MD(setShortInPointer)(JNIEnv *e, jclass c, jint p, jint o, jshort v) { memcpy(AT(p, o), &v, 2); }
JNIEXPORT jint JNICALL MD(getIntFromPointer)(JNIEnv *e, jclass c, jint p, jint o) { int32_t v; memcpy(&v, AT(p, o), 4); return v; }
JNIEXPORT void JNICALL MD(setIntInPointer)(JNIEnv *e, jclass c, jint p, jint o, jint v) { memcpy(AT(p, o), &v, 4); }
JNIEXPORT jbyte JNICALL MD(getByteFromPointer)(JNIEnv *e, jclass c, jint p, jint o) { return *(int8_t *)AT(p, o); }
JNIEXPORT void JNICALL MD(setByteInPointer)(JNIEnv *e, jclass c, jint p, jint o, jbyte v) { *(int8_t *)AT(p, o) = v; }

JNIEXPORT void JNICALL MD(copyPointerToArray)(JNIEnv *env, jclass c, jint p, jint o, jbyteArray a, jint start, jint size) {
    qt_copyToArray(env, a, start, AT(p, o), size);
}

JNIEXPORT jshort JNICALL MD(PtrToHand)(JNIEnv *env, jclass c, jint p, jintArray h, jint size) {
    int32_t hd = size >= 0 ? qt_newHandleFrom(QT_PTR(p), size) : 0;
    (*env)->SetIntArrayRegion(env, h, 0, 1, &hd);
    return hd ? noErr : size < 0 ? paramErr : memFullErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_movies_AtomContainer_PtrToHand(JNIEnv *env, jclass c, jbyteArray src, jintArray h, jint size) {
    if (size < 0 || size > (*env)->GetArrayLength(env, src)) return paramErr;
    int32_t hd = qt_newHandle(size, 0);
    if (!hd) return memFullErr;
    qt_copyFromArray(env, src, 0, QT_PTR(qt_handleData(hd)), size);
    (*env)->SetIntArrayRegion(env, h, 0, 1, &hd);
    return noErr;
}
