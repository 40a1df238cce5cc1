/*
 * Stand-in for the CCHARDetect marker recognition engine, which no package serves.
 * A handle is a slot number (1..SLOTS) for a width x height luminance square. A marker is
 * recognised where the central 8x8 block of the square holds one flat non-zero value; that value
 * (1 to 255) is the marker's id, and anything else gives 0, no marker.
 */
#include <jni.h>

#define SLOTS 16
#define BLOCK 8

static struct { int used, width, height; } slots[SLOTS];

JNIEXPORT jint JNICALL Java_com_ralnozo_android_DDML_CCHJniMgr_JCCHARDOpen(JNIEnv *env, jclass cls,
		jint width, jint height, jint model, jint nFo)
{
	int i;
	if (width < BLOCK || height < BLOCK) return 0;
	for (i = 0; i < SLOTS; i++) {
		if (!slots[i].used) {
			slots[i].used = 1;
			slots[i].width = width;
			slots[i].height = height;
			return i + 1;
		}
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_ralnozo_android_DDML_CCHJniMgr_JCCHARDClose(JNIEnv *env, jclass cls, jlong handle)
{
	if (handle > 0 && handle <= SLOTS) slots[handle - 1].used = 0;
}

JNIEXPORT jint JNICALL Java_com_ralnozo_android_DDML_CCHJniMgr_JCCHARDCalc(JNIEnv *env, jclass cls,
		jlong handle, jbyteArray data)
{
	int x, y, w, h, id = 0;
	jbyte *buf, *p;
	if (handle <= 0 || handle > SLOTS || !slots[handle - 1].used || data == NULL) return 0;
	w = slots[handle - 1].width;
	h = slots[handle - 1].height;
	if ((*env)->GetArrayLength(env, data) < w * h) return 0;
	buf = (*env)->GetByteArrayElements(env, data, NULL);
	p = buf + (h - BLOCK) / 2 * w + (w - BLOCK) / 2;
	id = (unsigned char)p[0];
	for (y = 0; y < BLOCK && id; y++)
		for (x = 0; x < BLOCK; x++)
			if ((unsigned char)p[y * w + x] != id) { id = 0; break; }
	(*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
	return id;
}
