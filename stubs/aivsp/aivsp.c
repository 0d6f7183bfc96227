/*
 * stubs/aivsp/aivsp.c: a plain stand-in for libaivsp, the library's native core (filters, x264 and
 * FAAC encoders, RTMP push, QoS), which is not part of this repository and is not rebuilt here.
 *
 * It encodes nothing, converts no pixels and opens no connection. It keeps the source graph that
 * the Java side builds, the settings handed to it and counts of the frames and bytes that pass
 * through, and it drives the Java VMCSource of a hardware encoder node on a thread of its own.
 * The pom builds it with gcc into target/native/libaivsp.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define J(type, cls, name) JNIEXPORT type JNICALL Java_com_ss_aivsp_##cls##_##name

enum { CLOSED, OPENED, STARTED };
enum { CAMERA = 1, X264 = 2, VFILTER = 3, VMC = 101, MIC = 202, FAAC = 203, RTMP = 401, LIVER = 601 };
enum { LIVER_VIDEO_BITRATE = 4, LIVER_AUDIO_BITRATE = 5, LIVER_RESOLUTION = 6, LIVER_VIDEO_RATE = 7 };
#define KEYS 20
#define LINKS 8
#define GRAPH 32
#define QUEUE 4
#define EOF_BUFFER 800
#define OPEN_URL_FAIL 2

typedef struct frame {
	struct frame *next;
	long long number;
	int len;
	jbyte data[];
} frame;

typedef struct node {
	int type, state;
	int value[KEYS];
	char has[KEYS];
	int *array[KEYS];
	char *url;                    /* the String value, key 12 */
	jbyte *bytes;                 /* a filter's byte[] value */
	int rate_num, rate_den, auto_manage;
	struct node *in[LINKS], *out[LINKS], *filter[LINKS];
	int nin, nout, nfilters;
	struct node *output;          /* a liver's RTMP writer source */
	struct node *writer[2];       /* an RTMP source's writers: 0 audio, 1 video */
	long long in_frames, in_bytes, out_frames, out_bytes, drops, fill_sum, gleans;
	int wraper_status, qos_state;
	jlong qos_buffer;
	jobject aivsper;              /* global reference given to _register */
	frame *head, *tail;           /* a hardware encoder's bounded queue */
	int queued;
	long long number;
	jobject vmc;                  /* the Java VMCSource it drives */
	pthread_t thread;
	struct node *qprev, *qnext;   /* the QoS chain */
	unsigned mark;
} node;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t arrived = PTHREAD_COND_INITIALIZER;
static JavaVM *jvm;
static unsigned walk_mark;
static int log_status = 0x70;
static jclass glean_class, qnode_class, vmc_class;
static jfieldID glean_handle, qnode_handle, buf_buffer, buf_length, buf_type, buf_time, buf_handle;
static jmethodID glean_init, qnode_init, vmc_init, vmc_open, vmc_start, vmc_stop, vmc_close,
		vmc_process, vmc_support_vb, vmc_change_bitrate;

static node *N(jlong handle) { return (node *)(intptr_t)handle; }
static jlong H(void *pointer) { return (jlong)(intptr_t)pointer; }

static jclass global_class(JNIEnv *env, const char *name) {
	jclass local = (*env)->FindClass(env, name);
	jclass global = local ? (*env)->NewGlobalRef(env, local) : NULL;
	if (local) (*env)->DeleteLocalRef(env, local);
	return global;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	jclass buffer;
	jvm = vm;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	glean_class = global_class(env, "com/ss/aivsp/QosGlean");
	qnode_class = global_class(env, "com/ss/aivsp/QosNode");
	vmc_class = global_class(env, "com/ss/aivsp/VMCSource");
	buffer = (*env)->FindClass(env, "com/ss/aivsp/AVBuffer");
	if (!glean_class || !qnode_class || !vmc_class || !buffer) return JNI_ERR;
	glean_handle = (*env)->GetFieldID(env, glean_class, "mHandle", "J");
	glean_init = (*env)->GetMethodID(env, glean_class, "<init>", "()V");
	qnode_handle = (*env)->GetFieldID(env, qnode_class, "mHandle", "J");
	qnode_init = (*env)->GetMethodID(env, qnode_class, "<init>", "()V");
	buf_buffer = (*env)->GetFieldID(env, buffer, "mBuffer", "[B");
	buf_length = (*env)->GetFieldID(env, buffer, "mLength", "I");
	buf_type = (*env)->GetFieldID(env, buffer, "mType", "I");
	buf_time = (*env)->GetFieldID(env, buffer, "mTimeStamp", "J");
	buf_handle = (*env)->GetFieldID(env, buffer, "mHandle", "J");
	vmc_init = (*env)->GetMethodID(env, vmc_class, "<init>", "()V");
	vmc_open = (*env)->GetMethodID(env, vmc_class, "open", "(J)I");
	vmc_start = (*env)->GetMethodID(env, vmc_class, "start", "()I");
	vmc_stop = (*env)->GetMethodID(env, vmc_class, "stop", "()V");
	vmc_close = (*env)->GetMethodID(env, vmc_class, "close", "()V");
	vmc_process = (*env)->GetMethodID(env, vmc_class, "process", "()I");
	vmc_support_vb = (*env)->GetMethodID(env, vmc_class, "isSupportVB", "()I");
	vmc_change_bitrate = (*env)->GetMethodID(env, vmc_class, "changeBitrate", "()I");
	(*env)->DeleteLocalRef(env, buffer);
	return JNI_VERSION_1_6;
}

