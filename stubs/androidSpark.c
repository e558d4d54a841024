/* Stands in for the particle renderer library androidSpark (a renderer is not rebuilt): it keeps no effects and draws nothing. */
#include <jni.h>

#define FN(name) Java_com_elravo_mmandroid_particles_ParticleManager_JNIParticleWrapper##name

static jlong next_effect = 1;

JNIEXPORT void JNICALL FN(StopAllEffects)(JNIEnv *env, jclass cls) { (void) env; (void) cls; }
JNIEXPORT void JNICALL FN(Remove)(JNIEnv *env, jclass cls) { (void) env; (void) cls; }
/* 1 is the manager's working state */
JNIEXPORT jint JNICALL FN(Init)(JNIEnv *env, jclass cls) { (void) env; (void) cls; return 1; }
JNIEXPORT void JNICALL FN(DrawFrame)(JNIEnv *env, jclass cls, jfloat dt) { (void) env; (void) cls; (void) dt; }
JNIEXPORT void JNICALL FN(AddTexture)(JNIEnv *env, jclass cls, jint w, jint h, jbyteArray data) { (void) env; (void) cls; (void) w; (void) h; (void) data; }
JNIEXPORT void JNICALL FN(CreateBlastEffect)(JNIEnv *env, jclass cls, jfloat x, jfloat y) { (void) env; (void) cls; (void) x; (void) y; }
JNIEXPORT void JNICALL FN(CreateRotatorEffect)(JNIEnv *env, jclass cls, jfloat x, jfloat y) { (void) env; (void) cls; (void) x; (void) y; }
JNIEXPORT jlong JNICALL FN(CreateCompasEffect)(JNIEnv *env, jclass cls, jfloat x, jfloat y) { (void) env; (void) cls; (void) x; (void) y; return next_effect++; }
JNIEXPORT jlong JNICALL FN(SetCompassEffectPosition)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jlong effect) { (void) env; (void) cls; (void) x; (void) y; return effect; }
JNIEXPORT jlong JNICALL FN(RemoveCompassEffect)(JNIEnv *env, jclass cls, jlong effect) { (void) env; (void) cls; (void) effect; return 0; }
JNIEXPORT void JNICALL FN(StopCompassEffect)(JNIEnv *env, jclass cls, jlong effect) { (void) env; (void) cls; (void) effect; }
