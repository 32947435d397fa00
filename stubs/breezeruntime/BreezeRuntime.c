/*
 * BreezeRuntime: stand-in for the external Breeze Runtime program that
 * se.telsatia.breeze.hardware.runtime.BreezeRuntimeProcess starts and TcpManager talks to. It is no
 * part of the code base; this small program answers the requests the code sends, computed from
 * them, so that the desktop programs can start and run without the real runtime. It draws the
 * thumbnail of a raw measurement file (GenerateThumbnail) from the file and its ENVI header. Of
 * the cameras it knows only the code's own simulator camera (SimulatorCamera): it initializes it
 * and keeps the camera properties set on it, but streams no frames. It drives no other camera, no
 * sample mover and runs no workflows: those commands are answered with a failed reply that says so.
 *
 * Started as the real one is: BreezeRuntime [/product:NAME] [/ping:SECONDS] (other switches are
 * ignored).
 * It writes its process id to $HOME/.Telsatia/Breeze/runtime.pid (the program hands over its
 * user.home in HOME and looks there for a running runtime), listens for commands on port 2000 and
 * for event clients on port 2500 (the
 * program's default ports; BREEZE_RUNTIME_COMMAND_PORT and BREEZE_RUNTIME_EVENT_PORT override them),
 * and removes the pid file when it is ended.
 *
 * Commands are one JSON object a line ({"Command":..., "Id":..., arguments...}); every reply is one
 * JSON line {"Id":..., "Success":..., "Message":..., "Error":..., "Code":...}. Events go to every
 * event client as {"Event":..., "Code":..., "Message":...}; with /ping:N a ping event (code 6000)
 * every N seconds.
 *
 * Build: gcc -O2 -o BreezeRuntime BreezeRuntime.c -lpthread
 */
#include <arpa/inet.h>
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <netinet/in.h>
#include <pthread.h>
#include <pwd.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define MAX_LINE 65536
#define MAX_VALUE 8192
#define MAX_PROPERTIES 256
#define MAX_EVENT_CLIENTS 32
#define SIMULATOR_CAMERA "SimulatorCamera"

static char product[128] = "Breeze";
static char version[64] = "0.0.0";
static char pidFile[PATH_MAX] = "";
static int pingSeconds = 0;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char propertyNames[MAX_PROPERTIES][128];
static char *propertyValues[MAX_PROPERTIES];
static int propertyCount = 0;
static int eventClients[MAX_EVENT_CLIENTS];
static int eventClientCount = 0;

/* ---- JSON: the flat objects org.json writes ---- */

/* Copies the JSON string starting at s (after the opening quote) unescaped into out; returns the
 * position after the closing quote. */
static const char *readString(const char *s, char *out, size_t outLen) {
	size_t n = 0;
	while (*s && *s != '"') {
		char c = *s++;
		if (c == '\\' && *s) {
			char e = *s++;
			switch (e) {
			case 'n': c = '\n'; break;
			case 't': c = '\t'; break;
			case 'r': c = '\r'; break;
			case 'b': c = '\b'; break;
			case 'f': c = '\f'; break;
			case 'u': {
				unsigned int code = 0;
				sscanf(s, "%4x", &code);
				s += strlen(s) >= 4 ? 4 : strlen(s);
				c = code < 128 ? (char) code : '?';
				break;
			}
			default: c = e;
			}
		}
		if (n + 1 < outLen) {
			out[n++] = c;
		}
	}
	out[n] = 0;
	return *s == '"' ? s + 1 : s;
}

/* Skips one JSON value (string, number, literal, object or array) and returns the position after
 * it. */
static const char *skipValue(const char *s) {
	if (*s == '"') {
		for (s++; *s && *s != '"'; s++) {
			if (*s == '\\' && s[1]) {
				s++;
			}
		}
		return *s ? s + 1 : s;
	}
	if (*s == '{' || *s == '[') {
		int depth = 0;
		for (; *s; s++) {
			if (*s == '"') {
				s = skipValue(s) - 1;
			} else if (*s == '{' || *s == '[') {
				depth++;
			} else if ((*s == '}' || *s == ']') && --depth == 0) {
				return s + 1;
			}
		}
		return s;
	}
	while (*s && *s != ',' && *s != '}') {
		s++;
	}
	return s;
}