/* ---- the graph ---- */

static node *new_node(int type) {
	node *n = calloc(1, sizeof *n);
	if (n) n->type = type;
	return n;
}

/* from feeds to */
static int link_nodes(node *from, node *to) {
	int rc = -1;
	if (!from || !to) return -1;
	pthread_mutex_lock(&lock);
	if (to->nin < LINKS && from->nout < LINKS) {
		to->in[to->nin++] = from;
		from->out[from->nout++] = to;
		rc = 0;
	}
	pthread_mutex_unlock(&lock);
	return rc;
}

static int walk(node *n, node **list, int count) {
	int i;
	if (!n || n->mark == walk_mark || count >= GRAPH) return count;
	n->mark = walk_mark;
	for (i = 0; i < n->nin; i++) count = walk(n->in[i], list, count);
	if (count < GRAPH) list[count++] = n;
	return count;
}

/* The liver's graph, sources first, then the liver and its writer source; call with the lock. */
static int graph(node *liver, node **list) {
	int count, i;
	walk_mark++;
	count = walk(liver, list, 0);
	if (liver->output && liver->output->mark != walk_mark && count < GRAPH) list[count++] = liver->output;
	for (i = 0; i < count; i++) {
		list[i]->qprev = i > 0 ? list[i - 1] : NULL;
		list[i]->qnext = i + 1 < count ? list[i + 1] : NULL;
	}
	return count;
}

static int deliver(node *n, const jbyte *data, int len, int video);

/* A started node hands a frame on downstream; call with the lock. */
static int pass_on(node *n, const jbyte *data, int len, int video) {
	int rc = 0, i;
	n->out_frames++;
	n->out_bytes += len;
	if (n->type == RTMP) {
		node *w = n->writer[video];
		if (w) {
			w->in_frames++;
			w->in_bytes += len;
		}
		return 0;
	}
	for (i = 0; i < n->nout; i++) rc |= deliver(n->out[i], data, len, video);
	if (n->output) rc |= deliver(n->output, data, len, video);
	return rc;
}

/* Returns 1 where a hardware encoder's queue is full; call with the lock. */
static int deliver(node *n, const jbyte *data, int len, int video) {
	frame *f = NULL;
	if (n->state != STARTED) {
		n->drops++;
		return 0;
	}
	if (n->type == VMC && (n->queued >= QUEUE || !(f = malloc(sizeof *f + len)))) {
		n->drops++;
		return 1;
	}
	n->in_frames++;
	n->in_bytes += len;
	if (!f) return pass_on(n, data, len, video);
	f->next = NULL;
	f->number = n->number++;
	f->len = len;
	memcpy(f->data, data, len);
	if (n->tail) n->tail->next = f;
	else n->head = f;
	n->tail = f;
	n->queued++;
	pthread_cond_broadcast(&arrived);
	return 0;
}

/* A frame from the camera or microphone, or one that a hardware encoder has encoded and hands on. */
static jint write_frame(JNIEnv *env, jlong handle, jbyteArray data, jint len, int video, int encoded) {
	jbyte *bytes;
	node *n = N(handle);
	int rc = 0;
	if (!n || !data) return -1;
	if (len > (*env)->GetArrayLength(env, data)) len = (*env)->GetArrayLength(env, data);
	if (len < 0) return -1;
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&lock);
	if (!encoded) rc = deliver(n, bytes, len, video);
	else if (n->state == STARTED) pass_on(n, bytes, len, video);
	else n->drops++;
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return rc;
}

