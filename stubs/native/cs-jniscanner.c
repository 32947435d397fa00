/*
 * libcs-jniscanner.so: stand-in for the scanner device and its native bridge. It implements the
 * native methods of com.zebra.jpos.jniscanner.JCoreScanner as one simulated scanner (scanner id 1)
 * and delivers its scans and plug and play events through the bridge's callbacks
 * (EventCallback, PnpEventCallback) from its own thread, as the device library does.
 *
 * The scans come from a text file, one scan a line, read while the scanner is enabled: the file
 * named by the environment variable CS_SCANNER_INPUT, else by the Java system property
 * cs.scanner.input; lines appended later are scanned as they arrive. Without a file the
 * environment variable CS_SCANNER_BARCODES holds the scans, separated by ';'. A line reads
 *     [SYMBOLOGY] DATA
 * SYMBOLOGY one of code39, code128, i2of5, upca, upce, ean8, ean13, pdf417, datamatrix, qr, or a
 * symbology number of the device; without it the label is Code 128. The lines "detach" and
 * "attach" unplug and plug the scanner (plug and play events).
 */
#include <pthread.h>
#include <time.h>
#include <unistd.h>

#include "cs-common.h"

#define SCANNER_ID 1
#define SCANNER_MODEL "SIM-SCANNER-1"
#define SCANNER_SERIAL "SIMSN0001"
#define SCANNER_FIRMWARE "SIM-SCN-FW-1.0"
#define SCANNER_GUID "SIMSCANNER0000000000000000000001"

#define OP_REGISTER_FOR_EVENTS 1001
#define OP_UNREGISTER_FOR_EVENTS 1002
#define OP_DEVICE_SCAN_DISABLE 2013
#define OP_DEVICE_SCAN_ENABLE 2014
#define OP_REBOOT_SCANNER 2019
#define OP_RSM_ATTR_GETALL 5000
#define OP_RSM_ATTR_GET 5001
#define OP_RSM_ATTR_GETNEXT 5002
#define OP_RSM_ATTR_SET 5004
#define OP_RSM_ATTR_STORE 5005
#define OP_GET_DEVICE_TOPOLOGY 5006
#define OP_REFRESH_TOPOLOGY 5007

#define STATUS_SUCCESS 0
#define STATUS_NOT_SUPPORTED 1
#define STATUS_NOT_FOUND 2

#define EVENT_BARCODE 1
#define PNP_ATTACHED 0
#define PNP_DETACHED 1

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm = NULL;
static jobject bridge = NULL;
static pthread_t eventThread;
static int threadStarted = 0;
static int registered = 0;
static int enabled = 0;
static int attached = 1;
static int pendingReboot = 0;

/* where the scans were read up to */
static char inputPath[1024] = "";
static long inputOffset = 0;
static int barcodeIndex = 0;

/* attributes the application set, returned by a later get */
#define MAX_ATTRIBUTES 64
static struct { int id; char datatype; char value[256]; } stored[MAX_ATTRIBUTES];
static int storedCount = 0;

static const struct { const char *name; int code; } symbologies[] = {
	{ "code39", 0x01 }, { "code128", 0x03 }, { "i2of5", 0x06 }, { "upca", 0x08 }, { "upce", 0x09 },
	{ "ean8", 0x0A }, { "ean13", 0x0B }, { "pdf417", 0x11 }, { "datamatrix", 0x1B }, { "qr", 0x1C },
};

static void store_attribute(int id, char datatype, const char *value)
{
	for (int i = 0; i < storedCount; i++) {
		if (stored[i].id == id) {
			stored[i].datatype = datatype;
			snprintf(stored[i].value, sizeof stored[i].value, "%s", value);
			return;
		}
	}
	if (storedCount < MAX_ATTRIBUTES) {
		stored[storedCount].id = id;
		stored[storedCount].datatype = datatype;
		snprintf(stored[storedCount].value, sizeof stored[storedCount].value, "%s", value);
		storedCount++;
	}
}

static void attribute_reply(cs_buffer *reply, int id)
{
	for (int i = 0; i < storedCount; i++) {
		if (stored[i].id == id) {
			cs_reply_attribute(reply, id, stored[i].datatype, stored[i].value);
			return;
		}
	}
	switch (id) {
	case 533:
		cs_reply_attribute(reply, id, 'S', SCANNER_MODEL);
		break;
	case 534:
		cs_reply_attribute(reply, id, 'S', SCANNER_SERIAL);
		break;
	case 535:
		cs_reply_attribute(reply, id, 'S', "01JAN26");
		break;
	case 20001: /* power state support */
		cs_reply_attribute(reply, id, 'B', "1");
		break;
	case 20004:
		cs_reply_attribute(reply, id, 'S', SCANNER_FIRMWARE);
		break;
	default:
		break;
	}
}