/* Finds key in the top level of the object in line and copies its value as text (strings
 * unescaped); returns 0 when the key is missing. */
static int getValue(const char *line, const char *key, char *out, size_t outLen) {
	const char *s = strchr(line, '{');
	char name[256];
	if (!s) {
		return 0;
	}
	s++;
	while (*s) {
		while (*s == ' ' || *s == ',') {
			s++;
		}
		if (*s != '"') {
			return 0;
		}
		s = readString(s + 1, name, sizeof name);
		while (*s == ' ' || *s == ':') {
			s++;
		}
		if (strcmp(name, key) == 0) {
			if (*s == '"') {
				readString(s + 1, out, outLen);
			} else {
				const char *end = skipValue(s);
				size_t n = (size_t) (end - s) < outLen - 1 ? (size_t) (end - s) : outLen - 1;
				memcpy(out, s, n);
				out[n] = 0;
			}
			return 1;
		}
		s = skipValue(s);
	}
	return 0;
}

/* Appends text to out as a JSON string literal. */
static void appendString(char *out, size_t outLen, const char *text) {
	size_t n = strlen(out);
	if (n + 1 < outLen) {
		out[n++] = '"';
	}
	for (; *text && n + 8 < outLen; text++) {
		unsigned char c = (unsigned char) *text;
		if (c == '"' || c == '\\') {
			out[n++] = '\\';
			out[n++] = c;
		} else if (c < 0x20) {
			n += sprintf(out + n, "\\u%04x", c);
		} else {
			out[n++] = c;
		}
	}
	if (n + 1 < outLen) {
		out[n++] = '"';
	}
	out[n] = 0;
}

/* ---- properties set by the program ---- */

static void setProperty(const char *name, const char *value) {
	pthread_mutex_lock(&lock);
	int i;
	for (i = 0; i < propertyCount && strcmp(propertyNames[i], name) != 0; i++) {
	}
	if (i < MAX_PROPERTIES) {
		if (i == propertyCount) {
			snprintf(propertyNames[i], sizeof propertyNames[i], "%s", name);
			propertyValues[i] = NULL;
			propertyCount++;
		}
		free(propertyValues[i]);
		propertyValues[i] = strdup(value);
	}
	pthread_mutex_unlock(&lock);
}

/* Copies the stored value into out; returns 0 when the property was never set. */
static int getProperty(const char *name, char *out, size_t outLen) {
	int found = 0;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < propertyCount; i++) {
		if (strcmp(propertyNames[i], name) == 0) {
			snprintf(out, outLen, "%s", propertyValues[i]);
			found = 1;
		}
	}
	pthread_mutex_unlock(&lock);
	return found;
}

/* ---- events ---- */

static void sendEvent(const char *event, int code, const char *message) {
	char line[MAX_VALUE + 256] = "{\"Event\":";
	appendString(line, sizeof line, event);
	snprintf(line + strlen(line), sizeof line - strlen(line), ",\"Code\":%d", code);
	if (message) {
		strcat(line, ",\"Message\":");
		appendString(line, sizeof line, message);
	}
	strcat(line, "}\n");
	pthread_mutex_lock(&lock);
	for (int i = 0; i < eventClientCount; i++) {
		if (send(eventClients[i], line, strlen(line), MSG_NOSIGNAL) < 0) {
			close(eventClients[i]);
			eventClients[i--] = eventClients[--eventClientCount];
		}
	}
	pthread_mutex_unlock(&lock);
}

static void *pingLoop(void *unused) {
	(void) unused;
	for (;;) {
		sleep(pingSeconds);
		sendEvent("Ping", 6000, NULL);
	}
	return NULL;
}

/* ---- commands ---- */

/* The serial ports present on this machine, separated by ';'. */
static void listComPorts(char *out, size_t outLen) {
	DIR *dir = opendir("/dev");
	struct dirent *entry;
	out[0] = 0;
	if (!dir) {
		return;
	}
	while ((entry = readdir(dir)) != NULL) {
		if (strncmp(entry->d_name, "ttyS", 4) == 0 || strncmp(entry->d_name, "ttyUSB", 6) == 0
				|| strncmp(entry->d_name, "ttyACM", 6) == 0) {
			snprintf(out + strlen(out), outLen - strlen(out), "%s/dev/%s", out[0] ? ";" : "", entry->d_name);
		}
	}
	closedir(dir);
}

