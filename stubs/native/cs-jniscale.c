/*
 * libcs-jniscale.so: stand-in for the scale device and its native bridge. It implements the
 * native methods of com.zebra.jpos.jniscale.JCoreScale as one simulated scale (scanner id 1).
 *
 * The weight comes from the first line of an input file, read again at every weight request:
 * the file named by the environment variable CS_SCALE_INPUT, else by the Java system property
 * cs.scale.input; without a file, the environment variable CS_SCALE_WEIGHT holds the line; without
 * either the scale is empty. The line reads
 *     WEIGHT [stable|unstable|notready|offline] [kg|lb]
 * WEIGHT in thousandths of the unit (1250 = 1.250 kg). A weight below zero reads as under zero,
 * one over 15000 (the capacity the scale reports) as over capacity; "offline" detaches the scale
 * (a plug and play event while it is open).
 */
#include <pthread.h>
#include <time.h>
#include <unistd.h>

#include "cs-common.h"

#define SCALE_ID 1
#define SCALE_CAPACITY 15000
#define SCALE_MODEL "SIM-SCALE-1"
#define SCALE_SERIAL "SIMSC0001"
#define SCALE_FIRMWARE "SIM-FW-1.0"

/* opcodes and attribute ids of com.zebra.jpos.jniscale.ArgStruct and the scale service */
#define OP_REGISTER_FOR_EVENTS 1001
#define OP_UNREGISTER_FOR_EVENTS 1002
#define OP_RSM_ATTR_GETALL 5000
#define OP_RSM_ATTR_GET 5001
#define OP_RSM_ATTR_GETNEXT 5002
#define OP_RSM_ATTR_SET 5004
#define OP_RSM_ATTR_STORE 5005
#define ATTR_BEEP 6000
#define ATTR_STATS_RESET 5006
#define ATTR_READ_WEIGHT 6017
#define ATTR_ZERO 6018
#define ATTR_RESET 6019
#define ATTR_GOOD_WEIGHT_READ_COUNT 15219

#define STATUS_SUCCESS 0
#define STATUS_NOT_SUPPORTED 1
#define STATUS_NOT_FOUND 2

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static time_t startTime;
static long zeroOffset = 0;
static long goodWeightReadCount = 0;
static int attached = 1;

typedef struct {
	long weight;     /* in thousandths of the unit */
	int state;       /* 0 stable, 1 unstable, 2 not ready, 3 offline */
	int pound;
} scale_input;

static void read_input(JNIEnv *env, scale_input *input)
{
	char path[1024];
	char *text = NULL;
	input->weight = 0;
	input->state = 0;
	input->pound = 0;
	if (cs_input_path(env, "CS_SCALE_INPUT", "cs.scale.input", path, sizeof path))
		text = cs_read_file(path);
	if (text == NULL && getenv("CS_SCALE_WEIGHT") != NULL)
		text = strdup(getenv("CS_SCALE_WEIGHT"));
	if (text == NULL)
		return;
	char *lineState, *wordState;
	char *line = strtok_r(text, "\r\n", &lineState);
	if (line != NULL) {
		char *word = strtok_r(line, " \t", &wordState);
		if (word != NULL)
			input->weight = strtol(word, NULL, 10);
		while ((word = strtok_r(NULL, " \t", &wordState)) != NULL) {
			if (strcmp(word, "unstable") == 0)
				input->state = 1;
			else if (strcmp(word, "notready") == 0)
				input->state = 2;
			else if (strcmp(word, "offline") == 0)
				input->state = 3;
			else if (strcmp(word, "lb") == 0)
				input->pound = 1;
		}
	}
	free(text);
}

/* The value of attribute 6017: status byte, unit byte and four weight bytes, in hex. */
static void weight_value(scale_input *input, char *out, size_t size, long *shown, int *status)
{
	long weight = input->weight - zeroOffset;
	long magnitude = weight;
	if (input->state == 2) {
		*status = 1;
		magnitude = 0;
	} else if (weight < 0) {
		*status = 3;
		magnitude = 0;
	} else if (weight > SCALE_CAPACITY) {
		*status = 2;
	} else if (input->state == 1) {
		*status = 4;
	} else if (weight == 0) {
		*status = 5;
	} else {
		*status = 6;
	}
	*shown = weight;
	unsigned long bytes = (unsigned long) magnitude;
	snprintf(out, size, "%02X %02X %02lX %02lX %02lX %02lX", *status, input->pound,
			(bytes >> 24) & 0xFF, (bytes >> 16) & 0xFF, (bytes >> 8) & 0xFF, bytes & 0xFF);
}