static const int allAttributes[] = { 533, 534, 535, 20001, 20004 };

static void attribute_get(const char *inXml, cs_buffer *reply, int opcode)
{
	char list[1024];
	cs_reply_begin(reply, SCANNER_ID, SCANNER_MODEL, SCANNER_SERIAL, opcode);
	if (opcode == OP_RSM_ATTR_GETALL) {
		for (size_t i = 0; i < sizeof allAttributes / sizeof allAttributes[0]; i++)
			attribute_reply(reply, allAttributes[i]);
	} else if (cs_xml_element(inXml, "attrib_list", list, sizeof list) != NULL) {
		char *state;
		for (char *word = strtok_r(list, ", \t\r\n", &state); word != NULL; word = strtok_r(NULL, ", \t\r\n", &state))
			attribute_reply(reply, atoi(word));
	}
	cs_reply_end(reply);
}

static int attribute_set(const char *inXml)
{
	const char *cursor = inXml;
	char attribute[1024], datatype[16], value[256];
	int count = 0;
	while ((cursor = cs_xml_element(cursor, "attribute", attribute, sizeof attribute)) != NULL) {
		long id = cs_xml_long(attribute, "id", -1);
		if (id < 0)
			return STATUS_NOT_SUPPORTED;
		if (cs_xml_element(attribute, "datatype", datatype, sizeof datatype) == NULL)
			datatype[0] = 'A';
		if (cs_xml_element(attribute, "value", value, sizeof value) == NULL)
			value[0] = '\0';
		if (id != 6000) /* 6000 beeps */
			store_attribute((int) id, datatype[0], value);
		count++;
	}
	return count > 0 ? STATUS_SUCCESS : STATUS_NOT_SUPPORTED;
}

static void scanner_list(cs_buffer *reply, int withPort)
{
	cs_append(reply, "<scanners>");
	if (attached)
		cs_append(reply, "<scanner type=\"SNAPI\"><scannerID>%d</scannerID><serialnumber>%s</serialnumber>"
				"<modelnumber>%s</modelnumber><GUID>%s</GUID><DoM>01JAN26</DoM><firmware>%s</firmware>%s</scanner>",
				SCANNER_ID, SCANNER_SERIAL, SCANNER_MODEL, SCANNER_GUID, SCANNER_FIRMWARE,
				withPort ? "<port>USB</port>" : "");
	cs_append(reply, "</scanners>");
}

static jint exec_command(JNIEnv *env, jobject argStruct)
{
	int opcode = cs_get_int(env, argStruct, "opcode");
	char *inXml = cs_get_string(env, argStruct, "inXml");
	cs_buffer reply;
	cs_buffer_init(&reply);
	int status = STATUS_SUCCESS;
	pthread_mutex_lock(&lock);
	switch (opcode) {
	case OP_REGISTER_FOR_EVENTS:
		registered = 1;
		break;
	case OP_UNREGISTER_FOR_EVENTS:
		registered = 0;
		break;
	case OP_GET_DEVICE_TOPOLOGY:
	case OP_REFRESH_TOPOLOGY:
		cs_append(&reply, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><outArgs><arg-xml>");
		scanner_list(&reply, 0);
		cs_append(&reply, "</arg-xml></outArgs>");
		break;
	default:
		if (!attached) {
			status = STATUS_NOT_FOUND;
		} else if (opcode == OP_DEVICE_SCAN_ENABLE) {
			enabled = 1;
		} else if (opcode == OP_DEVICE_SCAN_DISABLE) {
			enabled = 0;
		} else if (opcode == OP_REBOOT_SCANNER) {
			pendingReboot = 1;
		} else if (opcode == OP_RSM_ATTR_GETALL || opcode == OP_RSM_ATTR_GET || opcode == OP_RSM_ATTR_GETNEXT) {
			attribute_get(inXml, &reply, opcode);
		} else if (opcode == OP_RSM_ATTR_SET || opcode == OP_RSM_ATTR_STORE) {
			status = attribute_set(inXml);
		} else if ((opcode >= 2000 && opcode <= 2018) || opcode == 6000 || opcode == 6200 || (opcode >= 5500 && opcode <= 5506)) {
			status = STATUS_SUCCESS; /* beeper, LED, aim, trigger, host mode and RTA commands: accepted */
		} else {
			status = STATUS_NOT_SUPPORTED;
		}
		break;
	}
	pthread_mutex_unlock(&lock);
	cs_set_string(env, argStruct, "outXml", reply.text);
	cs_set_long(env, argStruct, "status", status);
	cs_buffer_free(&reply);
	free(inXml);
	return status;
}

/* ---------------------------------------------------------------- events */

static void callback(JNIEnv *env, const char *method, int type, const char *xml)
{
	jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bridge), method, "(ILjava/lang/String;)V");
	if (id == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	jstring text = (*env)->NewStringUTF(env, xml);
	(*env)->CallVoidMethod(env, bridge, id, type, text);
	(*env)->DeleteLocalRef(env, text);
	cs_clear_exception(env);
}