/* ---- thumbnails of raw measurement files ---- */

typedef struct {
	long samples, lines, bands, offset;
	int dataType, bigEndian, rgb[3], hasDefaultBands;
	char interleave[8];
} EnviHeader;

/* Reads the ENVI header of raw: name.hdr beside it, else raw + ".hdr". Returns 0 when none is
 * found or it lacks samples or bands. */
static int readEnviHeader(const char *raw, EnviHeader *h, char *error, size_t errorLen) {
	char path[PATH_MAX], line[4096], key[128], value[4096];
	const char *dot = strrchr(raw, '.'), *slash = strrchr(raw, '/');
	FILE *f = NULL;
	memset(h, 0, sizeof *h);
	h->dataType = 12;
	strcpy(h->interleave, "bil");
	if (dot && (!slash || dot > slash)) {
		snprintf(path, sizeof path, "%.*s.hdr", (int) (dot - raw), raw);
		f = fopen(path, "r");
	}
	if (!f) {
		snprintf(path, sizeof path, "%s.hdr", raw);
		f = fopen(path, "r");
	}
	if (!f) {
		snprintf(error, errorLen, "No ENVI header found for %s", raw);
		return 0;
	}
	while (fgets(line, sizeof line, f)) {
		char *eq = strchr(line, '=');
		if (!eq) {
			continue;
		}
		*eq = 0;
		sscanf(line, " %127[^\n]", key);
		for (int i = (int) strlen(key) - 1; i >= 0 && key[i] == ' '; i--) {
			key[i] = 0;
		}
		snprintf(value, sizeof value, "%s", eq + 1);
		/* a {...} value may run over several lines */
		while (strchr(value, '{') && !strchr(value, '}') && fgets(line, sizeof line, f)) {
			strncat(value, line, sizeof value - strlen(value) - 1);
		}
		for (char *c = key; *c; c++) {
			*c = (char) tolower((unsigned char) *c);
		}
		if (strcmp(key, "samples") == 0) {
			h->samples = atol(value);
		} else if (strcmp(key, "lines") == 0) {
			h->lines = atol(value);
		} else if (strcmp(key, "bands") == 0) {
			h->bands = atol(value);
		} else if (strcmp(key, "header offset") == 0) {
			h->offset = atol(value);
		} else if (strcmp(key, "data type") == 0) {
			h->dataType = atoi(value);
		} else if (strcmp(key, "byte order") == 0) {
			h->bigEndian = atoi(value) == 1;
		} else if (strcmp(key, "interleave") == 0) {
			sscanf(value, " %7s", h->interleave);
			for (char *c = h->interleave; *c; c++) {
				*c = (char) tolower((unsigned char) *c);
			}
		} else if (strcmp(key, "default bands") == 0) {
			h->hasDefaultBands = sscanf(strchr(value, '{') ? strchr(value, '{') + 1 : value, "%d , %d , %d",
					&h->rgb[0], &h->rgb[1], &h->rgb[2]) == 3;
		}
	}
	fclose(f);
	if (h->samples <= 0 || h->bands <= 0) {
		snprintf(error, errorLen, "The ENVI header %s gives no samples or bands", path);
		return 0;
	}
	return 1;
}

static int bytesPerValue(int dataType) {
	switch (dataType) {
	case 1: return 1;
	case 2: case 12: return 2;
	case 3: case 4: case 13: return 4;
	case 5: return 8;
	default: return 0;
	}
}

static double valueAt(const unsigned char *p, int dataType, int bigEndian) {
	unsigned char b[8];
	int n = bytesPerValue(dataType);
	for (int i = 0; i < n; i++) {
		b[i] = bigEndian ? p[n - 1 - i] : p[i];
	}
	switch (dataType) {
	case 1: return b[0];
	case 2: return (int16_t) (b[0] | b[1] << 8);
	case 12: return (uint16_t) (b[0] | b[1] << 8);
	case 3: return (int32_t) ((uint32_t) b[0] | (uint32_t) b[1] << 8 | (uint32_t) b[2] << 16 | (uint32_t) b[3] << 24);
	case 13: return (uint32_t) b[0] | (uint32_t) b[1] << 8 | (uint32_t) b[2] << 16 | (uint32_t) b[3] << 24;
	case 4: { float v; memcpy(&v, b, 4); return v; }
	case 5: { double v; memcpy(&v, b, 8); return v; }
	}
	return 0;
}

