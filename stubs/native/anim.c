/*
 * Stand-in for the QuickTime engine (not on these machines): sprite worlds and sprites
 * (SpriteWorld, Sprite) and RawEncodedImage's GetSpriteProperty.
 */
#include "qtstub.h"
#include "quicktime_std_anim_Sprite.h"
#include "quicktime_std_anim_SpriteWorld.h"
#include "quicktime_util_RawEncodedImage.h"

#define WORLD_TAG QT_FOUR('S', 'p', 'W', 'd')
#define SPRITE_TAG QT_FOUR('S', 'p', 'r', 't')

typedef struct { int32_t tag, destination, spriteLayer, background; uint16_t color[3]; } World;
typedef struct { int32_t tag, world, description, imageData, visible, layer; int32_t matrix[9]; } Sprite;

JNIEXPORT jshort JNICALL Java_quicktime_std_anim_SpriteWorld_NewSpriteWorld(JNIEnv *env, jclass c, jintArray out, jint dest, jint layer, jbyteArray color, jint background) {
    if (!qt_object(dest, QT_GWORLD_TAG) || (layer && !qt_object(layer, QT_GWORLD_TAG))) return paramErr;
    int32_t id = qt_newObject(WORLD_TAG, sizeof(World));
    if (!id) return memFullErr;
    World *w = QT_PTR(id);
    w->destination = dest;
    w->spriteLayer = layer;
    w->background = background;
    if (color) (*env)->GetByteArrayRegion(env, color, 0, 6, (jbyte *)w->color);
    (*env)->SetIntArrayRegion(env, out, 0, 1, &id);
    return noErr;
}

JNIEXPORT jshort JNICALL Java_quicktime_std_anim_Sprite_NewSprite(JNIEnv *env, jclass c, jintArray out, jint world, jint desc, jint data, jbyteArray matrix, jbyte visible, jshort layer) {
    if (!qt_object(world, WORLD_TAG) || !qt_isHandle(desc) || !data) return paramErr;
    int32_t id = qt_newObject(SPRITE_TAG, sizeof(Sprite));
    if (!id) return memFullErr;
    Sprite *s = QT_PTR(id);
    s->world = world;
    s->description = desc;
    s->imageData = data;
    s->visible = visible;
    s->layer = layer;
    if (matrix) (*env)->GetByteArrayRegion(env, matrix, 0, sizeof s->matrix, (jbyte *)s->matrix);
    (*env)->SetIntArrayRegion(env, out, 0, 1, &id);
    return noErr;
}

/* kSpritePropertyImageDescription 2, ImageDataPtr 3, Visible 4, Layer 5 */
JNIEXPORT jshort JNICALL Java_quicktime_util_RawEncodedImage_GetSpriteProperty(JNIEnv *env, jclass c, jint sprite, jint property, jintArray value) {
    Sprite *s = qt_object(sprite, SPRITE_TAG);
    if (!s || property < 2 || property > 5) return paramErr;
    jint v = property == 2 ? s->description : property == 3 ? s->imageData : property == 4 ? s->visible : s->layer;
    (*env)->SetIntArrayRegion(env, value, 0, 1, &v);
    return noErr;
}
