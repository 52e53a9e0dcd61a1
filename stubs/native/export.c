/*
 * Part of the stand-in for the QuickTime engine (not on these machines): opening components
 * (Component, ComponentIdentifier), the movie exporters ('spit' 'MooV', 'AIFF', 'WAVE', 'TEXT'),
 * the files the engine opens (OpenFile), and AtomContainer.fromMovieExporter's native. An export
 * writes the movie's data, big-endian atoms: 'moov' holding 'mvhd' (time scale, duration of the
 * exported segment, track count) and one 'trak' per exported track (index, media type, media time
 * scale, its duration within the segment, width and height), calling the progress procedure as
 * QuickTime does.
 */
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include "qtstub.h"
#include "movies.h"
#include "quicktime_std_comp_Component.h"
#include "quicktime_std_comp_ComponentIdentifier.h"
#include "quicktime_std_qtcomponents_MovieExporter.h"
#include "quicktime_io_OpenFile.h"
#include "quicktime_std_movies_AtomContainer.h"

#define SPIT QT_FOUR('s', 'p', 'i', 't')
#define IDENT_TAG QT_FOUR('C', 'M', 'P', 'I')
#define HNDL QT_FOUR('h', 'n', 'd', 'l')
#define URL QT_FOUR('u', 'r', 'l', ' ')
#define rfNumErr (-51)
#define fnfErr (-43)
#define ioErr (-36)
#define MAX_DATA 4096

/* ---------------------------------------------------------------- components */

typedef struct { int32_t tag, type, subType; } Ident;

JNIEXPORT jint JNICALL Java_quicktime_std_comp_Component_OpenDefaultComponent(JNIEnv *e, jclass c, jint type, jint subType) {
    return qt_openComponent(type, subType);
}

JNIEXPORT jint JNICALL Java_quicktime_std_comp_Component_OpenComponent(JNIEnv *e, jclass c, jint ident, jint type) {
    Ident *i = qt_object(ident, IDENT_TAG);
    return i && (!type || i->type == type) ? qt_openComponent(i->type, i->subType) : 0;
}

JNIEXPORT jint JNICALL Java_quicktime_std_comp_ComponentIdentifier_FindNextComponent(JNIEnv *e, jclass c, jint prev, jint type, jint subType) {
    int32_t probe = qt_openComponent(type, subType);
    if (!probe) return 0;
    qt_disposeObject(probe);
    int32_t id = qt_newObject(IDENT_TAG, sizeof(Ident));
    if (id) { Ident *i = QT_PTR(id); i->type = type; i->subType = subType; }
    return id;
}

/* ---------------------------------------------------------------- files */

#define MAX_FILES 64
static int files[MAX_FILES];   /* fd + 1 of each reference number - 1 */

int qtx_fileFd(int refNum) { return refNum > 0 && refNum <= MAX_FILES ? files[refNum - 1] - 1 : -1; }

/* the path a QTFile.getFSSpec buffer holds */
static void specPath(JNIEnv *env, jbyteArray spec, char *path, int max) {
    int n = (*env)->GetArrayLength(env, spec);
    if (n > max - 1) n = max - 1;
    (*env)->GetByteArrayRegion(env, spec, 0, n, (jbyte *)path);
    path[n] = 0;
}

JNIEXPORT jshort JNICALL Java_quicktime_io_OpenFile_FSpOpenDF(JNIEnv *env, jclass c, jbyteArray spec, jbyte perm, jshortArray ref) {
    char path[1024];
    int slot = 0;
    if (!spec) return paramErr;
    specPath(env, spec, path, sizeof path);
    while (slot < MAX_FILES && files[slot]) slot++;
    if (slot == MAX_FILES) return -42;   /* tmfoErr */
    int fd = open(path, perm == 1 ? O_RDONLY : perm == 2 ? O_WRONLY : O_RDWR);
    if (fd < 0) return fnfErr;
    files[slot] = fd + 1;
    jshort r = (jshort)(slot + 1);
    (*env)->SetShortArrayRegion(env, ref, 0, 1, &r);
    return noErr;
}