/* Writes an RGB picture of the raw file (samples x lines; red, green, blue from the header's
 * default bands, else the last, middle and first band; each scaled to 0..255 by its maximum) as a
 * BMP file; its path goes to out. */
static int writeThumbnail(const char *raw, char *out, size_t outLen, char *error, size_t errorLen) {
	EnviHeader h;
	struct stat info;
	if (!readEnviHeader(raw, &h, error, errorLen)) {
		return 0;
	}
	int n = bytesPerValue(h.dataType);
	FILE *f = fopen(raw, "rb");
	if (n == 0 || !f || fstat(fileno(f), &info) != 0) {
		if (n == 0) {
			snprintf(error, errorLen, "ENVI data type %d is not supported", h.dataType);
		} else {
			snprintf(error, errorLen, "Cannot read %s", raw);
		}
		if (f) {
			fclose(f);
		}
		return 0;
	}
	if (h.lines <= 0) {
		h.lines = (info.st_size - h.offset) / (h.samples * h.bands * n);
	}
	int band[3];
	for (int c = 0; c < 3; c++) {
		band[c] = h.hasDefaultBands ? h.rgb[c] - 1 : (int) ((h.bands - 1) * (2 - c) / 2);
		if (band[c] < 0 || band[c] >= h.bands) {
			band[c] = 0;
		}
	}
	long pixels = h.samples * h.lines;
	double *values = calloc((size_t) pixels * 3, sizeof(double));
	unsigned char *buffer = malloc((size_t) (h.samples * h.bands * n));
	double max[3] = {0, 0, 0};
	int bsq = strcmp(h.interleave, "bsq") == 0, bip = strcmp(h.interleave, "bip") == 0;
	for (long y = 0; values && buffer && y < h.lines; y++) {
		if (!bsq) {
			fseeko(f, h.offset + (off_t) y * h.samples * h.bands * n, SEEK_SET);
			if (fread(buffer, (size_t) n, (size_t) (h.samples * h.bands), f) != (size_t) (h.samples * h.bands)) {
				break;
			}
		}
		for (int c = 0; c < 3; c++) {
			if (bsq) {
				fseeko(f, h.offset + ((off_t) band[c] * h.lines + y) * h.samples * n, SEEK_SET);
				if (fread(buffer, (size_t) n, (size_t) h.samples, f) != (size_t) h.samples) {
					break;
				}
			}
			for (long x = 0; x < h.samples; x++) {
				long index = bsq ? x : bip ? x * h.bands + band[c] : band[c] * h.samples + x;
				double v = valueAt(buffer + index * n, h.dataType, h.bigEndian);
				values[(y * h.samples + x) * 3 + c] = v;
				if (v > max[c]) {
					max[c] = v;
				}
			}
		}
	}
	fclose(f);
	free(buffer);

	char path[PATH_MAX];
	snprintf(path, sizeof path, "%s/BreezeThumbnailXXXXXX.bmp", getenv("TMPDIR") ? getenv("TMPDIR") : "/tmp");
	int fd = values ? mkstemps(path, 4) : -1;
	FILE *bmp = fd >= 0 ? fdopen(fd, "wb") : NULL;
	if (!bmp) {
		free(values);
		snprintf(error, errorLen, "Cannot write a thumbnail file");
		return 0;
	}
	/* 24-bit BMP: rows bottom-up, blue-green-red, each padded to four bytes */
	long rowSize = (h.samples * 3 + 3) & ~3L;
	unsigned int fileSize = (unsigned int) (54 + rowSize * h.lines);
	unsigned char head[54] = {'B', 'M'};
	unsigned int fields[] = {fileSize, 0, 54, 40, (unsigned int) h.samples, (unsigned int) h.lines};
	for (int i = 0; i < 6; i++) {
		memcpy(head + 2 + i * 4, &fields[i], 4);
	}
	head[26] = 1;
	head[28] = 24;
	fwrite(head, 1, sizeof head, bmp);
	unsigned char *row = calloc((size_t) rowSize, 1);
	for (long y = h.lines - 1; y >= 0; y--) {
		for (long x = 0; x < h.samples; x++) {
			for (int c = 0; c < 3; c++) {
				double v = values[(y * h.samples + x) * 3 + c];
				row[x * 3 + 2 - c] = (unsigned char) (max[c] > 0 && v > 0 ? v * 255.0 / max[c] + 0.5 : 0);
			}
		}
		fwrite(row, 1, (size_t) rowSize, bmp);
	}
	free(row);
	free(values);
	fclose(bmp);
	snprintf(out, outLen, "%s", path);
	return 1;
}