static void attribute_reply(JNIEnv *env, cs_buffer *reply, int id)
{
	char value[128];
	switch (id) {
	case 965:  /* scale present */
	case 1197: /* scale enabled */
		cs_reply_attribute(reply, id, 'B', "1");
		break;
	case 533:
		cs_reply_attribute(reply, id, 'S', SCALE_MODEL);
		break;
	case 534:
		cs_reply_attribute(reply, id, 'S', SCALE_SERIAL);
		break;
	case 535:
	case 536:
		cs_reply_attribute(reply, id, 'S', "01JAN26");
		break;
	case 10012:
		snprintf(value, sizeof value, "%ld", (long) (time(NULL) - startTime));
		cs_reply_attribute(reply, id, 'L', value);
		break;
	case 20004:
		cs_reply_attribute(reply, id, 'S', SCALE_FIRMWARE);
		break;
	case 25006:
		snprintf(value, sizeof value, "%d", SCALE_CAPACITY);
		cs_reply_attribute(reply, id, 'L', value);
		break;
	case ATTR_GOOD_WEIGHT_READ_COUNT:
		snprintf(value, sizeof value, "%ld", goodWeightReadCount);
		cs_reply_attribute(reply, id, 'L', value);
		break;
	case ATTR_READ_WEIGHT: {
		scale_input input;
		long shown;
		int status;
		read_input(env, &input);
		weight_value(&input, value, sizeof value, &shown, &status);
		if (status == 6)
			goodWeightReadCount++;
		cs_reply_attribute(reply, id, 'A', value);
		break;
	}
	default:
		break;
	}
}

static const int allAttributes[] = { 533, 534, 535, 536, 965, 1197, 10012, 20004, 25006, ATTR_READ_WEIGHT, ATTR_GOOD_WEIGHT_READ_COUNT };

static int attribute_get(JNIEnv *env, const char *inXml, cs_buffer *reply, int opcode)
{
	char list[1024];
	cs_reply_begin(reply, SCALE_ID, SCALE_MODEL, SCALE_SERIAL, opcode);
	if (opcode == OP_RSM_ATTR_GETALL) {
		for (size_t i = 0; i < sizeof allAttributes / sizeof allAttributes[0]; i++)
			attribute_reply(env, reply, allAttributes[i]);
	} else if (cs_xml_element(inXml, "attrib_list", list, sizeof list) != NULL) {
		char *state;
		for (char *word = strtok_r(list, ", \t\r\n", &state); word != NULL; word = strtok_r(NULL, ", \t\r\n", &state))
			attribute_reply(env, reply, atoi(word));
	}
	cs_reply_end(reply);
	return STATUS_SUCCESS;
}

static int attribute_set(JNIEnv *env, const char *inXml)
{
	const char *cursor = inXml;
	char attribute[1024];
	while ((cursor = cs_xml_element(cursor, "attribute", attribute, sizeof attribute)) != NULL) {
		long id = cs_xml_long(attribute, "id", -1);
		long value = cs_xml_long(attribute, "value", 0);
		if (id == ATTR_ZERO || id == ATTR_RESET) {
			scale_input input;
			read_input(env, &input);
			if (input.state == 2 || input.weight > SCALE_CAPACITY)
				return STATUS_NOT_SUPPORTED;
			zeroOffset = id == ATTR_ZERO ? input.weight : 0;
		} else if (id == ATTR_STATS_RESET) {
			if (value == ATTR_GOOD_WEIGHT_READ_COUNT)
				goodWeightReadCount = 0;
		} else if (id != ATTR_BEEP) {
			return STATUS_NOT_SUPPORTED;
		}
	}
	return STATUS_SUCCESS;
}