/* ---- the hardware encoder: the core drives the Java VMCSource ---- */

static void *vmc_thread(void *arg) {
	node *n = arg;
	JNIEnv *env;
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK) return NULL;
	(*env)->CallIntMethod(env, n->vmc, vmc_process);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static void start_vmc(JNIEnv *env, node *n) {
	jobject source = (*env)->NewObject(env, vmc_class, vmc_init);
	if (!source) return;
	n->vmc = (*env)->NewGlobalRef(env, source);
	(*env)->DeleteLocalRef(env, source);
	if ((*env)->CallIntMethod(env, n->vmc, vmc_open, H(n)) == 0 && !(*env)->ExceptionCheck(env)
			&& (*env)->CallIntMethod(env, n->vmc, vmc_start) == 0 && !(*env)->ExceptionCheck(env)
			&& pthread_create(&n->thread, NULL, vmc_thread, n) == 0) {
		return;
	}
	(*env)->ExceptionClear(env);
	(*env)->DeleteGlobalRef(env, n->vmc);
	n->vmc = NULL;
}

static void stop_vmc(JNIEnv *env, node *n) {
	(*env)->CallVoidMethod(env, n->vmc, vmc_stop);
	(*env)->ExceptionClear(env);
	(*env)->CallVoidMethod(env, n->vmc, vmc_close);
	(*env)->ExceptionClear(env);
	pthread_join(n->thread, NULL);
	(*env)->DeleteGlobalRef(env, n->vmc);
	n->vmc = NULL;
}

static int has_host(const char *url) {
	const char *p = url ? strstr(url, "://") : NULL;
	return p && p[3] && p[3] != '/' && p[3] != ':';
}

static void start_liver(JNIEnv *env, node *liver) {
	node *list[GRAPH];
	int count, i, bad_url;
	pthread_mutex_lock(&lock);
	count = graph(liver, list);
	for (i = 0; i < count; i++) {
		list[i]->state = STARTED;
		if (list[i]->type == VMC) list[i]->number = 0;
	}
	bad_url = liver->output && !has_host(liver->output->url);
	pthread_mutex_unlock(&lock);
	for (i = 0; i < count; i++) {
		if (list[i]->type == VMC && !list[i]->vmc) start_vmc(env, list[i]);
	}
	if (bad_url && liver->aivsper) {
		jclass cls = (*env)->GetObjectClass(env, liver->aivsper);
		jmethodID on_error = (*env)->GetMethodID(env, cls, "onError", "(II)V");
		(*env)->CallVoidMethod(env, liver->aivsper, on_error, OPEN_URL_FAIL, 0);
	}
}

static void stop_liver(JNIEnv *env, node *liver) {
	node *list[GRAPH];
	int count, i;
	pthread_mutex_lock(&lock);
	count = graph(liver, list);
	for (i = 0; i < count; i++) {
		node *n = list[i];
		if (n->state == STARTED) n->state = OPENED;
		while (n->head) {
			frame *f = n->head;
			n->head = f->next;
			free(f);
		}
		n->tail = NULL;
		n->queued = 0;
	}
	pthread_cond_broadcast(&arrived);
	pthread_mutex_unlock(&lock);
	for (i = 0; i < count; i++) {
		if (list[i]->vmc) stop_vmc(env, list[i]);
	}
}

/* ---- AVSource ---- */

static void set_state(node *n, int from, int to) {
	pthread_mutex_lock(&lock);
	if (from < 0 || n->state == from) n->state = to;
	pthread_mutex_unlock(&lock);
}

J(jint, AVSource, _1open)(JNIEnv *env, jobject thiz, jlong handle) {
	if (!handle) return -1;
	set_state(N(handle), -1, OPENED);
	return 0;
}

J(jint, AVSource, _1start)(JNIEnv *env, jobject thiz, jlong handle) {
	if (!handle) return -1;
	if (N(handle)->type == LIVER) start_liver(env, N(handle));
	else set_state(N(handle), -1, STARTED);
	return 0;
}

J(void, AVSource, _1stop)(JNIEnv *env, jobject thiz, jlong handle) {
	if (!handle) return;
	if (N(handle)->type == LIVER) stop_liver(env, N(handle));
	else set_state(N(handle), STARTED, OPENED);
}

