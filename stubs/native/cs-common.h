/*
 * Shared helpers of the stand-in device libraries libcs-jniscale.so and libcs-jniscanner.so,
 * which take the place of the device vendor's native CoreScanner bridge: JNI field access on the
 * bridges' argument structs, a small text buffer, the reading of the input that feeds the
 * simulated device (a file named by an environment variable or a Java system property), and the
 * XML replies the services parse.
 */
#ifndef CS_COMMON_H
#define CS_COMMON_H

#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

/* ---------------------------------------------------------------- text buffer */

typedef struct {
	char *text;
	size_t length;
	size_t capacity;
} cs_buffer;

static void cs_buffer_init(cs_buffer *buffer)
{
	buffer->capacity = 1024;
	buffer->length = 0;
	buffer->text = malloc(buffer->capacity);
	buffer->text[0] = '\0';
}

static void cs_append(cs_buffer *buffer, const char *format, ...)
{
	va_list args;
	for (;;) {
		size_t room = buffer->capacity - buffer->length;
		va_start(args, format);
		int written = vsnprintf(buffer->text + buffer->length, room, format, args);
		va_end(args);
		if (written < 0)
			return;
		if ((size_t) written < room) {
			buffer->length += (size_t) written;
			return;
		}
		buffer->capacity = buffer->capacity * 2 + (size_t) written;
		buffer->text = realloc(buffer->text, buffer->capacity);
	}
}

static void cs_buffer_free(cs_buffer *buffer)
{
	free(buffer->text);
	buffer->text = NULL;
}

/* ---------------------------------------------------------------- JNI fields */

static void cs_set_int(JNIEnv *env, jobject obj, const char *name, jint value)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
	if (id != NULL)
		(*env)->SetIntField(env, obj, id, value);
	else
		(*env)->ExceptionClear(env);
}

static jint cs_get_int(JNIEnv *env, jobject obj, const char *name)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
	if (id == NULL) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	return (*env)->GetIntField(env, obj, id);
}

static void cs_set_long(JNIEnv *env, jobject obj, const char *name, jlong value)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J");
	if (id != NULL)
		(*env)->SetLongField(env, obj, id, value);
	else
		(*env)->ExceptionClear(env);
}

static void cs_set_string(JNIEnv *env, jobject obj, const char *name, const char *value)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
	if (id == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	jstring text = (*env)->NewStringUTF(env, value);
	(*env)->SetObjectField(env, obj, id, text);
	(*env)->DeleteLocalRef(env, text);
}

/* Returns a malloc'd copy of a String field, "" when the field is null. */
static char *cs_get_string(JNIEnv *env, jobject obj, const char *name)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
	if (id == NULL) {
		(*env)->ExceptionClear(env);
		return strdup("");
	}
	jstring text = (jstring) (*env)->GetObjectField(env, obj, id);
	if (text == NULL)
		return strdup("");
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
	(*env)->DeleteLocalRef(env, text);
	return copy;
}

static void cs_set_short_array(JNIEnv *env, jobject obj, const char *name, const jshort *values, jsize count)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "[S");
	if (id == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	jshortArray array = (*env)->NewShortArray(env, count);
	if (count > 0)
		(*env)->SetShortArrayRegion(env, array, 0, count, values);
	(*env)->SetObjectField(env, obj, id, array);
	(*env)->DeleteLocalRef(env, array);
}

/* Clears an exception a Java callback left, so the calling thread carries on. */
static void cs_clear_exception(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* ---------------------------------------------------------------- input */

/*
 * Value of a Java system property, copied into out; returns 0 when it is not set.
 */
static int cs_java_property(JNIEnv *env, const char *name, char *out, size_t size)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	if (system == NULL) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, name);
	jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key);
	(*env)->DeleteLocalRef(env, key);
	(*env)->DeleteLocalRef(env, system);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	if (value == NULL)
		return 0;
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(out, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	(*env)->DeleteLocalRef(env, value);
	return out[0] != '\0';
}