static void pnp_event(JNIEnv *env, int type)
{
	cs_buffer event;
	cs_buffer_init(&event);
	cs_append(&event, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><outArgs><arg-xml><scanners>"
			"<scanner type=\"SNAPI\" serialnumber=\"%s\"><scannerID>%d</scannerID><modelnumber>%s</modelnumber><pnp>1</pnp></scanner>"
			"</scanners><status>%d</status></arg-xml></outArgs>", SCANNER_SERIAL, SCANNER_ID, SCANNER_MODEL, type);
	callback(env, "PnpEventCallback", type, event.text);
	cs_buffer_free(&event);
}

static void barcode_event(JNIEnv *env, const char *line)
{
	int code = 0x03;
	const char *data = line;
	const char *space = strchr(line, ' ');
	if (space != NULL && space[1] != '\0') {
		size_t length = (size_t) (space - line);
		for (size_t i = 0; i < sizeof symbologies / sizeof symbologies[0]; i++) {
			if (strlen(symbologies[i].name) == length && strncasecmp(line, symbologies[i].name, length) == 0) {
				code = symbologies[i].code;
				data = space + 1;
			}
		}
		if (data == line) {
			char *end;
			long number = strtol(line, &end, 0);
			if (end == space) {
				code = (int) number;
				data = space + 1;
			}
		}
	}
	cs_buffer event;
	cs_buffer_init(&event);
	cs_append(&event, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><outArgs><scannerID>%d</scannerID><arg-xml><scandata>"
			"<modelnumber>%s</modelnumber><serialnumber>%s</serialnumber><GUID>%s</GUID><datatype>%d</datatype><datalabel>",
			SCANNER_ID, SCANNER_MODEL, SCANNER_SERIAL, SCANNER_GUID, code);
	for (const unsigned char *c = (const unsigned char *) data; *c != '\0'; c++)
		cs_append(&event, c == (const unsigned char *) data ? "%02X" : " %02X", *c);
	cs_append(&event, "</datalabel></scandata></arg-xml></outArgs>");
	callback(env, "EventCallback", EVENT_BARCODE, event.text);
	cs_buffer_free(&event);
}

/*
 * Acts on one input line; returns 0 when it has to wait (a scan while the scanner is disabled).
 */
static int handle_line(JNIEnv *env, const char *line)
{
	if (line[0] == '\0' || line[0] == '#')
		return 1;
	if (strcmp(line, "detach") == 0 || strcmp(line, "attach") == 0) {
		int nowAttached = strcmp(line, "attach") == 0;
		pthread_mutex_lock(&lock);
		int changed = nowAttached != attached;
		attached = nowAttached;
		pthread_mutex_unlock(&lock);
		if (changed)
			pnp_event(env, nowAttached ? PNP_ATTACHED : PNP_DETACHED);
		return 1;
	}
	if (!enabled || !attached)
		return 0;
	barcode_event(env, line);
	return 1;
}

/* Scans the lines of the input file from where the last pass stopped. */
static void read_file(JNIEnv *env, const char *path)
{
	if (strcmp(path, inputPath) != 0) {
		snprintf(inputPath, sizeof inputPath, "%s", path);
		inputOffset = 0;
	}
	FILE *file = fopen(path, "rb");
	if (file == NULL)
		return;
	char line[4096];
	if (fseek(file, inputOffset, SEEK_SET) == 0) {
		while (fgets(line, sizeof line, file) != NULL) {
			size_t length = strlen(line);
			if (length == 0 || line[length - 1] != '\n')
				break; /* the rest of the line is still being written */
			while (length > 0 && (line[length - 1] == '\n' || line[length - 1] == '\r'))
				line[--length] = '\0';
			if (!handle_line(env, line))
				break;
			inputOffset = ftell(file);
		}
	}
	fclose(file);
}