/* The number of cameras initialized (CameraN/DeviceName set and not cleared). */
static int countCameras(void) {
	int count = 0;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < propertyCount; i++) {
		if (strncmp(propertyNames[i], "Camera", 6) == 0 && strstr(propertyNames[i], "/DeviceName") && propertyValues[i][0]) {
			count++;
		}
	}
	pthread_mutex_unlock(&lock);
	return count;
}

/* The key under which a property of the camera named by the request's CameraId is kept. */
static void cameraKey(const char *line, const char *property, char *key, size_t keyLen) {
	char id[32] = "0";
	getValue(line, "CameraId", id, sizeof id);
	snprintf(key, keyLen, "Camera%s/%s", id, property);
}

/* Answers one command line into reply (without the line end). */
static void handleCommand(const char *line, char *reply, size_t replyLen) {
	static __thread char command[256], id[256], name[MAX_VALUE], value[MAX_VALUE], message[MAX_LINE];
	int success = 1;
	const char *error = "";
	int code = 0;
	message[0] = 0;
	command[0] = 0;
	id[0] = 0;
	getValue(line, "Command", command, sizeof command);
	getValue(line, "Id", id, sizeof id);

	if (strcmp(command, "GetProperty") == 0) {
		getValue(line, "Property", name, sizeof name);
		if (strcmp(name, "Version") == 0) {
			snprintf(message, sizeof message, "%s", version);
		} else if (strcmp(name, "Source") == 0) {
			snprintf(message, sizeof message, "%s", product);
		} else if (strcmp(name, "NumberOfCameras") == 0) {
			snprintf(message, sizeof message, "%d", countCameras());
		} else if (strcmp(name, "MultiCameraMode") == 0) {
			/* set by SetProperty or by the CameraMode of InitializeCamera; empty while no mode is set */
			getProperty(name, message, sizeof message);
		} else if (!getProperty(name, message, sizeof message)) {
			success = 0;
			error = "UnknownProperty";
			code = 1001;
			snprintf(message, sizeof message, "Property %s is not set in the stand-in runtime", name);
		}
	} else if (strcmp(command, "SetProperty") == 0) {
		if (!getValue(line, "Name", name, sizeof name)) {
			getValue(line, "Property", name, sizeof name);
		}
		value[0] = 0;
		getValue(line, "Value", value, sizeof value);
		setProperty(name, value);
	} else if (strcmp(command, "GetComPorts") == 0) {
		listComPorts(message, sizeof message);
	} else if (strcmp(command, "GetStatus") == 0) {
		char now[64], cameraName[256] = "", cameraType[256] = "";
		time_t t = time(NULL);
		strftime(now, sizeof now, "%Y-%m-%d %H:%M:%S", localtime(&t));
		cameraKey(line, "DeviceName", name, sizeof name);
		getProperty(name, cameraName, sizeof cameraName);
		cameraKey(line, "CameraType", name, sizeof name);
		getProperty(name, cameraType, sizeof cameraType);
		snprintf(message, sizeof message, "{\"State\":\"Idle\",\"WorkflowId\":\"\",\"CameraName\":");
		appendString(message, sizeof message, cameraName);
		strcat(message, ",\"CameraType\":");
		appendString(message, sizeof message, cameraType);
		snprintf(message + strlen(message), sizeof message - strlen(message),
				",\"SystemTime\":\"%s\",\"SystemTimeFormat\":\"yyyy-MM-dd HH:mm:ss\"}", now);
	} else if (strcmp(command, "InitializeCamera") == 0) {
		/* The only camera here is the code's own simulator camera; with no DeviceName the runtime
		 * chooses, so it is that one. */
		if (!getValue(line, "DeviceName", value, sizeof value)) {
			strcpy(value, SIMULATOR_CAMERA);
		}
		if (strcmp(value, SIMULATOR_CAMERA) != 0) {
			success = 0;
			error = "NotSupported";
			code = 1000;
			snprintf(message, sizeof message, "%s needs the Breeze Runtime; the stand-in runtime has only the simulator camera", value);
		} else {
			cameraKey(line, "DeviceName", name, sizeof name);
			setProperty(name, value);
			char type[256];
			if (!getValue(line, "CameraType", type, sizeof type)) {
				snprintf(type, sizeof type, "%s", value);
			}
			cameraKey(line, "CameraType", name, sizeof name);
			setProperty(name, type);
			if (getValue(line, "CameraMode", type, sizeof type)) {
				setProperty("MultiCameraMode", type);
			}
			strcpy(message, "{\"DeviceName\":");
			appendString(message, sizeof message, value);
			strcat(message, "}");
		}
	} else if (strcmp(command, "DisconnectCamera") == 0) {
		cameraKey(line, "DeviceName", name, sizeof name);
		setProperty(name, "");
		cameraKey(line, "CameraType", name, sizeof name);
		setProperty(name, "");
	} else if (strcmp(command, "SetCameraProperty") == 0 || strcmp(command, "GetCameraProperty") == 0) {
		char property[256] = "";
		cameraKey(line, "DeviceName", name, sizeof name);
		if (!getProperty(name, value, sizeof value) || !value[0]) {
			success = 0;
			error = "CameraNotInitialized";
			code = 1003;
			snprintf(message, sizeof message, "No camera is initialized with this CameraId");
		} else if (command[0] == 'S') {
			getValue(line, "Name", property, sizeof property);
			cameraKey(line, property, name, sizeof name);
			value[0] = 0;
			getValue(line, "Value", value, sizeof value);
			setProperty(name, value);
		} else {
			getValue(line, "Property", property, sizeof property);
			cameraKey(line, property, name, sizeof name);
			if (!getProperty(name, message, sizeof message)) {
				success = 0;
				error = "UnknownProperty";
				code = 1001;
				snprintf(message, sizeof message, "Camera property %s is not set in the stand-in runtime", property);
			}
		}
	} else if (strcmp(command, "SendEvent") == 0) {
		char codeText[32] = "0";
		getValue(line, "Name", name, sizeof name);
		getValue(line, "Message", value, sizeof value);
		getValue(line, "Code", codeText, sizeof codeText);
		sendEvent(name, atoi(codeText), value);
	} else if (strcmp(command, "GenerateThumbnail") == 0) {
		getValue(line, "RawFilePath", name, sizeof name);
		if (!writeThumbnail(name, message, sizeof message, value, sizeof value)) {
			success = 0;
			error = "ThumbnailFailed";
			code = 1002;
			snprintf(message, sizeof message, "%s", value);
		}
	} else if (strcmp(command, "AbortProgress") == 0) {
		/* nothing runs that could be aborted */
	} else if (strcmp(command, "GetTrainMethods") == 0) {
		/* The machine-learning models are trained by the Breeze Runtime alone: the stand-in offers
		 * no method. The program reads NAME;DISPLAY pairs split at ';', which ";" leaves empty. */
		strcpy(message, ";");
	} else {
		success = 0;
		error = "NotSupported";
		code = 1000;
		snprintf(message, sizeof message, "%s needs the Breeze Runtime; the stand-in runtime drives no hardware and runs no workflows", command);
	}

	snprintf(reply, replyLen, "{\"Id\":");
	appendString(reply, replyLen, id);
	snprintf(reply + strlen(reply), replyLen - strlen(reply), ",\"Success\":%s,\"Code\":%d,\"Error\":", success ? "true" : "false", code);
	appendString(reply, replyLen, error);
	strncat(reply, ",\"Message\":", replyLen - strlen(reply) - 1);
	appendString(reply, replyLen, message);
	strncat(reply, "}", replyLen - strlen(reply) - 1);
}