/*
 * Path of the input file: the environment variable envName, else the Java system property
 * propertyName. Returns 0 when neither is set.
 */
static int cs_input_path(JNIEnv *env, const char *envName, const char *propertyName, char *path, size_t size)
{
	const char *fromEnv = getenv(envName);
	if (fromEnv != NULL && fromEnv[0] != '\0') {
		snprintf(path, size, "%s", fromEnv);
		return 1;
	}
	return env != NULL && cs_java_property(env, propertyName, path, size);
}

/* Reads a whole file into a malloc'd string; NULL when it can't be read. */
static inline char *cs_read_file(const char *path)
{
	FILE *file = fopen(path, "rb");
	if (file == NULL)
		return NULL;
	cs_buffer buffer;
	cs_buffer_init(&buffer);
	char chunk[4096];
	size_t got;
	while ((got = fread(chunk, 1, sizeof chunk - 1, file)) > 0) {
		chunk[got] = '\0';
		cs_append(&buffer, "%s", chunk);
	}
	fclose(file);
	return buffer.text;
}

/* ---------------------------------------------------------------- XML */

/*
 * Copies the text between the first <tag> and its </tag> after start into out; returns a pointer
 * past the closing tag, or NULL when the element is missing.
 */
static const char *cs_xml_element(const char *start, const char *tag, char *out, size_t size)
{
	char open[64], close[64];
	snprintf(open, sizeof open, "<%s>", tag);
	snprintf(close, sizeof close, "</%s>", tag);
	const char *begin = strstr(start, open);
	if (begin == NULL)
		return NULL;
	begin += strlen(open);
	const char *end = strstr(begin, close);
	if (end == NULL)
		return NULL;
	size_t length = (size_t) (end - begin);
	if (length >= size)
		length = size - 1;
	memcpy(out, begin, length);
	out[length] = '\0';
	return end + strlen(close);
}

/* Integer value of the first <tag> element, or fallback. */
static long cs_xml_long(const char *xml, const char *tag, long fallback)
{
	char text[64];
	if (cs_xml_element(xml, tag, text, sizeof text) == NULL)
		return fallback;
	char *end;
	long value = strtol(text, &end, 0);
	return end == text ? fallback : value;
}

/* Opening of an RSM reply; cs_reply_end closes it. */
static void cs_reply_begin(cs_buffer *reply, int scannerId, const char *model, const char *serial, int opcode)
{
	cs_append(reply, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><outArgs><scannerID>%d</scannerID><arg-xml>"
			"<modelnumber>%s</modelnumber><serialnumber>%s</serialnumber><response><opcode>%d</opcode><attrib_list>",
			scannerId, model, serial, opcode);
}

static void cs_reply_attribute(cs_buffer *reply, int id, char datatype, const char *value)
{
	cs_append(reply, "<attribute><id>%d</id><datatype>%c</datatype><permission>R</permission><value>%s</value></attribute>",
			id, datatype, value);
}

static void cs_reply_end(cs_buffer *reply)
{
	cs_append(reply, "</attrib_list></response></arg-xml></outArgs>");
}

/* ---------------------------------------------------------------- bridge replies */

/* Fills a GetScannerArgStruct: the scanner list XML and the ids of the count scanners listed. */
static void cs_scanner_list_reply(JNIEnv *env, jobject getScannerArgStruct, const char *xml, const jshort *ids, int count)
{
	cs_set_string(env, getScannerArgStruct, "outXml", xml);
	cs_set_short_array(env, getScannerArgStruct, "scannerIDs", ids, count);
	cs_set_int(env, getScannerArgStruct, "scannerCount", count);
	cs_set_long(env, getScannerArgStruct, "status", 0);
}

/* Marks an EvtStruct as holding no event. */
static void cs_no_event(JNIEnv *env, jobject evtStruct)
{
	cs_set_int(env, evtStruct, "type", -1);
	cs_set_int(env, evtStruct, "eventID", 0);
}

#endif