static void read_variable(JNIEnv *env, const char *barcodes)
{
	char *copy = strdup(barcodes);
	char *state;
	int index = 0;
	for (char *scan = strtok_r(copy, ";\n", &state); scan != NULL; scan = strtok_r(NULL, ";\n", &state), index++) {
		if (index < barcodeIndex)
			continue;
		while (*scan == ' ')
			scan++;
		if (!handle_line(env, scan))
			break;
		barcodeIndex = index + 1;
	}
	free(copy);
}

static void *event_loop(void *unused)
{
	JNIEnv *env;
	if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL) != JNI_OK)
		return NULL;
	struct timespec pause = { 0, 50 * 1000 * 1000 };
	for (;;) {
		nanosleep(&pause, NULL);
		if (!registered)
			continue;
		if (pendingReboot) {
			pendingReboot = 0;
			pthread_mutex_lock(&lock);
			attached = 0;
			pthread_mutex_unlock(&lock);
			pnp_event(env, PNP_DETACHED);
			nanosleep(&pause, NULL);
			pthread_mutex_lock(&lock);
			attached = 1;
			pthread_mutex_unlock(&lock);
			pnp_event(env, PNP_ATTACHED);
		}
		char path[1024];
		if (cs_input_path(env, "CS_SCANNER_INPUT", "cs.scanner.input", path, sizeof path))
			read_file(env, path);
		else if (getenv("CS_SCANNER_BARCODES") != NULL)
			read_variable(env, getenv("CS_SCANNER_BARCODES"));
	}
	return NULL;
}

/* ---------------------------------------------------------------- native methods */

JNIEXPORT void JNICALL Java_com_zebra_jpos_jniscanner_JCoreScanner_Initiate(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (bridge == NULL) {
		(*env)->GetJavaVM(env, &vm);
		bridge = (*env)->NewGlobalRef(env, self);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_zebra_jpos_jniscanner_JCoreScanner_GetScanners(JNIEnv *env, jobject self, jobject getScannerArgStruct)
{
	jshort ids[1] = { SCANNER_ID };
	cs_buffer reply;
	cs_buffer_init(&reply);
	pthread_mutex_lock(&lock);
	int count = attached ? 1 : 0;
	cs_append(&reply, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	scanner_list(&reply, 0);
	pthread_mutex_unlock(&lock);
	cs_scanner_list_reply(env, getScannerArgStruct, reply.text, ids, count);
	cs_buffer_free(&reply);
	return STATUS_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_zebra_jpos_jniscanner_JCoreScanner_Open(JNIEnv *env, jobject self, jobject openArgStruct)
{
	pthread_mutex_lock(&lock);
	if (bridge == NULL) {
		(*env)->GetJavaVM(env, &vm);
		bridge = (*env)->NewGlobalRef(env, self);
	}
	if (!threadStarted && pthread_create(&eventThread, NULL, event_loop, NULL) == 0) {
		pthread_detach(eventThread);
		threadStarted = 1;
	}
	pthread_mutex_unlock(&lock);
	cs_set_long(env, openArgStruct, "status", STATUS_SUCCESS);
	return STATUS_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_zebra_jpos_jniscanner_JCoreScanner_Close(JNIEnv *env, jobject self, jobject argStruct)
{
	pthread_mutex_lock(&lock);
	registered = 0;
	enabled = 0;
	pthread_mutex_unlock(&lock);
	cs_set_long(env, argStruct, "status", STATUS_SUCCESS);
	return STATUS_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_zebra_jpos_jniscanner_JCoreScanner_ExecCommand(JNIEnv *env, jobject self, jobject argStruct)
{
	return exec_command(env, argStruct);
}

JNIEXPORT jint JNICALL Java_com_zebra_jpos_jniscanner_JCoreScanner_ExecCommandAsync(JNIEnv *env, jobject self, jobject argStruct)
{
	return exec_command(env, argStruct);
}

JNIEXPORT void JNICALL Java_com_zebra_jpos_jniscanner_JCoreScanner_readEvents(JNIEnv *env, jobject self, jobject evtStruct)
{
	cs_no_event(env, evtStruct);
}

JNIEXPORT void JNICALL Java_com_zebra_jpos_jniscanner_JCoreScanner_readPNPEvents(JNIEnv *env, jobject self, jobject evtStruct)
{
	cs_no_event(env, evtStruct);
}

JNIEXPORT void JNICALL Java_com_zebra_jpos_jniscanner_JCoreScanner_readNotificationEvents(JNIEnv *env, jobject self, jobject evtStruct)
{
	cs_no_event(env, evtStruct);
}

JNIEXPORT void JNICALL Java_com_zebra_jpos_jniscanner_JCoreScanner_readRMDEvents(JNIEnv *env, jobject self, jobject evtStruct)
{
	cs_no_event(env, evtStruct);
}