JNIEXPORT jshort JNICALL Java_quicktime_io_OpenFile_FSClose(JNIEnv *env, jclass c, jshort ref) {
    int fd = qtx_fileFd(ref);
    if (fd < 0) return rfNumErr;
    close(fd);
    files[ref - 1] = 0;
    return noErr;
}

/* ---------------------------------------------------------------- movie exporters */

typedef struct { int32_t subType, creator, extension, mediaType; const char *name; } Kind;
static const Kind kinds[] = {
    { QT_FOUR('M', 'o', 'o', 'V'), QT_FOUR('T', 'V', 'O', 'D'), QT_FOUR('m', 'o', 'v', ' '), 0, "QuickTime Movie" },
    { QT_FOUR('A', 'I', 'F', 'F'), QT_FOUR('T', 'V', 'O', 'D'), QT_FOUR('a', 'i', 'f', 'f'), QT_FOUR('s', 'o', 'u', 'n'), "AIFF" },
    { QT_FOUR('W', 'A', 'V', 'E'), QT_FOUR('T', 'V', 'O', 'D'), QT_FOUR('w', 'a', 'v', ' '), QT_FOUR('s', 'o', 'u', 'n'), "Wave" },
    { QT_FOUR('T', 'E', 'X', 'T'), QT_FOUR('t', 't', 'x', 't'), QT_FOUR('t', 'x', 't', ' '), QT_FOUR('t', 'e', 'x', 't'), "Text" },
};

typedef struct {
    QTComponentHdr h;
    int32_t progress, refcon;                  /* the progress dispatcher's id */
    int32_t settingsSize, descSize, descType;
    uint8_t settings[MAX_DATA], desc[MAX_DATA];
} Exporter;

static Exporter *exporter(jint id) { return qt_component(id, SPIT); }

static const Kind *kindOf(Exporter *x) {
    for (size_t i = 0; i < sizeof kinds / sizeof kinds[0]; i++)
        if (kinds[i].subType == x->h.subType) return &kinds[i];
    return &kinds[0];
}

static void putBe(uint8_t **p, int32_t v) { qt_setBe32(*p, v); *p += 4; }

/* whether the track (or, with none, some track of the movie) has the media the exporter takes */
static int accepts(const Kind *k, jint movie, jint track) {
    int n = qtm_trackCount(movie);
    for (int i = 1; i <= n; i++) {
        int32_t t = qtm_track(movie, i);
        if ((!track || t == track) && (!k->mediaType || qtm_trackMediaType(t) == k->mediaType)) return 1;
    }
    return !k->mediaType && !track;
}

/* the exported data of the movie segment [start, start + duration) into a new buffer */
static int exportData(jint movie, jint track, jint start, jint duration, uint8_t **out, int32_t *size) {
    int n = qtm_trackCount(movie);
    if (n < 0) return invalidMovie;
    int32_t movieDur = qtm_duration(movie), count = 0;
    if (track && qtm_trackIndex(movie, track) <= 0) return invalidTrack;
    if (start < 0 || start > movieDur || duration < 0) return paramErr;
    if (duration > movieDur - start) duration = movieDur - start;
    for (int i = 1; i <= n; i++) count += !track || qtm_track(movie, i) == track;
    *size = 8 + 20 + 32 * count;
    uint8_t *p = *out = calloc(1, *size);
    if (!p) return memFullErr;
    putBe(&p, *size); putBe(&p, QT_FOUR('m', 'o', 'o', 'v'));
    putBe(&p, 20); putBe(&p, QT_FOUR('m', 'v', 'h', 'd'));
    putBe(&p, qtm_timeScale(movie)); putBe(&p, duration); putBe(&p, count);
    for (int i = 1; i <= n; i++) {
        int32_t t = qtm_track(movie, i);
        if (track && t != track) continue;
        int32_t end = qtm_trackDuration(t) < start + duration ? qtm_trackDuration(t) : start + duration;
        putBe(&p, 32); putBe(&p, QT_FOUR('t', 'r', 'a', 'k'));
        putBe(&p, i); putBe(&p, qtm_trackMediaType(t)); putBe(&p, qtm_trackMediaTimeScale(t));
        putBe(&p, end > start ? end - start : 0);
        putBe(&p, qtm_trackOf(t)->width); putBe(&p, qtm_trackOf(t)->height);
    }
    return noErr;
}