static void *commandClient(void *arg) {
	int fd = (int) (long) arg;
	FILE *in = fdopen(fd, "r");
	static __thread char line[MAX_LINE], reply[MAX_LINE + 1024];
	while (in && fgets(line, sizeof line, in)) {
		if (strchr(line, '{') == NULL) {
			continue;
		}
		handleCommand(line, reply, sizeof reply - 1);
		strcat(reply, "\n");
		if (send(fd, reply, strlen(reply), MSG_NOSIGNAL) < 0) {
			break;
		}
	}
	if (in) {
		fclose(in);
	} else {
		close(fd);
	}
	return NULL;
}

static int listenOn(int port) {
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	int yes = 1;
	struct sockaddr_in address;
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &yes, sizeof yes);
	memset(&address, 0, sizeof address);
	address.sin_family = AF_INET;
	address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	address.sin_port = htons((unsigned short) port);
	if (fd < 0 || bind(fd, (struct sockaddr *) &address, sizeof address) < 0 || listen(fd, 8) < 0) {
		fprintf(stderr, "BreezeRuntime: cannot listen on port %d: %s\n", port, strerror(errno));
		exit(1);
	}
	return fd;
}

static void *eventAccept(void *arg) {
	int server = (int) (long) arg;
	for (;;) {
		int fd = accept(server, NULL, NULL);
		if (fd < 0) {
			continue;
		}
		pthread_mutex_lock(&lock);
		if (eventClientCount < MAX_EVENT_CLIENTS) {
			eventClients[eventClientCount++] = fd;
		} else {
			close(fd);
		}
		pthread_mutex_unlock(&lock);
	}
	return NULL;
}