J(void, AVSource, _1close)(JNIEnv *env, jobject thiz, jlong handle) {
	if (!handle) return;
	if (N(handle)->type == LIVER && N(handle)->state == STARTED) stop_liver(env, N(handle));
	set_state(N(handle), -1, CLOSED);
}

/* source feeds player; an RTMP source that writes (key 14 is 1) is the liver's output instead */
J(jint, AVSource, _1addSource)(JNIEnv *env, jobject thiz, jlong player, jlong source) {
	node *p = N(player), *s = N(source);
	if (p && s && p->type == LIVER && s->type == RTMP && s->has[14] && s->value[14] == 1) {
		p->output = s;
		return 0;
	}
	return link_nodes(s, p);
}

/* ---- the sources' own calls ---- */

J(jlong, AVLiver, _1createSafe)(JNIEnv *env, jclass cls) { return H(new_node(LIVER)); }
J(jlong, AVLiver, _1getGeneral)(JNIEnv *env, jclass cls, jlong handle) { return handle; }
J(jlong, CameraSource, _1createSafe)(JNIEnv *env, jclass cls) { return H(new_node(CAMERA)); }
J(jlong, CameraSource, _1getGeneral)(JNIEnv *env, jclass cls, jlong handle) { return handle; }
J(jlong, MICSource, _1createSafe)(JNIEnv *env, jclass cls) { return H(new_node(MIC)); }
J(jlong, MICSource, _1getGeneral)(JNIEnv *env, jclass cls, jlong handle) { return handle; }
J(jlong, VFiltersSource, _1createSafe)(JNIEnv *env, jclass cls) { return H(new_node(VFILTER)); }
J(jlong, VFiltersSource, _1getGeneral)(JNIEnv *env, jclass cls, jlong handle) { return handle; }

J(jint, CameraSource, _1writeBuffer)(JNIEnv *env, jclass cls, jlong handle, jbyteArray data, jint len,
		jlong fc, jint width, jint height, jint rotation) {
	return write_frame(env, handle, data, len, 1, 0);
}

J(jint, MICSource, _1writeBuffer)(JNIEnv *env, jobject thiz, jlong handle, jbyteArray data, jint len, jlong fc) {
	return write_frame(env, handle, data, len, 0, 0);
}

static int set_key(jlong handle, jint key, jint value) {
	if (!handle || key < 0 || key >= KEYS) return -1;
	N(handle)->value[key] = value;
	N(handle)->has[key] = 1;
	return 0;
}

static int get_key(jlong handle, jint key, jint default_value) {
	if (!handle || key < 0 || key >= KEYS || !N(handle)->has[key]) return default_value;
	return N(handle)->value[key];
}

J(jint, AVLiver, _1setValue)(JNIEnv *env, jclass cls, jlong handle, jint key, jint value) {
	return set_key(handle, key, value);
}

J(void, AVLiver, _1setVideoResolution)(JNIEnv *env, jclass cls, jlong handle, jint resolution) {
	set_key(handle, LIVER_RESOLUTION, resolution);
}

J(void, AVLiver, _1setVideoRate)(JNIEnv *env, jclass cls, jlong handle, jint fps) {
	set_key(handle, LIVER_VIDEO_RATE, fps);
}

/* type 0 video, 1 audio; a video bitrate on a started liver reaches its hardware encoders */
J(void, AVLiver, _1setBitrate)(JNIEnv *env, jclass cls, jlong handle, jint type, jint bitrate) {
	node *list[GRAPH];
	int count, i;
	if (!handle || set_key(handle, type == 0 ? LIVER_VIDEO_BITRATE : LIVER_AUDIO_BITRATE, bitrate) != 0) return;
	if (type != 0 || N(handle)->state != STARTED) return;
	pthread_mutex_lock(&lock);
	count = graph(N(handle), list);
	for (i = 0; i < count; i++) {
		if (list[i]->type == VMC) set_key(H(list[i]), 15, bitrate);
	}
	pthread_mutex_unlock(&lock);
	for (i = 0; i < count; i++) {
		jobject vmc = list[i]->vmc;
		if (vmc && (*env)->CallIntMethod(env, vmc, vmc_support_vb) == 1 && !(*env)->ExceptionCheck(env)) {
			(*env)->CallIntMethod(env, vmc, vmc_change_bitrate);
		}
	}
}

