/*
 * Part of the stand-in for the QuickTime engine (not on these machines). Serves the byte
 * structures' array natives (ScrpSTElement, CameraPlacement, ViewAngleAspectCameraData: Java
 * arrays in native byte order), SampleDescription's MovieImportGetSampleDescription, MemError and
 * SetHandleSize, SoundDescription's extensions (and QTHandle's GetSoundDescriptionExtension), and
 * MovieImporter, which keeps a copy of the sample description set on it.
 * Sample description fields are kept in the byte order the Java reads them with get*At (native);
 * a sound description's extensions are atoms after its fields (size and type big-endian, as
 * QuickTime writes atoms), counted in its descSize.
 */
#include "qtstub.h"
#include "quicktime_qd_text_ScrpSTElement.h"
#include "quicktime_qd3d_camera_CameraPlacement.h"
#include "quicktime_qd3d_camera_ViewAngleAspectCameraData.h"
#include "quicktime_std_movies_media_SampleDescription.h"
#include "quicktime_std_movies_media_SoundDescription.h"
#include "quicktime_util_QTHandle.h"
#include "quicktime_std_qtcomponents_MovieImporter.h"

/* ---- Java byte arrays, native byte order ---- */

static void arrayGet(JNIEnv *env, jbyteArray a, jint i, void *v, int n) {
  if (a) (*env)->GetByteArrayRegion(env, a, i, n, (jbyte *)v);
}

static void arraySet(JNIEnv *env, jbyteArray a, jint i, const void *v, int n) {
  if (a) (*env)->SetByteArrayRegion(env, a, i, n, (const jbyte *)v);
}

#define INT_ARRAY_NATIVES(cls) \
  JNIEXPORT jint JNICALL Java_##cls##_getIntFromArray(JNIEnv *env, jclass c, jbyteArray a, jint i) { \
    jint v = 0; arrayGet(env, a, i, &v, 4); return v; } \
  JNIEXPORT void JNICALL Java_##cls##_setIntInArray(JNIEnv *env, jclass c, jbyteArray a, jint i, jint v) { \
    arraySet(env, a, i, &v, 4); }

INT_ARRAY_NATIVES(quicktime_qd_text_ScrpSTElement)
INT_ARRAY_NATIVES(quicktime_qd3d_camera_CameraPlacement)
INT_ARRAY_NATIVES(quicktime_qd3d_camera_ViewAngleAspectCameraData)

JNIEXPORT jshort JNICALL Java_quicktime_qd_text_ScrpSTElement_getShortFromArray(JNIEnv *env, jclass c, jbyteArray a, jint i) {
  jshort v = 0; arrayGet(env, a, i, &v, 2); return v;
}

JNIEXPORT void JNICALL Java_quicktime_qd_text_ScrpSTElement_setShortInArray(JNIEnv *env, jclass c, jbyteArray a, jint i, jshort v) {
  arraySet(env, a, i, &v, 2);
}

/* ---- sample descriptions ---- */

static uint8_t *hdata(int32_t h) { return QT_PTR(qt_handleData(h)); }
static int32_t getInt(int32_t h, int off) { int32_t v; memcpy(&v, hdata(h) + off, 4); return v; }
static int16_t getShort(int32_t h, int off) { int16_t v; memcpy(&v, hdata(h) + off, 2); return v; }
static void setInt(int32_t h, int off, int32_t v) { memcpy(hdata(h) + off, &v, 4); }

/* a handle that holds a description of at least min bytes, its descSize within the handle */
static int isDesc(int32_t h, int32_t min) {
  return h && qt_isHandle(h) && qt_handleSize(h) >= min && getInt(h, 0) >= min && getInt(h, 0) <= qt_handleSize(h);
}

/* a copy of handle h in a new handle, 0 if memory is short */
static int32_t copyHandle(int32_t h, int32_t off, int32_t n) {
  int32_t c = qt_newHandle(n, 0);
  if (c) memcpy(hdata(c), hdata(h) + off, n);
  return c;
}

JNIEXPORT jshort JNICALL Java_quicktime_std_movies_media_SampleDescription_MemError(JNIEnv *env, jclass c) {
  return qt_memError;
}

JNIEXPORT void JNICALL Java_quicktime_std_movies_media_SampleDescription_SetHandleSize(JNIEnv *env, jclass c, jint h, jint size) {
  qt_memError = (int16_t)(!qt_isHandle(h) ? nilHandleErr : size < 0 ? paramErr : qt_setHandleSize(h, size));
}

/* ---- sound description extensions ---- */

#define kSoundDescSize 36