/* ---- start and end ---- */

static void onEnd(int signal) {
	(void) signal;
	unlink(pidFile);
	_exit(0);
}

/* The version is the one of the program next to it (its breeze.properties, where the build puts
 * it beside this executable's folder), so the program sees a matching runtime. */
static void readVersion(const char *exe) {
	char path[PATH_MAX], line[256];
	char *dir = realpath(exe, NULL);
	if (!dir) {
		return;
	}
	*strrchr(dir, '/') = 0;
	snprintf(path, sizeof path, "%s/../classes/se/telsatia/breeze/breeze.properties", dir);
	free(dir);
	FILE *f = fopen(path, "r");
	while (f && fgets(line, sizeof line, f)) {
		if (strncmp(line, "breeze_version=", 15) == 0) {
			line[strcspn(line, "\r\n")] = 0;
			snprintf(version, sizeof version, "%s", line + 15);
		}
	}
	if (f) {
		fclose(f);
	}
}

static int port(const char *variable, int defaultPort) {
	const char *value = getenv(variable);
	return value && atoi(value) > 0 ? atoi(value) : defaultPort;
}

int main(int argc, char **argv) {
	pthread_t thread;
	for (int i = 1; i < argc; i++) {
		if (strncmp(argv[i], "/product:", 9) == 0) {
			snprintf(product, sizeof product, "%s", argv[i] + 9);
		} else if (strncmp(argv[i], "/ping:", 6) == 0) {
			pingSeconds = atoi(argv[i] + 6);
		}
	}
	readVersion(argv[0]);

	int commandServer = listenOn(port("BREEZE_RUNTIME_COMMAND_PORT", 2000));
	int eventServer = listenOn(port("BREEZE_RUNTIME_EVENT_PORT", 2500));

	/* The home folder the program hands over in HOME (its user.home), else the account's. */
	struct passwd *account = getpwuid(getuid());
	const char *home = getenv("HOME") && getenv("HOME")[0] ? getenv("HOME") : account && account->pw_dir && account->pw_dir[0] ? account->pw_dir : ".";
	snprintf(pidFile, sizeof pidFile, "%s/.Telsatia", home);
	mkdir(pidFile, 0755);
	strcat(pidFile, "/Breeze");
	mkdir(pidFile, 0755);
	strcat(pidFile, "/runtime.pid");
	FILE *pid = fopen(pidFile, "w");
	if (pid) {
		fprintf(pid, "%ld\n", (long) getpid());
		fclose(pid);
	}
	signal(SIGTERM, onEnd);
	signal(SIGINT, onEnd);
	signal(SIGHUP, onEnd);
	printf("Breeze Runtime stand-in %s for %s started (pid %ld)\n", version, product, (long) getpid());
	fflush(stdout);

	pthread_create(&thread, NULL, eventAccept, (void *) (long) eventServer);
	if (pingSeconds > 0) {
		pthread_create(&thread, NULL, pingLoop, NULL);
	}
	for (;;) {
		int fd = accept(commandServer, NULL, NULL);
		if (fd >= 0) {
			pthread_create(&thread, NULL, commandClient, (void *) (long) fd);
			pthread_detach(thread);
		}
	}
}