/* ---- AIVSPer and QoS ---- */

J(void, AIVSPer, _1register)(JNIEnv *env, jobject thiz, jlong handle) {
	if (!handle) return;
	if (N(handle)->aivsper) (*env)->DeleteGlobalRef(env, N(handle)->aivsper);
	N(handle)->aivsper = (*env)->NewGlobalRef(env, thiz);
}

J(void, AIVSPer, _1sendWraperStatue)(JNIEnv *env, jobject thiz, jlong handle, jint status) {
	if (handle) N(handle)->wraper_status = status;
}

J(jobject, AIVSPer, _1getQosGlean)(JNIEnv *env, jclass cls, jlong handle, jint type) {
	jobject glean;
	if (!handle) return NULL;
	glean = (*env)->NewObject(env, glean_class, glean_init);
	if (glean) (*env)->SetLongField(env, glean, glean_handle, handle);
	return glean;
}

static jobject qos_node(JNIEnv *env, node *n) {
	jobject object;
	if (!n) return NULL;
	object = (*env)->NewObject(env, qnode_class, qnode_init);
	if (object) (*env)->SetLongField(env, object, qnode_handle, H(n));
	return object;
}

J(jobject, QosGlean, _1getQosNodes)(JNIEnv *env, jobject thiz, jlong handle) {
	node *list[GRAPH];
	int count;
	if (!handle) return NULL;
	pthread_mutex_lock(&lock);
	count = graph(N(handle), list);
	pthread_mutex_unlock(&lock);
	return qos_node(env, count ? list[0] : NULL);
}

/* samples each node's queue fill for its average */
J(void, QosGlean, _1glean)(JNIEnv *env, jobject thiz, jlong handle) {
	node *list[GRAPH];
	int count, i;
	if (!handle) return;
	pthread_mutex_lock(&lock);
	count = graph(N(handle), list);
	for (i = 0; i < count; i++) {
		list[i]->fill_sum += list[i]->queued;
		list[i]->gleans++;
	}
	pthread_mutex_unlock(&lock);
}

J(jobject, QosNode, _1getNext)(JNIEnv *env, jclass cls, jlong handle) {
	return handle ? qos_node(env, N(handle)->qnext) : NULL;
}

J(jobject, QosNode, _1getPrev)(JNIEnv *env, jclass cls, jlong handle) {
	return handle ? qos_node(env, N(handle)->qprev) : NULL;
}

J(jint, QosNode, _1getType)(JNIEnv *env, jclass cls, jlong handle) {
	return handle ? N(handle)->type : -1;
}

J(jint, QosNode, _1getStatus)(JNIEnv *env, jclass cls, jlong handle) {
	return handle ? N(handle)->state : -1;
}

J(jstring, QosNode, _1getName)(JNIEnv *env, jclass cls, jlong handle) {
	const char *name = "source";
	if (!handle) return NULL;
	switch (N(handle)->type) {
	case CAMERA: name = "camera"; break;
	case MIC: name = "mic"; break;
	case VFILTER: name = "vfilter"; break;
	case X264: name = "x264"; break;
	case FAAC: name = "faac"; break;
	case VMC: name = "vmc"; break;
	case LIVER: name = "liver"; break;
	case RTMP: name = "rtmp"; break;
	}
	return (*env)->NewStringUTF(env, name);
}

static long long qos_value(node *n, int key) {
	switch (key) {
	case 0: return n->type == VMC ? QUEUE - n->queued : 0;       /* free room */
	case 1: return n->queued;                                    /* fill */
	case 2:                                                      /* bitrate set on it */
		switch (n->type) {
		case LIVER: return n->value[LIVER_VIDEO_BITRATE];
		case X264: return n->value[8];
		case FAAC: return n->value[11];
		case VMC: return n->value[15];
		}
		return 0;
	case 3:                                                      /* frame rate set on it */
		if (n->type == LIVER) return n->value[LIVER_VIDEO_RATE];
		return n->rate_den ? n->rate_num / n->rate_den : n->rate_num;
	case 4: return n->in_frames;
	case 5: return n->out_frames;
	case 6: return n->drops;
	case 7: return n->in_frames ? n->in_bytes / n->in_frames : 0;
	case 8: return n->gleans ? n->fill_sum / n->gleans : 0;
	case 9: return n->state == STARTED ? 0 : 1;                  /* AVMedia.IsConnectioned */
	case 10: return n->out_bytes;
	}
	return -1;
}