static jint exec_command(JNIEnv *env, jobject argStruct)
{
	int opcode = cs_get_int(env, argStruct, "opcode");
	char *inXml = cs_get_string(env, argStruct, "inXml");
	cs_buffer reply;
	cs_buffer_init(&reply);
	int status;
	pthread_mutex_lock(&lock);
	if (!attached && opcode != OP_REGISTER_FOR_EVENTS && opcode != OP_UNREGISTER_FOR_EVENTS) {
		status = STATUS_NOT_FOUND;
	} else {
		switch (opcode) {
		case OP_REGISTER_FOR_EVENTS:
		case OP_UNREGISTER_FOR_EVENTS:
		case OP_RSM_ATTR_STORE:
			status = STATUS_SUCCESS;
			break;
		case OP_RSM_ATTR_GETALL:
		case OP_RSM_ATTR_GET:
		case OP_RSM_ATTR_GETNEXT:
			status = attribute_get(env, inXml, &reply, opcode);
			break;
		case OP_RSM_ATTR_SET:
			status = attribute_set(env, inXml);
			break;
		default:
			status = STATUS_NOT_SUPPORTED;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	cs_set_string(env, argStruct, "outXml", reply.text);
	cs_set_long(env, argStruct, "status", status);
	cs_buffer_free(&reply);
	free(inXml);
	return status;
}

JNIEXPORT void JNICALL Java_com_zebra_jpos_jniscale_JCoreScale_Initiate(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (startTime == 0)
		startTime = time(NULL);
	scale_input input;
	read_input(env, &input);
	attached = input.state != 3;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_zebra_jpos_jniscale_JCoreScale_GetScanners(JNIEnv *env, jobject self, jobject getScannerArgStruct)
{
	jshort ids[1] = { SCALE_ID };
	int count = attached ? 1 : 0;
	cs_buffer reply;
	cs_buffer_init(&reply);
	cs_append(&reply, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><scanners>");
	if (count > 0)
		cs_append(&reply, "<scanner type=\"SNAPI\"><scannerID>%d</scannerID><serialnumber>%s</serialnumber>"
				"<modelnumber>%s</modelnumber><DoM>01JAN26</DoM><firmware>%s</firmware></scanner>",
				SCALE_ID, SCALE_SERIAL, SCALE_MODEL, SCALE_FIRMWARE);
	cs_append(&reply, "</scanners>");
	cs_scanner_list_reply(env, getScannerArgStruct, reply.text, ids, count);
	cs_buffer_free(&reply);
	return STATUS_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_zebra_jpos_jniscale_JCoreScale_Open(JNIEnv *env, jobject self, jobject openArgStruct)
{
	cs_set_long(env, openArgStruct, "status", STATUS_SUCCESS);
	return STATUS_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_zebra_jpos_jniscale_JCoreScale_Close(JNIEnv *env, jobject self, jobject argStruct)
{
	cs_set_long(env, argStruct, "status", STATUS_SUCCESS);
	return STATUS_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_zebra_jpos_jniscale_JCoreScale_ExecCommand(JNIEnv *env, jobject self, jobject argStruct)
{
	return exec_command(env, argStruct);
}

JNIEXPORT jint JNICALL Java_com_zebra_jpos_jniscale_JCoreScale_ExecCommandAsync(JNIEnv *env, jobject self, jobject argStruct)
{
	return exec_command(env, argStruct);
}

JNIEXPORT void JNICALL Java_com_zebra_jpos_jniscale_JCoreScale_readEvents(JNIEnv *env, jobject self, jobject evtStruct)
{
	cs_no_event(env, evtStruct);
}

/*
 * Plug and play: when the input switches between offline and online, the event goes to the
 * service's PnpEventCallback and into the struct the poller reads (type 0 attached, 1 detached).
 */
JNIEXPORT void JNICALL Java_com_zebra_jpos_jniscale_JCoreScale_readPNPEvents(JNIEnv *env, jobject self, jobject evtStruct)
{
	scale_input input;
	read_input(env, &input);
	int nowAttached = input.state != 3;
	pthread_mutex_lock(&lock);
	int changed = nowAttached != attached;
	attached = nowAttached;
	pthread_mutex_unlock(&lock);
	if (!changed) {
		cs_no_event(env, evtStruct);
		return;
	}
	int type = nowAttached ? 0 : 1;
	cs_buffer event;
	cs_buffer_init(&event);
	cs_append(&event, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><outArgs><arg-xml><scanners><scanner type=\"SNAPI\">"
			"<scannerID>%d</scannerID><modelnumber>%s</modelnumber><serialnumber>%s</serialnumber><pnp>1</pnp>"
			"</scanner></scanners><status>%d</status></arg-xml></outArgs>", SCALE_ID, SCALE_MODEL, SCALE_SERIAL, type);
	cs_set_int(env, evtStruct, "type", type);
	cs_set_string(env, evtStruct, "outXml", event.text);
	jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "PnpEventCallback", "(ILjava/lang/String;)V");
	if (callback != NULL) {
		jstring text = (*env)->NewStringUTF(env, event.text);
		(*env)->CallVoidMethod(env, self, callback, type, text);
		(*env)->DeleteLocalRef(env, text);
	}
	cs_clear_exception(env);
	cs_buffer_free(&event);
}

JNIEXPORT void JNICALL Java_com_zebra_jpos_jniscale_JCoreScale_readNotificationEvents(JNIEnv *env, jobject self, jobject evtStruct)
{
	cs_no_event(env, evtStruct);
}

JNIEXPORT void JNICALL Java_com_zebra_jpos_jniscale_JCoreScale_readRMDEvents(JNIEnv *env, jobject self, jobject evtStruct)
{
	cs_no_event(env, evtStruct);
}
