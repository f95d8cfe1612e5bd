/*
 * Stand-in for libmci, the native streaming library of the player (com.nortetec.play).
 * The real library connects to a cloud device, streams its audio/video and sends input back.
 * This one does no networking and decodes nothing. It only gives the JNI methods of
 * SWDataSource, SWPlayerSoftImpl, SWViewDisplay, SWRuntime and SWLog plain behaviour:
 * - start reports "connected" (200) from a short-lived session thread; stop reports nothing.
 * - input, audio/video and sensor sends are accepted and dropped (return 0).
 * - a transparent message sent while started is answered as the device would: event 231,
 *   type 2, with the same data and service name.
 * - pops wait out their timeout and return 0 (no frame); frame counts are 0.
 * - the video level set last is returned; ids count up from 1; logs go to stderr.
 */
#define _POSIX_C_SOURCE 200809L /* nanosleep */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

#define PLAY_ONCONNECTED 200
#define PLAY_ONTRANSPARENTMSG_REQ 231

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_last_id;
static int g_log_level;

/* One SWDataSource: a session that events are posted for. */
struct source {
	pthread_mutex_t lock;
	jclass cls;            /* SWDataSource */
	jmethodID post;        /* SWDataSource.postEventFromNative */
	jobject ref;           /* weak ref to the SWDataSource */
	int type;
	int id;
	int video_level;
	int started;
	int has_thread;
	pthread_t thread;
};

/* One SWPlayerSoftImpl: drives the data source it is given. */
struct player {
	int id;
	struct source *src;
	struct display *disp;
};

/* One SWViewDisplay. */
struct display {
	pthread_mutex_t lock;
	int width;
	int height;
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	g_vm = vm;
	return JNI_VERSION_1_6;
}

static int next_id(void)
{
	int id;
	pthread_mutex_lock(&g_lock);
	id = ++g_last_id;
	pthread_mutex_unlock(&g_lock);
	return id;
}

static void *get_context(JNIEnv *env, jobject thiz)
{
	jclass c = (*env)->GetObjectClass(env, thiz);
	jfieldID f = (*env)->GetFieldID(env, c, "mNativeContext", "J");
	(*env)->DeleteLocalRef(env, c);
	return (void *)(intptr_t)(*env)->GetLongField(env, thiz, f);
}

static void set_context(JNIEnv *env, jobject thiz, void *ctx)
{
	jclass c = (*env)->GetObjectClass(env, thiz);
	jfieldID f = (*env)->GetFieldID(env, c, "mNativeContext", "J");
	(*env)->DeleteLocalRef(env, c);
	(*env)->SetLongField(env, thiz, f, (jlong)(intptr_t)ctx);
}

/* Calls SWDataSource.postEventFromNative(ref, what, arg1, arg2, exceptionId, errorMsg). */
static void post_event(JNIEnv *env, struct source *s, int what, int arg1, int arg2,
		jstring exceptionId, jstring errorMsg)
{
	jobject ref = (*env)->NewLocalRef(env, s->ref); /* null once collected: Java drops it */
	(*env)->CallStaticVoidMethod(env, s->cls, s->post, ref, what, arg1, arg2, exceptionId, errorMsg);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	if (ref != NULL)
		(*env)->DeleteLocalRef(env, ref);
}