J(jint, QosNode, _1getValue)(JNIEnv *env, jclass cls, jlong handle, jint key) {
	long long value;
	if (!handle) return -1;
	pthread_mutex_lock(&lock);
	value = qos_value(N(handle), key);
	pthread_mutex_unlock(&lock);
	return value > INT32_MAX ? INT32_MAX : (jint)value;
}

/* ---- AVSourceUtils ---- */

J(jlong, AVSourceUtils, createSource)(JNIEnv *env, jclass cls, jint type) { return H(new_node(type)); }

J(jint, AVSourceUtils, closeSource)(JNIEnv *env, jclass cls, jlong handle) {
	if (!handle) return -1;
	N(handle)->state = CLOSED;
	return 0;
}

/* prev feeds source */
J(jint, AVSourceUtils, addSource)(JNIEnv *env, jclass cls, jlong source, jlong prev) {
	return link_nodes(N(prev), N(source));
}

J(jint, AVSourceUtils, setValue__JILjava_lang_String_2)(JNIEnv *env, jclass cls, jlong handle, jint key, jstring value) {
	const char *chars;
	if (!handle || !value || key < 0 || key >= KEYS) return -1;
	chars = (*env)->GetStringUTFChars(env, value, NULL);
	free(N(handle)->url);
	N(handle)->url = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	N(handle)->has[key] = 1;
	return 0;
}

J(jint, AVSourceUtils, setValue__JII)(JNIEnv *env, jclass cls, jlong handle, jint key, jint value) {
	return set_key(handle, key, value);
}

J(jint, AVSourceUtils, setValue__JI_3I)(JNIEnv *env, jclass cls, jlong handle, jint key, jintArray value) {
	jsize len;
	int *copy;
	if (!handle || !value || key < 0 || key >= KEYS) return -1;
	len = (*env)->GetArrayLength(env, value);
	if (!(copy = malloc((len + 1) * sizeof *copy))) return -1;
	(*env)->GetIntArrayRegion(env, value, 0, len, copy);
	free(N(handle)->array[key]);
	N(handle)->array[key] = copy;
	return set_key(handle, key, len > 0 ? copy[0] : 0);
}

/* a Java String cannot be filled in place */
J(jint, AVSourceUtils, getValue)(JNIEnv *env, jclass cls, jlong handle, jint key, jstring value) {
	return -1;
}

J(jint, AVSourceUtils, setValueOfRate)(JNIEnv *env, jclass cls, jlong handle, jint key, jint num, jint den) {
	if (!handle) return -1;
	N(handle)->rate_num = num;
	N(handle)->rate_den = den;
	return 0;
}

J(jint, AVSourceUtils, getValueOfRate)(JNIEnv *env, jclass cls, jlong handle, jint key, jobject rational) {
	jclass r;
	if (!handle || !rational) return -1;
	r = (*env)->GetObjectClass(env, rational);
	(*env)->SetIntField(env, rational, (*env)->GetFieldID(env, r, "mNum", "I"), N(handle)->rate_num);
	(*env)->SetIntField(env, rational, (*env)->GetFieldID(env, r, "mDen", "I"), N(handle)->rate_den);
	return 0;
}

J(jint, AVSourceUtils, setAutoManage)(JNIEnv *env, jclass cls, jlong handle, jint auto_manage) {
	if (!handle) return -1;
	N(handle)->auto_manage = auto_manage;
	return 0;
}

/* ---- AVWriters ---- */

J(jlong, AVWriters, createWriter)(JNIEnv *env, jclass cls, jint type) { return H(new_node(type)); }

J(jint, AVWriters, addWriter)(JNIEnv *env, jclass cls, jint type, jlong source, jint index, jlong writer) {
	if (!source || !writer || index < 0 || index > 1) return -1;
	N(source)->writer[index] = N(writer);
	return 0;
}

/* ---- filters ---- */

J(jlong, AVFilterUtils, _1create)(JNIEnv *env, jclass cls, jint type) { return H(new_node(type)); }

/* the byte[] value is copied; its int value is its length */
J(jint, AVFilterUtils, _1setValue__JI_3B)(JNIEnv *env, jclass cls, jlong handle, jint key, jbyteArray value) {
	jsize len;
	if (!handle || !value || key < 0 || key >= KEYS) return -1;
	len = (*env)->GetArrayLength(env, value);
	free(N(handle)->bytes);
	if (!(N(handle)->bytes = malloc(len + 1))) return -1;
	(*env)->GetByteArrayRegion(env, value, 0, len, N(handle)->bytes);
	return set_key(handle, key, len);
}

