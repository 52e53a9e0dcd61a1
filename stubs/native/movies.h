/*
 * Part of the stand-in for the QuickTime engine (not on these machines): movies, tracks, media,
 * media handlers, movie controllers and user data, shared by movies.c and media.c, and the qtm_
 * calls through which the other parts of the stand-in (export, time codes, capture) reach them.
 *
 * A movie is one block holding its tracks, each with its media and the media's handler, so that
 * freeing the block disposes of everything. Track, media and handler ids are the offsets of
 * their records inside the movie's block. A controller is a 'play' component instance.
 */
#ifndef MOVIES_H
#define MOVIES_H

#include "qtstub.h"

#define QTM_MOVIE_TAG QT_FOUR('m', 'o', 'o', 'v')
#define QTM_TRACK_TAG QT_FOUR('t', 'r', 'a', 'k')
#define QTM_MEDIA_TAG QT_FOUR('m', 'd', 'i', 'a')
#define QTM_HANDLER_TAG QT_FOUR('m', 'h', 'l', 'r')
#define QTM_USERDATA_TAG QT_FOUR('u', 'd', 't', 'a')
#define QTM_PLAY QT_FOUR('p', 'l', 'a', 'y')
#define QTM_MAX_TRACKS 8
#define QTM_MAX_DESCS 4
#define QTM_DESC_BYTES 512
#define QTM_MAX_RUNS 64
#define QTM_POOL 2048            /* sample data kept per media; larger samples keep their size only */
#define QTM_HANDLER_STATE 1024   /* the handler's own state, by media type */
#define QTM_MAX_MOVIES 16        /* movies of a controller */

typedef struct { int32_t tag, movie, media; uint8_t state[QTM_HANDLER_STATE]; } QTMHandler;

/* a run of samples: count samples of duration each from media time `time`, their data (if kept)
   at `offset` in the pool, dataSize bytes in all */
typedef struct { int32_t time, count, duration, desc, offset, dataSize; } QTMRun;

typedef struct {
    int32_t tag, movie, track;
    int32_t type, timeScale, duration, dataRef, dataRefType;
    int32_t descCount, descSize[QTM_MAX_DESCS];
    uint8_t desc[QTM_MAX_DESCS][QTM_DESC_BYTES];
    int32_t runCount, poolUsed;
    QTMRun runs[QTM_MAX_RUNS];
    uint8_t pool[QTM_POOL];
    QTMHandler handler;
} QTMMedia;

typedef struct {
    int32_t tag, movie, hasMedia;
    int32_t width, height;       /* Fixed */
    int16_t volume, pad;
    QTMMedia media;
} QTMTrack;

typedef struct {
    int32_t tag;
    int32_t timeScale, time, rate; /* rate Fixed; time at `stamp` */
    int64_t stamp;                 /* microseconds */
    QTRect box;
    int32_t gworld, device, active, controller;
    int32_t progressProc, drawProc, drawFlags, wiredProc, prePrerollProc;
    int32_t drawnTime, needsDraw;
    int32_t trackCount;
    QTMTrack tracks[QTM_MAX_TRACKS];
} QTMMovie;

typedef struct {
    QTComponentHdr h;
    int32_t movieCount, movies[QTM_MAX_MOVIES];
    int32_t port, filter, visible, keysEnabled, active, flags;
    int16_t volume, pad;
    QTRect bounds;
} QTMController;

/* the records of an id; NULL if it is not one */
QTMMovie *qtm_movieOf(int32_t id);
QTMTrack *qtm_trackOf(int32_t id);
QTMMedia *qtm_mediaOf(int32_t id);
QTMHandler *qtm_handlerOf(int32_t id);
QTMController *qtm_controllerOf(int32_t id);

/* GetMoviesError: the last result of a movie call */
extern int16_t qtm_error;
int16_t qtm_moviesError(void);

/* movies and tracks */
int32_t qtm_newMovie(void);
int32_t qtm_newTrack(int32_t movie, int32_t width, int32_t height, int16_t volume); /* 0 if full */
int32_t qtm_newMedia(int32_t track, int32_t type, int32_t timeScale);             /* 0 on error */
int qtm_trackCount(int32_t movie);              /* -1 if not a movie */
int32_t qtm_track(int32_t movie, int index);    /* 1-based; 0 if none */
int qtm_trackIndex(int32_t movie, int32_t track);
int32_t qtm_timeScale(int32_t movie);
int32_t qtm_duration(int32_t movie);            /* the longest track */
int32_t qtm_movieTime(int32_t movie);           /* now, as the rate moves it */
int32_t qtm_trackDuration(int32_t track);       /* in movie time */
int32_t qtm_trackMediaType(int32_t track);
int32_t qtm_trackMediaTimeScale(int32_t track);

/* media */
int32_t qtm_mediaHandler(int32_t media);        /* 0 and qtm_error if not a media */
int32_t qtm_handlerMedia(int32_t handler);
int32_t qtm_mediaTimeScale(int32_t media);
int32_t qtm_mediaCurrentTime(int32_t media);    /* the movie's time in the media's time scale */
/* adds count samples of the data (may be NULL) described by the sample description handle */
int qtm_addSample(int32_t media, const void *data, int32_t size, int32_t duration, int32_t descH, int32_t count, int32_t *time);
/* the sample at a media time: its start, its description (a handle the stand-in reuses: read it
   at once), its data (NULL if not kept) */
int qtm_sampleAt(int32_t media, int32_t mediaTime, int32_t *sampleTime, int32_t *descH, const uint8_t **data, int32_t *size);

/* user data: a block holding its bytes */
int32_t qtm_newUserDataFrom(const void *bytes, int32_t size);
int qtm_userDataBytes(int32_t ud, const void **bytes, int32_t *size);  /* paramErr if not user data */

/* the controller's action filter (media.c calls it for wired actions); nonzero when handled */
int qtm_filter(JNIEnv *env, int32_t mc, int16_t action, int32_t params);
int64_t qtm_now(void);

#endif