/* The session thread: "connects" and reports it, unless stopped first. */
static void *session_thread(void *arg)
{
	struct source *s = arg;
	JNIEnv *env;
	int started;

	if ((*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	pthread_mutex_lock(&s->lock);
	started = s->started;
	pthread_mutex_unlock(&s->lock);
	if (started)
		post_event(env, s, PLAY_ONCONNECTED, 0, 0, NULL, NULL);
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

static int source_start(struct source *s)
{
	int ret = 0;
	pthread_mutex_lock(&s->lock);
	if (!s->started) {
		s->started = 1;
		if (pthread_create(&s->thread, NULL, session_thread, s) == 0) {
			s->has_thread = 1;
		} else {
			s->started = 0;
			ret = -1;
		}
	}
	pthread_mutex_unlock(&s->lock);
	return ret;
}

/* Waits for the session thread, so nothing is posted after stop returns. */
static void source_stop(struct source *s)
{
	int has_thread;
	pthread_t thread;

	pthread_mutex_lock(&s->lock);
	s->started = 0;
	has_thread = s->has_thread;
	thread = s->thread;
	s->has_thread = 0;
	pthread_mutex_unlock(&s->lock);
	if (has_thread)
		pthread_join(thread, NULL);
}

static int source_started(struct source *s)
{
	int started;
	pthread_mutex_lock(&s->lock);
	started = s->started;
	pthread_mutex_unlock(&s->lock);
	return started;
}

/* No frame ever arrives: wait out the timeout. */
static jint pop_frame(jint timeout)
{
	struct timespec ts;
	if (timeout > 0) {
		ts.tv_sec = timeout / 1000;
		ts.tv_nsec = (long)(timeout % 1000) * 1000000L;
		nanosleep(&ts, NULL);
	}
	return 0;
}

/* ---- SWDataSource ---- */

#define DS(name) Java_com_nortetec_play_SWDataSource_##name

JNIEXPORT void JNICALL DS(native_1setup)(JNIEnv *env, jobject thiz, jint type)
{
	struct source *s = calloc(1, sizeof(*s));
	jclass cls = (*env)->FindClass(env, "com/nortetec/play/SWDataSource");

	pthread_mutex_init(&s->lock, NULL);
	s->cls = (*env)->NewGlobalRef(env, cls);
	s->post = (*env)->GetStaticMethodID(env, cls, "postEventFromNative",
			"(Ljava/lang/Object;IIILjava/lang/String;Ljava/lang/String;)V");
	s->ref = (*env)->NewWeakGlobalRef(env, thiz);
	s->type = type;
	(*env)->DeleteLocalRef(env, cls);
	set_context(env, thiz, s);
}

JNIEXPORT void JNICALL DS(native_1release)(JNIEnv *env, jobject thiz)
{
	struct source *s = get_context(env, thiz);
	if (s == NULL)
		return;
	source_stop(s);
	set_context(env, thiz, NULL);
	(*env)->DeleteWeakGlobalRef(env, s->ref);
	(*env)->DeleteGlobalRef(env, s->cls);
	pthread_mutex_destroy(&s->lock);
	free(s);
}

JNIEXPORT void JNICALL DS(native_1setId)(JNIEnv *env, jobject thiz, jint id)
{
	struct source *s = get_context(env, thiz);
	s->id = id;
}

JNIEXPORT jint JNICALL DS(native_1setLoginParams)(JNIEnv *env, jobject thiz, jstring ip, jint port,
		jint userId, jstring sessionId, jstring padCode, jint extra)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1setPlayParams)(JNIEnv *env, jobject thiz, jstring token,
		jint encodeType, jint width, jint height, jint maxFps, jint minFps, jint bitrate, jint gop,
		jint resolutionLevel, jint videoQuality, jint settingType, jint businessType, jint extra)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1setVideoLevels)(JNIEnv *env, jobject thiz, jbyteArray levels, jint count)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1setVideoLevel)(JNIEnv *env, jobject thiz, jint level)
{
	struct source *s = get_context(env, thiz);
	s->video_level = level;
	return 0;
}

JNIEXPORT jint JNICALL DS(nativeSetVideoLevel2)(JNIEnv *env, jobject thiz, jint level, jint width,
		jint height, jint maxFps, jint minFps, jint bitrate)
{
	struct source *s = get_context(env, thiz);
	s->video_level = level;
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1getVideoLevel)(JNIEnv *env, jobject thiz)
{
	struct source *s = get_context(env, thiz);
	return s->video_level;
}

JNIEXPORT void JNICALL DS(native_1setFixedResolution)(JNIEnv *env, jobject thiz, jboolean fixed)
{
}

JNIEXPORT void JNICALL DS(native_1setExtraData)(JNIEnv *env, jobject thiz, jint type, jstring data)
{
}

JNIEXPORT void JNICALL DS(native_1setReconnectable)(JNIEnv *env, jobject thiz, jboolean reconnectable)
{
}

JNIEXPORT void JNICALL DS(native_1setBusinessType)(JNIEnv *env, jobject thiz, jint type)
{
}

JNIEXPORT void JNICALL DS(native_1setAutoControlVideoQuality)(JNIEnv *env, jobject thiz, jint quality)
{
}

JNIEXPORT jint JNICALL DS(native_1start)(JNIEnv *env, jobject thiz)
{
	return source_start(get_context(env, thiz));
}