/* where the extension atoms start: after the fields of the description's version (0, 1 or 2) */
static int32_t extStart(int32_t desc) {
  int16_t v = getShort(desc, 16);
  return v == 1 ? 52 : v == 2 ? 72 : kSoundDescSize;
}

/* offset of the extension atom of type in desc (its size in *size), or -1 */
static int32_t findExt(int32_t desc, int32_t type, int32_t *size) {
  int32_t end = getInt(desc, 0), off, n;
  for (off = extStart(desc); off + 8 <= end; off += n) {
    n = qt_be32(hdata(desc) + off);
    if (n < 8 || off + n > end) break;
    if (qt_be32(hdata(desc) + off + 4) == type) { *size = n; return off; }
  }
  return -1;
}

static short removeExt(int32_t desc, int32_t type) {
  int32_t n, off, total;
  if (!isDesc(desc, kSoundDescSize)) return paramErr;
  if ((off = findExt(desc, type, &n)) < 0) return paramErr; /* no such extension */
  total = qt_handleSize(desc);
  memmove(hdata(desc) + off, hdata(desc) + off + n, total - off - n);
  setInt(desc, 0, getInt(desc, 0) - n);
  return (short)qt_setHandleSize(desc, total - n);
}

JNIEXPORT jshort JNICALL Java_quicktime_std_movies_media_SoundDescription_AddSoundDescriptionExtension(JNIEnv *env, jclass c, jint desc, jint ext, jint type) {
  int32_t n, end;
  int err;
  if (!isDesc(desc, kSoundDescSize) || !qt_isHandle(ext)) return paramErr;
  removeExt(desc, type); /* an extension of that type is replaced */
  n = qt_handleSize(ext);
  end = getInt(desc, 0);
  if ((err = qt_setHandleSize(desc, end + 8 + n)) != noErr) return (short)err;
  qt_setBe32(hdata(desc) + end, 8 + n);
  qt_setBe32(hdata(desc) + end + 4, type);
  memcpy(hdata(desc) + end + 8, hdata(ext), n);
  setInt(desc, 0, end + 8 + n);
  return noErr;
}

JNIEXPORT jshort JNICALL Java_quicktime_std_movies_media_SoundDescription_RemoveSoundDescriptionExtension(JNIEnv *env, jclass c, jint desc, jint type) {
  return removeExt(desc, type);
}

JNIEXPORT jshort JNICALL Java_quicktime_util_QTHandle_GetSoundDescriptionExtension(JNIEnv *env, jclass c, jint desc, jintArray extension, jint type) {
  int32_t n, off, h;
  if (!isDesc(desc, kSoundDescSize) || !extension) return paramErr;
  if ((off = findExt(desc, type, &n)) < 0) return paramErr; /* no such extension */
  if (!(h = copyHandle(desc, off + 8, n - 8))) return memFullErr;
  (*env)->SetIntArrayRegion(env, extension, 0, 1, &h);
  return noErr;
}

/* ---- movie importer ('eat '): keeps a copy of the sample description set on it ---- */

typedef struct { QTComponentHdr hdr; int32_t desc, mediaType; } QTMovieImporter;
#define kMovieImportType QT_FOUR('e', 'a', 't', ' ')

JNIEXPORT jint JNICALL Java_quicktime_std_qtcomponents_MovieImporter_MovieImportSetSampleDescription(JNIEnv *env, jclass c, jint ci, jint desc, jint mediaType) {
  QTMovieImporter *mi = qt_component(ci, kMovieImportType);
  int32_t copy = 0;
  if (!mi || (desc && !isDesc(desc, 16))) return paramErr;
  if (desc && !(copy = copyHandle(desc, 0, qt_handleSize(desc)))) return memFullErr;
  mi = qt_component(ci, kMovieImportType);
  if (mi->desc) qt_disposeHandle(mi->desc);
  mi->desc = copy;
  mi->mediaType = mediaType;
  return noErr;
}

JNIEXPORT jint JNICALL Java_quicktime_std_movies_media_SampleDescription_MovieImportGetSampleDescription(JNIEnv *env, jclass c, jint ci, jintArray sdH, jintArray dRI) {
  QTMovieImporter *mi = qt_component(ci, kMovieImportType);
  jint h, index;
  if (!mi || !mi->desc || !sdH || !dRI) return paramErr;
  h = mi->desc;
  index = getShort(h, 14);
  (*env)->SetIntArrayRegion(env, sdH, 0, 1, &h);
  (*env)->SetIntArrayRegion(env, dRI, 0, 1, &index);
  return noErr;
}