/* the progress procedure: open, the percent done after each track, close; an error it returns stops the export */
static int progress(Exporter *x, jint movie, int steps) {
    JNIEnv *env = qt_env();
    jmethodID mid;
    jobject target = x->progress ? qt_callbackTarget(env, x->progress, &mid) : NULL;
    if (!target) return noErr;
    int err = 0;
#define CALL(msg, pct) (*env)->CallShortMethod(env, target, mid, movie, (jshort)(msg), (jshort)12 /* progressOpExportMovie */, (jint)(pct), x->refcon)
    err = CALL(0, 0);
    for (int i = 1; i <= steps && !err && !(*env)->ExceptionCheck(env); i++) err = CALL(1, (int64_t)0x10000 * i / steps);
    if (!(*env)->ExceptionCheck(env)) CALL(2, 0x10000);
#undef CALL
    return err;
}

/* exports to a file path, a handle, or (path == NULL, h == 0) nowhere */
static jint doExport(jint inst, const char *path, int32_t h, jint movie, jint track, jint start, jint duration) {
    Exporter *x = exporter(inst);
    uint8_t *data = NULL;
    int32_t size = 0;
    if (!x) return badComponentInstance;
    int err = exportData(movie, track, start, duration, &data, &size);
    if (!err) err = progress(x, movie, track ? 1 : qtm_trackCount(movie) > 0 ? qtm_trackCount(movie) : 1);
    if (!err && path) {
        FILE *f = fopen(path, "wb");
        if (!f) err = fnfErr;
        else { if (fwrite(data, 1, size, f) != (size_t)size) err = ioErr; if (fclose(f)) err = ioErr; }
    } else if (!err && h) {
        err = qt_setHandleSize(h, size);
        if (!err) memcpy(QT_PTR(qt_handleData(h)), data, size);
    }
    free(data);
    return err;
}

#define MX(name) Java_quicktime_std_qtcomponents_MovieExporter_##name

JNIEXPORT jint JNICALL MX(MovieExportToFile)(JNIEnv *env, jclass c, jint inst, jbyteArray spec, jint movie, jint track, jint start, jint dur) {
    char path[1024];
    if (!spec) return paramErr;
    specPath(env, spec, path, sizeof path);
    return doExport(inst, path, 0, movie, track, start, dur);
}

JNIEXPORT jint JNICALL MX(MovieExportToHandle)(JNIEnv *env, jclass c, jint inst, jint h, jint movie, jint track, jint start, jint dur) {
    return qt_isHandle(h) ? doExport(inst, NULL, h, movie, track, start, dur) : nilHandleErr;
}

/* a handle data reference holds the handle's id; a URL one a C string (file:// or a path) */
JNIEXPORT jint JNICALL MX(MovieExportToDataRef)(JNIEnv *env, jclass c, jint inst, jint ref, jint type, jint movie, jint track, jint start, jint dur) {
    int32_t n = qt_handleSize(ref);
    if (n < 4) return paramErr;
    uint8_t *p = QT_PTR(qt_handleData(ref));
    if (type == HNDL) {
        int32_t h;
        memcpy(&h, p, 4);
        return qt_isHandle(h) ? doExport(inst, NULL, h, movie, track, start, dur) : nilHandleErr;
    }
    if (type != URL || !memchr(p, 0, n)) return paramErr;
    const char *path = (const char *)p;
    if (!strncmp(path, "file://", 7)) path += 7;
    return doExport(inst, path, 0, movie, track, start, dur);
}

JNIEXPORT jint JNICALL MX(MovieExportSetProgressProc)(JNIEnv *env, jclass c, jint inst, jint proc, jint refcon) {
    Exporter *x = exporter(inst);
    if (!x) return badComponentInstance;
    x->progress = proc;
    x->refcon = refcon;
    return noErr;
}

JNIEXPORT jint JNICALL MX(MovieExportValidate)(JNIEnv *env, jclass c, jint inst, jint movie, jint track, jbyteArray valid) {
    Exporter *x = exporter(inst);
    if (!x) return badComponentInstance;
    if (qtm_trackCount(movie) < 0) return invalidMovie;
    if (track && qtm_trackIndex(movie, track) <= 0) return invalidTrack;
    jbyte v = (jbyte)accepts(kindOf(x), movie, track);
    (*env)->SetByteArrayRegion(env, valid, 0, 1, &v);
    return noErr;
}