JNIEXPORT void JNICALL DS(native_1stop)(JNIEnv *env, jobject thiz)
{
	source_stop(get_context(env, thiz));
}

JNIEXPORT jint JNICALL DS(native_1sendControlGrant)(JNIEnv *env, jobject thiz, jboolean needControl)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1copyToRemote)(JNIEnv *env, jobject thiz, jbyteArray data)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1screenSharing)(JNIEnv *env, jobject thiz, jint sharing)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1currentControlMode)(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1sendAudio)(JNIEnv *env, jobject thiz, jint type, jbyteArray data)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1sendVideo)(JNIEnv *env, jobject thiz, jint type, jbyteArray data)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1sendKeyEvent)(JNIEnv *env, jobject thiz, jint action, jint code)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1sendTouchEvent)(JNIEnv *env, jobject thiz, jint action, jint count,
		jintArray x, jintArray y, jfloatArray pressure)
{
	return 0;
}

JNIEXPORT void JNICALL DS(native_1collectDecodeTime)(JNIEnv *env, jobject thiz, jint time)
{
}

JNIEXPORT jint JNICALL DS(native_1sendInputLocation)(JNIEnv *env, jobject thiz, jfloat f1, jfloat f2,
		jfloat f3, jfloat f4, jfloat f5, jfloat f6, jfloat f7, jfloat f8, jstring str)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1sendInputAccelerometer)(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jfloat z)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1sendInputAltimeter)(JNIEnv *env, jobject thiz, jfloat f1, jfloat f2)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1sendInputGyro)(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jfloat z)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1sendInputMagnetometer)(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jfloat z)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1sendInputGravity)(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jfloat z)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1sendInputEmpty)(JNIEnv *env, jobject thiz, jbyteArray data)
{
	return 0;
}

/* The device answers a message with event 231: arg1 is the type (2), obj the data, "msg" the service. */
JNIEXPORT jint JNICALL DS(native_1sendTransparentMsgReq)(JNIEnv *env, jobject thiz, jint type,
		jstring data, jstring service)
{
	struct source *s = get_context(env, thiz);
	if (!source_started(s))
		return -1;
	post_event(env, s, PLAY_ONTRANSPARENTMSG_REQ, 2, 0, data, service);
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1sendTransparentMsgRes)(JNIEnv *env, jobject thiz, jint type,
		jint result, jstring message)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1popAudioFrame)(JNIEnv *env, jobject thiz, jobject buffer, jint timeout)
{
	return pop_frame(timeout);
}

JNIEXPORT jint JNICALL DS(native_1getAudioFrameCount)(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1popVideoFrame)(JNIEnv *env, jobject thiz, jobject buffer, jint timeout)
{
	return pop_frame(timeout);
}