J(jint, AVFilterUtils, _1setValue__JII)(JNIEnv *env, jclass cls, jlong handle, jint key, jint value) {
	return set_key(handle, key, value);
}

J(jint, AVFilterUtils, _1getValue)(JNIEnv *env, jclass cls, jlong handle, jint key, jint default_value) {
	return get_key(handle, key, default_value);
}

J(jint, VFiltersSource, _1addFilter)(JNIEnv *env, jclass cls, jlong handle, jlong filter) {
	node *n = N(handle);
	if (!n || !filter || n->nfilters >= LINKS) return -1;
	n->filter[n->nfilters++] = N(filter);
	return 0;
}

J(jlong, VFiltersSource, _1getFilter)(JNIEnv *env, jclass cls, jlong handle, jint type) {
	int i;
	if (!handle) return 0;
	for (i = 0; i < N(handle)->nfilters; i++) {
		if (N(handle)->filter[i]->type == type) return H(N(handle)->filter[i]);
	}
	return 0;
}

/* ---- VMCSource ---- */

/* waits for the next frame; a stopped node gives an end-of-stream buffer */
J(jint, VMCSource, _1readFillBuffer)(JNIEnv *env, jclass cls, jlong handle, jobject buffer) {
	node *n = N(handle);
	frame *f = NULL;
	jbyteArray array;
	jsize len;
	if (!n || !buffer) return -1;
	pthread_mutex_lock(&lock);
	while (n->state == STARTED && !n->head) pthread_cond_wait(&arrived, &lock);
	if (n->state == STARTED) {
		f = n->head;
		n->head = f->next;
		if (!n->head) n->tail = NULL;
		n->queued--;
	}
	pthread_mutex_unlock(&lock);
	if (!f) {
		(*env)->SetIntField(env, buffer, buf_type, EOF_BUFFER);
		(*env)->SetLongField(env, buffer, buf_handle, 0);
		(*env)->SetIntField(env, buffer, buf_length, 0);
		return 0;
	}
	array = (*env)->GetObjectField(env, buffer, buf_buffer);
	len = array ? (*env)->GetArrayLength(env, array) : 0;
	if (len > f->len) len = f->len;
	if (len > 0) (*env)->SetByteArrayRegion(env, array, 0, len, f->data);
	(*env)->SetIntField(env, buffer, buf_length, len);
	(*env)->SetIntField(env, buffer, buf_type, 0);
	(*env)->SetLongField(env, buffer, buf_time, f->number);
	(*env)->SetLongField(env, buffer, buf_handle, H(f));
	return 0;
}

J(jint, VMCSource, _1writeEmptyBuffer)(JNIEnv *env, jclass cls, jlong handle, jlong frame_handle) {
	free((frame *)(intptr_t)frame_handle);
	return 0;
}

/* the encoded bytes go on downstream */
J(jint, VMCSource, _1writeBuffer)(JNIEnv *env, jclass cls, jlong handle, jbyteArray bytes, jint len, jlong time) {
	return write_frame(env, handle, bytes, len, 1, 1);
}

static node *input_of(jlong handle) {
	return handle && N(handle)->nin ? N(handle)->in[0] : NULL;
}

J(jint, VMCSource, _1getWidth)(JNIEnv *env, jclass cls, jlong handle) {
	return input_of(handle) ? input_of(handle)->value[0] : 0;
}

J(jint, VMCSource, _1getHeight)(JNIEnv *env, jclass cls, jlong handle) {
	return input_of(handle) ? input_of(handle)->value[1] : 0;
}

J(jint, VMCSource, _1getRate)(JNIEnv *env, jclass cls, jlong handle) {
	node *in = input_of(handle);
	if (!in) return 0;
	return in->rate_den ? in->rate_num / in->rate_den : in->rate_num;
}

J(jint, VMCSource, _1getBitrate)(JNIEnv *env, jclass cls, jlong handle) { return get_key(handle, 15, 0); }
J(jint, VMCSource, _1getIFrameInterval)(JNIEnv *env, jclass cls, jlong handle) { return get_key(handle, 16, 0); }

J(void, VMCSource, _1sendState)(JNIEnv *env, jclass cls, jlong handle, jint state) {
	if (handle) N(handle)->qos_state = state;
}