/* the settings dialog, accepted with the settings it shows */
JNIEXPORT jint JNICALL MX(MovieExportDoUserDialog)(JNIEnv *env, jclass c, jint inst, jint movie, jint track, jint start, jint dur, jbyteArray canceled) {
    Exporter *x = exporter(inst);
    if (!x) return badComponentInstance;
    if (qtm_trackCount(movie) < 0) return invalidMovie;
    jbyte no = 0;
    (*env)->SetByteArrayRegion(env, canceled, 0, 1, &no);
    return noErr;
}

static jint answer(JNIEnv *env, jint inst, jintArray out, int which) {
    Exporter *x = exporter(inst);
    if (!x) return badComponentInstance;
    const Kind *k = kindOf(x);
    jint v = which == 0 ? k->creator : which == 1 ? k->extension : k->mediaType;
    (*env)->SetIntArrayRegion(env, out, 0, 1, &v);
    return noErr;
}
JNIEXPORT jint JNICALL MX(MovieExportGetCreatorType)(JNIEnv *e, jclass c, jint inst, jintArray t) { return answer(e, inst, t, 0); }
JNIEXPORT jint JNICALL MX(MovieExportGetFileNameExtension)(JNIEnv *e, jclass c, jint inst, jintArray t) { return answer(e, inst, t, 1); }
JNIEXPORT jint JNICALL MX(MovieExportGetSourceMediaType)(JNIEnv *e, jclass c, jint inst, jintArray t) { return answer(e, inst, t, 2); }

JNIEXPORT jint JNICALL MX(MovieExportGetShortFileTypeString)(JNIEnv *env, jclass c, jint inst, jbyteArray s) {
    Exporter *x = exporter(inst);
    if (!x) return badComponentInstance;
    const char *name = kindOf(x)->name;
    jbyte len = (jbyte)strlen(name);
    (*env)->SetByteArrayRegion(env, s, 0, 1, &len);
    (*env)->SetByteArrayRegion(env, s, 1, len, (const jbyte *)name);
    return noErr;
}

static int keep(int32_t h, uint8_t *dst, int32_t *size) {
    int32_t n = qt_handleSize(h);
    if (n < 0) return nilHandleErr;
    if (n > MAX_DATA) return paramErr;
    memcpy(dst, QT_PTR(qt_handleData(h)), n);
    *size = n;
    return noErr;
}

JNIEXPORT jint JNICALL MX(MovieExportSetSettingsFromAtomContainer)(JNIEnv *env, jclass c, jint inst, jint ac) {
    Exporter *x = exporter(inst);
    return x ? keep(ac, x->settings, &x->settingsSize) : badComponentInstance;
}

JNIEXPORT jint JNICALL Java_quicktime_std_movies_AtomContainer_MovieExportGetSettingsAsAtomContainer(JNIEnv *env, jclass c, jint inst, jintArray ac) {
    Exporter *x = exporter(inst);
    if (!x) return badComponentInstance;
    int32_t h = qt_newHandleFrom(x->settings, x->settingsSize);
    if (!h) return memFullErr;
    (*env)->SetIntArrayRegion(env, ac, 0, 1, &h);
    return noErr;
}

JNIEXPORT jint JNICALL MX(MovieExportSetSampleDescription)(JNIEnv *env, jclass c, jint inst, jint desc, jint type) {
    Exporter *x = exporter(inst);
    if (!x) return badComponentInstance;
    int err = keep(desc, x->desc, &x->descSize);
    if (!err) x->descType = type;
    return err;
}

/* the auxiliary data: the sample description set, and its type */
JNIEXPORT jint JNICALL MX(MovieExportGetAuxiliaryData)(JNIEnv *env, jclass c, jint inst, jint h, jintArray type) {
    Exporter *x = exporter(inst);
    if (!x) return badComponentInstance;
    int err = qt_setHandleSize(h, x->descSize);
    if (err) return err;
    memcpy(QT_PTR(qt_handleData(h)), x->desc, x->descSize);
    (*env)->SetIntArrayRegion(env, type, 0, 1, &x->descType);
    return noErr;
}