JNIEXPORT jint JNICALL DS(native_1getVideoFrameCount)(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(native_1sendInputGameController)(JNIEnv *env, jobject thiz, jint controllerId,
		jint keyCode, jint action, jint stickId, jint buttons, jint leftTrigger, jint rightTrigger,
		jint leftStickX, jint leftStickY)
{
	return 0;
}

JNIEXPORT void JNICALL DS(native_1saveVideo)(JNIEnv *env, jobject thiz, jstring path)
{
}

JNIEXPORT void JNICALL DS(native_1saveAudio)(JNIEnv *env, jobject thiz, jstring path)
{
}

JNIEXPORT void JNICALL DS(native_1saveAV)(JNIEnv *env, jobject thiz, jstring path)
{
}

JNIEXPORT jint JNICALL DS(native_1AVTransReq)(JNIEnv *env, jobject thiz, jint direction)
{
	return 0;
}

JNIEXPORT jint JNICALL DS(nativeSendInputString)(JNIEnv *env, jobject thiz, jbyteArray input)
{
	return 0;
}

JNIEXPORT void JNICALL DS(nativeCollectVideoRenderer)(JNIEnv *env, jobject thiz)
{
}

/* ---- SWPlayerSoftImpl ---- */

#define SP(name) Java_com_nortetec_play_SWPlayerSoftImpl_##name

JNIEXPORT void JNICALL SP(native_1setup)(JNIEnv *env, jobject thiz)
{
	struct player *p = calloc(1, sizeof(*p));
	p->id = next_id();
	set_context(env, thiz, p);
}

JNIEXPORT void JNICALL SP(native_1release)(JNIEnv *env, jobject thiz)
{
	struct player *p = get_context(env, thiz);
	if (p == NULL)
		return;
	set_context(env, thiz, NULL);
	free(p);
}

JNIEXPORT jint JNICALL SP(native_1getId)(JNIEnv *env, jobject thiz)
{
	struct player *p = get_context(env, thiz);
	return p->id;
}

/* Playing means running the data source's session. */
JNIEXPORT jint JNICALL SP(native_1start)(JNIEnv *env, jobject thiz)
{
	struct player *p = get_context(env, thiz);
	if (p->src == NULL)
		return -1;
	return source_start(p->src);
}

JNIEXPORT void JNICALL SP(native_1stop)(JNIEnv *env, jobject thiz)
{
	struct player *p = get_context(env, thiz);
	if (p->src != NULL)
		source_stop(p->src);
}

JNIEXPORT void JNICALL SP(native_1pause)(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL SP(native_1resume)(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL SP(native_1setDatasource)(JNIEnv *env, jobject thiz, jlong source)
{
	struct player *p = get_context(env, thiz);
	p->src = (struct source *)(intptr_t)source;
}

JNIEXPORT void JNICALL SP(native_1setDisplay)(JNIEnv *env, jobject thiz, jlong display)
{
	struct player *p = get_context(env, thiz);
	p->disp = (struct display *)(intptr_t)display;
}

/* ---- SWViewDisplay ---- */

#define VD(name) Java_com_nortetec_play_SWViewDisplay_##name

JNIEXPORT void JNICALL VD(nativeSetup)(JNIEnv *env, jobject thiz)
{
	struct display *d = calloc(1, sizeof(*d));
	pthread_mutex_init(&d->lock, NULL);
	d->width = 720;
	d->height = 1280;
	set_context(env, thiz, d);
}

JNIEXPORT void JNICALL VD(nativeRelease)(JNIEnv *env, jobject thiz)
{
	struct display *d = get_context(env, thiz);
	if (d == NULL)
		return;
	set_context(env, thiz, NULL);
	pthread_mutex_destroy(&d->lock);
	free(d);
}

JNIEXPORT void JNICALL VD(nativeResetVideoSize)(JNIEnv *env, jobject thiz, jint width, jint height)
{
	struct display *d = get_context(env, thiz);
	d->width = width;
	d->height = height;
}

/* Guards the bitmap a decoder would write into while it is uploaded. */
JNIEXPORT jint JNICALL VD(nativeLockRenderer)(JNIEnv *env, jobject thiz)
{
	struct display *d = get_context(env, thiz);
	if (d == NULL)
		return -1;
	pthread_mutex_lock(&d->lock);
	return 0;
}

JNIEXPORT void JNICALL VD(nativeUnlockRenderer)(JNIEnv *env, jobject thiz)
{
	struct display *d = get_context(env, thiz);
	if (d != NULL)
		pthread_mutex_unlock(&d->lock);
}

/* ---- SWRuntime ---- */

JNIEXPORT jstring JNICALL Java_com_nortetec_play_SWRuntime_native_1version(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "3.0.15-stub");
}

/* Logs below logLv are dropped. There is no log file: logDir is not used. */
JNIEXPORT void JNICALL Java_com_nortetec_play_SWRuntime_native_1init(JNIEnv *env, jclass cls,
		jint logLv, jstring logDir)
{
	g_log_level = logLv;
}

JNIEXPORT jint JNICALL Java_com_nortetec_play_SWRuntime_native_1genId(JNIEnv *env, jclass cls)
{
	return next_id();
}

/* ---- SWLog ---- */

JNIEXPORT void JNICALL Java_com_nortetec_play_SWLog_native_1write(JNIEnv *env, jclass cls,
		jint priority, jstring tag, jstring message)
{
	const char *t, *m;
	if (priority < g_log_level)
		return;
	t = tag != NULL ? (*env)->GetStringUTFChars(env, tag, NULL) : NULL;
	m = message != NULL ? (*env)->GetStringUTFChars(env, message, NULL) : NULL;
	fprintf(stderr, "%d %s: %s\n", priority, t != NULL ? t : "null", m != NULL ? m : "null");
	if (t != NULL)
		(*env)->ReleaseStringUTFChars(env, tag, t);
	if (m != NULL)
		(*env)->ReleaseStringUTFChars(env, message, m);
}