J(void, VMCSource, _1writeQosBuffer)(JNIEnv *env, jclass cls, jlong handle, jlong buffer) {
	if (handle) N(handle)->qos_buffer = buffer;
}

J(jint, VMCSource, _1readQosInfo)(JNIEnv *env, jclass cls, jlong handle, jlong buffer) {
	return handle ? N(handle)->qos_state : -1;
}

/* frames carry no QoS keys here */
J(jint, AVBuffer, _1getValue)(JNIEnv *env, jclass cls, jlong handle, jint key, jint default_value) {
	return default_value;
}

/* ---- AVLogger ---- */

J(jint, AVLogger, _1getStatus)(JNIEnv *env, jclass cls) { return log_status; }

J(void, AVLogger, _1turnOn)(JNIEnv *env, jclass cls, jint level, jint on) {
	if (level < 0 || level > 30) return;
	if (on) log_status |= 1 << level;
	else log_status &= ~(1 << level);
}

/* ---- AVPixUtils and AVSampleUtils ---- */

enum { IMAGE_YUV420P, IMAGE_NV21, IMAGE_NV12, IMAGE_ARGB, IMAGE_RGBA, IMAGE_ABGR, IMAGE_BGRA, IMAGE_RGB565, IMAGE_YV12 };

/* the core's own pixel codes, 12-bit YUV first */
static const int core_pixel[] = { 0, 2, 1, 10, 11, 12, 13, 20, 3 };

J(jint, AVPixUtils, getImageFormat)(JNIEnv *env, jclass cls, jint format) {
	return format >= 0 && format <= IMAGE_YV12 ? core_pixel[format] : -1;
}

static int align_to(int value, int align) {
	return align > 1 ? (value + align - 1) / align * align : value;
}

J(jint, AVPixUtils, getImageSize)(JNIEnv *env, jclass cls, jint format, jint width, jint height, jint align) {
	switch (format) {
	case IMAGE_YUV420P: case IMAGE_NV21: case IMAGE_NV12: case IMAGE_YV12:
		return align_to(width, align) * height * 3 / 2;
	case IMAGE_ARGB: case IMAGE_RGBA: case IMAGE_ABGR: case IMAGE_BGRA:
		return align_to(4 * width, align) * height;
	case IMAGE_RGB565:
		return align_to(2 * width, align) * height;
	}
	return -1;
}

J(jint, AVPixUtils, saveRgb32)(JNIEnv *env, jclass cls, jstring path, jobject bitmap) {
	jclass bitmap_class;
	jint width, height;
	jintArray pixels;
	jint *data;
	const char *name;
	FILE *file;
	size_t count, written = 0;
	if (!path || !bitmap) return -1;
	bitmap_class = (*env)->GetObjectClass(env, bitmap);
	width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmap_class, "getWidth", "()I"));
	height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmap_class, "getHeight", "()I"));
	if ((*env)->ExceptionCheck(env) || width <= 0 || height <= 0) return -1;
	count = (size_t)width * height;
	if (!(pixels = (*env)->NewIntArray(env, count))) return -1;
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmap_class, "getPixels", "([IIIIIII)V"),
			pixels, 0, width, 0, 0, width, height);
	if ((*env)->ExceptionCheck(env)) return -1;
	name = (*env)->GetStringUTFChars(env, path, NULL);
	file = fopen(name, "wb");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (!file) return -1;
	data = (*env)->GetIntArrayElements(env, pixels, NULL);
	written = fwrite(data, sizeof *data, count, file);
	(*env)->ReleaseIntArrayElements(env, pixels, data, JNI_ABORT);
	return fclose(file) == 0 && written == count ? 0 : -1;
}

J(jint, AVSampleUtils, getSamplePerBytes)(JNIEnv *env, jclass cls, jint sample) {
	return sample == 1 ? 1 : sample == 2 ? 2 : -1;
}

J(jint, AVSampleUtils, getSamplePerBits)(JNIEnv *env, jclass cls, jint sample) {
	return sample == 1 ? 8 : sample == 2 ? 16 : -1;
}

/* the core's own sample codes: unsigned 8-bit 0, signed 16-bit 1 */
J(jint, AVSampleUtils, getSampleFormat)(JNIEnv *env, jclass cls, jint sample) {
	return sample == 1 ? 0 : sample == 2 ? 1 : -1;
}
