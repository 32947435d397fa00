/*
 * BreezeRuntime: stand-in for the external Breeze Runtime program that
 * se.telsatia.breeze.hardware.runtime.BreezeRuntimeProcess starts and TcpManager talks to. It is no
 * part of the code base; this small program answers the requests the code sends, computed from
 * them, so that the desktop programs can start and run without the real runtime. It draws the
 * thumbnail of a raw measurement file (GenerateThumbnail) from the file and its ENVI header. Of
 * the cameras it knows only the code's own simulator camera (SimulatorCamera), which replays an ENVI
 * raw file: it initializes it on the raw file its settings name (refused when that file cannot be
 * read), answers the camera properties from the file's header, keeps those set on it, and takes the
 * dark and white references from the simulator's reference files (their statistics computed from
 * them). A recording (LoadWorkflow, StartPredict, StopPredict) replays the file's lines as frames:
 * one RGB line a frame on the data port (or, in the pixel prediction lines mode, the prediction
 * lines of the workflow's PLS, PLS-DA and SIMCA models; in the RGB mode the RGB line shows the
 * prediction VisualizationVariable names), and, with a GroupFolder, the measurement folder
 * (measurement.raw/.hdr, the references, measurement.xml and the thumbnail); StartCaptureOnPredict
 * keeps the predicted frames as a measurement of the workspace's Data/Runtime/Measurements.
 * ApplyChanges on measurement folders (or data files) computes the average spectrum of each into
 * its measurement.xml and, for the workflow's PLS, PLS-DA, SIMCA and Saturation models and its
 * PCA (fitted on the file's pixels), the prediction of each pixel (NAME_prediction.raw) and of each
 * sample, and the statistics, errors, class areas and Saturation output its descriptors ask of
 * those pixels; no other analysis runs here, and GetTrainMethods offers no method. TransformData turns,
 * masks wavelengths of or smooths a measurement's data, or averages its references, in place (the
 * files it changes kept in its backup folder when asked); Merge puts measurements together into a
 * new one. Segmentation (masked pixels) and the realign algorithms stay the runtime engine's.
 * The simulator tray (CameraIndexSampleMover, the
 * -multiSimulator / -dualSimulator setups) moves its cameras over their raw files, one line a
 * millimetre: its cameras are the simulator camera on their RawFile and DarkRawFile, streaming on
 * RequestedPort + CameraId; a Scan takes each camera's frames from the lines it passes (from
 * StartLocation plus the camera's Offset), into the white reference or into a measurement of the
 * loaded workflow. GetWorkflows lists the workflows loaded and the workflow files of the
 * workspace's Data/Runtime, which LoadWorkflow also loads by WorkflowId (each with the analyse
 * tree of its file), DeleteWorkflow deletes and GetWorkflowSetup answers the one loaded, which
 * GetStatus names; InitializeCamera with a CameraId alone, and Initialize, take the camera selected
 * in the workspace's BreezeProperties.xml with the integration time and frame rate kept there. The
 * references taken are kept in the workspace's Data/Runtime/References, and a client that connects
 * to the data port while a workflow plays gets its stream too. It drives no
 * other camera and no other sample mover: those commands, like every other one it does not know,
 * are answered with a failed reply that says so.
 *
 * Started as the real one is: BreezeRuntime [/product:NAME] [/ping:SECONDS] [/w:WORKSPACE] (other
 * switches are ignored). The workspace is the program's workspace folder: its Data/Runtime holds
 * the workflows it offers, its BreezeProperties.xml the camera a CameraId alone names, its
 * Data/Runtime/Measurements the captures on predict.
 * It writes its process id to $HOME/.Telsatia/Breeze/runtime.pid (the program hands over its
 * user.home in HOME and looks there for a running runtime), listens for commands on port 2000 and
 * for event clients on port 2500 (the
 * program's default ports; BREEZE_RUNTIME_COMMAND_PORT and BREEZE_RUNTIME_EVENT_PORT override them),
 * opens the data port the simulator camera is initialized with (RequestedPort, 3000 by default),
 * and removes the pid file when it is ended.
 *
 * Commands are one JSON object a line ({"Command":..., "Id":..., arguments...}); every reply is one
 * JSON line {"Id":..., "Success":..., "Message":..., "Error":..., "Code":...}. Events go to every
 * event client as {"Event":..., "Code":..., "Message":...}; with /ping:N a ping event (code 6000)
 * every N seconds.
 * Events also go, the same way, to the event server that SetProperty EventServer=host:port names.
 * The runtime settings (PredictorThreads, OnnxThreads, PredictorBlockFactor, ApplyChangesChunks,
 * HardwareSettings) have defaults computed on this machine until they are set.
 *
 * Build: gcc -O2 -o BreezeRuntime BreezeRuntime.c -lpthread -lm
 */
#include <arpa/inet.h>
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <math.h>
#include <netdb.h>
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
static char workspace[PATH_MAX] = "";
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

/* ---- the event server named by SetProperty EventServer=host:port ---- */

static pthread_mutex_t eventServerLock = PTHREAD_MUTEX_INITIALIZER;
static char eventServerAddress[256] = "";
static int eventServerFd = -1;

/* Opens the connection to the event server unless it is open; called with eventServerLock held. */
static void openEventServer(void) {
	char host[256], *colon;
	struct addrinfo hints, *addresses, *a;
	if (eventServerFd >= 0 || !eventServerAddress[0]) {
		return;
	}
	snprintf(host, sizeof host, "%s", eventServerAddress);
	colon = strrchr(host, ':');
	if (!colon) {
		return;
	}
	*colon = 0;
	memset(&hints, 0, sizeof hints);
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host[0] ? host : "localhost", colon + 1, &hints, &addresses) != 0) {
		return;
	}
	for (a = addresses; a && eventServerFd < 0; a = a->ai_next) {
		eventServerFd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (eventServerFd >= 0 && connect(eventServerFd, a->ai_addr, a->ai_addrlen) != 0) {
			close(eventServerFd);
			eventServerFd = -1;
		}
	}
	freeaddrinfo(addresses);
}

/* Sets the event server the events also go to and connects to it; an empty address ends it. */
static void setEventServer(const char *address) {
	pthread_mutex_lock(&eventServerLock);
	if (eventServerFd >= 0) {
		close(eventServerFd);
		eventServerFd = -1;
	}
	snprintf(eventServerAddress, sizeof eventServerAddress, "%s", address);
	openEventServer();
	pthread_mutex_unlock(&eventServerLock);
}

/* Sends one event line to the event server, connecting again when it was not reached before. */
static void sendToEventServer(const char *line) {
	pthread_mutex_lock(&eventServerLock);
	openEventServer();
	if (eventServerFd >= 0 && send(eventServerFd, line, strlen(line), MSG_NOSIGNAL) < 0) {
		close(eventServerFd);
		eventServerFd = -1;
	}
	pthread_mutex_unlock(&eventServerLock);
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
	sendToEventServer(line);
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

static void headerPath(const char *raw, char *out, size_t outLen);

/* The bands a picture of raw shows as red, green and blue, as the program picks them (RgbBands):
 * the header's default bands, else the bands nearest 640, 549 and 458 nm when its wavelengths span
 * 458 to 640 nm, else up to three bands evenly spread (n of them at bands / (n + 1) apart), the
 * last one repeated when there are fewer. */
static void thumbnailBands(const char *raw, const EnviHeader *h, int band[3]) {
	char path[PATH_MAX], text[4096];
	double *nm = calloc((size_t) h->bands, sizeof(double));
	long count = 0;
	headerPath(raw, path, sizeof path);
	FILE *f = fopen(path, "r");
	while (f && nm && fgets(text, sizeof text, f)) {
		if (strncasecmp(text, "wavelength", 10) == 0 && strchr(text, '{') && !isalpha((unsigned char) text[10])) {
			const char *c = strchr(text, '{') + 1;
			do {
				for (char *next; count < h->bands && *c && *c != '}'; c = next) {
					nm[count] = strtod(c, &next);
					count += next != c;
					next += next == c;
				}
			} while (!strchr(text, '}') && fgets(text, sizeof text, f) && (c = text));
			break;
		}
	}
	if (f) {
		fclose(f);
	}
	int spread = h->bands < 3 ? (int) h->bands : 3, step = (int) h->bands / (spread + 1);
	for (int c = 0; c < 3; c++) {
		band[c] = h->hasDefaultBands ? h->rgb[c] : (c < spread ? c : spread - 1) * step + step;
		if (!h->hasDefaultBands && count == h->bands && count > 0 && nm[0] <= 458 && nm[count - 1] >= 640) {
			/* the band nearest, the higher one on a tie, as BandNames.closestIndexOf */
			double target = (double[]) {640, 549, 458}[c];
			long i = 0;
			while (i + 1 < count && nm[i + 1] <= target) {
				i++;
			}
			band[c] = (int) (i + 1 < count && nm[i] < target && nm[i + 1] - target <= target - nm[i] ? i + 1 : i);
		}
		if (band[c] < 0 || band[c] >= h->bands) {
			band[c] = 0;
		}
	}
	free(nm);
}

/* Writes an RGB picture of the raw file (samples x lines; red, green, blue from the bands
 * thumbnailBands picks, the three scaled alike to 0..255 by their largest value) as a BMP file;
 * its path goes to out. A header file given instead is read from its data file beside
 * it (name.raw, name.img or name). */
static int writeThumbnail(const char *raw, char *out, size_t outLen, char *error, size_t errorLen) {
	EnviHeader h;
	struct stat info;
	char data[PATH_MAX];
	size_t length = strlen(raw);
	for (int i = 0; raw != data && i < 3 && length > 4 && strcmp(raw + length - 4, ".hdr") == 0; i++) {
		snprintf(data, sizeof data, "%.*s%s", (int) (length - 4), raw, (const char *[]) {".raw", ".img", ""}[i]);
		if (stat(data, &info) == 0) {
			raw = data;
		}
	}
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
	thumbnailBands(raw, &h, band);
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
	max[0] = max[1] > max[0] ? max[1] : max[0];
	max[0] = max[2] > max[0] ? max[2] : max[0];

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
				row[x * 3 + 2 - c] = (unsigned char) (max[0] > 0 && v > 0 ? v * 255.0 / max[0] + 0.5 : 0);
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

/* ---- runtime settings (Settings > Runtime) ---- */

/* The value of a runtime setting: the one set, else the default computed on this machine. Returns
 * 0 when name is no runtime setting. */
static int getRuntimeSetting(const char *name, char *out, size_t outLen) {
	long cores = sysconf(_SC_NPROCESSORS_ONLN);
	struct stat info;
	if (cores < 1) {
		cores = 1;
	}
	if (strcmp(name, "PredictorThreads") == 0 || strcmp(name, "OnnxThreads") == 0
			|| strcmp(name, "ApplyChangesChunks") == 0) {
		snprintf(out, outLen, "%ld", cores);
	} else if (strcmp(name, "PredictorBlockFactor") == 0) {
		snprintf(out, outLen, "1");
	} else if (strcmp(name, "HardwareSettings") == 0) {
		snprintf(out, outLen, "%s", stat("/dev/nvidiactl", &info) == 0
				? "A GPU was found, but the stand-in runtime predicts on the CPU only"
				: "No GPU is available on this computer");
	} else {
		return 0;
	}
	getProperty(name, out, outLen);
	return 1;
}

/* ---- workflows loaded (LoadWorkflow), listed by GetWorkflows ---- */

#define MAX_WORKFLOWS 64
static char *workflows[MAX_WORKFLOWS];
static int workflowCount = 0;

/* Keeps the description of a loaded workflow (the JSON object LoadWorkflow answers); one with the
 * same Id takes the place of the older. */
static void rememberWorkflow(const char *json) {
	char id[256], otherId[256];
	int i;
	getValue(json, "Id", id, sizeof id);
	pthread_mutex_lock(&lock);
	for (i = 0; i < workflowCount && !(getValue(workflows[i], "Id", otherId, sizeof otherId) && strcmp(id, otherId) == 0); i++) {
	}
	if (i < MAX_WORKFLOWS) {
		if (i == workflowCount) {
			workflows[workflowCount++] = NULL;
		}
		free(workflows[i]);
		workflows[i] = strdup(json);
	}
	pthread_mutex_unlock(&lock);
}

/* The loaded workflows as a JSON array. */
static void listWorkflows(char *out, size_t outLen) {
	pthread_mutex_lock(&lock);
	snprintf(out, outLen, "[");
	for (int i = 0; i < workflowCount; i++) {
		snprintf(out + strlen(out), outLen - strlen(out), "%s%s", i ? "," : "", workflows[i]);
	}
	snprintf(out + strlen(out), outLen - strlen(out), "]");
	pthread_mutex_unlock(&lock);
}

/* ---- workflows by id: the file of each workflow loaded and those of the workspace ---- */

static char *readTextFile(const char *path);
static int loadWorkflow(const char *line, char *message, size_t messageLen);
static void appendAnalyseTree(const char *path, char *out, size_t outLen);

/* The first element <tag ...> in [from, end), else NULL. */
static const char *xmlElement(const char *from, const char *end, const char *tag) {
	size_t n = strlen(tag);
	for (const char *at = strchr(from, '<'); at && at < end; at = strchr(at + 1, '<')) {
		if (strncmp(at + 1, tag, n) == 0 && strchr(" \t\r\n/>", at[1 + n])) {
			return at;
		}
	}
	return NULL;
}

/* Where the element starting at element ends: its closing tag </tag>, else end. */
static const char *xmlEnd(const char *element, const char *end, const char *tag) {
	char close[64];
	snprintf(close, sizeof close, "</%s>", tag);
	const char *at = strstr(element, close);
	return at && at < end ? at : end;
}

/* Copies text up to stop into out, the entities XML writes decoded. */
static void xmlDecode(const char *text, char stop, char *out, size_t outLen) {
	const char *entities[][2] = {{"&lt;", "<"}, {"&gt;", ">"}, {"&quot;", "\""}, {"&apos;", "'"}, {"&amp;", "&"}};
	size_t n = 0;
	while (*text && *text != stop && n + 1 < outLen) {
		int e = 0;
		for (; e < 5 && strncmp(text, entities[e][0], strlen(entities[e][0])) != 0; e++) {
		}
		out[n++] = e < 5 ? entities[e][1][0] : *text;
		text += e < 5 ? strlen(entities[e][0]) : 1;
	}
	out[n] = 0;
}

/* The attribute name of the element starting at element; 0 when it has none. */
static int xmlAttribute(const char *element, const char *name, char *out, size_t outLen) {
	const char *close = strchr(element, '>');
	size_t n = strlen(name);
	for (const char *at = strstr(element, name); at && close && at < close; at = strstr(at + 1, name)) {
		if (isspace((unsigned char) at[-1]) && strncmp(at + n, "=\"", 2) == 0) {
			xmlDecode(at + n + 2, '"', out, outLen);
			return 1;
		}
	}
	return 0;
}

/* The text of the element starting at element (up to its first child or end). */
static void xmlText(const char *element, char *out, size_t outLen) {
	const char *close = strchr(element, '>');
	xmlDecode(close && close[-1] != '/' ? close + 1 : "", '<', out, outLen);
}

/* The description of an exported workflow file (the root breezeapi's id, name, createdby and
 * createddate and its description) as GetWorkflows lists a workflow not loaded: it streams
 * nothing before it is loaded. Returns 0 when the file is no workflow. */
static int describeWorkflowFile(const char *path, char *out, size_t outLen) {
	char *xml = readTextFile(path), value[1024];
	const char *root = xml ? xmlElement(xml, xml + strlen(xml), "breezeapi") : NULL;
	const char *names[] = {"id", "name", "createdby", "createddate"}, *fields[] = {"{\"Id\":", ",\"Name\":", ",\"CreatedBy\":", ",\"CreatedTime\":"};
	out[0] = 0;
	for (int i = 0; root && i < 4; i++) {
		value[0] = 0;
		xmlAttribute(root, names[i], value, sizeof value);
		strncat(out, fields[i], outLen - strlen(out) - 1);
		appendString(out, outLen, value);
	}
	if (root) {
		const char *description = xmlElement(root, root + strlen(root), "description");
		value[0] = 0;
		if (description) {
			xmlText(description, value, sizeof value);
		}
		strncat(out, ",\"Description\":", outLen - strlen(out) - 1);
		appendString(out, outLen, value);
		strncat(out, ",\"StreamFormat\":{\"Lines\":[]}}", outLen - strlen(out) - 1);
		appendAnalyseTree(path, out, outLen);
	}
	free(xml);
	return root != NULL;
}

static char *workflowIds[MAX_WORKFLOWS], *workflowFiles[MAX_WORKFLOWS];
static int workflowFileCount = 0;

/* The file of workflow id: the one it was last loaded from while that file is there, else the
 * workflow file of the workspace's Data/Runtime (.xml) with that id. */
static int findWorkflowFile(const char *id, char *out, size_t outLen) {
	static __thread char description[MAX_VALUE];
	struct dirent **entries;
	struct stat info;
	char folder[PATH_MAX], other[256];
	int found = 0;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < workflowFileCount; i++) {
		if (strcmp(workflowIds[i], id) == 0 && stat(workflowFiles[i], &info) == 0) {
			snprintf(out, outLen, "%s", workflowFiles[i]);
			found = 1;
		}
	}
	pthread_mutex_unlock(&lock);
	snprintf(folder, sizeof folder, "%s/Data/Runtime", workspace);
	int count = found || !workspace[0] ? -1 : scandir(folder, &entries, NULL, alphasort);
	for (int i = 0; i < count; i++) {
		size_t n = strlen(entries[i]->d_name);
		if (!found && n > 4 && strcasecmp(entries[i]->d_name + n - 4, ".xml") == 0) {
			snprintf(out, outLen, "%s/%s", folder, entries[i]->d_name);
			found = describeWorkflowFile(out, description, sizeof description)
					&& getValue(description, "Id", other, sizeof other) && strcmp(other, id) == 0;
		}
		free(entries[i]);
	}
	if (count >= 0) {
		free(entries);
	}
	return found;
}

/* LoadWorkflow: a request with a WorkflowId and no FilePath loads the file of that workflow (with
 * the request's CameraId, FieldOfView and UseReferences); an unknown id is refused. The file of
 * each workflow loaded is kept for its id. */
static int loadWorkflowById(const char *line, char *message, size_t messageLen) {
	static __thread char request[MAX_LINE];
	char id[256] = "", path[PATH_MAX] = "";
	if (!getValue(line, "FilePath", path, sizeof path) && getValue(line, "WorkflowId", id, sizeof id)) {
		if (!findWorkflowFile(id, path, sizeof path)) {
			snprintf(message, messageLen, "No workflow with the id %s was loaded or is in the runtime's workspace (%s/Data/Runtime)", id, workspace[0] ? workspace : "no /w: given");
			return 0;
		}
		snprintf(request, sizeof request, "{\"FilePath\":");
		appendString(request, sizeof request, path);
		snprintf(request + strlen(request), sizeof request - strlen(request), ",%s", strchr(line, '{') + 1);
		line = request;
	}
	if (!loadWorkflow(line, message, messageLen)) {
		return 0;
	}
	getValue(message, "Id", id, sizeof id);
	pthread_mutex_lock(&lock);
	int i = 0;
	for (; i < workflowFileCount && strcmp(workflowIds[i], id) != 0; i++) {
	}
	if (i < MAX_WORKFLOWS) {
		if (i == workflowFileCount++) {
			workflowIds[i] = strdup(id);
			workflowFiles[i] = NULL;
		}
		free(workflowFiles[i]);
		workflowFiles[i] = realpath(path, NULL);
		if (!workflowFiles[i]) {
			workflowFiles[i] = strdup(path);
		}
	}
	pthread_mutex_unlock(&lock);
	return 1;
}

/* GetWorkflows: the workflows loaded, then the other workflow files of the workspace's
 * Data/Runtime (where the client's Import copies them), as a JSON array. */
static void listWorkflowsAndFiles(char *out, size_t outLen) {
	static __thread char description[MAX_LINE];
	struct dirent **entries;
	char folder[PATH_MAX], path[PATH_MAX], id[256], other[256];
	listWorkflows(out, outLen);
	snprintf(folder, sizeof folder, "%s/Data/Runtime", workspace);
	int count = workspace[0] ? scandir(folder, &entries, NULL, alphasort) : -1;
	for (int i = 0; i < count; i++) {
		size_t n = strlen(entries[i]->d_name);
		snprintf(path, sizeof path, "%s/%s", folder, entries[i]->d_name);
		if (n > 4 && strcasecmp(entries[i]->d_name + n - 4, ".xml") == 0 && describeWorkflowFile(path, description, sizeof description)) {
			int listed = 0;
			getValue(description, "Id", id, sizeof id);
			pthread_mutex_lock(&lock);
			for (int w = 0; w < workflowCount; w++) {
				listed |= getValue(workflows[w], "Id", other, sizeof other) && strcmp(id, other) == 0;
			}
			pthread_mutex_unlock(&lock);
			if (!listed && strlen(out) + strlen(description) + 2 < outLen) {
				snprintf(out + strlen(out) - 1, outLen - strlen(out) + 1, "%s%s]", out[1] != ']' ? "," : "", description);
			}
		}
		free(entries[i]);
	}
	if (count >= 0) {
		free(entries);
	}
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

/* ---- the simulator camera: it replays the frames of an ENVI raw file ---- */

/* The number of lines of raw: the header's, else what the file size holds. */
static long rawLines(const char *raw, const EnviHeader *h) {
	struct stat info;
	long frameSize = h->samples * h->bands * bytesPerValue(h->dataType);
	if (h->lines > 0) {
		return h->lines;
	}
	return frameSize > 0 && stat(raw, &info) == 0 ? (long) ((info.st_size - h->offset) / frameSize) : 0;
}

/* Reads line y of the open raw file into frame as one BIL frame (bands rows of samples values). */
static int readFrame(FILE *f, const EnviHeader *h, long lines, long y, unsigned char *frame) {
	int n = bytesPerValue(h->dataType);
	size_t rowSize = (size_t) (h->samples * n);
	if (strcmp(h->interleave, "bsq") == 0) {
		for (long b = 0; b < h->bands; b++) {
			fseeko(f, h->offset + ((off_t) b * lines + y) * (off_t) rowSize, SEEK_SET);
			if (fread(frame + b * rowSize, 1, rowSize, f) != rowSize) {
				return 0;
			}
		}
		return 1;
	}
	fseeko(f, h->offset + (off_t) y * h->bands * (off_t) rowSize, SEEK_SET);
	if (strcmp(h->interleave, "bip") != 0) {
		return fread(frame, rowSize, (size_t) h->bands, f) == (size_t) h->bands;
	}
	unsigned char *pixels = malloc(rowSize * (size_t) h->bands);
	int ok = pixels && fread(pixels, rowSize, (size_t) h->bands, f) == (size_t) h->bands;
	for (long x = 0; ok && x < h->samples; x++) {
		for (long b = 0; b < h->bands; b++) {
			memcpy(frame + (b * h->samples + x) * n, pixels + (x * h->bands + b) * n, (size_t) n);
		}
	}
	free(pixels);
	return ok;
}

/* The header file of raw as readEnviHeader finds it. */
static void headerPath(const char *raw, char *out, size_t outLen) {
	const char *dot = strrchr(raw, '.'), *slash = strrchr(raw, '/');
	struct stat info;
	if (dot && (!slash || dot > slash)) {
		snprintf(out, outLen, "%.*s.hdr", (int) (dot - raw), raw);
		if (stat(out, &info) == 0) {
			return;
		}
	}
	snprintf(out, outLen, "%s.hdr", raw);
}

/* The first measurement.raw under folder, sub folders in name order. */
static int findMeasurementRaw(const char *folder, char *out, size_t outLen) {
	struct dirent **entries;
	struct stat info;
	char path[PATH_MAX];
	int found = 0, count = scandir(folder, &entries, NULL, alphasort);
	snprintf(path, sizeof path, "%s/measurement.raw", folder);
	if (stat(path, &info) == 0 && S_ISREG(info.st_mode)) {
		snprintf(out, outLen, "%s", path);
		found = 1;
	}
	for (int i = 0; i < count; i++) {
		snprintf(path, sizeof path, "%s/%s", folder, entries[i]->d_name);
		if (!found && entries[i]->d_name[0] != '.' && stat(path, &info) == 0 && S_ISDIR(info.st_mode)) {
			found = findMeasurementRaw(path, out, outLen);
		}
		free(entries[i]);
	}
	if (count >= 0) {
		free(entries);
	}
	return found;
}

/* The largest value of an ENVI data type, the signal at which the simulator saturates (none for
 * floating point data). */
static double saturationValue(int dataType) {
	return dataType == 1 ? 255 : dataType == 2 ? 32767 : dataType == 12 ? 65535
			: dataType == 3 ? 2147483647.0 : dataType == 13 ? 4294967295.0 : INFINITY;
}

/* Checks the simulator's file arguments of InitializeCamera (file mode: RawDataFilePath and the
 * reference files; directory mode: the first measurement.raw under DirectoryPath with the
 * darkref_/whiteref_ files beside it) and keeps the files and the header's properties on the
 * camera. Returns 0 with the reason in error when the raw file cannot be replayed. */
static int initializeSimulator(const char *line, char *error, size_t errorLen) {
	char raw[PATH_MAX] = "", dark[PATH_MAX] = "", white[PATH_MAX] = "", key[256], value[MAX_VALUE];
	struct stat info;
	EnviHeader h;
	if (getValue(line, "DirectoryPath", value, sizeof value) && value[0]) {
		if (!findMeasurementRaw(value, raw, sizeof raw)) {
			snprintf(error, errorLen, "No measurement.raw found under %s", value);
			return 0;
		}
		char *slash = strrchr(raw, '/');
		snprintf(dark, sizeof dark, "%.*s/darkref_measurement.raw", (int) (slash - raw), raw);
		snprintf(white, sizeof white, "%.*s/whiteref_measurement.raw", (int) (slash - raw), raw);
		if (stat(dark, &info) != 0) {
			dark[0] = 0;
		}
		if (stat(white, &info) != 0) {
			white[0] = 0;
		}
	} else {
		getValue(line, "RawDataFilePath", raw, sizeof raw);
		getValue(line, "DarkReferenceFilePath", dark, sizeof dark);
		getValue(line, "WhiteReferenceFilePath", white, sizeof white);
	}
	const char *files[] = {raw, dark, white};
	for (int i = 0; i < 3; i++) {
		if ((i == 0 || files[i][0]) && stat(files[i], &info) != 0) {
			snprintf(error, errorLen, "The simulator camera cannot open %s: %s", files[i][0] ? files[i] : "(no raw file given)", strerror(errno));
			return 0;
		}
		if ((i == 0 || files[i][0]) && !readEnviHeader(files[i], &h, error, errorLen)) {
			return 0;
		}
		if (i > 0 && files[i][0] && rawLines(files[i], &h) <= 0) {
			snprintf(error, errorLen, "The reference file %s holds no frames", files[i]);
			return 0;
		}
	}
	readEnviHeader(raw, &h, error, errorLen);
	if (bytesPerValue(h.dataType) == 0 || rawLines(raw, &h) <= 0) {
		snprintf(error, errorLen, "%s holds no frames the simulator can replay (ENVI data type %d)", raw, h.dataType);
		return 0;
	}

	const char *names[] = {"RawDataFile", "DarkReferenceFilePath", "WhiteReferenceFilePath"};
	for (int i = 0; i < 3; i++) {
		cameraKey(line, names[i], key, sizeof key);
		setProperty(key, files[i]);
	}
	const char *dataSize = h.dataType == 1 ? "byte" : h.dataType == 4 || h.dataType == 3 || h.dataType == 13 ? "float" : h.dataType == 5 ? "double" : "short";
	char width[32], height[32], rgb[64] = "", imageLines[32] = "0", captureType[64] = "Linescan", maxSignal[32] = "Infinity";
	snprintf(width, sizeof width, "%ld", h.samples);
	snprintf(height, sizeof height, "%ld", h.bands);
	if (!isinf(saturationValue(h.dataType))) {
		snprintf(maxSignal, sizeof maxSignal, "%.0f", saturationValue(h.dataType));
	}
	if (h.hasDefaultBands) {
		snprintf(rgb, sizeof rgb, "%d,%d,%d", h.rgb[0], h.rgb[1], h.rgb[2]);
	}
	getValue(line, "ImageLines", imageLines, sizeof imageLines);
	getValue(line, "CaptureType", captureType, sizeof captureType);
	char interleave[8];
	snprintf(interleave, sizeof interleave, "%s", h.interleave);
	for (char *c = interleave; *c; c++) {
		*c = (char) toupper((unsigned char) *c);
	}
	/* The wavelengths of the header, else the band numbers. */
	char *wavelengths = calloc(MAX_VALUE, 1), path[PATH_MAX], text[4096];
	headerPath(raw, path, sizeof path);
	FILE *f = fopen(path, "r");
	while (f && wavelengths && fgets(text, sizeof text, f)) {
		char *brace = strchr(text, '{');
		if (strncasecmp(text, "wavelength", 10) == 0 && brace && !isalpha((unsigned char) text[10])) {
			do {
				for (char *c = strchr(text, '{') ? strchr(text, '{') + 1 : text; *c && *c != '}'; c++) {
					size_t n = strlen(wavelengths);
					if (*c == ',' || (!isspace((unsigned char) *c) && n + 2 < MAX_VALUE)) {
						wavelengths[n] = *c == ',' ? ';' : *c;
					}
				}
			} while (!strchr(text, '}') && fgets(text, sizeof text, f));
			break;
		}
	}
	if (f) {
		fclose(f);
	}
	for (long b = 0; wavelengths && !wavelengths[0] && b < h.bands; b++) {
		snprintf(wavelengths + strlen(wavelengths), MAX_VALUE - strlen(wavelengths), "%s%ld", b ? ";" : "", b);
	}
	const char *properties[][2] = {
		{"ImageWidth", width}, {"ImageHeight", height}, {"Interleave", interleave}, {"DataSize", dataSize},
		{"ByteOrder", h.bigEndian ? "BigEndian" : "LittleEndian"}, {"RgbBands", rgb}, {"Type", captureType},
		{"ImageLines", imageLines}, {"Wavelengths", wavelengths ? wavelengths : ""}, {"AllWavelengths", wavelengths ? wavelengths : ""},
		{"Temperature", ""}, {"MaxSignal", maxSignal}, {"HasReference", dark[0] || white[0] ? "true" : "false"}, {"Shutter", "Closed"},
		{"DarkReferenceFile", ""}, {"WhiteReferenceFile", ""}};
	for (size_t i = 0; i < sizeof properties / sizeof properties[0]; i++) {
		cameraKey(line, properties[i][0], key, sizeof key);
		setProperty(key, properties[i][1]);
	}
	free(wavelengths);
	return 1;
}

/* The statistics of a reference file as the program reads them (ReferenceStatus): Min, Max, Mean
 * and Median of its average frame, the pixels of that frame at the data type's maximum
 * (SaturatedPixels) and all saturated values of the file (TotalSaturated). */
static int referenceStatus(const char *file, const char *type, char *out, size_t outLen) {
	EnviHeader h;
	char error[512];
	if (!readEnviHeader(file, &h, error, sizeof error)) {
		snprintf(out, outLen, "%s", error);
		return 0;
	}
	long lines = rawLines(file, &h), size = h.samples * h.bands;
	int n = bytesPerValue(h.dataType);
	double saturation = saturationValue(h.dataType);
	double *average = calloc((size_t) size, sizeof(double));
	unsigned char *frame = malloc((size_t) (size * n));
	FILE *f = fopen(file, "rb");
	long totalSaturated = 0, saturatedPixels = 0;
	int ok = f && average && frame && lines > 0;
	for (long y = 0; ok && y < lines; y++) {
		ok = readFrame(f, &h, lines, y, frame);
		for (long i = 0; ok && i < size; i++) {
			double v = valueAt(frame + i * n, h.dataType, h.bigEndian);
			average[i] += v / (double) lines;
			totalSaturated += v >= saturation;
		}
	}
	if (f) {
		fclose(f);
	}
	free(frame);
	if (!ok) {
		free(average);
		snprintf(out, outLen, "Cannot read the frames of %s", file);
		return 0;
	}
	double min = average[0], max = average[0], sum = 0;
	for (long i = 0; i < size; i++) {
		min = average[i] < min ? average[i] : min;
		max = average[i] > max ? average[i] : max;
		sum += average[i];
		saturatedPixels += average[i] >= saturation;
	}
	/* the median by sorting the average frame */
	for (long gap = size / 2; gap > 0; gap /= 2) {
		for (long i = gap; i < size; i++) {
			double v = average[i];
			long j = i;
			for (; j >= gap && average[j - gap] > v; j -= gap) {
				average[j] = average[j - gap];
			}
			average[j] = v;
		}
	}
	double median = size % 2 ? average[size / 2] : (average[size / 2 - 1] + average[size / 2]) / 2;
	snprintf(out, outLen, "State=Good;Type=%s;Min=%g;Max=%g;Mean=%g;Median=%g;SaturatedPixels=%ld;TotalSaturated=%ld",
			type, min, max, sum / (double) size, median, saturatedPixels, totalSaturated);
	free(average);
	return 1;
}

static int keepReference(const char *type, const char *file, char *kept, size_t keptLen);

/* TakeDarkReference / TakeWhiteReference: the simulator's reference file is the reference taken,
 * kept in the workspace; Load sets the file given, Clear and ClearAll drop it, QualityCheck only
 * reports on a file. */
static int takeReference(const char *line, const char *type, char *message, size_t messageLen) {
	char action[64] = "Take", path[PATH_MAX] = "", key[256], simulatorKey[256], name[64];
	getValue(line, "Action", action, sizeof action);
	getValue(line, "ReferencePath", path, sizeof path);
	snprintf(name, sizeof name, "%sReferenceFile", type);
	cameraKey(line, name, key, sizeof key);
	if (strcmp(action, "Clear") == 0 || strcmp(action, "ClearAll") == 0) {
		setProperty(key, "");
		return 1;
	}
	if (strcmp(action, "Load") != 0 && strcmp(action, "QualityCheck") != 0) {
		snprintf(name, sizeof name, "%sReferenceFilePath", type);
		cameraKey(line, name, simulatorKey, sizeof simulatorKey);
		if (!getProperty(simulatorKey, path, sizeof path) || !path[0]) {
			snprintf(message, messageLen, "The simulator camera has no %s reference file", type);
			return 0;
		}
	}
	if (!referenceStatus(path, type, message, messageLen)) {
		return 0;
	}
	if (strcmp(action, "Load") != 0 && strcmp(action, "QualityCheck") != 0 && !keepReference(type, path, path, sizeof path)) {
		snprintf(message, messageLen, "Cannot keep the %s reference in the workspace's Data/Runtime/References", type);
		return 0;
	}
	if (strcmp(action, "QualityCheck") != 0) {
		char now[32];
		setProperty(key, path);
		snprintf(name, sizeof name, "%sReferenceTime", type);
		cameraKey(line, name, simulatorKey, sizeof simulatorKey);
		snprintf(now, sizeof now, "%ld", (long) time(NULL));
		setProperty(simulatorKey, now);
	}
	return 1;
}

/* The reference properties of a camera: Has...Reference and ...ReferenceFile from the reference
 * taken, ...ReferenceValidTime the seconds it stays valid (the ValidTime the program set, an hour
 * when it set none, less its age). Returns 0 for other properties. */
static int referenceProperty(const char *line, const char *property, char *out, size_t outLen) {
	const char *types[] = {"Dark", "White"};
	char name[64], key[256], value[PATH_MAX];
	for (int i = 0; i < 2; i++) {
		snprintf(name, sizeof name, "%sReferenceFile", types[i]);
		cameraKey(line, name, key, sizeof key);
		if (!getProperty(key, value, sizeof value)) {
			value[0] = 0;
		}
		if (strcmp(property, name) == 0) {
			snprintf(out, outLen, "%s", value);
			return 1;
		}
		snprintf(name, sizeof name, "Has%sReference", types[i]);
		if (strcmp(property, name) == 0) {
			snprintf(out, outLen, "%s", value[0] ? "true" : "false");
			return 1;
		}
		snprintf(name, sizeof name, "%sReferenceValidTime", types[i]);
		if (strcmp(property, name) == 0) {
			char validTime[32] = "3600", taken[32] = "0";
			getProperty(name, validTime, sizeof validTime);
			snprintf(name, sizeof name, "%sReferenceTime", types[i]);
			cameraKey(line, name, key, sizeof key);
			getProperty(key, taken, sizeof taken);
			long left = value[0] ? atol(validTime) - (long) (time(NULL) - atol(taken)) : 0;
			snprintf(out, outLen, "%ld", left > 0 ? left : 0);
			return 1;
		}
	}
	return 0;
}

static int copyFile(const char *from, const char *to) {
	char buffer[65536];
	size_t count;
	FILE *in = fopen(from, "rb"), *out = in ? fopen(to, "wb") : NULL;
	int ok = in && out;
	while (ok && (count = fread(buffer, 1, sizeof buffer, in)) > 0) {
		ok = fwrite(buffer, 1, count, out) == count;
	}
	if (in) {
		fclose(in);
	}
	if (out && fclose(out) != 0) {
		ok = 0;
	}
	return ok;
}

/* Copies a raw file and its header to folder/name.raw and folder/name.hdr. */
static int copyRawFile(const char *raw, const char *folder, const char *name) {
	char from[PATH_MAX], to[PATH_MAX];
	snprintf(to, sizeof to, "%s/%s.raw", folder, name);
	if (!copyFile(raw, to)) {
		return 0;
	}
	headerPath(raw, from, sizeof from);
	snprintf(to, sizeof to, "%s/%s.hdr", folder, name);
	return copyFile(from, to);
}

/* ---- recording: the workflow's RGB stream on the data port and the measurement folder ---- */

static int dataPort = 0, dataClient = -1, streamRunning = 0, streamStop = 0;
static pthread_t streamThread;

static int listenOn(int port);
typedef struct LivePrediction LivePrediction;
static LivePrediction *openLivePrediction(const char *workflow);
static void sendPredictedFrame(int fd, long i, LivePrediction *lp, const unsigned char *frame, unsigned char *rgb);
static void closeLivePrediction(LivePrediction *lp);
static void appendStreamFormat(char *message, size_t messageLen, const char *workflow, int width);
static int joinStream(int fd);
static void sendToViewers(int fd, const void *head, size_t headSize, const void *body, size_t size);
static void closeViewers(void);

/* Accepts the program's stream connection on the data port; a new one replaces the old, except
 * while a stream plays (joinStream). */
static void *dataAccept(void *arg) {
	int server = (int) (long) arg;
	for (;;) {
		int fd = accept(server, NULL, NULL);
		if (fd >= 0) {
			pthread_mutex_lock(&lock);
			if (joinStream(fd)) {
				pthread_mutex_unlock(&lock);
				continue;
			}
			if (dataClient >= 0) {
				close(dataClient);
			}
			dataClient = fd;
			pthread_mutex_unlock(&lock);
		}
	}
	return NULL;
}

/* Opens the data port once (RequestedPort of InitializeCamera). */
static void openDataPort(const char *line) {
	char text[32];
	pthread_t thread;
	if (dataPort == 0 && getValue(line, "RequestedPort", text, sizeof text) && atoi(text) > 0) {
		dataPort = atoi(text);
		pthread_create(&thread, NULL, dataAccept, (void *) (long) listenOn(dataPort));
		pthread_detach(thread);
	}
}

/* InitializeCamera with a CameraId alone (BreezeClient): the camera selected for that id in
 * Settings > Cameras of the workspace (/w:), its BreezeProperties.xml. The simulator camera is
 * initialized on the files its settings there name (its folder, the workspace's projects when it
 * is automatic, or its raw, dark and white files), streaming on the workspace's stream port. Returns 0 with the reason when no camera is
 * selected or the one selected is not the simulator. */
static void keepConfiguredTiming(const char *line, const char *camera, const char *cameraEnd);

static int initializeSelectedCamera(const char *line, char *message, size_t messageLen) {
	static __thread char request[MAX_LINE];
	char path[PATH_MAX], id[32] = "0", tag[32], selected[256] = "", type[256] = "FileReader", value[PATH_MAX];
	getValue(line, "CameraId", id, sizeof id);
	snprintf(path, sizeof path, "%s/BreezeProperties.xml", workspace);
	char *xml = workspace[0] ? readTextFile(path) : NULL;
	const char *end = xml ? xml + strlen(xml) : NULL;
	snprintf(tag, sizeof tag, atoi(id) == 0 ? "cameras" : "cameras%d", atoi(id) + 1);
	const char *cameras = xml ? xmlElement(xml, end, tag) : NULL;
	/* as HardwareRegistry.getCamera: camera 0 is the simulator until another one is selected */
	if (!cameras || !xmlAttribute(cameras, "selected", selected, sizeof selected)) {
		snprintf(selected, sizeof selected, "%s", atoi(id) == 0 ? "TelsatiaTest" : "");
	}
	if (!xml || !selected[0] || strcmp(selected, "none") == 0 || strcmp(selected, "TelsatiaTest") != 0) {
		if (!xml) {
			snprintf(message, messageLen, "No camera is selected: the runtime was started without a workspace (/w:) that has %s", workspace[0] ? path : "a BreezeProperties.xml");
		} else if (!selected[0] || strcmp(selected, "none") == 0) {
			snprintf(message, messageLen, "No camera is selected for camera %s in Settings > Cameras of the workspace %s", id, workspace);
		} else {
			snprintf(message, messageLen, "The camera selected in %s (%s) needs the Breeze Runtime; the stand-in runtime has only the simulator camera", path, selected);
		}
		free(xml);
		return 0;
	}
	/* cameras/TelsatiaTest/type names the camera type, whose node holds the simulator's files */
	const char *camera = cameras ? xmlElement(cameras, xmlEnd(cameras, end, tag), "TelsatiaTest") : NULL, *node;
	const char *cameraEnd = camera ? xmlEnd(camera, end, "TelsatiaTest") : NULL;
	if (camera && (node = xmlElement(camera, cameraEnd, "type"))) {
		xmlText(node, type, sizeof type);
	}
	for (char *c = type, *d = type; ; c++) {
		if (isalnum((unsigned char) *c) || *c == '_' || *c == '-' || *c == '.' || !*c) {
			*d++ = *c;
		}
		if (!*c) {
			break;
		}
	}
	const char *settings = camera ? xmlElement(camera, cameraEnd, type) : NULL, *settingsEnd = settings ? xmlEnd(settings, end, type) : NULL;
	char port[32] = "3000";
	const char *server = xmlElement(xml, end, "server");
	if (server && (node = xmlElement(server, xmlEnd(server, end, "server"), "streamPort"))) {
		xmlText(node, port, sizeof port);
	}
	snprintf(request, sizeof request, "{\"CameraId\":\"%d\",\"RequestedPort\":\"%d\"", atoi(id), atoi(port));
	const char *files[][2] = {{"rawFile", "RawDataFilePath"}, {"darkRefFile", "DarkReferenceFilePath"}, {"whiteRefFile", "WhiteReferenceFilePath"}};
	char usingDirectory[16] = "true", automatic[16] = "true";
	node = settings ? xmlElement(settings, settingsEnd, "directory") : NULL;
	value[0] = 0;
	if (node) {
		xmlAttribute(node, "usingDirectoryData", usingDirectory, sizeof usingDirectory);
		xmlAttribute(node, "isAutomatic", automatic, sizeof automatic);
		xmlText(node, value, sizeof value);
	}
	if (strcmp(usingDirectory, "false") != 0) {
		/* automatic: the workspace's projects (Record), whose first measurement the simulator replays */
		if (strcmp(automatic, "false") != 0) {
			snprintf(value, sizeof value, "%s/Record", workspace);
		}
		strcat(request, ",\"DirectoryPath\":");
		appendString(request, sizeof request, value);
	}
	for (int i = 0; settings && strcmp(usingDirectory, "false") == 0 && i < 3; i++) {
		value[0] = 0;
		if ((node = xmlElement(settings, settingsEnd, files[i][0]))) {
			xmlText(node, value, sizeof value);
		}
		snprintf(request + strlen(request), sizeof request - strlen(request), ",\"%s\":", files[i][1]);
		appendString(request, sizeof request, value);
	}
	strcat(request, "}");
	keepConfiguredTiming(line, camera, cameraEnd);
	free(xml);
	if (!strstr(request, "\"DirectoryPath\"") && !strstr(request, "\"RawDataFilePath\"")) {
		snprintf(message, messageLen, "The simulator camera selected in %s names no raw file or directory", path);
		return 0;
	}
	if (!initializeSimulator(request, message, messageLen)) {
		return 0;
	}
	openDataPort(request);
	return 1;
}

/* One stream packet: the 25-byte little-endian header (type, frame, time in 100 ns ticks since
 * the year 1, metadata size 0, body size) and the body. Types as BufferedTcpStream.HeaderType:
 * 3 RgbPixelLine, 4 Event. */
static int sendPacket(int fd, int type, long frame, const void *body, size_t size) {
	unsigned char head[25] = {(unsigned char) type};
	struct timespec now;
	clock_gettime(CLOCK_REALTIME, &now);
	uint64_t fields[] = {(uint64_t) frame, (uint64_t) now.tv_sec * 10000000 + (uint64_t) now.tv_nsec / 100 + 621355968000000000ULL};
	for (int i = 0; i < 8; i++) {
		head[1 + i] = (unsigned char) (fields[0] >> (8 * i));
		head[9 + i] = (unsigned char) (fields[1] >> (8 * i));
	}
	for (int i = 0; i < 4; i++) {
		head[21 + i] = (unsigned char) ((uint32_t) size >> (8 * i));
	}
	sendToViewers(fd, head, sizeof head, body, size);
	return send(fd, head, sizeof head, MSG_NOSIGNAL) == (ssize_t) sizeof head
			&& (size == 0 || send(fd, body, size, MSG_NOSIGNAL) == (ssize_t) size);
}

/* LoadWorkflow: answers the workflow's id and name (the root of the exported workflow xml) and its
 * stream format (appendStreamFormat) as wide as the camera's frames; the request is kept for
 * StartPredict. */
static int loadWorkflow(const char *line, char *message, size_t messageLen) {
	char path[PATH_MAX] = "", text[4096], key[256], width[32] = "0";
	char attributes[4][256] = {"", "", "", ""}, description[1024] = "";
	const char *names[] = {"id=\"", "name=\"", "createdby=\"", "createddate=\""};
	getValue(line, "FilePath", path, sizeof path);
	FILE *f = fopen(path, "r");
	if (!f) {
		snprintf(message, messageLen, "Cannot read the workflow %s", path);
		return 0;
	}
	while (fgets(text, sizeof text, f)) {
		char *root = strstr(text, "<breezeapi"), *d = strstr(text, "<description>");
		for (int i = 0; root && i < 4; i++) {
			char *at = strstr(root, names[i]);
			if (at) {
				sscanf(at + strlen(names[i]), "%255[^\"]", attributes[i]);
			}
		}
		if (d) {
			sscanf(d + 13, "%1023[^<]", description);
		}
	}
	fclose(f);
	/* the entities XML writes in attribute values */
	const char *entities[][2] = {{"&lt;", "<"}, {"&gt;", ">"}, {"&quot;", "\""}, {"&apos;", "'"}, {"&amp;", "&"}};
	for (int i = 0; i < 5; i++) {
		for (int e = 0; e < 5; e++) {
			for (char *at = strstr(i < 4 ? attributes[i] : description, entities[e][0]); at; at = strstr(at + 1, entities[e][0])) {
				*at = entities[e][1][0];
				memmove(at + 1, at + strlen(entities[e][0]), strlen(at + strlen(entities[e][0])) + 1);
			}
		}
	}
	cameraKey(line, "ImageWidth", key, sizeof key);
	getProperty(key, width, sizeof width);
	setProperty("LoadedWorkflow", line);
	/* the program connects to the data port anew for this workflow's stream */
	pthread_mutex_lock(&lock);
	if (dataClient >= 0) {
		close(dataClient);
		dataClient = -1;
	}
	closeViewers();
	pthread_mutex_unlock(&lock);
	snprintf(message, messageLen, "{\"Id\":");
	appendString(message, messageLen, attributes[0]);
	const char *fields[] = {",\"Name\":", ",\"CreatedBy\":", ",\"CreatedTime\":", ",\"Description\":"};
	const char *values[] = {attributes[1], attributes[2], attributes[3], description};
	for (int i = 0; i < 4; i++) {
		strncat(message, fields[i], messageLen - strlen(message) - 1);
		appendString(message, messageLen, values[i]);
	}
	appendStreamFormat(message, messageLen, line, atoi(width));
	appendAnalyseTree(path, message, messageLen);
	rememberWorkflow(message);
	setProperty("LoadedWorkflowId", attributes[0]);
	return 1;
}

static void writeXmlText(FILE *f, const char *text) {
	for (; *text; text++) {
		switch (*text) {
		case '&': fputs("&amp;", f); break;
		case '<': fputs("&lt;", f); break;
		case '>': fputs("&gt;", f); break;
		case '"': fputs("&quot;", f); break;
		default: fputc(*text, f);
		}
	}
}

/* Writes the opening of a recording's measurement.xml, up to its metadata: a new id, the user, and
 * now as its created and modified date. */
static void writeMeasurementXmlStart(FILE *xml, const char *user, const char *now) {
	unsigned char u[16] = {0};
	FILE *urandom = fopen("/dev/urandom", "rb");
	if (urandom) {
		fread(u, 1, sizeof u, urandom);
		fclose(urandom);
	}
	fputs("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<measurement id=\"", xml);
	for (int b = 0; b < 16; b++) {
		fprintf(xml, b == 4 || b == 6 || b == 8 || b == 10 ? "-%02x" : "%02x", u[b]);
	}
	fputs("\" createdby=\"", xml);
	writeXmlText(xml, user);
	fprintf(xml, "\" createddate=\"%s\" modifieddate=\"%s\" xmlns:xsi=\"Telsatia.XML.MeasurementXml\">\n  <metadata>\n", now, now);
}

/* The header of a recording of lines frames of raw: raw's header with the lines, BIL interleave
 * and no header offset. */
static int writeRecordedHeader(const char *raw, const char *hdr, long lines) {
	char path[PATH_MAX], text[4096];
	headerPath(raw, path, sizeof path);
	FILE *in = fopen(path, "r"), *out = in ? fopen(hdr, "w") : NULL;
	int skip = 0;
	while (out && fgets(text, sizeof text, in)) {
		if (!skip) {
			char key[64] = "";
			sscanf(text, " %63[^=\n]", key);
			for (int i = (int) strlen(key) - 1; i >= 0 && key[i] == ' '; i--) {
				key[i] = 0;
			}
			skip = strcasecmp(key, "lines") == 0 || strcasecmp(key, "interleave") == 0 || strcasecmp(key, "header offset") == 0;
			if (!skip) {
				fputs(text, out);
			}
		}
		/* a {...} value may run over several lines */
		if (!strchr(text, '{') || strchr(text, '}')) {
			skip = 0;
		}
	}
	if (out) {
		fprintf(out, "lines = %ld\ninterleave = bil\nheader offset = 0\n", lines);
	}
	if (in) {
		fclose(in);
	}
	return out && fclose(out) == 0;
}

/* Copies the dark and white references taken for the camera that line names into folder, as a
 * recording keeps them beside its frames. */
static void copyCameraReferences(const char *line, const char *folder) {
	const char *types[] = {"Dark", "White"}, *prefixes[] = {"darkref_measurement", "whiteref_measurement"};
	for (int t = 0; t < 2; t++) {
		char name[64], key[256], reference[PATH_MAX] = "";
		snprintf(name, sizeof name, "%sReferenceFile", types[t]);
		cameraKey(line, name, key, sizeof key);
		if (getProperty(key, reference, sizeof reference) && reference[0]) {
			copyRawFile(reference, folder, prefixes[t]);
		}
	}
}

/* Replays the simulator's frames for StartPredict: frame i is line i of the raw file, cycling, up
 * to FrameCounts (until StopPredict when 0); each goes to the data port as one RGB pixel line from
 * the header's default bands (0-based; else the last, middle and first band, each scaled by its
 * maximum in the file), or as the workflow's prediction lines (sendPredictedFrame), and, when the
 * workflow was loaded with a GroupFolder, into
 * GroupFolder/MeasurementName/measurement.raw (a recording by object comes without a
 * MeasurementName: it is named by its start time). That folder then gets the header, the
 * references taken, measurement.xml and the thumbnail, and the Measurement event tells the program. */
typedef struct {
	char workflow[MAX_LINE];
	long frames;
	double first, step;
	int *client;
} StreamRequest;

static void *streamFrames(void *arg) {
	/* a camera of a tray scan: its frames are the lines first, first + step, ... (else StartPredict's) */
	const StreamRequest *request = arg;
	char workflow[MAX_LINE] = "", key[256], raw[PATH_MAX] = "", folder[PATH_MAX] = "", name[PATH_MAX] = "",
		 text[PATH_MAX], error[512], cameraId[32] = "0", frameCounts[64] = "0", saveData[16] = "true", frameRate[32] = "100";
	EnviHeader h;
	getProperty("LoadedWorkflow", workflow, sizeof workflow);
	getProperty("PredictFrameCounts", frameCounts, sizeof frameCounts);
	if (request) {
		snprintf(workflow, sizeof workflow, "%s", request->workflow);
		snprintf(frameCounts, sizeof frameCounts, "%ld", request->frames);
	}
	getValue(workflow, "CameraId", cameraId, sizeof cameraId);
	getValue(workflow, "GroupFolder", folder, sizeof folder);
	getValue(workflow, "MeasurementName", name, sizeof name);
	if (!name[0]) {
		time_t start = time(NULL);
		strftime(name, sizeof name, "%Y%m%d%H%M%S", localtime(&start));
	}
	getValue(workflow, "SaveData", saveData, sizeof saveData);
	cameraKey(workflow, "RawDataFile", key, sizeof key);
	getProperty(key, raw, sizeof raw);
	cameraKey(workflow, "FrameRate", key, sizeof key);
	getProperty(key, frameRate, sizeof frameRate);
	long frames = atol(frameCounts), lines = 0;
	FILE *in = readEnviHeader(raw, &h, error, sizeof error) ? fopen(raw, "rb") : NULL;
	int n = bytesPerValue(h.dataType), band[3];
	size_t frameSize = (size_t) (h.samples * h.bands * n);
	unsigned char *frame = in ? malloc(frameSize) : NULL, *rgb = in ? malloc((size_t) h.samples * 3) : NULL;
	double max[3] = {0, 0, 0};
	if (in) {
		lines = rawLines(raw, &h);
		for (int c = 0; c < 3; c++) {
			band[c] = h.hasDefaultBands ? h.rgb[c] : (int) ((h.bands - 1) * (2 - c) / 2);
			band[c] = band[c] < 0 || band[c] >= h.bands ? 0 : band[c];
		}
		for (long y = 0; frame && y < lines && readFrame(in, &h, lines, y, frame); y++) {
			for (long x = 0; x < h.samples * 3; x++) {
				double v = valueAt(frame + (band[x % 3] * h.samples + x / 3) * n, h.dataType, h.bigEndian);
				max[x % 3] = v > max[x % 3] ? v : max[x % 3];
			}
		}
	}
	FILE *out = NULL;
	if (in && folder[0] && name[0]) {
		snprintf(folder + strlen(folder), sizeof folder - strlen(folder), "/%s", name);
		mkdir(folder, 0755);
		snprintf(text, sizeof text, "%s/measurement.raw", folder);
		out = strcmp(saveData, "false") != 0 ? fopen(text, "wb") : NULL;
	} else {
		folder[0] = 0;
	}

	LivePrediction *live = in ? openLivePrediction(workflow) : NULL;
	int fd = -1;
	for (int wait = 0; fd < 0 && wait < 500; wait++) {
		pthread_mutex_lock(&lock);
		fd = request ? *request->client : dataClient;
		pthread_mutex_unlock(&lock);
		if (fd < 0) {
			usleep(10000);
		}
	}
	double period = atof(frameRate) > 0 ? 1.0 / atof(frameRate) : 0.01;
	long i = 0;
	sendPacket(fd, 4, 0, "StreamStarted", 13);
	for (; rgb && !streamStop && (frames <= 0 || i < frames); i++) {
		/* a line comes one frame period after the one before it, the first one after the start */
		usleep((useconds_t) (period * 1e6));
		if (!readFrame(in, &h, lines, request ? (long) (request->first + i * request->step) % lines : i % lines, frame)) {
			break;
		}
		for (long x = 0; x < h.samples * 3; x++) {
			double v = valueAt(frame + (band[x % 3] * h.samples + x / 3) * n, h.dataType, h.bigEndian);
			rgb[x] = (unsigned char) (max[x % 3] > 0 && v > 0 ? v * 255.0 / max[x % 3] + 0.5 : 0);
		}
		if (out) {
			fwrite(frame, 1, frameSize, out);
		}
		sendPredictedFrame(fd, i, live, frame, rgb);
	}
	closeLivePrediction(live);
	if (in) {
		fclose(in);
	}
	free(frame);
	free(rgb);
	if (out) {
		fclose(out);
		snprintf(text, sizeof text, "%s/measurement.hdr", folder);
		writeRecordedHeader(raw, text, i);
		copyCameraReferences(workflow, folder);
		char thumbnail[PATH_MAX];
		snprintf(text, sizeof text, "%s/measurement.raw", folder);
		if (writeThumbnail(text, thumbnail, sizeof thumbnail, error, sizeof error)) {
			/* stored as Measurement.updateThumbnail stores the runtime's thumbnail file */
			snprintf(text, sizeof text, "%s/measurement.jpg", folder);
			copyFile(thumbnail, text);
			unlink(thumbnail);
		}
	}
	if (folder[0]) {
		char now[32], user[256] = "";
		time_t t = time(NULL);
		strftime(now, sizeof now, "%Y%m%d%H%M%S", localtime(&t));
		getValue(workflow, "User", user, sizeof user);
		snprintf(text, sizeof text, "%s/measurement.xml", folder);
		FILE *xml = fopen(text, "w");
		if (xml) {
			writeMeasurementXmlStart(xml, user, now);
			fprintf(xml, "    <data name=\"Time\">%s</data>\n    <data name=\"Frames\">%ld</data>\n    <data name=\"FrameRate\">%s</data>\n", now, i, frameRate);
			const char *properties[] = {"IntegrationTime", "CameraType", "DeviceName"};
			for (int p = 0; p < 3; p++) {
				char value[256] = "";
				cameraKey(workflow, properties[p], key, sizeof key);
				getProperty(key, value, sizeof value);
				fprintf(xml, "    <data name=\"%s\">", properties[p]);
				writeXmlText(xml, value);
				fputs("</data>\n", xml);
			}
			fputs("  </metadata>\n  <settings/>\n</measurement>\n", xml);
			fclose(xml);
		}
		char event[PATH_MAX + 64] = "{\"Name\":";
		appendString(event, sizeof event, name);
		snprintf(event + strlen(event), sizeof event - strlen(event), ",\"CameraId\":%d}", atoi(cameraId));
		sendEvent("Measurement", 0, event);
	}
	sendPacket(fd, 4, i, "EndOfStream", 11);
	return NULL;
}

/* StartPredict: replays the frames on a thread of its own; StopPredict ends it and waits for the
 * measurement folder. */
static int startPredict(const char *line, char *message, size_t messageLen) {
	char workflow[MAX_LINE] = "", frameCounts[64] = "";
	if (!getProperty("LoadedWorkflow", workflow, sizeof workflow) || !workflow[0]) {
		snprintf(message, messageLen, "No workflow is loaded");
		return 0;
	}
	if (streamRunning) {
		pthread_join(streamThread, NULL);
	}
	if (!getValue(line, "FrameCounts", frameCounts, sizeof frameCounts)) {
		getValue(workflow, "FrameCounts", frameCounts, sizeof frameCounts);
	}
	setProperty("PredictFrameCounts", frameCounts);
	streamStop = 0;
	streamRunning = pthread_create(&streamThread, NULL, streamFrames, NULL) == 0;
	return 1;
}

static void stopPredict(void) {
	if (streamRunning) {
		streamStop = 1;
		pthread_join(streamThread, NULL);
		streamRunning = 0;
	}
}

/* ---- ApplyChanges: the average spectrum of each measurement ---- */

static double *convertedBandSums(const char *line, const char *raw, const EnviHeader *h, long lines);

/* Puts the average spectrum of folder/measurement.raw (all its pixels, band by band, converted as
 * the workflow of ApplyChanges converts them) into the root sample of folder/measurement.xml,
 * where the program reads it back (SamplePath "average"). */
static int writeAverageSpectrum(const char *line, const char *folder, char *error, size_t errorLen) {
	char raw[PATH_MAX], xmlPath[PATH_MAX];
	EnviHeader h;
	snprintf(raw, sizeof raw, "%s/measurement.raw", folder);
	snprintf(xmlPath, sizeof xmlPath, "%s/measurement.xml", folder);
	if (!readEnviHeader(raw, &h, error, errorLen)) {
		return 0;
	}
	long lines = rawLines(raw, &h);
	double *sum = convertedBandSums(line, raw, &h, lines);
	int ok = sum != NULL;
	/* the spectrum as XmlPropertiesHelper writes a float array: [rows,columns]v,v,... */
	size_t averageLen = (size_t) h.bands * 24 + 64;
	char *average = ok ? malloc(averageLen) : NULL;
	if (average) {
		snprintf(average, averageLen, "[1,%ld]", h.bands);
		for (long b = 0; b < h.bands; b++) {
			snprintf(average + strlen(average), averageLen - strlen(average), "%s%.7g", b ? "," : "", sum[b] / ((double) lines * h.samples));
		}
	}
	free(sum);
	if (!average) {
		snprintf(error, errorLen, "Cannot read the frames of %s", raw);
		return 0;
	}

	/* measurement.xml: the root sample's average replaced, or a root sample over the whole image
	 * added when the file has none */
	struct stat info;
	FILE *in = fopen(xmlPath, "r");
	char *xml = in && fstat(fileno(in), &info) == 0 ? calloc((size_t) info.st_size + 1, 1) : NULL;
	ok = xml && fread(xml, 1, (size_t) info.st_size, in) == (size_t) info.st_size;
	if (in) {
		fclose(in);
	}
	char *start = ok ? strstr(xml, "<average") : NULL, *end = NULL, *measurementEnd = ok ? strstr(xml, "</measurement>") : NULL;
	if (start && (end = strchr(start, '>')) && end[-1] == '/') {
		end++;
	} else if (start && (end = strstr(start, "</average>"))) {
		end += strlen("</average>");
	}
	FILE *out = (start && end) || (!start && measurementEnd && !strstr(xml, "<samples")) ? fopen(xmlPath, "w") : NULL;
	/* a root sample without a path (an imported measurement) is given the whole image, as the
	 * segmentation of the measurement level does */
	char path[160] = "";
	if (out && start && !strstr(xml, "<path>")) {
		snprintf(path, sizeof path, "<path>[4,2]0,0,%ld,0,%ld,%ld,0,%ld</path>", h.samples, h.samples, lines, lines);
	}
	if (out && start) {
		fprintf(out, "%.*s%s<average>%s</average>%s", (int) (start - xml), xml, path, average, end);
	} else if (out) {
		fprintf(out, "%.*s<samples><sample><identifiers/><settings><path>[4,2]0,0,%ld,0,%ld,%ld,0,%ld</path><average>%s</average></settings><descriptors/></sample></samples>\n%s",
				(int) (measurementEnd - xml), xml, h.samples, h.samples, lines, lines, average, measurementEnd);
	}
	ok = out && fclose(out) == 0;
	if (!ok) {
		snprintf(error, errorLen, "Cannot write the average spectrum into %s", xmlPath);
	}
	free(xml);
	free(average);
	return ok;
}

/* ---- ApplyChanges: the predictions of the linear models ---- */

/* The <analyse> element with the given id in xml, or NULL. */
static const char *findAnalyse(const char *xml, const char *analyseId) {
	char id[128];
	for (const char *a = strstr(xml, "<analyse "); a; a = strstr(a + 1, "<analyse ")) {
		if (xmlAttribute(a, "id", id, sizeof id) && strcmp(id, analyseId) == 0) {
			return a;
		}
	}
	return NULL;
}

/* A PLS or PLS-DA model as the program exports it into the workflow xml (<analyse><models>): the
 * bands it uses, the pretreatments before the model in their order (SNV, Center: minus the mean,
 * UV: times 1/standard deviation), bprim, the same undone on the responses (reverse, in their
 * order), and for PLS-DA the class of the largest response. A SIMCA model is one PCA model a
 * class (next), each with its pretreatments, loadings p (variables x components), s0 and dcrit. A
 * Saturation model (saturated) has two outputs from the data's bands and its data type's largest
 * value (full). */
typedef struct LinearModel {
	int variables, *index, ny, classification, steps[2], components, saturated;
	char kind[2][8], convertTo[16];
	double *vector[2][8], *bprim, cutoffLow, *p, s0, dcrit, full;
	long bands;
	struct PcaModel *pca;
	struct SamModel *sam;
	struct LinearModel *next;
} LinearModel;

static char *readTextFile(const char *path) {
	struct stat info;
	FILE *f = fopen(path, "r");
	char *text = f && fstat(fileno(f), &info) == 0 ? calloc((size_t) info.st_size + 1, 1) : NULL;
	if (text && fread(text, 1, (size_t) info.st_size, f) != (size_t) info.st_size) {
		free(text);
		text = NULL;
	}
	if (f) {
		fclose(f);
	}
	return text;
}

/* The numbers of a vector or matrix parameter ("v,v,..." or "[rows,columns]v,v,..."). */
static double *parseNumbers(const char *s, const char *end, int *count) {
	if (*s == '[') {
		s = strchr(s, ']') + 1;
	}
	int n = 1;
	for (const char *p = s; p < end; p++) {
		n += *p == ',';
	}
	double *values = malloc(sizeof(double) * (size_t) n);
	for (*count = 0; s < end && *count < n; (*count)++) {
		values[*count] = strtod(s, (char **) &s);
		while (s < end && (*s == ',' || isspace((unsigned char) *s))) {
			s++;
		}
	}
	return values;
}

/* The text of <parameter name="NAME" ...>text</parameter> inside [from, end). */
static const char *modelParameter(const char *from, const char *end, const char *name, const char **textEnd) {
	char key[128];
	snprintf(key, sizeof key, "<parameter name=\"%s\"", name);
	const char *p = strstr(from, key);
	if (!p || p > end || !(p = strchr(p, '>'))) {
		return NULL;
	}
	*textEnd = strstr(p, "</parameter>");
	return *textEnd ? p + 1 : NULL;
}

/* The Saturation model of the analyse [a, end) (method QuantificationSaturation, the program's
 * SaturationDescriptor on raw data). Returns -1 for another analyse, 0 with a message for the
 * reflectance type, which needs the references. */
static int readSaturationModel(const char *a, const char *end, LinearModel *m, char *error, size_t errorLen) {
	const char *tagEnd = strchr(a, '>'), *method = strstr(a, " method=\"QuantificationSaturation\""), *textEnd;
	if (!method || method > tagEnd) {
		return -1;
	}
	const char *type = modelParameter(a, end, "type", &textEnd);
	m->saturated = !type || strncmp(type, "reflectance", 11) != 0;
	m->ny = 2;
	if (!m->saturated) {
		snprintf(error, errorLen, "Saturation on reflectance needs the Breeze Runtime");
	}
	return m->saturated;
}

/* The two outputs of a Saturation model for one spectrum: the largest band value as a percentage
 * of the data type's largest value (Saturated), and the percentage of the bands at that value
 * (Bands); 0 for floating point data, which does not saturate. */
static void predictSaturation(const LinearModel *m, const double *spectrum, double *out) {
	double max = 0;
	long at = 0;
	for (long b = 0; b < m->bands; b++) {
		max = b == 0 || spectrum[b] > max ? spectrum[b] : max;
		at += spectrum[b] >= m->full;
	}
	out[0] = isinf(m->full) ? 0 : 100.0 * max / m->full;
	out[1] = m->bands > 0 ? 100.0 * (double) at / (double) m->bands : 0;
}

/* A PCA model (method QuantificationPca, the program's PcaQuantificationDescriptor: model Pca,
 * module Base with its number of components), fitted on the pixels of the data it predicts: their
 * spectra converted as the analyse's convertTo says (else as the workflow's referenceConvertTo, as
 * the program's Analyse falls back to it), then the pretreatments of the function's
 * transformations in the order the program applies them (TransformationParameter: Savitzky-Golay,
 * derivative, SNV, logarithm), mean-centred and with UvScale scaled to unit variance. The
 * components are the eigenvectors of the covariance of the largest eigenvalues, each signed so
 * that its largest loading is positive; the outputs are a pixel's scores on them (PcaComponent0..),
 * none (NaN) before the model is fitted. */
typedef struct PcaModel {
	char steps[8];
	int derivative, left, right, uv;
	long variables;
	double *sg, *mean, *scale, *p, *work;
} PcaModel;

/* The Savitzky-Golay weights of left + 1 + right points, as the program's Savitzky.createVector
 * computes them: the least squares polynomial of the order given, its derivative-th coefficient. */
static double *savitzkyGolay(int left, int right, int order, int derivative) {
	int n = order + 1;
	double *a = calloc((size_t) (n * n), sizeof(double)), *c = calloc((size_t) n, sizeof(double));
	double *weights = malloc(sizeof(double) * (size_t) (left + right + 1));
	for (int i = 0; i <= 2 * order; i++) {
		double sum = i == 0 ? 1 : 0;
		for (int j = 1; j <= right; j++) {
			sum += pow(j, i);
		}
		for (int j = 1; j <= left; j++) {
			sum += pow(-j, i);
		}
		for (int r = 0; r < n; r++) {
			if (i - r >= 0 && i - r < n) {
				a[r * n + i - r] = sum;
			}
		}
	}
	c[derivative < n ? derivative : 0] = 1;
	/* Gaussian elimination with partial pivoting */
	for (int k = 0; k < n; k++) {
		int pivot = k;
		for (int r = k + 1; r < n; r++) {
			pivot = fabs(a[r * n + k]) > fabs(a[pivot * n + k]) ? r : pivot;
		}
		for (int j = 0; j < n; j++) {
			double t = a[k * n + j];
			a[k * n + j] = a[pivot * n + j];
			a[pivot * n + j] = t;
		}
		double t = c[k];
		c[k] = c[pivot];
		c[pivot] = t;
		for (int r = k + 1; r < n; r++) {
			double f = a[k * n + k] != 0 ? a[r * n + k] / a[k * n + k] : 0;
			for (int j = k; j < n; j++) {
				a[r * n + j] -= f * a[k * n + j];
			}
			c[r] -= f * c[k];
		}
	}
	for (int k = n - 1; k >= 0; k--) {
		for (int j = k + 1; j < n; j++) {
			c[k] -= a[k * n + j] * c[j];
		}
		c[k] = a[k * n + k] != 0 ? c[k] / a[k * n + k] : 0;
	}
	for (int i = -left; i <= right; i++) {
		double sum = c[0], power = i;
		for (int p = 1; p < n; p++, power *= i) {
			sum += c[p] * power;
		}
		weights[i + left] = sum;
	}
	free(a);
	free(c);
	return weights;
}

/* The integer after NAME= in a transformation's properties {NAME=VALUE;...} [token, end). */
static int pretreatmentProperty(const char *token, const char *end, const char *name) {
	char key[64];
	snprintf(key, sizeof key, "%s=", name);
	const char *p = strstr(token, key);
	return p && p < end ? atoi(p + strlen(key)) : 0;
}

/* The pretreatments of the transformations parameter [text, end) (NAME{properties},NAME,...),
 * each taken, as the program takes them, from the first field that starts with its name, in the
 * program's order; 0 with a message for continuum removal, which is the runtime engine's. */
static int readPcaPretreatments(const char *text, const char *end, PcaModel *pca, char *error, size_t errorLen) {
	const char *names[] = {"SavitzkyGolay", "ContinuumRemoval", "Derivative", "SNV", "Logarithm", "Center", "UvScale"};
	int steps = 0;
	for (int i = 0; i < 7; i++) {
		const char *token = text, *tokenEnd = NULL;
		for (; token < end; token = tokenEnd + 1) {
			tokenEnd = memchr(token, ',', (size_t) (end - token));
			tokenEnd = tokenEnd ? tokenEnd : end;
			if (strncmp(token, names[i], strlen(names[i])) == 0) {
				break;
			}
		}
		if (token >= end) {
			continue;
		}
		if (i == 0) {
			pca->left = pretreatmentProperty(token, tokenEnd, "leftpoints");
			pca->right = pretreatmentProperty(token, tokenEnd, "rightpoints");
			pca->sg = savitzkyGolay(pca->left, pca->right, pretreatmentProperty(token, tokenEnd, "polynomialorder"),
					pretreatmentProperty(token, tokenEnd, "derivativeorder"));
		} else if (i == 1) {
			snprintf(error, errorLen, "The pretreatment %s needs the Breeze Runtime", names[i]);
			return 0;
		} else if (i == 2) {
			pca->derivative = pretreatmentProperty(token, tokenEnd, "type") == 2 ? 2 : 1;
		}
		/* the data are always centred; UvScale scales them too */
		pca->uv |= i == 6;
		if (i < 5) {
			pca->steps[steps++] = "GCDSL"[i];
		}
	}
	return 1;
}

/* The PCA model of the analyse [a, end) of the workflow xml. Returns -1 for another analyse, 0 with
 * a message when it cannot be read. */
static int readPcaModel(const char *xml, const char *a, const char *end, LinearModel *m, char *error, size_t errorLen) {
	const char *tagEnd = strchr(a, '>'), *method = strstr(a, " method=\"QuantificationPca\""), *textEnd;
	char id[128] = "", key[192];
	if (!method || method > tagEnd) {
		return -1;
	}
	const char *components = modelParameter(a, end, "components", &textEnd);
	m->components = m->ny = components ? (int) atof(components) : 0;
	const char *convertTo = strstr(a, " convertTo=\""), *setting = strstr(xml, "<referenceConvertTo");
	if (convertTo && convertTo < tagEnd) {
		sscanf(convertTo, " convertTo=\"%15[^\"]", m->convertTo);
	} else if (setting && strchr(setting, '>')) {
		sscanf(strchr(setting, '>') + 1, "%15[^<]", m->convertTo);
	}
	/* the transformations of the function that holds the analyse */
	xmlAttribute(a, "id", id, sizeof id);
	snprintf(key, sizeof key, "<param name=\"analyse\">%s</param>", id);
	const char *param = strstr(xml, key), *function = param;
	while (function && function > xml && strncmp(function, "<function ", 10) != 0) {
		function--;
	}
	const char *transformations = function ? strstr(function, "<param name=\"transformations\">") : NULL;
	m->pca = calloc(1, sizeof *m->pca);
	if (m->components <= 0) {
		snprintf(error, errorLen, "The PCA of analyse %s has no components", id);
	} else if (!transformations || transformations > param
			|| readPcaPretreatments(transformations + strlen("<param name=\"transformations\">"), strstr(transformations, "</param>"), m->pca, error, errorLen)) {
		return 1;
	}
	free(m->pca->sg);
	free(m->pca);
	m->pca = NULL;
	return 0;
}

/* The pretreated spectrum of the model's variables into x. */
static void pretreatPca(const PcaModel *pca, const double *spectrum, double *x) {
	long n = pca->variables;
	double *w = pca->work;
	memcpy(x, spectrum, sizeof(double) * (size_t) n);
	for (const char *step = pca->steps; *step && n > 1; step++) {
		memcpy(w, x, sizeof(double) * (size_t) n);
		if (*step == 'S') {
			double mean = 0, var = 0;
			for (long i = 0; i < n; i++) {
				mean += w[i] / n;
			}
			for (long i = 0; i < n; i++) {
				var += (w[i] - mean) * (w[i] - mean) / (n - 1);
			}
			for (long i = 0; i < n && var != 0; i++) {
				x[i] = (w[i] - mean) / sqrt(var);
			}
		}
		for (long i = 0; i < n; i++) {
			switch (*step) {
			case 'S':
				break;
			case 'L':
				x[i] = log(w[i]);
				break;
			case 'D':
				/* the first derivative x[i+1] - x[i], or the second's central (x[i+1] - x[i-1]) / 2;
				 * the ends repeat their neighbour */
				if (pca->derivative == 2) {
					x[i] = i == 0 || i == n - 1 ? 0 : (w[i + 1] - w[i - 1]) / 2;
				} else {
					x[i] = i < n - 1 ? w[i + 1] - w[i] : x[i - 1];
				}
				break;
			default: {
				/* Savitzky-Golay, the ends padded with the first and the last value */
				double sum = 0;
				for (long j = 0; j <= pca->left + pca->right; j++) {
					long k = i + j - pca->left;
					sum += pca->sg[j] * w[k < 0 ? 0 : k >= n ? n - 1 : k];
				}
				x[i] = sum;
			}
			}
		}
		if (*step == 'D' && pca->derivative == 2) {
			x[0] = x[1];
			x[n - 1] = x[n - 2];
		}
	}
}

/* The scores of a spectrum (converted) on the model's components; none (NaN) before it is fitted. */
static void predictPca(const LinearModel *m, const double *spectrum, double *x, double *out) {
	const PcaModel *pca = m->pca;
	for (int a = 0; a < m->components; a++) {
		out[a] = pca->p ? 0 : NAN;
	}
	if (!pca->p) {
		return;
	}
	pretreatPca(pca, spectrum, x);
	for (long i = 0; i < pca->variables; i++) {
		double v = (x[i] - pca->mean[i]) * pca->scale[i];
		for (int a = 0; a < m->components; a++) {
			out[a] += v * pca->p[i * m->components + a];
		}
	}
}

static void freePcaModel(PcaModel *pca) {
	if (pca) {
		free(pca->sg);
		free(pca->mean);
		free(pca->scale);
		free(pca->p);
		free(pca->work);
		free(pca);
	}
}

/* A Spectral angle mapper (method ClassificationSam, the program's SpectralAngleMapperDescriptor:
 * model Sam, module Base with its wavelength regions (regions; min, max, min2, max2, ...; -1 for
 * open), its thresholds (one an end member, in their order, the last one for the members after it;
 * 0 or less for none, as the node's note says) and a module endMemberN of each included end member
 * with its wavelengths and spectrum (vector)). It is fitted on the data it predicts: its bands are
 * those of the data (the header's wavelength, else band names, else the band's number from 0, as
 * the program's RawHeader names them) within a region and within every end member's wavelengths,
 * where each end member's spectrum is interpolated linearly. The pixels' spectra, converted as
 * the workflow's referenceConvertTo says, and the end members on those bands get the
 * pretreatments of the function's transformations (TransformationParameter's, in its order:
 * Savitzky-Golay, derivative, SNV, logarithm; continuum removal, Center and UV scale are the
 * runtime engine's and get a failed reply); the angle of a pixel to an end member is
 * acos(x.r / (|x| |r|)). Its outputs are the class (1 for the first end member, 0 for none), the
 * end member of the smallest angle when that angle is within the member's threshold, then the
 * angle to the end member of each rule image the analyse names (SamValue_I_NAME, "Rule: NAME"). */
typedef struct SamModel {
	int members, rules, regions, *rule, *length;
	long variables, *band;
	double *thresholds, *region, **wavelength, **vector, *reference, *norm, *pick, *angle;
	PcaModel pre;
} SamModel;

static void freeSamModel(SamModel *sam) {
	if (sam) {
		for (int c = 0; c < sam->members; c++) {
			free(sam->wavelength[c]);
			free(sam->vector[c]);
		}
		free(sam->wavelength);
		free(sam->vector);
		free(sam->length);
		free(sam->rule);
		free(sam->thresholds);
		free(sam->region);
		free(sam->band);
		free(sam->reference);
		free(sam->norm);
		free(sam->pick);
		free(sam->angle);
		free(sam->pre.sg);
		free(sam->pre.work);
		free(sam);
	}
}

/* The Spectral angle mapper of the analyse [a, end) of the workflow xml. Returns -1 for another
 * analyse, 0 with a message when it cannot be read or names a pretreatment the stand-in does not
 * compute. */
static int readSamModel(const char *xml, const char *a, const char *end, LinearModel *m, char *error, size_t errorLen) {
	const char *tagEnd = strchr(a, '>'), *method = strstr(a, " method=\"ClassificationSam\""), *text, *textEnd;
	char id[128] = "", key[192], name[256], ruleName[256];
	if (!method || method > tagEnd) {
		return -1;
	}
	xmlAttribute(a, "id", id, sizeof id);
	SamModel *sam = m->sam = calloc(1, sizeof *m->sam);
	m->classification = 1;
	const char *setting = strstr(xml, "<referenceConvertTo");
	if (setting && strchr(setting, '>')) {
		sscanf(strchr(setting, '>') + 1, "%15[^<]", m->convertTo);
	}
	text = modelParameter(a, end, "regions", &textEnd);
	sam->regions = text ? (int) atof(text) : 0;
	sam->region = malloc(sizeof(double) * (size_t) (2 * sam->regions + 1));
	for (int r = 0; r < 2 * sam->regions; r++) {
		snprintf(key, sizeof key, r < 2 ? "%s" : "%s%d", r % 2 ? "max" : "min", r / 2 + 1);
		text = modelParameter(a, end, key, &textEnd);
		sam->region[r] = text ? atof(text) : -1;
	}
	int count = 0;
	text = modelParameter(a, end, "thresholds", &textEnd);
	sam->thresholds = text ? parseNumbers(text, textEnd, &count) : NULL;
	text = modelParameter(a, end, "endMembers", &textEnd);
	int members = text ? (int) atof(text) : 0;
	sam->wavelength = calloc((size_t) members + 1, sizeof(double *));
	sam->vector = calloc((size_t) members + 1, sizeof(double *));
	sam->length = calloc((size_t) members + 1, sizeof(int));
	double *thresholds = malloc(sizeof(double) * (size_t) (members + 1));
	for (int c = 0; c < members; c++) {
		thresholds[c] = count > 0 ? sam->thresholds[c < count ? c : count - 1] : 0;
		thresholds[c] = thresholds[c] > 0 ? thresholds[c] : M_PI;
	}
	free(sam->thresholds);
	sam->thresholds = thresholds;
	for (; sam->members < members; sam->members++) {
		snprintf(key, sizeof key, "<module name=\"endMember%d\"", sam->members + 1);
		const char *module = strstr(a, key), *moduleEnd = module ? strstr(module, "</module>") : NULL, *wavelengthEnd;
		const char *wavelength = moduleEnd && moduleEnd < end ? modelParameter(module, moduleEnd, "wavelength", &wavelengthEnd) : NULL;
		const char *vector = wavelength ? modelParameter(module, moduleEnd, "vector", &textEnd) : NULL;
		if (!vector) {
			snprintf(error, errorLen, "The Spectral angle mapper of analyse %s has no spectrum of end member %d", id, sam->members + 1);
			return 0;
		}
		int n = 0;
		sam->wavelength[sam->members] = parseNumbers(wavelength, wavelengthEnd, &sam->length[sam->members]);
		sam->vector[sam->members] = parseNumbers(vector, textEnd, &n);
		sam->length[sam->members] = n < sam->length[sam->members] ? n : sam->length[sam->members];
	}
	/* the rule images: the analyse's quantitative variables, each the angle to its end member */
	const char *variablesEnd = strstr(a, "</variables>");
	for (const char *v = a; variablesEnd && (v = strstr(v + 1, "<quantitative ")) && v < variablesEnd;) {
		sam->rule = realloc(sam->rule, sizeof(int) * (size_t) (sam->rules + 1));
		sam->rule[sam->rules] = -1;
		ruleName[0] = 0;
		xmlAttribute(v, "name", ruleName, sizeof ruleName);
		for (int c = 0; c < members; c++) {
			snprintf(key, sizeof key, "<module name=\"endMember%d\"", c + 1);
			const char *module = strstr(a, key), *moduleEnd = strstr(module, "</module>");
			name[0] = 0;
			if ((text = modelParameter(module, moduleEnd, "name", &textEnd))) {
				xmlDecode(text, '<', name, sizeof name);
			}
			if (strncmp(ruleName, "Rule: ", 6) == 0 && strcmp(ruleName + 6, name) == 0) {
				sam->rule[sam->rules] = c;
				break;
			}
		}
		sam->rules++;
	}
	m->ny = 1 + sam->rules;
	/* the pretreatments of the function that holds the analyse: its transformations parameter */
	snprintf(key, sizeof key, "<param name=\"analyse\">%s</param>", id);
	const char *param = strstr(xml, key), *function = param;
	while (function && function > xml && strncmp(function, "<function ", 10) != 0) {
		function--;
	}
	const char *next = function ? strstr(function + 1, "<function ") : NULL, *close = function ? strstr(function, "</function>") : NULL;
	const char *transformations = function ? strstr(function, "<param name=\"transformations\">") : NULL;
	if (!transformations || (next && transformations > next) || (close && transformations > close)) {
		return 1;
	}
	text = transformations + strlen("<param name=\"transformations\">");
	textEnd = strstr(text, "</param>");
	const char *unsupported[] = {"Center", "UvScale"};
	for (const char *token = text; token < textEnd; token = strchr(token, ',') ? strchr(token, ',') + 1 : textEnd) {
		for (int i = 0; i < 2; i++) {
			if (strncmp(token, unsupported[i], strlen(unsupported[i])) == 0) {
				snprintf(error, errorLen, "The pretreatment %s of the Spectral angle mapper needs the Breeze Runtime", unsupported[i]);
				return 0;
			}
		}
	}
	return readPcaPretreatments(text, textEnd, &sam->pre, error, errorLen);
}

/* The wavelengths of the bands of the data file raw as the program's RawHeader names them: the
 * header's wavelength, else its band names, else each band's number from 0. */
static void bandWavelengths(const char *raw, long bands, double *nm) {
	char path[PATH_MAX];
	headerPath(raw, path, sizeof path);
	char *text = readTextFile(path);
	long count = -1;
	const char *keys[] = {"wavelength", "band names"};
	for (int k = 0; text && k < 2 && count != bands; k++) {
		size_t n = strlen(keys[k]);
		for (const char *line = text, *c; line; line = strchr(line, '\n') ? strchr(line, '\n') + 1 : NULL) {
			if (strncasecmp(line, keys[k], n) != 0 || line[n + strspn(line + n, " \t")] != '=' || !(c = strchr(line, '{'))) {
				continue;
			}
			for (count = 0, c++; count >= 0 && count < bands && *(c += strspn(c, " \t\r\n,")) && *c != '}';) {
				char *next;
				nm[count] = strtod(c, &next);
				count = next == c ? -1 : count + 1;
				c = next;
			}
			break;
		}
	}
	for (long b = 0; count != bands && b < bands; b++) {
		nm[b] = (double) b;
	}
	free(text);
}

/* Fits the Spectral angle mapper m on the data file raw (header h): the bands it compares, and
 * its end members' spectra on them, pretreated. */
static int fitSam(LinearModel *m, const char *raw, const EnviHeader *h, char *error, size_t errorLen) {
	SamModel *sam = m->sam;
	double *nm = malloc(sizeof(double) * (size_t) h->bands);
	bandWavelengths(raw, h->bands, nm);
	sam->band = malloc(sizeof(long) * (size_t) h->bands);
	for (long b = 0; b < h->bands; b++) {
		int inside = sam->regions == 0;
		for (int r = 0; r < sam->regions; r++) {
			double min = sam->region[2 * r], max = sam->region[2 * r + 1];
			inside |= (min < 0 || nm[b] >= min) && (max < 0 || nm[b] <= max);
		}
		for (int c = 0; c < sam->members; c++) {
			const double *w = sam->wavelength[c];
			int last = sam->length[c] - 1;
			inside &= last >= 0 && nm[b] >= fmin(w[0], w[last]) && nm[b] <= fmax(w[0], w[last]);
		}
		if (inside) {
			sam->band[sam->variables++] = b;
		}
	}
	long n = sam->variables;
	if (n == 0 || sam->members == 0) {
		snprintf(error, errorLen, "No band of %s lies within the regions of the Spectral angle mapper and the wavelengths of its end members", raw);
		free(nm);
		return 0;
	}
	sam->pre.variables = n;
	sam->pre.work = malloc(sizeof(double) * (size_t) n);
	sam->pick = malloc(sizeof(double) * (size_t) n);
	sam->angle = malloc(sizeof(double) * (size_t) sam->members);
	sam->norm = malloc(sizeof(double) * (size_t) sam->members);
	sam->reference = malloc(sizeof(double) * (size_t) (n * sam->members));
	for (int c = 0; c < sam->members; c++) {
		const double *w = sam->wavelength[c], *v = sam->vector[c];
		int length = sam->length[c];
		for (long i = 0; i < n; i++) {
			/* between the two wavelengths of the end member around the band's */
			double at = nm[sam->band[i]];
			int j = 0;
			while (j + 2 < length && !((w[j] <= at && at <= w[j + 1]) || (w[j + 1] <= at && at <= w[j]))) {
				j++;
			}
			int k = length > 1 ? j + 1 : j;
			sam->pick[i] = w[k] != w[j] ? v[j] + (at - w[j]) * (v[k] - v[j]) / (w[k] - w[j]) : v[j];
		}
		pretreatPca(&sam->pre, sam->pick, sam->reference + c * n);
		sam->norm[c] = 0;
		for (long i = 0; i < n; i++) {
			sam->norm[c] += sam->reference[c * n + i] * sam->reference[c * n + i];
		}
		sam->norm[c] = sqrt(sam->norm[c]);
	}
	free(nm);
	return 1;
}

/* The class and the rule images' angles of a spectrum (converted); none (NaN) before the model is
 * fitted. A pixel or end member of no length has no angle (NaN) and so no class. */
static void predictSam(const LinearModel *m, const double *spectrum, double *x, double *out) {
	SamModel *sam = m->sam;
	long n = sam->variables;
	int best = -1;
	for (int k = 0; k < m->ny; k++) {
		out[k] = NAN;
	}
	if (!sam->reference) {
		return;
	}
	for (long i = 0; i < n; i++) {
		sam->pick[i] = spectrum[sam->band[i]];
	}
	pretreatPca(&sam->pre, sam->pick, x);
	double norm = 0;
	for (long i = 0; i < n; i++) {
		norm += x[i] * x[i];
	}
	for (int c = 0; c < sam->members; c++) {
		double dot = 0;
		for (long i = 0; i < n; i++) {
			dot += x[i] * sam->reference[c * n + i];
		}
		double cosine = dot / (sqrt(norm) * sam->norm[c]);
		sam->angle[c] = acos(cosine > 1 ? 1 : cosine < -1 ? -1 : cosine);
		if (sam->angle[c] <= sam->thresholds[c] && (best < 0 || sam->angle[c] < sam->angle[best])) {
			best = c;
		}
	}
	out[0] = best + 1;
	for (int r = 0; r < sam->rules; r++) {
		out[1 + r] = sam->rule[r] >= 0 ? sam->angle[sam->rule[r]] : NAN;
	}
}

/* Reads the model of the analyse with the given id; 0 with a message for a model that needs the
 * runtime engine. */
static int readLinearModel(const char *xml, const char *analyseId, LinearModel *m, char *error, size_t errorLen) {
	const char *textEnd;
	memset(m, 0, sizeof *m);
	const char *a = findAnalyse(xml, analyseId);
	const char *end = a ? strstr(a, "</analyse>") : NULL;
	const char *models = end ? strstr(a, "<models ") : NULL;
	if (end && readSaturationModel(a, end, m, error, errorLen) >= 0) {
		return m->saturated;
	}
	if (end && readPcaModel(xml, a, end, m, error, errorLen) >= 0) {
		return m->pca != NULL;
	}
	int sam = end ? readSamModel(xml, a, end, m, error, errorLen) : -1;
	if (sam >= 0) {
		return sam;
	}
	const char *convertTo = end ? strstr(a, " convertTo=\"") : NULL;
	if (convertTo && convertTo < strchr(a, '>')) {
		sscanf(convertTo, " convertTo=\"%15[^\"]", m->convertTo);
	}
	if (!models || models > end || strstr(models, "<model ") == NULL) {
		snprintf(error, errorLen, "The workflow holds no model for analyse %s", analyseId);
		return 0;
	}
	const char *index = strstr(models, "variableIndex=\"");
	if (index && index < strchr(models, '>')) {
		double *v = parseNumbers(index + 15, strchr(index + 15, '"'), &m->variables);
		m->index = malloc(sizeof(int) * (size_t) m->variables);
		for (int i = 0; i < m->variables; i++) {
			m->index[i] = (int) v[i];
		}
		free(v);
	}
	const char *model = strstr(models, "<model ");
	const char *modelEnd = strstr(model, "</model>");
	if (strstr(model + 1, "<model ") && strstr(model + 1, "<model ") < modelEnd) {
		snprintf(error, errorLen, "Models of several submodels (hierarchical) need the Breeze Runtime");
		return 0;
	}
	LinearModel *first = m;
	for (const char *p = strstr(model, "<module "); p && p < (first->p ? end : modelEnd); p = strstr(p + 1, "<module ")) {
		/* the next class of a SIMCA model */
		if (p > modelEnd) {
			m = m->next = calloc(1, sizeof *m);
			m->variables = first->variables;
			m->index = first->index;
			modelEnd = strstr(p, "</model>");
		}
		char name[64] = "", type[64] = "";
		sscanf(p, "<module name=\"%63[^\"]\" type=\"%63[^\"]\"", name, type);
		const char *moduleEnd = strstr(p, "</module>");
		if (!moduleEnd || strchr(p, '>')[-1] == '/') {
			moduleEnd = strchr(p, '>');
		}
		int count = 0;
		const char *text = NULL;
		int reverse = strcmp(type, "reverse") == 0;
		if ((strcmp(name, "SNV") == 0 && !reverse) || ((strcmp(name, "Center") == 0 || strcmp(name, "UV") == 0)
				&& (text = modelParameter(p, moduleEnd, "vector", &textEnd)) && m->steps[reverse] < 8)) {
			m->kind[reverse][m->steps[reverse]] = name[0];
			m->vector[reverse][m->steps[reverse]++] = name[0] == 'S' ? NULL : parseNumbers(text, textEnd, &count);
		} else if (strcmp(name, "Pls") == 0 && (text = modelParameter(p, moduleEnd, "bprim", &textEnd))) {
			sscanf(text, "[%d", &m->ny);
			m->bprim = parseNumbers(text, textEnd, &count);
		} else if (strcmp(name, "PlsDA") == 0) {
			m->classification = 1;
			text = modelParameter(p, moduleEnd, "cutofflow", &textEnd);
			m->cutoffLow = text ? atof(text) : 0.5;
		} else if (strcmp(name, "DmodX") == 0 && !m->bprim && (text = modelParameter(p, moduleEnd, "p", &textEnd))) {
			m->classification = 1;
			sscanf(text, "[%*d,%d", &m->components);
			m->p = parseNumbers(text, textEnd, &count);
			double *s0 = (text = modelParameter(p, moduleEnd, "s0", &textEnd)) ? parseNumbers(text, textEnd, &count) : NULL;
			m->s0 = s0 ? s0[count - 1] : 1;
			free(s0);
		} else if (strcmp(name, "Dcrit") == 0 && m->p && (text = modelParameter(p, moduleEnd, "dcrit", &textEnd))) {
			m->dcrit = atof(text);
		} else if (strcmp(name, "Pls") != 0 && strcmp(name, "PlsDA") != 0) {
			snprintf(error, errorLen, "The model module %s (%s) needs the Breeze Runtime", name, type);
			return 0;
		}
	}
	if ((!m->p && (!m->bprim || m->ny <= 0)) || m->variables <= 0) {
		snprintf(error, errorLen, "The model of analyse %s has no regression coefficients (bprim)", analyseId);
		return 0;
	}
	return 1;
}

/* The model's bands of the spectrum, pretreated. */
static void pretreat(const LinearModel *m, const double *spectrum, double *x) {
	for (int i = 0; i < m->variables; i++) {
		x[i] = spectrum[m->index[i]];
	}
	for (int step = 0; step < m->steps[0]; step++) {
		double mean = 0, var = 0, *v = m->vector[0][step];
		for (int i = 0; i < m->variables && m->kind[0][step] == 'S'; i++) {
			mean += x[i] / m->variables;
		}
		for (int i = 0; i < m->variables && m->kind[0][step] == 'S'; i++) {
			var += (x[i] - mean) * (x[i] - mean) / (m->variables > 1 ? m->variables - 1 : 1);
		}
		for (int i = 0; i < m->variables; i++) {
			x[i] = m->kind[0][step] == 'S' ? (var > 0 ? (x[i] - mean) / sqrt(var) : x[i]) : m->kind[0][step] == 'C' ? x[i] - v[i] : x[i] * v[i];
		}
	}
}

/* The model's outputs for one spectrum: each y, or for a classification the class (1 for the
 * first class, 0 for none) in out[0]. SIMCA: the class whose DModX (the residual after
 * projection on p, sqrt(its sum of squares / (variables - components)) / s0) is the smallest of
 * those under their dcrit. */
static void predictSpectrum(const LinearModel *m, const double *spectrum, double *x, double *out) {
	if (m->pca) {
		predictPca(m, spectrum, x, out);
		return;
	}
	if (m->saturated) {
		predictSaturation(m, spectrum, out);
		return;
	}
	if (m->sam) {
		predictSam(m, spectrum, x, out);
		return;
	}
	if (m->p) {
		double nearest = -1;
		out[0] = 0;
		for (int c = 1; m; m = m->next, c++) {
			pretreat(m, spectrum, x);
			double ss = 0;
			for (int a = 0; a < m->components; a++) {
				double t = 0;
				for (int i = 0; i < m->variables; i++) {
					t += x[i] * m->p[i * m->components + a];
				}
				for (int i = 0; i < m->variables; i++) {
					x[i] -= t * m->p[i * m->components + a];
				}
			}
			for (int i = 0; i < m->variables; i++) {
				ss += x[i] * x[i];
			}
			double d = sqrt(ss / (m->variables - m->components)) / m->s0;
			if (d < m->dcrit && (nearest < 0 || d < nearest)) {
				nearest = d;
				out[0] = c;
			}
		}
		return;
	}
	pretreat(m, spectrum, x);
	int best = -1;
	for (int k = 0; k < m->ny; k++) {
		double y = 0;
		for (int i = 0; i < m->variables; i++) {
			y += m->bprim[k * m->variables + i] * x[i];
		}
		for (int step = 0; step < m->steps[1]; step++) {
			y = m->kind[1][step] == 'C' ? y + m->vector[1][step][k] : m->vector[1][step][k] != 0 ? y / m->vector[1][step][k] : y;
		}
		out[k] = y;
		if (y >= m->cutoffLow && (best < 0 || y > out[best])) {
			best = k;
		}
	}
	if (m->classification) {
		out[0] = best + 1;
	}
}

/* The id (at most 63 characters) of the k-th quantitative variable of the analyse with the given
 * id; empty when it has none. */
static void variableId(const char *xml, const char *analyseId, int k, char *out) {
	const char *a = findAnalyse(xml, analyseId);
	const char *end = a ? strstr(a, "</variables>") : NULL, *v = a;
	out[0] = 0;
	for (int i = 0; end && (v = strstr(v + 1, "<quantitative id=\"")) != NULL && v < end; i++) {
		if (i == k) {
			sscanf(v, "<quantitative id=\"%63[^\"]", out);
			break;
		}
	}
}

/* Replaces the descriptors of the root sample in folder/measurement.xml by the values given. */
static int writeDescriptorValues(const char *folder, const char *values) {
	char xmlPath[PATH_MAX];
	snprintf(xmlPath, sizeof xmlPath, "%s/measurement.xml", folder);
	char *xml = readTextFile(xmlPath);
	char *sample = xml ? strstr(xml, "<sample>") : NULL;
	char *start = sample ? strstr(sample, "<descriptors") : NULL, *end = NULL;
	if (start && (end = strchr(start, '>')) && end[-1] == '/') {
		end++;
	} else if (start && (end = strstr(start, "</descriptors>"))) {
		end += strlen("</descriptors>");
	}
	FILE *out = start && end ? fopen(xmlPath, "w") : NULL;
	if (out) {
		fprintf(out, "%.*s<descriptors><values>%s</values></descriptors>%s", (int) (start - xml), xml, values, end);
	}
	int ok = out && fclose(out) == 0;
	free(xml);
	return ok;
}

/* The model functions of a workflow xml (each <param name="analyse"> of its graph, but for the
 * model's Train/Test and Model data columns) with their models and the names of their output bands,
 * as the program looks the layers up: ANALYSE_VARIABLE for each y, ANALYSE for the class; and the
 * average frames of the references (dark, white; NULL for none) the models convert the data with. */
#define MAX_FUNCTIONS 16
typedef struct {
	int count, bandCount;
	long samples;
	double *references[2], *converted;
	LinearModel models[MAX_FUNCTIONS];
	char functionIds[MAX_FUNCTIONS][64], analyseIds[MAX_FUNCTIONS][64], bandNames[MAX_VALUE];
	/* each function's type and output, the output band of its factor, its class (number) and Percent */
	char types[MAX_FUNCTIONS][32], outputs[MAX_FUNCTIONS][32], factorIds[MAX_FUNCTIONS][64];
	int factors[MAX_FUNCTIONS], classes[MAX_FUNCTIONS], percents[MAX_FUNCTIONS];
} ModelFunctions;

/* The number of output bands of a model: one per y, or the class (and a Spectral angle mapper's
 * rule images). */
static int modelOutputs(const LinearModel *m) {
	return m->classification && !m->sam ? 1 : m->ny;
}

/* The text (and, with id, the classParameterId) of the <param name="NAME"> of the function
 * [function, end); 0 when it has none. */
static int functionParam(const char *function, const char *end, const char *name, char *out, size_t outLen, char *id, size_t idLen) {
	char paramName[64];
	for (const char *p = xmlElement(function, end, "param"); p; p = xmlElement(p + 1, end, "param")) {
		if (xmlAttribute(p, "name", paramName, sizeof paramName) && strcmp(paramName, name) == 0) {
			xmlText(p, out, outLen);
			if (id && !xmlAttribute(p, "classParameterId", id, idLen)) {
				id[0] = 0;
			}
			return 1;
		}
	}
	return 0;
}

/* The type and output of the function starting at function (of the model analyseId) as the
 * program writes it: the output band of its factor (the first y without one), the number of its
 * class (as the stream numbers the analyse's classes: 1 for the first, no class skipped; -1 for
 * none) and whether it gives a percent. */
static void readFunctionOutput(const char *xml, const char *function, const char *analyseId, ModelFunctions *mf, int f) {
	const char *end = xmlEnd(function, function + strlen(function), "function");
	char factor[64] = "", name[128] = "", id[64] = "", className[128], classId[64], percent[16] = "";
	xmlAttribute(function, "type", mf->types[f], sizeof mf->types[0]);
	xmlAttribute(function, "output", mf->outputs[f], sizeof mf->outputs[0]);
	functionParam(function, end, "factor", factor, sizeof factor, NULL, 0);
	for (int k = 0; factor[0] && k < mf->models[f].ny; k++) {
		variableId(xml, analyseId, k, id);
		mf->factors[f] = strcmp(id, factor) == 0 ? k : mf->factors[f];
	}
	variableId(xml, analyseId, mf->factors[f], mf->factorIds[f]);
	/* the sample keeps its value under the project's id of the variable, the origId of the model's */
	char quantitative[96];
	snprintf(quantitative, sizeof quantitative, "<quantitative id=\"%s\"", mf->factorIds[f]);
	const char *variable = findAnalyse(xml, analyseId) ? strstr(findAnalyse(xml, analyseId), quantitative) : NULL;
	if (variable) {
		xmlAttribute(variable, "origId", mf->factorIds[f], sizeof mf->factorIds[0]);
	}
	functionParam(function, end, "percent", percent, sizeof percent, NULL, 0);
	mf->percents[f] = strcmp(percent, "true") == 0;
	mf->classes[f] = -1;
	const char *a = findAnalyse(xml, analyseId), *v = a ? xmlElement(a, strstr(a, "</analyse>"), "qualitative") : NULL;
	const char *qualitativeEnd = v ? strstr(v, "</qualitative>") : NULL;
	if (!functionParam(function, end, "class", name, sizeof name, id, sizeof id)) {
		return;
	}
	int number = 0;
	for (const char *c = v ? xmlElement(v + 1, qualitativeEnd, "class") : NULL; c; c = xmlElement(c + 1, qualitativeEnd, "class")) {
		const char *flag = strstr(c, " noclass=");
		int noClass = flag && flag < strchr(c, '>');
		number += !noClass;
		className[0] = classId[0] = 0;
		xmlAttribute(c, "name", className, sizeof className);
		xmlAttribute(c, "id", classId, sizeof classId);
		if (!noClass && ((id[0] && strcmp(id, classId) == 0) || (!id[0] && strcmp(name, className) == 0))) {
			mf->classes[f] = number;
			return;
		}
	}
}

static int readModelFunctions(const char *xml, ModelFunctions *mf, char *error, size_t errorLen) {
	char analyseId[64], functionId[64];
	int ok = 1;
	memset(mf, 0, sizeof *mf);
	const char *graphEnd = strstr(xml, "</graph>");
	for (const char *p = strstr(xml, "<param name=\"analyse\">"); ok && p && p < graphEnd && mf->count < MAX_FUNCTIONS; p = strstr(p + 1, "<param name=\"analyse\">")) {
		const char *function = p;
		while (function > xml && strncmp(function, "<function ", 10) != 0) {
			function--;
		}
		functionId[0] = 0;
		const char *id = strstr(function, " id=\"");
		if (id && id < p) {
			sscanf(id, " id=\"%63[^\"]", functionId);
		}
		sscanf(p, "<param name=\"analyse\">%63[^<]", analyseId);
		/* the Train/Test and Model data columns of a model are the program's, from its model */
		char type[32] = "";
		xmlAttribute(function, "type", type, sizeof type);
		if (strcmp(type, "TrainTest") == 0 || strcmp(type, "ModelData") == 0) {
			continue;
		}
		LinearModel *m = &mf->models[mf->count];
		ok = readLinearModel(xml, analyseId, m, error, errorLen);
		for (int k = 0; ok && k < modelOutputs(m); k++) {
			char variable[64] = "";
			if (!m->classification || k > 0) {
				variableId(xml, analyseId, k - m->classification, variable);
			}
			snprintf(mf->bandNames + strlen(mf->bandNames), sizeof mf->bandNames - strlen(mf->bandNames), "%s%s%s%s",
					mf->bandNames[0] ? ", " : "", analyseId, variable[0] ? "_" : "", variable);
		}
		snprintf(mf->functionIds[mf->count], sizeof mf->functionIds[0], "%s", functionId);
		snprintf(mf->analyseIds[mf->count], sizeof mf->analyseIds[0], "%s", analyseId);
		readFunctionOutput(xml, function, analyseId, mf, mf->count);
		mf->bandCount += ok ? modelOutputs(m) : 0;
		mf->count++;
	}
	return ok;
}

/* Gives the models the bands and data type of the data they predict; 0 when a model uses a band
 * the data lacks. */
static int fitModelFunctions(ModelFunctions *mf, const EnviHeader *h) {
	int ok = 1;
	for (int f = 0; f < mf->count; f++) {
		for (LinearModel *m = &mf->models[f]; m; m = m->next) {
			m->bands = h->bands;
			m->full = saturationValue(h->dataType);
		}
		for (int i = 0; i < mf->models[f].variables; i++) {
			ok = ok && mf->models[f].index[i] >= 0 && mf->models[f].index[i] < h->bands;
		}
	}
	return ok;
}

static void freeModelFunctions(ModelFunctions *mf) {
	for (int f = 0; f < mf->count; f++) {
		free(mf->models[f].index);
		for (LinearModel *m = &mf->models[f], *next; m; m = next) {
			next = m->next;
			for (int step = 0; step < 8; step++) {
				free(m->vector[0][step]);
				free(m->vector[1][step]);
			}
			free(m->bprim);
			free(m->p);
			freePcaModel(m->pca);
			freeSamModel(m->sam);
			if (m != &mf->models[f]) {
				free(m);
			}
		}
	}
	mf->count = 0;
	free(mf->references[0]);
	free(mf->references[1]);
	free(mf->converted);
	mf->references[0] = mf->references[1] = mf->converted = NULL;
}

/* The average frame of a reference file (a value per band and pixel) of the size of the data
 * of header data; NULL for none. */
static double *averageFrame(const char *file, const EnviHeader *data) {
	EnviHeader h;
	char error[512];
	if (!file[0] || !readEnviHeader(file, &h, error, sizeof error) || h.samples != data->samples || h.bands != data->bands) {
		return NULL;
	}
	long lines = rawLines(file, &h), size = h.samples * h.bands;
	int n = bytesPerValue(h.dataType);
	double *average = calloc((size_t) size, sizeof(double));
	unsigned char *frame = malloc((size_t) (size * n));
	FILE *f = fopen(file, "rb");
	int ok = f && average && frame && n > 0 && lines > 0;
	for (long y = 0; ok && y < lines; y++) {
		ok = readFrame(f, &h, lines, y, frame);
		for (long i = 0; ok && i < size; i++) {
			average[i] += valueAt(frame + i * n, h.dataType, h.bigEndian) / (double) lines;
		}
	}
	if (f) {
		fclose(f);
	}
	free(frame);
	if (!ok) {
		free(average);
		return NULL;
	}
	return average;
}

/* The references (files, "" for none) the models convert the data of header h with. */
static void readReferences(ModelFunctions *mf, const char *dark, const char *white, const EnviHeader *h) {
	mf->samples = h->samples;
	mf->references[0] = averageFrame(dark, h);
	mf->references[1] = averageFrame(white, h);
	mf->converted = malloc(sizeof(double) * (size_t) h->bands);
}

/* The references of a measurement's data file raw: darkref_NAME and whiteref_NAME beside it. */
static void readReferencesBeside(ModelFunctions *mf, const char *raw, const EnviHeader *h) {
	char dark[PATH_MAX], white[PATH_MAX];
	const char *slash = strrchr(raw, '/'), *name = slash ? slash + 1 : raw;
	snprintf(dark, sizeof dark, "%.*sdarkref_%s", (int) (name - raw), raw, name);
	snprintf(white, sizeof white, "%.*swhiteref_%s", (int) (name - raw), raw, name);
	readReferences(mf, dark, white, h);
}

/* The spectrum of pixel s as the model's analyse was trained on it (its convertTo), converted as
 * the program converts a measurement's data (RtFramePredictor: ReflectanceRtModule, then
 * AbsorbanceRtModule): (value - dark) / (white - dark) from the references' average frames, 0
 * where white - dark is not positive; for Absorbance, values below 0 (or above 10, with a white
 * reference) become 0 and, with a white reference, -log10 of the value in steps of 1e-6 (0 stays
 * 0). Without references, for Raw and for the Saturation model, the spectrum as it is. */
static const double *convertSpectrum(const ModelFunctions *mf, const LinearModel *m, long s, const double *spectrum) {
	const double *dark = mf->references[0], *white = mf->references[1];
	int absorbance = strcmp(m->convertTo, "Absorbance") == 0;
	if ((!absorbance && strcmp(m->convertTo, "Reflectance") != 0) || m->saturated || (!dark && !white) || !mf->converted) {
		return spectrum;
	}
	for (long b = 0; b < m->bands; b++) {
		double d = dark ? dark[b * mf->samples + s] : 0, w = white ? white[b * mf->samples + s] - d : 1;
		double v = w > 0 ? (spectrum[b] - d) / w : 0;
		v = absorbance && (v < 0 || (white && v > 10)) ? 0 : v;
		long step = (long) (1000000.0f * (float) v);
		mf->converted[b] = absorbance && white ? (step > 0 ? -log10((double) step / 1e6) : 0) : v;
	}
	return mf->converted;
}

/* The sums over the pixels of the data file raw of each band, converted with the references beside
 * it as the workflow of the ApplyChanges line converts a measurement's data (its
 * referenceConvertTo, as the program averages a sample: FileAverageSpectrum); NULL when the file
 * cannot be read. */
static double *convertedBandSums(const char *line, const char *raw, const EnviHeader *h, long lines) {
	char xmlFile[PATH_MAX] = "";
	LinearModel m = {.bands = h->bands};
	getValue(line, "XmlFile", xmlFile, sizeof xmlFile);
	char *xml = readTextFile(xmlFile), *tag = xml ? strstr(xml, "<referenceConvertTo") : NULL;
	if (tag && strchr(tag, '>')) {
		sscanf(strchr(tag, '>') + 1, "%15[^<]", m.convertTo);
	}
	free(xml);
	ModelFunctions *mf = calloc(1, sizeof *mf);
	readReferencesBeside(mf, raw, h);
	int n = bytesPerValue(h->dataType);
	double *sum = calloc((size_t) h->bands, sizeof(double)), *spectrum = malloc(sizeof(double) * (size_t) h->bands);
	unsigned char *frame = malloc((size_t) (h->samples * h->bands * n));
	FILE *f = fopen(raw, "rb");
	int ok = f && sum && spectrum && frame && n > 0 && lines > 0;
	for (long y = 0; ok && y < lines; y++) {
		ok = readFrame(f, h, lines, y, frame);
		for (long s = 0; ok && s < h->samples; s++) {
			for (long b = 0; b < h->bands; b++) {
				spectrum[b] = valueAt(frame + (b * h->samples + s) * n, h->dataType, h->bigEndian);
			}
			const double *v = convertSpectrum(mf, &m, s, spectrum);
			for (long b = 0; b < h->bands; b++) {
				sum[b] += v[b];
			}
		}
	}
	if (f) {
		fclose(f);
	}
	freeModelFunctions(mf);
	free(mf);
	free(frame);
	free(spectrum);
	if (!ok) {
		free(sum);
		return NULL;
	}
	return sum;
}

/* The eigenvalues (d) and eigenvectors (the columns of v) of the symmetric n x n matrix a, which
 * the cyclic Jacobi rotations used here destroy. */
static void symmetricEigen(double *a, long n, double *d, double *v) {
	for (long i = 0; i < n * n; i++) {
		v[i] = i % (n + 1) == 0;
	}
	for (int sweep = 0; sweep < 100; sweep++) {
		double off = 0, all = 0;
		for (long i = 0; i < n * n; i++) {
			off += i / n != i % n ? a[i] * a[i] : 0;
			all += a[i] * a[i];
		}
		if (off <= 1e-24 * all) {
			break;
		}
		for (long p = 0; p < n; p++) {
			for (long q = p + 1; q < n; q++) {
				if (a[p * n + q] == 0) {
					continue;
				}
				double theta = (a[q * n + q] - a[p * n + p]) / (2 * a[p * n + q]);
				double t = (theta >= 0 ? 1 : -1) / (fabs(theta) + sqrt(theta * theta + 1)), c = 1 / sqrt(t * t + 1), s = t * c;
				for (long k = 0; k < n; k++) {
					double kp = a[k * n + p], kq = a[k * n + q];
					a[k * n + p] = c * kp - s * kq;
					a[k * n + q] = s * kp + c * kq;
				}
				for (long k = 0; k < n; k++) {
					double pk = a[p * n + k], qk = a[q * n + k];
					a[p * n + k] = c * pk - s * qk;
					a[q * n + k] = s * pk + c * qk;
				}
				for (long k = 0; k < n; k++) {
					double kp = v[k * n + p], kq = v[k * n + q];
					v[k * n + p] = c * kp - s * kq;
					v[k * n + q] = s * kp + c * kq;
				}
			}
		}
	}
	for (long i = 0; i < n; i++) {
		d[i] = a[i * n + i];
	}
}

/* Fits the PCA model m on the pixels of the data file raw (header h), converted as the model's
 * data are (the references of mf): two passes, the mean, then the covariance of the pixels whose
 * pretreated spectrum is finite. */
static int fitPca(ModelFunctions *mf, LinearModel *m, const char *raw, const EnviHeader *h, long lines, char *error, size_t errorLen) {
	PcaModel *pca = m->pca;
	long n = h->bands, count = 0;
	int bytes = bytesPerValue(h->dataType), k = m->components;
	if (k > n) {
		snprintf(error, errorLen, "The PCA has more components (%d) than %s has bands (%ld)", k, raw, n);
		return 0;
	}
	pca->variables = n;
	pca->work = malloc(sizeof(double) * (size_t) n);
	pca->mean = calloc((size_t) n, sizeof(double));
	pca->scale = malloc(sizeof(double) * (size_t) n);
	double *cov = calloc((size_t) (n * n), sizeof(double)), *spectrum = malloc(sizeof(double) * (size_t) n), *x = malloc(sizeof(double) * (size_t) n);
	unsigned char *frame = malloc((size_t) (h->samples * n * bytes));
	FILE *f = fopen(raw, "rb");
	int ok = f && frame && cov && bytes > 0;
	for (int pass = 0; ok && pass < 2; pass++) {
		for (long y = 0; ok && y < lines; y++) {
			ok = readFrame(f, h, lines, y, frame);
			for (long s = 0; ok && s < h->samples; s++) {
				int finite = 1;
				for (long b = 0; b < n; b++) {
					spectrum[b] = valueAt(frame + (b * h->samples + s) * bytes, h->dataType, h->bigEndian);
				}
				pretreatPca(pca, convertSpectrum(mf, m, s, spectrum), x);
				for (long b = 0; b < n; b++) {
					finite = finite && isfinite(x[b]);
					x[b] -= pass ? pca->mean[b] : 0;
				}
				for (long i = 0; finite && i < n; i++) {
					pca->mean[i] += pass ? 0 : x[i];
					for (long j = i; pass && j < n; j++) {
						cov[i * n + j] += x[i] * x[j];
					}
				}
				count += finite && !pass;
			}
		}
		for (long i = 0; ok && !pass && i < n; i++) {
			pca->mean[i] /= count > 0 ? count : 1;
		}
	}
	if (f) {
		fclose(f);
	}
	if (ok && count > 0) {
		for (long i = 0; i < n; i++) {
			for (long j = i; j < n; j++) {
				cov[j * n + i] = cov[i * n + j] /= count > 1 ? count - 1 : 1;
			}
		}
		for (long i = 0; i < n; i++) {
			pca->scale[i] = pca->uv && cov[i * n + i] > 0 ? 1 / sqrt(cov[i * n + i]) : 1;
		}
		for (long i = 0; i < n * n; i++) {
			cov[i] *= pca->scale[i / n] * pca->scale[i % n];
		}
		double *d = malloc(sizeof(double) * (size_t) n), *v = malloc(sizeof(double) * (size_t) (n * n));
		symmetricEigen(cov, n, d, v);
		pca->p = calloc((size_t) (n * k), sizeof(double));
		for (int a = 0; a < k; a++) {
			/* the largest eigenvalue not taken yet */
			long best = -1, largest = 0;
			for (long j = 0; j < n; j++) {
				best = !isnan(d[j]) && (best < 0 || d[j] > d[best]) ? j : best;
			}
			for (long i = 0; i < n; i++) {
				largest = fabs(v[i * n + best]) > fabs(v[largest * n + best]) ? i : largest;
			}
			for (long i = 0; i < n; i++) {
				pca->p[i * k + a] = v[largest * n + best] < 0 ? -v[i * n + best] : v[i * n + best];
			}
			d[best] = NAN;
		}
		free(d);
		free(v);
	} else if (ok) {
		snprintf(error, errorLen, "%s has no pixel with a finite pretreated spectrum", raw);
		ok = 0;
	} else {
		snprintf(error, errorLen, "Cannot read the frames of %s", raw);
	}
	free(cov);
	free(spectrum);
	free(x);
	free(frame);
	return ok;
}

/* Fits the PCA models and the Spectral angle mappers among the model functions on the data file
 * raw before its predictions. */
static int fitPcaModels(ModelFunctions *mf, const char *raw, const EnviHeader *h, long lines, char *error, size_t errorLen) {
	int ok = 1;
	for (int f = 0; ok && f < mf->count; f++) {
		ok = !mf->models[f].pca || fitPca(mf, &mf->models[f], raw, h, lines, error, errorLen);
		ok = ok && (!mf->models[f].sam || fitSam(&mf->models[f], raw, h, error, errorLen));
	}
	return ok;
}

/* Whether a model function is a Spectral angle mapper, which the stand-in computes for
 * ApplyChanges alone: a live prediction with one streams RGB alone. */
static int hasSamModel(const ModelFunctions *mf) {
	int sam = 0;
	for (int f = 0; f < mf->count; f++) {
		sam |= mf->models[f].sam != NULL;
	}
	return sam;
}

/* For every model function of the workflow xml: its outputs per pixel of the data file raw into
 * NAME_prediction.raw beside it (float32, bil, one band per y, or the class), and per sample
 * (the mean of the pixels, or the most frequent class) into the root sample's descriptors of the
 * measurement.xml beside it when UpdateMeasurementXmls is set. Other functions are the runtime
 * engine's and get no value. */
/* Adds a pixel's prediction v to the sums of its band after the sum: the sum of squares, the
 * minimum and the maximum (first for the first pixel). */
static void addSpread(double *sums, double v, int first) {
	sums[1] += v * v;
	sums[2] = first || v < sums[2] ? v : sums[2];
	sums[3] = first || v > sums[3] ? v : sums[3];
}

/* The sample's value of the variable with the given id in folder/measurement.xml; 0 when it has
 * none. */
static int sampleVariableValue(const char *folder, const char *variable, double *value) {
	char path[PATH_MAX], id[64], text[64] = "";
	snprintf(path, sizeof path, "%s/measurement.xml", folder);
	char *xml = readTextFile(path), *end = NULL;
	const char *sample = xml ? strstr(xml, "<sample>") : NULL, *v = sample ? xmlElement(sample, sample + strlen(sample), "variables") : NULL;
	const char *variablesEnd = v ? xmlEnd(v, v + strlen(v), "variables") : NULL;
	for (const char *q = v ? xmlElement(v, variablesEnd, "quantitative") : NULL; q; q = xmlElement(q + 1, variablesEnd, "quantitative")) {
		const char *valueElement = xmlElement(q, xmlEnd(q, variablesEnd, "quantitative"), "value");
		if (xmlAttribute(q, "id", id, sizeof id) && strcmp(id, variable) == 0 && valueElement) {
			xmlText(valueElement, text, sizeof text);
			break;
		}
	}
	free(xml);
	*value = strtod(text, &end);
	return end != text;
}

/* The value of the function f of mf as its type and output say, from the sums of writePredictions
 * of its first output band (each band 64 of them) over the given number of pixels: a Saturation
 * node's chosen output, the statistics of the pixels of a y (average, min, max, std), the errors of
 * the sample's mean prediction against its value of the y in folder's measurement.xml, the pixels
 * of a class (a part of all with Percent). 1 with the value, 0 for none (a function the stand-in
 * does not compute), -1 for a model's prediction (the mean, or the class of most pixels). */
static int functionValue(const ModelFunctions *mf, int f, const double *sums, double pixels, const char *folder, double *value) {
	const char *type = mf->types[f], *output = mf->outputs[f];
	const double *band = sums + 64 * (strcmp(type, "SaturationDescriptor") == 0 ? strcmp(output, "saturation") == 0 : mf->factors[f]);
	double mean = band[0] / pixels, y;
	int classification = mf->models[f].classification;
	if (!type[0] || strcmp(type, "PlsPred") == 0 || strcmp(type, "PlsClassification") == 0 || strcmp(type, "PcaQuantification") == 0 || strcmp(type, "SamDescriptor") == 0) {
		return -1;
	}
	if (strcmp(type, "SaturationDescriptor") == 0) {
		*value = mean;
		return 1;
	}
	if (strcmp(type, "PlsPredSpatial") == 0 && !classification) {
		*value = !output[0] || strcmp(output, "average") == 0 ? mean : strcmp(output, "min") == 0 ? band[2] : strcmp(output, "max") == 0 ? band[3] : sqrt(fmax(0, band[1] / pixels - mean * mean));
		return !output[0] || strcmp(output, "average") == 0 || strcmp(output, "min") == 0 || strcmp(output, "max") == 0 || strcmp(output, "std") == 0;
	}
	if (strcmp(type, "PlsClassificationArea") == 0 && classification && mf->classes[f] >= 0 && mf->classes[f] < 64) {
		*value = mf->percents[f] ? sums[mf->classes[f]] / pixels : sums[mf->classes[f]];
		return 1;
	}
	if (strcmp(type, "PlsPredStatistics") == 0 && !classification && sampleVariableValue(folder, mf->factorIds[f], &y)) {
		int relative = strcmp(output, "relativeError") == 0, percentage = strcmp(output, "percentageError") == 0;
		*value = fabs(mean - y) / (relative || percentage ? fabs(y) : 1) * (percentage ? 100 : 1);
		return (!output[0] || strcmp(output, "absoluteError") == 0 || ((relative || percentage) && y != 0));
	}
	return 0;
}

static int writePredictions(const char *line, const char *raw, char *error, size_t errorLen) {
	static __thread char xmlFile[PATH_MAX], flag[16];
	static __thread ModelFunctions mf;
	char path[PATH_MAX], folder[PATH_MAX], values[MAX_VALUE] = "";
	if (!getValue(line, "XmlFile", xmlFile, sizeof xmlFile)) {
		return 1;
	}
	flag[0] = 0;
	getValue(line, "UpdateMeasurementXmls", flag, sizeof flag);
	int updateXml = strcmp(flag, "true") == 0;
	char *xml = readTextFile(xmlFile);
	if (!xml) {
		snprintf(error, errorLen, "Cannot read the workflow %s", xmlFile);
		return 0;
	}
	/* the folder of the data file, and its name without the extension */
	snprintf(folder, sizeof folder, "%s", raw);
	char *slash = strrchr(folder, '/'), *dot = strrchr(folder, '.');
	int baseLength = dot && (!slash || dot > slash) ? (int) (dot - folder) : (int) strlen(folder);
	if (slash) {
		*slash = 0;
	}
	sendEvent("Progress", 5002, folder);
	EnviHeader h;
	int ok = readModelFunctions(xml, &mf, error, errorLen), bandCount = mf.bandCount, functionCount = mf.count;
	LinearModel *models = mf.models;
	free(xml);
	if (!ok || functionCount == 0) {
		freeModelFunctions(&mf);
		return ok;
	}
	if (!readEnviHeader(raw, &h, error, errorLen)) {
		freeModelFunctions(&mf);
		return 0;
	}
	long lines = rawLines(raw, &h);
	int n = bytesPerValue(h.dataType);
	unsigned char *frame = malloc((size_t) (h.samples * h.bands * n));
	double *spectrum = malloc(sizeof(double) * (size_t) h.bands), *x = malloc(sizeof(double) * (size_t) h.bands);
	double *out = malloc(sizeof(double) * (size_t) (bandCount + 64)), *sums = calloc((size_t) bandCount * 64 + 64, sizeof(double));
	float *row = malloc(sizeof(float) * (size_t) (h.samples * bandCount));
	snprintf(path, sizeof path, "%.*s_prediction.raw", baseLength, raw);
	FILE *in = fopen(raw, "rb"), *prediction = fopen(path, "wb");
	ok = in && prediction && frame && n > 0 && lines > 0 && fitModelFunctions(&mf, &h);
	readReferencesBeside(&mf, raw, &h);
	ok = ok && fitPcaModels(&mf, raw, &h, lines, error, errorLen);
	for (long y = 0; ok && y < lines; y++) {
		ok = readFrame(in, &h, lines, y, frame);
		for (long s = 0; ok && s < h.samples; s++) {
			for (long b = 0; b < h.bands; b++) {
				spectrum[b] = valueAt(frame + (b * h.samples + s) * n, h.dataType, h.bigEndian);
			}
			for (int f = 0, band = 0; f < functionCount; f++) {
				predictSpectrum(&models[f], convertSpectrum(&mf, &models[f], s, spectrum), x, out);
				for (int k = 0; k < modelOutputs(&models[f]); k++, band++) {
					row[band * h.samples + s] = (float) out[k];
					/* the sums of each y, or the count of each class (at most 63) */
					if (models[f].classification) {
						sums[band * 64 + ((int) out[0] & 63)]++;
					} else {
						sums[band * 64] += out[k];
						addSpread(sums + band * 64, out[k], y == 0 && s == 0);
					}
				}
			}
		}
		ok = ok && fwrite(row, sizeof(float), (size_t) (h.samples * bandCount), prediction) == (size_t) (h.samples * bandCount);
	}
	if (in) {
		fclose(in);
	}
	ok = prediction && fclose(prediction) == 0 && ok;
	snprintf(path, sizeof path, "%.*s_prediction.hdr", baseLength, raw);
	FILE *header = ok ? fopen(path, "w") : NULL;
	if (header) {
		fprintf(header, "ENVI\nsamples = %ld\nlines = %ld\nbands = %d\nheader offset = 0\nfile type = ENVI Standard\ndata type = 4\ninterleave = bil\nbyte order = 0\nband names = {%s}\n",
				h.samples, lines, bandCount, mf.bandNames);
		ok = fclose(header) == 0;
	}
	for (int f = 0, band = 0; ok && updateXml && f < functionCount; f++) {
		int outputs = modelOutputs(&models[f]);
		double value;
		int described = functionValue(&mf, f, sums + band * 64, (double) lines * h.samples, folder, &value);
		if (described >= 0) {
			if (described) {
				snprintf(values + strlen(values), sizeof values - strlen(values), "<value id=\"%s\">%.7g</value>", mf.functionIds[f], value);
			}
			band += outputs;
			continue;
		}
		for (int k = 0; k < outputs; k++, band++) {
			if (models[f].sam && k > 0) {
				continue; /* a Spectral angle mapper's rule images are layers alone */
			}
			double value = sums[band * 64] / ((double) lines * h.samples);
			if (models[f].classification) {
				int most = 1;
				for (int c = 2; c < 64; c++) {
					most = sums[band * 64 + c] > sums[band * 64 + most] ? c : most;
				}
				value = sums[band * 64 + most] > 0 ? most : 0;
			}
			char id[96];
			snprintf(id, sizeof id, outputs > 1 && !models[f].sam ? "%s_%d" : "%s", mf.functionIds[f], k);
			snprintf(values + strlen(values), sizeof values - strlen(values), "<value id=\"%s\">%.7g</value>", id, value);
		}
	}
	if (ok && updateXml) {
		ok = writeDescriptorValues(folder, values);
	}
	if (!ok) {
		snprintf(error, errorLen, "Cannot write the predictions of %s", raw);
	}
	freeModelFunctions(&mf);
	free(frame);
	free(spectrum);
	free(x);
	free(out);
	free(sums);
	free(row);
	return ok;
}

/* ApplyChanges with Files (SpectralViewer): the predictions of each data file's measurement, one
 * progress step each; -1 when the request names no files. */
static int applyChangesFiles(const char *line, char *message, size_t messageLen) {
	static __thread char files[MAX_LINE];
	char file[PATH_MAX];
	if (!getValue(line, "Files", files, sizeof files)) {
		return -1;
	}
	for (const char *s = strchr(files, '"'); s; s = strchr(s, '"')) {
		s = readString(s + 1, file, sizeof file);
		if (!writePredictions(line, file, message, messageLen)) {
			return 0;
		}
		sendEvent("Progress", 5001, NULL);
	}
	sendEvent("Progress", 5006, NULL);
	return 1;
}

/* ApplyChanges on the measurement folders of FoldersList, one progress step (event 5001) each. */
static int applyChanges(const char *line, char *message, size_t messageLen) {
	static __thread char folders[MAX_LINE];
	char folder[PATH_MAX], raw[PATH_MAX + 16];
	if (!getValue(line, "FoldersList", folders, sizeof folders)) {
		return applyChangesFiles(line, message, messageLen);
	}
	for (const char *s = strchr(folders, '"'); s; s = strchr(s, '"')) {
		s = readString(s + 1, folder, sizeof folder);
		snprintf(raw, sizeof raw, "%s/measurement.raw", folder);
		if (!writeAverageSpectrum(line, folder, message, messageLen) || !writePredictions(line, raw, message, messageLen)) {
			return 0;
		}
		sendEvent("Progress", 5001, NULL);
	}
	sendEvent("Progress", 5006, NULL);
	return 1;
}

/* ---- TransformData and Merge: a measurement's files transformed in place, or merged ---- */

/* A raw file read whole: its header, its lines and its values, BIL (line, band, sample). */
typedef struct {
	EnviHeader h;
	long lines;
	double *v;
} Cube;

static double *cubeValue(const Cube *c, long y, long b, long x) {
	return &c->v[(y * c->h.bands + b) * c->h.samples + x];
}

/* Reads the data file raw into c; 0 with a message when it cannot be read. */
static int readCube(const char *raw, Cube *c, char *error, size_t errorLen) {
	memset(c, 0, sizeof *c);
	if (!readEnviHeader(raw, &c->h, error, errorLen)) {
		return 0;
	}
	c->lines = rawLines(raw, &c->h);
	long size = c->h.samples * c->h.bands;
	int n = bytesPerValue(c->h.dataType);
	unsigned char *frame = malloc((size_t) (size * n + 1));
	c->v = c->lines > 0 && n > 0 ? malloc(sizeof(double) * (size_t) (size * c->lines)) : NULL;
	FILE *f = fopen(raw, "rb");
	int ok = f && frame && c->v;
	for (long y = 0; ok && y < c->lines; y++) {
		ok = readFrame(f, &c->h, c->lines, y, frame);
		for (long i = 0; ok && i < size; i++) {
			c->v[y * size + i] = valueAt(frame + i * n, c->h.dataType, c->h.bigEndian);
		}
	}
	if (f) {
		fclose(f);
	}
	free(frame);
	if (!ok) {
		free(c->v);
		c->v = NULL;
		snprintf(error, errorLen, "Cannot read the frames of %s", raw);
	}
	return ok;
}

/* Whether key is one of the keys of list ("key;key;..."), as ENVI keys are, ignoring case. */
static int headerKeyIn(const char *key, const char *list) {
	size_t length = strlen(key);
	for (const char *k = list; length > 0 && *k; k = strchr(k, ';') ? strchr(k, ';') + 1 : k + strlen(k)) {
		if (strncasecmp(k, key, length) == 0 && (k[length] == ';' || k[length] == 0)) {
			return 1;
		}
	}
	return 0;
}

/* Writes c into raw as BIL values of its data type (little endian; integers rounded into their
 * range) and its header beside it (NAME.hdr): the header text given without the keys the cube
 * sets and those of skip, then the cube's size, data type and layout, and extra. */
static int writeCube(const char *raw, const Cube *c, const char *header, const char *skip, const char *extra) {
	char hdr[PATH_MAX];
	int n = bytesPerValue(c->h.dataType);
	long count = c->lines * c->h.bands * c->h.samples;
	unsigned char *data = malloc((size_t) (count * n + 1));
	for (long i = 0; data && i < count; i++) {
		double v = c->v[i];
		if (c->h.dataType != 4 && c->h.dataType != 5) {
			double low = c->h.dataType == 2 ? -32768 : c->h.dataType == 3 ? -2147483648.0 : 0;
			double high = c->h.dataType == 1 ? 255 : c->h.dataType == 2 ? 32767 : c->h.dataType == 12 ? 65535 : c->h.dataType == 3 ? 2147483647.0 : 4294967295.0;
			v = isnan(v) ? 0 : v < low ? low : v > high ? high : round(v);
		}
		unsigned char *p = data + i * n;
		switch (c->h.dataType) {
		case 1: p[0] = (unsigned char) v; break;
		case 2: { int16_t t = (int16_t) v; memcpy(p, &t, 2); break; }
		case 12: { uint16_t t = (uint16_t) v; memcpy(p, &t, 2); break; }
		case 3: { int32_t t = (int32_t) v; memcpy(p, &t, 4); break; }
		case 13: { uint32_t t = (uint32_t) v; memcpy(p, &t, 4); break; }
		case 4: { float t = (float) v; memcpy(p, &t, 4); break; }
		default: memcpy(p, &v, 8);
		}
	}
	FILE *out = data ? fopen(raw, "wb") : NULL;
	int ok = out && fwrite(data, (size_t) n, (size_t) count, out) == (size_t) count;
	ok = out && fclose(out) == 0 && ok;
	free(data);
	snprintf(hdr, sizeof hdr, "%.*s.hdr", (int) strlen(raw) - 4, raw);
	out = ok ? fopen(hdr, "w") : NULL;
	/* a {...} value may run over several lines */
	int skipping = 0, depth = 0;
	for (const char *s = header; out && s && *s;) {
		const char *eol = strchr(s, '\n');
		size_t length = eol ? (size_t) (eol - s) + 1 : strlen(s);
		if (depth == 0) {
			char key[64] = "";
			sscanf(s, " %63[^=\n]", key);
			for (int i = (int) strlen(key) - 1; i >= 0 && key[i] == ' '; i--) {
				key[i] = 0;
			}
			skipping = strchr(key, '{') == NULL && memchr(s, '=', length) != NULL
					&& (headerKeyIn(key, "samples;lines;bands;header offset;data type;interleave;byte order") || headerKeyIn(key, skip));
		}
		if (!skipping) {
			fwrite(s, 1, length, out);
		}
		for (size_t i = 0; i < length; i++) {
			depth += s[i] == '{' ? 1 : s[i] == '}' && depth > 0 ? -1 : 0;
		}
		s += length;
	}
	if (out) {
		fprintf(out, "samples = %ld\nlines = %ld\nbands = %ld\nheader offset = 0\ndata type = %d\ninterleave = bil\nbyte order = 0\n%s",
				c->h.samples, c->lines, c->h.bands, c->h.dataType, extra);
	}
	return out && fclose(out) == 0;
}

/* Keeps folder/name, when it exists, as folder/backup/name: the untouched file that the program's
 * Revert from backup copies back (RawHelper.revertBackup). */
static int backupFile(const char *folder, const char *name) {
	char from[PATH_MAX], to[PATH_MAX];
	struct stat info;
	snprintf(from, sizeof from, "%s/%s", folder, name);
	if (stat(from, &info) != 0) {
		return 1;
	}
	snprintf(to, sizeof to, "%s/backup", folder);
	mkdir(to, 0777);
	snprintf(to, sizeof to, "%s/backup/%s", folder, name);
	return copyFile(from, to);
}

/* xml with the value of its metadata NAME (<data name="NAME">value</data>), when it has it, replaced
 * by value; xml is freed. */
static char *replaceMetadata(char *xml, const char *name, const char *value) {
	char key[96];
	snprintf(key, sizeof key, "<data name=\"%s\">", name);
	char *start = strstr(xml, key), *end = start ? strstr(start, "</data>") : NULL;
	if (!end) {
		return xml;
	}
	start += strlen(key);
	size_t length = strlen(xml) + strlen(value) + 1;
	char *out = malloc(length);
	snprintf(out, length, "%.*s%s%s", (int) (start - xml), xml, value, end);
	free(xml);
	return out;
}

/* The number of the metadata NAME of xml, NaN when it has none. */
static double metadataNumber(const char *xml, const char *name) {
	char key[96];
	snprintf(key, sizeof key, "<data name=\"%s\">", name);
	const char *value = strstr(xml, key);
	return value ? strtod(value + strlen(key), NULL) : NAN;
}

/* folder/measurement.xml of an image of width x lines turned a quarter to the left or to the
 * right: its sample outlines (<path>[n,2]x,y,...</path>) turned with it (x, y -> y, width - x, or
 * lines - y, x), and the metadata of its size as the program keeps them for its own transforms
 * (RawCropHelper.updateMetaProperties): Frames, PixelsPerLine, Length (frames times Resolution) and
 * FieldOfView (in proportion to the width). */
static int rotateMeasurementXml(const char *folder, long width, long lines, int left) {
	char path[PATH_MAX], value[64], *text = NULL;
	size_t size = 0;
	snprintf(path, sizeof path, "%s/measurement.xml", folder);
	char *xml = readTextFile(path);
	FILE *out = xml ? open_memstream(&text, &size) : NULL;
	if (!out) {
		int none = !xml;
		free(xml);
		return none;
	}
	const char *s = xml;
	for (const char *p; (p = strstr(s, "<path>[")) != NULL && strstr(p, "</path>");) {
		const char *end = strstr(p, "</path>"), *q = strchr(p, ']');
		int rows = 0, columns = 0;
		if (sscanf(p, "<path>[%d,%d]", &rows, &columns) != 2 || columns != 2 || !q || q > end) {
			fwrite(s, 1, (size_t) (end - s), out);
			s = end;
			continue;
		}
		fwrite(s, 1, (size_t) (q + 1 - s), out);
		for (int i = 0; i < rows && ++q < end; i++) {
			double x = strtod(q, (char **) &q), y = strtod(q + (*q == ','), (char **) &q);
			fprintf(out, "%s%.9g,%.9g", i ? "," : "", left ? y : lines - y, left ? width - x : x);
		}
		s = end;
	}
	fputs(s, out);
	fclose(out);
	double resolution = metadataNumber(text, "Resolution"), fieldOfView = metadataNumber(text, "FieldOfView");
	snprintf(value, sizeof value, "%ld", width);
	text = replaceMetadata(text, "Frames", value);
	snprintf(value, sizeof value, "%ld", lines);
	text = replaceMetadata(text, "PixelsPerLine", value);
	snprintf(value, sizeof value, "%.9g", width * resolution);
	text = isnan(resolution) ? text : replaceMetadata(text, "Length", value);
	snprintf(value, sizeof value, "%.9g", fieldOfView * (double) lines / (double) width);
	text = isnan(fieldOfView) ? text : replaceMetadata(text, "FieldOfView", value);
	out = fopen(path, "w");
	int ok = out && fputs(text, out) >= 0;
	ok = out && fclose(out) == 0 && ok;
	free(xml);
	free(text);
	return ok;
}

/* The cube c turned a quarter to the left or to the right (as seen with line 0 at the top). */
static void rotateCube(Cube *c, int left) {
	long width = c->h.samples, lines = c->lines, bands = c->h.bands;
	double *v = malloc(sizeof(double) * (size_t) (width * lines * bands));
	for (long y = 0; v && y < width; y++) {
		for (long b = 0; b < bands; b++) {
			for (long x = 0; x < lines; x++) {
				v[(y * bands + b) * lines + x] = left ? *cubeValue(c, x, b, width - 1 - y) : *cubeValue(c, lines - 1 - x, b, y);
			}
		}
	}
	free(c->v);
	c->v = v;
	c->h.samples = lines;
	c->h.lines = c->lines = width;
}

/* The pixels from i - size / 2 on of a kernel of size pixels, those inside [0, n): [*from, *to). */
static void kernelWindow(long i, int size, long n, long *from, long *to) {
	*from = i - size / 2 < 0 ? 0 : i - size / 2;
	*to = i - size / 2 + size > n ? n : i - size / 2 + size;
}

/* Each band of c smoothed: the mean over the kernel of size x size pixels from x - size / 2,
 * y - size / 2 (those inside the image). */
static void smoothCube(Cube *c, int size) {
	long width = c->h.samples, lines = c->lines, from, to, left, right;
	double *row = malloc(sizeof(double) * (size_t) (width * lines));
	for (long b = 0; row && b < c->h.bands; b++) {
		/* the sums along the lines, then across them */
		for (long y = 0; y < lines; y++) {
			for (long x = 0; x < width; x++) {
				kernelWindow(x, size, width, &from, &to);
				row[y * width + x] = 0;
				for (long i = from; i < to; i++) {
					row[y * width + x] += *cubeValue(c, y, b, i);
				}
			}
		}
		for (long y = 0; y < lines; y++) {
			kernelWindow(y, size, lines, &from, &to);
			for (long x = 0; x < width; x++) {
				kernelWindow(x, size, width, &left, &right);
				double sum = 0;
				for (long i = from; i < to; i++) {
					sum += row[i * width + x];
				}
				*cubeValue(c, y, b, x) = sum / (double) ((to - from) * (right - left));
			}
		}
	}
	free(row);
}

/* The data of c (folder's measurement.raw) converted with the measurement's references as the
 * program converts them (ConvertTo: Reflectance or Absorbance); returns 0 when it is not converted. */
static int convertCube(const char *line, const char *raw, Cube *c) {
	ModelFunctions *mf = calloc(1, sizeof *mf);
	LinearModel m = {.bands = c->h.bands};
	double *spectrum = malloc(sizeof(double) * (size_t) c->h.bands);
	int converted = 0;
	getValue(line, "ConvertTo", m.convertTo, sizeof m.convertTo);
	readReferencesBeside(mf, raw, &c->h);
	for (long y = 0; y < c->lines; y++) {
		for (long s = 0; s < c->h.samples; s++) {
			for (long b = 0; b < c->h.bands; b++) {
				spectrum[b] = *cubeValue(c, y, b, s);
			}
			const double *v = convertSpectrum(mf, &m, s, spectrum);
			converted = v != spectrum;
			for (long b = 0; b < c->h.bands; b++) {
				*cubeValue(c, y, b, s) = v[b];
			}
		}
	}
	freeModelFunctions(mf);
	free(mf);
	free(spectrum);
	return converted;
}

/* TransformData of one measurement folder: Rotate (the image a quarter turn; converted first as
 * ConvertTo says with the references, which no rotated image fits and which are removed, the data
 * then float; the sample outlines turned with it), SpectrumMask (the values of the bands of Band,
 * "i;j;...", 0 in the data and its references), Smooth (each band over KernelSize pixels),
 * CompressReferences (each reference one frame, the mean of its frames, float, with the picture of
 * its frames beside it, NAME.png). With Backup the files it changes are kept in folder/backup. */
static int transformMeasurement(const char *line, const char *method, const char *folder, char *error, size_t errorLen) {
	const char *names[] = {"measurement", "darkref_measurement", "whiteref_measurement"};
	char raw[PATH_MAX], value[MAX_VALUE] = "";
	int rotate = strncmp(method, "Rotate", 6) == 0, mask = strcmp(method, "SpectrumMask") == 0, compress = strcmp(method, "CompressReferences") == 0;
	int ok = 1, backup = getValue(line, "Backup", value, sizeof value) && strcmp(value, "true") == 0;
	struct stat info;
	for (int i = 0; ok && backup && i < (rotate || mask ? 3 : 1); i++) {
		snprintf(raw, sizeof raw, "%s.raw", names[i]);
		ok = backupFile(folder, raw);
		snprintf(raw, sizeof raw, "%s.hdr", names[i]);
		ok = ok && backupFile(folder, raw);
	}
	ok = ok && (!backup || !rotate || backupFile(folder, "measurement.xml"));
	Cube c = {0};
	for (int i = compress; ok && i < (mask || compress ? 3 : 1); i++) {
		snprintf(raw, sizeof raw, "%s/%s.raw", folder, names[i]);
		if (i > 0 && stat(raw, &info) != 0) {
			continue;
		}
		char hdr[PATH_MAX], thumbnail[PATH_MAX];
		headerPath(raw, hdr, sizeof hdr);
		char *header = readTextFile(hdr);
		ok = readCube(raw, &c, error, errorLen);
		if (ok && rotate) {
			c.h.dataType = convertCube(line, raw, &c) ? 4 : c.h.dataType;
			rotateCube(&c, method[6] == 'L');
		} else if (ok && mask) {
			getValue(line, "Band", value, sizeof value);
			for (const char *b = value; *b; b += strcspn(b, ";") + (b[strcspn(b, ";")] == ';')) {
				for (long y = 0; atol(b) >= 0 && atol(b) < c.h.bands && y < c.lines; y++) {
					memset(cubeValue(&c, y, atol(b), 0), 0, sizeof(double) * (size_t) c.h.samples);
				}
			}
		} else if (ok && compress) {
			if (writeThumbnail(raw, thumbnail, sizeof thumbnail, error, errorLen)) {
				snprintf(value, sizeof value, "%s/%s.png", folder, names[i]);
				copyFile(thumbnail, value);
				unlink(thumbnail);
			}
			for (long x = 0; x < c.h.samples * c.h.bands; x++) {
				for (long y = 1; y < c.lines; y++) {
					c.v[x] += c.v[y * c.h.samples * c.h.bands + x];
				}
				c.v[x] /= (double) c.lines;
			}
			c.lines = c.h.lines = 1;
			c.h.dataType = 4;
		} else if (ok) {
			value[0] = 0;
			getValue(line, "KernelSize", value, sizeof value);
			smoothCube(&c, atoi(value) > 0 ? atoi(value) : 1);
		}
		ok = ok && writeCube(raw, &c, header, "", "");
		if (!ok && !error[0]) {
			snprintf(error, errorLen, "Cannot write %s", raw);
		}
		free(header);
		free(c.v);
	}
	for (int i = 1; ok && rotate && i < 3; i++) {
		snprintf(raw, sizeof raw, "%s/%s.raw", folder, names[i]);
		unlink(raw);
		snprintf(raw, sizeof raw, "%s/%s.hdr", folder, names[i]);
		unlink(raw);
	}
	/* c holds the turned image: its width is the lines of the image before */
	if (ok && rotate && !rotateMeasurementXml(folder, c.lines, c.h.samples, method[6] == 'L')) {
		snprintf(error, errorLen, "Cannot write %s/measurement.xml", folder);
		ok = 0;
	}
	return ok;
}

/* c resampled into the part of merged from sample x0 (width samples, all its lines) and band b0:
 * linearly between the nearest pixels (pixel centres scaled), as it is when the sizes agree; with
 * crop (cropLines), its samples (lines) as they are, cut to that part. */
static void placeCube(Cube *merged, const Cube *c, long x0, long width, long b0, int crop, int cropLines) {
	for (long y = 0; y < merged->lines; y++) {
		double sy = cropLines ? y : (y + 0.5) * (double) c->lines / (double) merged->lines - 0.5;
		sy = sy < 0 ? 0 : sy > c->lines - 1 ? c->lines - 1 : sy;
		long y0 = (long) sy, y1 = y0 + 1 < c->lines ? y0 + 1 : y0;
		for (long x = 0; x < width; x++) {
			double sx = crop ? x : (x + 0.5) * (double) c->h.samples / (double) width - 0.5;
			sx = sx < 0 ? 0 : sx > c->h.samples - 1 ? c->h.samples - 1 : sx;
			long xa = (long) sx, xb = xa + 1 < c->h.samples ? xa + 1 : xa;
			double fx = sx - (double) xa, fy = sy - (double) y0;
			for (long b = 0; b < c->h.bands; b++) {
				double top = fx > 0 ? (1 - fx) * *cubeValue(c, y0, b, xa) + fx * *cubeValue(c, y0, b, xb) : *cubeValue(c, y0, b, xa);
				double bottom = fx > 0 ? (1 - fx) * *cubeValue(c, y1, b, xa) + fx * *cubeValue(c, y1, b, xb) : *cubeValue(c, y1, b, xa);
				*cubeValue(merged, y, b0 + b, x0 + x) = fy > 0 ? (1 - fy) * top + fy * bottom : top;
			}
		}
	}
}

/* Merges the files NAME.raw of the folders into output/NAME.raw: Parallel puts the images (of the
 * same bands) side by side, over the lines they all have; ScaleUp and ScaleDown put the bands of
 * all in the order given, each image resampled to the largest (ScaleUp) or the smallest width and
 * line count. The data type is theirs when they agree, else float. A reference is merged only when
 * every folder has it, over the frames they all have (the first ones). */
static int mergeFiles(const char *folders, const char *type, const char *output, const char *name, int reference, char *error, size_t errorLen) {
	int count = 0, ok = 1, parallel = strcmp(type, "Parallel") == 0, up = strcmp(type, "ScaleUp") == 0;
	char folder[PATH_MAX], raw[PATH_MAX], hdr[PATH_MAX];
	for (const char *s = strchr(folders, '"'); s; s = strchr(s, '"'), count++) {
		s = readString(s + 1, folder, sizeof folder);
	}
	Cube *cubes = calloc((size_t) count + 1, sizeof(Cube)), merged = {0};
	char *header = NULL, *extra = calloc(MAX_LINE, 1);
	int n = 0;
	for (const char *s = strchr(folders, '"'); ok && s; s = strchr(s, '"'), n++) {
		s = readString(s + 1, folder, sizeof folder);
		snprintf(raw, sizeof raw, "%s/%s.raw", folder, name);
		if (reference && access(raw, R_OK) != 0) {
			ok = -1;
			break;
		}
		ok = readCube(raw, &cubes[n], error, errorLen);
		headerPath(raw, hdr, sizeof hdr);
		char *text = readTextFile(hdr), *wavelength = text;
		/* the line of the key wavelength */
		while (wavelength && (wavelength = strchr(wavelength, '\n')) != NULL
				&& !(strncasecmp(++wavelength, "wavelength", 10) == 0 && wavelength[10 + strspn(wavelength + 10, " \t")] == '=')) {
		}
		if (n == 0) {
			header = text;
			merged = cubes[0];
			merged.v = NULL;
			merged.h.bands = merged.h.samples = 0;
			snprintf(extra, MAX_LINE, "wavelength = {");
		}
		/* the wavelengths of all, when each has them */
		if (wavelength && strchr(wavelength, '{') && extra[0] && (wavelength = strchr(wavelength, '{') + 1) && strchr(wavelength, '}')) {
			snprintf(extra + strlen(extra), MAX_LINE - strlen(extra), "%s%.*s", n ? ", " : "", (int) (strchr(wavelength, '}') - wavelength), wavelength);
		} else {
			extra[0] = 0;
		}
		if (n > 0) {
			free(text);
		}
		if (ok && parallel && n > 0 && cubes[n].h.bands != merged.h.bands) {
			snprintf(error, errorLen, "A parallel merge needs measurements of the same bands: %s has %ld, not %ld", folder, cubes[n].h.bands, merged.h.bands);
			ok = 0;
		}
		if (ok) {
			Cube *c = &cubes[n];
			merged.h.bands = parallel ? c->h.bands : merged.h.bands + c->h.bands;
			merged.h.samples = parallel ? merged.h.samples + c->h.samples : n == 0 || (up ? c->h.samples > merged.h.samples : c->h.samples < merged.h.samples) ? c->h.samples : merged.h.samples;
			merged.lines = (up && !parallel && !reference) ? (c->lines > merged.lines ? c->lines : merged.lines) : (c->lines < merged.lines ? c->lines : merged.lines);
			merged.h.dataType = c->h.dataType == merged.h.dataType ? c->h.dataType : 4;
		}
	}
	if (ok > 0) {
		merged.h.lines = merged.lines;
		merged.v = calloc((size_t) (merged.lines * merged.h.bands * merged.h.samples), sizeof(double));
		for (long i = 0, x = 0, b = 0; i < count; i++) {
			placeCube(&merged, &cubes[i], parallel ? x : 0, parallel ? cubes[i].h.samples : merged.h.samples, parallel ? 0 : b, parallel, parallel || reference);
			x += cubes[i].h.samples;
			b += cubes[i].h.bands;
		}
		if (extra[0]) {
			strncat(extra, "}\n", MAX_LINE - strlen(extra) - 1);
		}
		snprintf(raw, sizeof raw, "%s/%s.raw", output, name);
		ok = writeCube(raw, &merged, header, parallel ? "" : "wavelength;band names;fwhm;bbl", parallel ? "" : extra);
		if (!ok) {
			snprintf(error, errorLen, "Cannot write %s", raw);
		}
	}
	for (int i = 0; i < count; i++) {
		free(cubes[i].v);
	}
	free(cubes);
	free(merged.v);
	free(header);
	free(extra);
	return ok;
}

/* Merge: the measurements of Folders (measurement.raw and its references) into the new
 * measurement folder OutputFile as Type says (mergeFiles), with a measurement.xml of its own. */
static int mergeMeasurements(const char *line, char *message, size_t messageLen) {
	static __thread char folders[MAX_LINE];
	char type[32] = "", output[PATH_MAX] = "", path[PATH_MAX + 32], first[PATH_MAX] = "", user[256] = "", now[32];
	getValue(line, "Folders", folders, sizeof folders);
	getValue(line, "Type", type, sizeof type);
	getValue(line, "OutputFile", output, sizeof output);
	if (strcmp(type, "Parallel") != 0 && strcmp(type, "ScaleUp") != 0 && strcmp(type, "ScaleDown") != 0) {
		snprintf(message, messageLen, "The merge type %s needs the Breeze Runtime", type);
		return 0;
	}
	if (!strchr(folders, '"') || mkdir(output, 0777) != 0) {
		snprintf(message, messageLen, "Cannot merge into %s", output);
		return 0;
	}
	int ok = mergeFiles(folders, type, output, "measurement", 0, message, messageLen);
	for (int i = 0; ok > 0 && i < 2; i++) {
		ok = mergeFiles(folders, type, output, i ? "whiteref_measurement" : "darkref_measurement", 1, message, messageLen);
		ok = ok < 0 ? 1 : ok;
	}
	/* measurement.xml: a new id, by the author of the first */
	readString(strchr(folders, '"') + 1, first, sizeof first);
	snprintf(path, sizeof path, "%s/measurement.xml", first);
	char *xml = readTextFile(path), *measurement = xml ? strstr(xml, "<measurement ") : NULL;
	if (measurement) {
		xmlAttribute(measurement, "createdby", user, sizeof user);
	}
	free(xml);
	time_t t = time(NULL);
	strftime(now, sizeof now, "%Y%m%d%H%M%S", localtime(&t));
	snprintf(path, sizeof path, "%s/measurement.raw", output);
	EnviHeader h;
	ok = ok > 0 && readEnviHeader(path, &h, message, messageLen);
	snprintf(path, sizeof path, "%s/measurement.xml", output);
	FILE *out = ok ? fopen(path, "w") : NULL;
	if (out) {
		writeMeasurementXmlStart(out, user, now);
		fprintf(out, "    <data name=\"Time\">%s</data>\n    <data name=\"Frames\">%ld</data>\n    <data name=\"PixelsPerLine\">%ld</data>\n"
				"    <data name=\"Wavelength\">%ld</data>\n  </metadata>\n  <settings/>\n</measurement>\n", now, h.lines, h.samples, h.bands);
	}
	ok = out && fclose(out) == 0;
	if (!ok && !message[0]) {
		snprintf(message, messageLen, "Cannot write %s", path);
	}
	return ok;
}

/* TransformData and Merge; returns 0 for other commands. Segmentation (PixelMask) and the realign
 * algorithms are the runtime engine's: their requests get a failed reply that says so. */
static int measurementCommand(const char *command, const char *line, char *message, size_t messageLen, int *success, const char **error, int *code) {
	static __thread char folders[MAX_LINE];
	char method[64] = "", folder[PATH_MAX];
	getValue(line, "Method", method, sizeof method);
	if (strcmp(command, "Merge") == 0) {
		if (!mergeMeasurements(line, message, messageLen)) {
			*success = 0;
			*error = "MergeFailed";
			*code = 1011;
		}
		return 1;
	}
	if (strcmp(command, "TransformData") != 0) {
		return 0;
	}
	if (strcmp(method, "RotateLeft") != 0 && strcmp(method, "RotateRight") != 0 && strcmp(method, "SpectrumMask") != 0
			&& strcmp(method, "Smooth") != 0 && strcmp(method, "CompressReferences") != 0) {
		*success = 0;
		*error = "NotSupported";
		*code = 1000;
		snprintf(message, messageLen, "TransformData %s needs the Breeze Runtime; the stand-in runtime runs no %s", method,
				strcmp(method, "PixelMask") == 0 ? "segmentation" : "image realignment");
		return 1;
	}
	folders[0] = 0;
	getValue(line, "Folders", folders, sizeof folders);
	for (const char *s = strchr(folders, '"'); s; s = strchr(s, '"')) {
		s = readString(s + 1, folder, sizeof folder);
		message[0] = 0;
		if (!transformMeasurement(line, method, folder, message, messageLen)) {
			*success = 0;
			*error = "TransformFailed";
			*code = 1010;
			return 1;
		}
		sendEvent("Progress", 5001, NULL);
	}
	message[0] = 0;
	sendEvent("Progress", 5006, NULL);
	return 1;
}

/* ---- the simulator camera's live stream (StartCapture, StopCapture) ---- */

/* The sensor properties that a camera on a raw file has not: no bad pixels (BadPixels), no
 * responsivity matrix (ReMatrix, the program takes all ones) and raw images (ImageOption).
 * Returns 0 for other properties, for values set on the camera and for other cameras. */
static int rawFileSensorProperty(const char *line, char *out, size_t outLen) {
	char property[256] = "", key[256], raw[PATH_MAX] = "", device[256] = "";
	getValue(line, "Property", property, sizeof property);
	cameraKey(line, "RawDataFile", key, sizeof key);
	getProperty(key, raw, sizeof raw);
	cameraKey(line, "DeviceName", key, sizeof key);
	getProperty(key, device, sizeof device);
	cameraKey(line, property, key, sizeof key);
	if (!raw[0] || !device[0] || getProperty(key, out, outLen)) {
		return 0;
	}
	if (strcmp(property, "BadPixels") == 0 || strcmp(property, "ReMatrix") == 0 || strcmp(property, "ImageOption") == 0) {
		snprintf(out, outLen, "%s", property[0] == 'I' ? "RAW" : "");
		return 1;
	}
	return 0;
}

static char captureRequest[MAX_LINE];
static int captureStarted = 0;
static volatile int capturing = 0, captureStop = 0;
static pthread_t captureThread;

/* The program's connection on the data port for a new stream: it connects before it asks for
 * the stream, so a connection it has closed since is waited past (a fifth of a second at most). */
static int streamClient(void) {
	int fd = -1;
	for (int wait = 0; wait < 20; wait++) {
		char c;
		pthread_mutex_lock(&lock);
		fd = dataClient;
		pthread_mutex_unlock(&lock);
		if (fd >= 0 && recv(fd, &c, 1, MSG_PEEK | MSG_DONTWAIT) != 0) {
			return fd;
		}
		usleep(10000);
	}
	return -1;
}

/* Streams the camera's raw file for StartCapture: frame i is line i of the file, cycling, one
 * RawPixelLine packet a frame period apart, up to NumberOfFrames (until StopCapture when -1);
 * with a Folder the frames are written there as a measurement (measurement.raw and .hdr, and the
 * references taken). */
static void *captureFrames(void *unused) {
	char key[256], raw[PATH_MAX] = "", folder[PATH_MAX] = "", path[PATH_MAX], count[32] = "-1", frameRate[32] = "100", error[512];
	EnviHeader h;
	(void) unused;
	getValue(captureRequest, "NumberOfFrames", count, sizeof count);
	getValue(captureRequest, "Folder", folder, sizeof folder);
	cameraKey(captureRequest, "RawDataFile", key, sizeof key);
	getProperty(key, raw, sizeof raw);
	cameraKey(captureRequest, "FrameRate", key, sizeof key);
	getProperty(key, frameRate, sizeof frameRate);
	FILE *in = readEnviHeader(raw, &h, error, sizeof error) ? fopen(raw, "rb") : NULL, *out = NULL;
	long frames = atol(count), lines = in ? rawLines(raw, &h) : 0, i = 0;
	size_t frameSize = in ? (size_t) (h.samples * h.bands * bytesPerValue(h.dataType)) : 0;
	unsigned char *frame = in ? malloc(frameSize) : NULL;
	if (in && folder[0]) {
		mkdir(folder, 0755);
		snprintf(path, sizeof path, "%s/measurement.raw", folder);
		out = fopen(path, "wb");
	}
	int fd = streamClient();
	double period = atof(frameRate) > 0 ? 1.0 / atof(frameRate) : 0.01;
	sendPacket(fd, 4, 0, "StreamStarted", 13);
	for (; frame && lines > 0 && !captureStop && (frames <= 0 || i < frames) && readFrame(in, &h, lines, i % lines, frame); i++) {
		usleep((useconds_t) (period * 1e6));
		if (out) {
			fwrite(frame, 1, frameSize, out);
		}
		sendPacket(fd, 1, i, frame, frameSize);
	}
	if (in) {
		fclose(in);
	}
	free(frame);
	if (out) {
		fclose(out);
		snprintf(path, sizeof path, "%s/measurement.hdr", folder);
		writeRecordedHeader(raw, path, i);
		copyCameraReferences(captureRequest, folder);
	}
	sendPacket(fd, 4, i, "EndOfStream", 11);
	capturing = 0;
	return NULL;
}

/* StartCapture: a camera on a raw file streams it on a thread of its own (a capture still
 * running is ended first). */
static int startCapture(const char *line, char *message, size_t messageLen) {
	char key[256], raw[PATH_MAX] = "", id[32] = "0";
	cameraKey(line, "RawDataFile", key, sizeof key);
	getValue(line, "CameraId", id, sizeof id);
	if (!getProperty(key, raw, sizeof raw) || !raw[0]) {
		snprintf(message, messageLen, "Camera %s is not initialized on a raw file", id);
		return 0;
	}
	if (captureStarted) {
		captureStop = 1;
		pthread_join(captureThread, NULL);
	}
	snprintf(captureRequest, sizeof captureRequest, "%s", line);
	captureStop = 0;
	capturing = 1;
	captureStarted = pthread_create(&captureThread, NULL, captureFrames, NULL) == 0;
	return captureStarted;
}

/* StopCapture: ends the stream and waits for its measurement; with nothing streaming it fails
 * as the program expects. */
static int stopCapture(char *message, size_t messageLen) {
	int wasCapturing = capturing;
	if (captureStarted) {
		captureStop = 1;
		pthread_join(captureThread, NULL);
		captureStarted = 0;
	}
	if (!wasCapturing) {
		snprintf(message, messageLen, "Camera is not capturing");
	}
	return wasCapturing;
}

/* ---- live predictions: the model lines of a playing workflow, and capture on predict ---- */

/* One prediction line of a model (an output band of ModelFunctions): a Property line per y with
 * its factor (quantitative variable), or a Category line of the class with the classes of its
 * qualitative variable (the no class 0, the others 1, 2, ... as the models number them). */
typedef struct {
	char factorId[64], name[128], method[64], *classes;
	int category;
	double min, max;
	unsigned char colors[64][3];
} ModelLine;

struct LivePrediction {
	ModelFunctions mf;
	ModelLine lines[64];
	int lineCount, predictionLines, n;
	EnviHeader h;
	char raw[PATH_MAX], user[256];
	double *spectrum, *x, *out;
	float *values;
	unsigned char *packet;
};

static int livePredicting = 0;

/* Describes the prediction lines of the model functions from their analyses' variables. */
static void describeModelLines(const char *xml, LivePrediction *lp) {
	for (int f = 0; f < lp->mf.count; f++) {
		const char *a = findAnalyse(xml, lp->mf.analyseIds[f]);
		const char *variables = a ? strstr(a, "<variables") : NULL, *end = variables ? strstr(variables, "</variables>") : NULL;
		for (int k = 0; k < modelOutputs(&lp->mf.models[f]) && lp->lineCount < 64; k++) {
			ModelLine *line = &lp->lines[lp->lineCount++];
			memset(line, 0, sizeof *line);
			line->category = lp->mf.models[f].classification;
			if (a) {
				xmlAttribute(a, "method", line->method, sizeof line->method);
			}
			const char *v = variables;
			for (int i = 0; v && end && (v = strstr(v + 1, line->category ? "<qualitative " : "<quantitative ")) && v < end; i++) {
				if (i == (line->category ? 0 : k)) {
					xmlAttribute(v, "id", line->factorId, sizeof line->factorId);
					xmlAttribute(v, "name", line->name, sizeof line->name);
					break;
				}
			}
			/* a y's range: the model's (min and max of its training responses) */
			const char *textEnd, *analyseEnd = a ? strstr(a, "</analyse>") : NULL, *range[2] = {NULL, NULL};
			for (int r = 0; !line->category && analyseEnd && r < 2; r++) {
				range[r] = modelParameter(a, analyseEnd, r ? "max" : "min", &textEnd);
				int count = 0;
				double *values = range[r] ? parseNumbers(range[r], textEnd, &count) : NULL;
				*(r ? &line->max : &line->min) = k < count ? values[k] : 0;
				free(values);
			}
			if (!line->category) {
				continue;
			}
			/* the classes as RuntimeStreamFormat reads them: Name, Color and Value */
			size_t size = MAX_VALUE;
			char name[128], color[16], *classes = line->classes = calloc(size, 1);
			const char *qualitativeEnd = v && v < end ? strstr(v, "</qualitative>") : NULL;
			int value = 1, noClass = 0;
			strcpy(classes, "[");
			for (const char *c = v; classes && qualitativeEnd && (c = strstr(c + 1, "<class ")) && c < qualitativeEnd;) {
				const char *tagEnd = strchr(c, '>'), *flag = strstr(c, " noclass=");
				int number = flag && flag < tagEnd ? 0 : value++;
				unsigned int rgb = 0;
				noClass |= number == 0;
				name[0] = color[0] = 0;
				xmlAttribute(c, "name", name, sizeof name);
				xmlAttribute(c, "color", color, sizeof color);
				sscanf(color, "#%x", &rgb);
				if (number < 64) {
					line->colors[number][0] = (unsigned char) (rgb >> 16);
					line->colors[number][1] = (unsigned char) (rgb >> 8);
					line->colors[number][2] = (unsigned char) rgb;
				}
				snprintf(classes + strlen(classes), size - strlen(classes), "%s{\"Name\":", classes[1] ? "," : "");
				appendString(classes, size, name);
				snprintf(classes + strlen(classes), size - strlen(classes), ",\"Color\":\"%s\",\"Value\":%d}", color[0] ? color : "#808080", number);
			}
			if (classes && !noClass) {
				snprintf(classes + strlen(classes), size - strlen(classes), "%s{\"Name\":\"No class\",\"Color\":\"#000000\",\"Value\":0}", classes[1] ? "," : "");
			}
			if (classes) {
				strncat(classes, "]", size - strlen(classes) - 1);
			}
		}
	}
}

/* The prediction of every line for each pixel of one frame into lp->values (line by line). */
static void predictFrame(LivePrediction *lp, const unsigned char *frame) {
	long samples = lp->h.samples;
	for (long s = 0; s < samples; s++) {
		for (long b = 0; b < lp->h.bands; b++) {
			lp->spectrum[b] = valueAt(frame + (b * samples + s) * lp->n, lp->h.dataType, lp->h.bigEndian);
		}
		for (int f = 0, line = 0; f < lp->mf.count; f++) {
			predictSpectrum(&lp->mf.models[f], convertSpectrum(&lp->mf, &lp->mf.models[f], s, lp->spectrum), lp->x, lp->out);
			for (int k = 0; k < modelOutputs(&lp->mf.models[f]) && line < lp->lineCount; k++, line++) {
				lp->values[line * samples + s] = (float) lp->out[k];
			}
		}
	}
}

static void closeLivePrediction(LivePrediction *lp) {
	if (!lp) {
		return;
	}
	pthread_mutex_lock(&lock);
	livePredicting--;
	pthread_mutex_unlock(&lock);
	freeModelFunctions(&lp->mf);
	for (int i = 0; i < lp->lineCount; i++) {
		free(lp->lines[i].classes);
	}
	free(lp->spectrum);
	free(lp->x);
	free(lp->out);
	free(lp->values);
	free(lp->packet);
	free(lp);
}

/* The references taken on the camera of the request, none when it uses no references. */
static void readCameraReferences(ModelFunctions *mf, const char *request, const EnviHeader *h) {
	char key[256], use[16] = "", files[2][PATH_MAX] = {"", ""};
	const char *names[] = {"DarkReferenceFile", "WhiteReferenceFile"};
	for (int i = 0; i < 2; i++) {
		cameraKey(request, names[i], key, sizeof key);
		getProperty(key, files[i], sizeof files[i]);
	}
	getValue(request, "UseReferences", use, sizeof use);
	readReferences(mf, strcmp(use, "false") ? files[0] : "", strcmp(use, "false") ? files[1] : "", h);
}

/* The models of the workflow that the request (LoadWorkflow's, as kept for StartPredict) loaded,
 * on the frames of its camera's raw file; a Property line whose model gives no range gets the
 * range of its predictions over the whole file. NULL when the raw file cannot be read. */
static LivePrediction *openLivePrediction(const char *workflow) {
	char xmlFile[PATH_MAX] = "", key[256], error[512], mode[16] = "";
	LivePrediction *lp = calloc(1, sizeof *lp);
	getValue(workflow, "FilePath", xmlFile, sizeof xmlFile);
	getValue(workflow, "User", lp->user, sizeof lp->user);
	cameraKey(workflow, "RawDataFile", key, sizeof key);
	getProperty(key, lp->raw, sizeof lp->raw);
	char *xml = readTextFile(xmlFile);
	if (!readEnviHeader(lp->raw, &lp->h, error, sizeof error) || (lp->n = bytesPerValue(lp->h.dataType)) == 0) {
		free(xml);
		free(lp);
		return NULL;
	}
	pthread_mutex_lock(&lock);
	livePredicting++;
	pthread_mutex_unlock(&lock);
	/* a workflow with a model the stand-in cannot run streams RGB alone */
	if (xml && (!readModelFunctions(xml, &lp->mf, error, sizeof error) || !fitModelFunctions(&lp->mf, &lp->h) || hasSamModel(&lp->mf))) {
		freeModelFunctions(&lp->mf);
	}
	readCameraReferences(&lp->mf, workflow, &lp->h);
	if (xml) {
		describeModelLines(xml, lp);
		const char *modeTag = strstr(xml, "<predictionMode");
		if (modeTag && strchr(modeTag, '>')) {
			sscanf(strchr(modeTag, '>') + 1, "%15[^<]", mode);
		}
	}
	free(xml);
	/* the pixel prediction lines mode (Normal) streams the lines; RGB renders the chosen one */
	lp->predictionLines = lp->lineCount > 0 && strcmp(mode, "Rgb") != 0 && mode[0];
	lp->spectrum = malloc(sizeof(double) * (size_t) lp->h.bands);
	lp->x = malloc(sizeof(double) * (size_t) lp->h.bands);
	lp->out = malloc(sizeof(double) * (size_t) (lp->mf.bandCount + 64));
	lp->values = calloc((size_t) (lp->lineCount + 1) * (size_t) lp->h.samples, sizeof(float));
	lp->packet = malloc((size_t) (lp->lineCount + 1) * (size_t) lp->h.samples * 4);
	int prescan = 0, scanned[64];
	for (int i = 0; i < lp->lineCount; i++) {
		prescan |= scanned[i] = !lp->lines[i].category && lp->lines[i].max <= lp->lines[i].min;
	}
	long lines = prescan ? rawLines(lp->raw, &lp->h) : 0;
	unsigned char *frame = lines > 0 ? malloc((size_t) (lp->h.samples * lp->h.bands * lp->n)) : NULL;
	FILE *in = frame ? fopen(lp->raw, "rb") : NULL;
	for (long y = 0; in && y < lines && readFrame(in, &lp->h, lines, y, frame); y++) {
		predictFrame(lp, frame);
		for (int i = 0; i < lp->lineCount; i++) {
			for (long s = 0; scanned[i] && s < lp->h.samples; s++) {
				double v = lp->values[i * lp->h.samples + s];
				lp->lines[i].min = (y == 0 && s == 0) || v < lp->lines[i].min ? v : lp->lines[i].min;
				lp->lines[i].max = (y == 0 && s == 0) || v > lp->lines[i].max ? v : lp->lines[i].max;
			}
		}
	}
	if (in) {
		fclose(in);
	}
	free(frame);
	return lp;
}

/* LoadWorkflow's StreamFormat: the RGB line and each model's prediction line (the lines only, in
 * the pixel prediction lines mode), as RuntimeStreamFormat reads them. */
static void appendStreamFormat(char *message, size_t messageLen, const char *workflow, int width) {
	LivePrediction *lp = openLivePrediction(workflow);
	int rgb = !lp || !lp->predictionLines;
	snprintf(message + strlen(message), messageLen - strlen(message), ",\"StreamFormat\":{\"LineWidth\":%d,\"Lines\":[%s", width,
			rgb ? "{\"Name\":\"RGB\",\"LineType\":\"RgbVector\",\"Analyse\":null}" : "");
	for (int f = 0, i = 0; lp && f < lp->mf.count; f++) {
		for (int k = 0; k < modelOutputs(&lp->mf.models[f]) && i < lp->lineCount; k++, i++) {
			ModelLine *line = &lp->lines[i];
			snprintf(message + strlen(message), messageLen - strlen(message), "%s{\"Name\":", rgb || i ? "," : "");
			appendString(message, messageLen, line->name[0] ? line->name : lp->mf.analyseIds[f]);
			snprintf(message + strlen(message), messageLen - strlen(message), ",\"Type\":\"%s\",\"Id\":", line->category ? "Category" : "Property");
			appendString(message, messageLen, line->factorId);
			snprintf(message + strlen(message), messageLen - strlen(message), ",\"LineType\":\"%s\",\"ObjectOnly\":false,\"Analyse\":",
					line->category ? "ClassificationVector" : "QuantificationVector");
			appendString(message, messageLen, lp->mf.analyseIds[f]);
			if (line->method[0]) {
				strncat(message, ",\"Method\":", messageLen - strlen(message) - 1);
				appendString(message, messageLen, line->method);
			}
			snprintf(message + strlen(message), messageLen - strlen(message), ",\"Index\":%d", i + rgb);
			if (line->category) {
				snprintf(message + strlen(message), messageLen - strlen(message), ",\"Classes\":%s", line->classes ? line->classes : "[]");
			} else if (line->max > line->min) {
				snprintf(message + strlen(message), messageLen - strlen(message), ",\"Min\":%.7g,\"Max\":%.7g", line->min, line->max);
			}
			strncat(message, "}", messageLen - strlen(message) - 1);
		}
	}
	strncat(message, "]}}", messageLen - strlen(message) - 1);
	closeLivePrediction(lp);
}

/* The jet colour scale (blue, cyan, yellow, red) at t in 0..1. */
static void jetColor(double t, unsigned char *rgb) {
	for (int c = 0; c < 3; c++) {
		double v = 1.5 - fabs(4 * (t < 0 ? 0 : t > 1 ? 1 : t) - 3 + c);
		rgb[c] = (unsigned char) (255 * (v < 0 ? 0 : v > 1 ? 1 : v) + 0.5);
	}
}

/* In the RGB mode the RGB line shows the prediction line that VisualizationVariable names
 * (NAME:FACTOR:ANALYSE): a Property on the jet scale over its range (VisualizationVariableMinMax
 * when set), a Category in its class colours; other variables keep the RGB picture. */
static void renderVariable(LivePrediction *lp, unsigned char *rgb) {
	char variable[512] = "", range[128] = "", suffix[160];
	getProperty("VisualizationVariable", variable, sizeof variable);
	for (int f = 0, i = 0; f < lp->mf.count; f++) {
		for (int k = 0; k < modelOutputs(&lp->mf.models[f]) && i < lp->lineCount; k++, i++) {
			ModelLine *line = &lp->lines[i];
			snprintf(suffix, sizeof suffix, ":%s:%s", line->factorId, lp->mf.analyseIds[f]);
			size_t length = strlen(variable), suffixLength = strlen(suffix);
			if (length < suffixLength || strcmp(variable + length - suffixLength, suffix) != 0) {
				continue;
			}
			double min = line->min, max = line->max;
			if (getProperty("VisualizationVariableMinMax", range, sizeof range)) {
				sscanf(range, "%lf;%lf", &min, &max);
			}
			for (long s = 0; s < lp->h.samples; s++) {
				double v = lp->values[i * lp->h.samples + s];
				if (line->category) {
					memcpy(rgb + s * 3, line->colors[(int) v & 63], 3);
				} else {
					jetColor(max > min ? (v - min) / (max - min) : 0, rgb + s * 3);
				}
			}
			return;
		}
	}
}

/* ---- capture on predict (StartCaptureOnPredict / StopCaptureOnPredict) ---- */

static pthread_mutex_t predictCaptureLock = PTHREAD_MUTEX_INITIALIZER;
static struct {
	FILE *raw, *prediction;
	char folder[PATH_MAX], source[PATH_MAX], bandNames[MAX_VALUE], user[256];
	long frames, maxFrames, samples;
	int thumbnail, bandCount;
} predictCapture;

/* Appends a predicted frame (and its prediction lines) to the capture, up to its MaxFrameCount;
 * the frames of one camera's file only. */
static void capturePredictedFrame(const LivePrediction *lp, const unsigned char *frame) {
	pthread_mutex_lock(&predictCaptureLock);
	if (predictCapture.raw && (!predictCapture.source[0] || strcmp(predictCapture.source, lp->raw) == 0)
			&& (predictCapture.maxFrames <= 0 || predictCapture.frames < predictCapture.maxFrames)) {
		if (!predictCapture.source[0]) {
			snprintf(predictCapture.source, sizeof predictCapture.source, "%s", lp->raw);
			snprintf(predictCapture.bandNames, sizeof predictCapture.bandNames, "%s", lp->mf.bandNames);
			snprintf(predictCapture.user, sizeof predictCapture.user, "%s", lp->user);
			predictCapture.samples = lp->h.samples;
			predictCapture.bandCount = lp->lineCount;
		}
		fwrite(frame, 1, (size_t) (lp->h.samples * lp->h.bands * lp->n), predictCapture.raw);
		if (predictCapture.prediction && lp->lineCount > 0) {
			fwrite(lp->values, sizeof(float), (size_t) (lp->lineCount * lp->h.samples), predictCapture.prediction);
		}
		predictCapture.frames++;
	}
	pthread_mutex_unlock(&predictCaptureLock);
}

/* A frame of a playing workflow: predicted, captured, and sent as its prediction lines or its RGB
 * line (with the chosen prediction rendered). */
static void sendPredictedFrame(int fd, long i, LivePrediction *lp, const unsigned char *frame, unsigned char *rgb) {
	if (!lp) {
		return;
	}
	predictFrame(lp, frame);
	capturePredictedFrame(lp, frame);
	if (!lp->predictionLines) {
		renderVariable(lp, rgb);
		sendPacket(fd, 3, i, rgb, (size_t) lp->h.samples * 3);
		return;
	}
	size_t size = 0;
	for (int line = 0; line < lp->lineCount; line++) {
		for (long s = 0; s < lp->h.samples; s++) {
			float v = lp->values[line * lp->h.samples + s];
			if (lp->lines[line].category) {
				lp->packet[size++] = (unsigned char) v;
			} else {
				memcpy(lp->packet + size, &v, 4);
				size += 4;
			}
		}
	}
	sendPacket(fd, 2, i, lp->packet, size);
}

/* The workspace the runtime was started with (/w:), else the program's default workspace, Breeze
 * under HOME. */
static void runtimeWorkspace(char *out, size_t outLen) {
	if (workspace[0]) {
		snprintf(out, outLen, "%s", workspace);
	} else {
		snprintf(out, outLen, "%s/Breeze", getenv("HOME") ? getenv("HOME") : ".");
	}
}

/* Creates the folder and the folders above it. */
static int makeFolders(const char *folder) {
	char path[PATH_MAX];
	snprintf(path, sizeof path, "%s", folder);
	for (char *slash = strchr(path + 1, '/'); slash; slash = strchr(slash + 1, '/')) {
		*slash = 0;
		mkdir(path, 0755);
		*slash = '/';
	}
	return mkdir(path, 0755) == 0 || errno == EEXIST;
}

/* Ends the capture: the header, the prediction's header, the references taken, measurement.xml
 * and, when asked, the thumbnail; a capture without frames leaves no measurement. */
static void finishPredictCapture(char *message, size_t messageLen) {
	char path[PATH_MAX + 32], error[512];
	if (!predictCapture.raw) {
		return;
	}
	int prediction = predictCapture.prediction != NULL;
	fclose(predictCapture.raw);
	if (prediction) {
		fclose(predictCapture.prediction);
	}
	predictCapture.raw = predictCapture.prediction = NULL;
	if (predictCapture.frames == 0) {
		const char *names[] = {"measurement.raw", "measurement_prediction.raw"};
		for (int i = 0; i < 2; i++) {
			snprintf(path, sizeof path, "%s/%s", predictCapture.folder, names[i]);
			unlink(path);
		}
		rmdir(predictCapture.folder);
		snprintf(message, messageLen, "No frames were predicted while capturing");
		return;
	}
	snprintf(path, sizeof path, "%s/measurement.hdr", predictCapture.folder);
	writeRecordedHeader(predictCapture.source, path, predictCapture.frames);
	snprintf(path, sizeof path, "%s/measurement_prediction.hdr", predictCapture.folder);
	FILE *header = prediction && predictCapture.bandCount > 0 ? fopen(path, "w") : NULL;
	if (header) {
		fprintf(header, "ENVI\nsamples = %ld\nlines = %ld\nbands = %d\nheader offset = 0\nfile type = ENVI Standard\ndata type = 4\ninterleave = bil\nbyte order = 0\nband names = {%s}\n",
				predictCapture.samples, predictCapture.frames, predictCapture.bandCount, predictCapture.bandNames);
		fclose(header);
	} else if (prediction) {
		/* a workflow without prediction lines */
		snprintf(path, sizeof path, "%s/measurement_prediction.raw", predictCapture.folder);
		unlink(path);
	}
	char workflow[MAX_VALUE] = "";
	getProperty("LoadedWorkflow", workflow, sizeof workflow);
	copyCameraReferences(workflow, predictCapture.folder);
	char now[32];
	time_t t = time(NULL);
	strftime(now, sizeof now, "%Y%m%d%H%M%S", localtime(&t));
	snprintf(path, sizeof path, "%s/measurement.xml", predictCapture.folder);
	FILE *xml = fopen(path, "w");
	if (xml) {
		writeMeasurementXmlStart(xml, predictCapture.user, now);
		fprintf(xml, "    <data name=\"Time\">%s</data>\n    <data name=\"Frames\">%ld</data>\n  </metadata>\n  <settings/>\n</measurement>\n",
				now, predictCapture.frames);
		fclose(xml);
	}
	char thumbnail[PATH_MAX];
	snprintf(path, sizeof path, "%s/measurement.raw", predictCapture.folder);
	if (predictCapture.thumbnail && writeThumbnail(path, thumbnail, sizeof thumbnail, error, sizeof error)) {
		/* stored as Measurement.updateThumbnail stores the runtime's thumbnail file */
		snprintf(path, sizeof path, "%s/measurement.jpg", predictCapture.folder);
		copyFile(thumbnail, path);
		unlink(thumbnail);
	}
	snprintf(message, messageLen, "%s", predictCapture.folder);
}

/* StartCaptureOnPredict: the frames predicted from now on (at most MaxFrameCount, 0 for no limit)
 * go into a new measurement WORKSPACE/Data/Runtime/Measurements/Name/TIME, with the prediction
 * lines (PredictionRaw) and a thumbnail (Thumbnail); StopCaptureOnPredict ends it. */
static int captureOnPredict(const char *command, const char *line, char *message, size_t messageLen) {
	char name[PATH_MAX] = "", value[32] = "", now[32];
	int ok = 1;
	pthread_mutex_lock(&predictCaptureLock);
	finishPredictCapture(message, messageLen);
	if (strcmp(command, "StartCaptureOnPredict") == 0) {
		getValue(line, "Name", name, sizeof name);
		time_t t = time(NULL);
		strftime(now, sizeof now, "%Y%m%d%H%M%S", localtime(&t));
		runtimeWorkspace(predictCapture.folder, sizeof predictCapture.folder);
		snprintf(predictCapture.folder + strlen(predictCapture.folder), sizeof predictCapture.folder - strlen(predictCapture.folder), "/Data/Runtime/Measurements/%s/%s", name, now);
		ok = name[0] && !strchr(name, '/') && strcmp(name, "..") != 0 && makeFolders(predictCapture.folder);
		snprintf(name, sizeof name, "%s/measurement.raw", predictCapture.folder);
		predictCapture.raw = ok ? fopen(name, "wb") : NULL;
		value[0] = 0;
		getValue(line, "PredictionRaw", value, sizeof value);
		snprintf(name, sizeof name, "%s/measurement_prediction.raw", predictCapture.folder);
		predictCapture.prediction = predictCapture.raw && strcmp(value, "true") == 0 ? fopen(name, "wb") : NULL;
		strcpy(value, "0");
		getValue(line, "MaxFrameCount", value, sizeof value);
		predictCapture.maxFrames = atol(value);
		value[0] = 0;
		getValue(line, "Thumbnail", value, sizeof value);
		predictCapture.thumbnail = strcmp(value, "true") == 0;
		predictCapture.frames = 0;
		predictCapture.source[0] = 0;
		ok = predictCapture.raw != NULL;
		snprintf(message, messageLen, ok ? "%s" : "Cannot write a measurement into %s", predictCapture.folder);
	}
	pthread_mutex_unlock(&predictCaptureLock);
	return ok;
}

/* ---- the runtime's workspace: the references it keeps, the workflows' analyse trees, the camera
 * it initializes (Initialize) and its workflows (DeleteWorkflow, GetWorkflowSetup) ---- */

/* Keeps a reference taken as the runtime keeps it: a copy of the file and its header in the
 * workspace's Data/Runtime/References/TYPE, named by the time it was taken (yyyyMMdd_HHmmss, as
 * ReferenceFile reads it); the copy's path goes to kept. Returns 0 when it cannot be written. */
static int keepReference(const char *type, const char *file, char *kept, size_t keptLen) {
	char folder[PATH_MAX], name[32];
	time_t t = time(NULL);
	runtimeWorkspace(folder, sizeof folder);
	snprintf(folder + strlen(folder), sizeof folder - strlen(folder), "/Data/Runtime/References/%s", type);
	strftime(name, sizeof name, "%Y%m%d_%H%M%S", localtime(&t));
	if (!makeFolders(folder) || !copyRawFile(file, folder, name)) {
		return 0;
	}
	snprintf(kept, keptLen, "%s/%s.raw", folder, name);
	return 1;
}

/* The position after the tag that starts at at ('<'), its quoted attribute values skipped. */
static const char *tagEnd(const char *at) {
	char quote = 0;
	for (at++; *at && (quote || *at != '>'); at++) {
		if (quote ? *at == quote : (*at == '"' || *at == '\'')) {
			quote = quote ? 0 : *at;
		}
	}
	return *at ? at + 1 : at;
}

/* The position after the element (or comment, or processing instruction) that starts at element,
 * with all it holds. */
static const char *xmlSkip(const char *element) {
	int depth = 0;
	for (const char *at = element; at; at = strchr(at, '<')) {
		if (strncmp(at, "<!--", 4) == 0) {
			at = strstr(at, "-->") ? strstr(at, "-->") + 3 : at + strlen(at);
		} else {
			const char *end = tagEnd(at);
			depth += at[1] == '/' ? -1 : at[1] == '!' || at[1] == '?' || end[-2] == '/' ? 0 : 1;
			at = end;
		}
		if (depth <= 0) {
			return at;
		}
	}
	return element + strlen(element);
}

/* The child element of the element at parent that follows child (the first one when child is
 * NULL), comments and processing instructions skipped; NULL after the last. */
static const char *xmlChild(const char *parent, const char *child) {
	const char *at = child ? xmlSkip(child) : tagEnd(parent);
	if (!child && at[-2] == '/') {
		return NULL;
	}
	for (at = strchr(at, '<'); at && (at[1] == '!' || at[1] == '?'); at = strchr(xmlSkip(at), '<')) {
	}
	return at && at[1] != '/' ? at : NULL;
}

/* Appends the function element at function, and those under it, as a node of the AnalyseTree that
 * RuntimeWorkflow reads: its type (Name), alias and id (null when it has none), its params that
 * hold a text (a param saved with a type, a segmentation or summary option, has that as its value)
 * and the nodes under it. The outputs of a function and their order are the program's: Index is
 * the first output, the one the program gives a node saved without one. */
static void appendTreeNode(const char *function, char *out, size_t outLen) {
	const char *attributes[] = {"type", "alias", "id"}, *fields[] = {"{\"Name\":", ",\"Alias\":", ",\"Id\":"}, *child = NULL;
	char value[MAX_VALUE];
	for (int i = 0; i < 3; i++) {
		strncat(out, fields[i], outLen - strlen(out) - 1);
		if (xmlAttribute(function, attributes[i], value, sizeof value)) {
			appendString(out, outLen, value);
		} else {
			strncat(out, "null", outLen - strlen(out) - 1);
		}
	}
	strncat(out, ",\"Index\":0,\"Params\":[", outLen - strlen(out) - 1);
	for (int n = 0; (child = xmlChild(function, child));) {
		if (xmlElement(child, child + 1, "param") && !xmlChild(child, NULL) && xmlAttribute(child, "name", value, sizeof value)) {
			strncat(out, n++ ? ",{\"Name\":" : "{\"Name\":", outLen - strlen(out) - 1);
			appendString(out, outLen, value);
			if (!xmlAttribute(child, "type", value, sizeof value)) {
				xmlText(child, value, sizeof value);
			}
			strncat(out, ",\"Value\":", outLen - strlen(out) - 1);
			appendString(out, outLen, value);
			strncat(out, "}", outLen - strlen(out) - 1);
		}
	}
	strncat(out, "],\"Nodes\":[", outLen - strlen(out) - 1);
	for (int n = 0; (child = xmlChild(function, child));) {
		if (xmlElement(child, child + 1, "function")) {
			strncat(out, n++ ? "," : "", outLen - strlen(out) - 1);
			appendTreeNode(child, out, outLen);
		}
	}
	strncat(out, "]}", outLen - strlen(out) - 1);
}

/* Adds the analyse tree of the workflow file (the first function of its last graph, as RtWorkflow
 * reads it) to the workflow's description out (a JSON object) as AnalyseTree; a workflow without
 * one, or one that does not fit into out, gets none. */
static void appendAnalyseTree(const char *path, char *out, size_t outLen) {
	char *xml = readTextFile(path), *tree = malloc(MAX_LINE);
	const char *root = xml ? xmlElement(xml, xml + strlen(xml), "breezeapi") : NULL, *graph = NULL, *child = NULL;
	while (root && (child = xmlChild(root, child))) {
		graph = xmlElement(child, child + 1, "graph") ? child : graph;
	}
	while (graph && (child = xmlChild(graph, child)) && !xmlElement(child, child + 1, "function")) {
	}
	size_t n = strlen(out);
	if (graph && child && tree && n > 0 && out[n - 1] == '}') {
		tree[0] = 0;
		appendTreeNode(child, tree, MAX_LINE);
		if (strlen(tree) + 1 < MAX_LINE && n + strlen(tree) + 16 < outLen) {
			snprintf(out + n - 1, outLen - n + 1, ",\"AnalyseTree\":%s}", tree);
		}
	}
	free(tree);
	free(xml);
}

/* The integration time and frame rate that Settings > Cameras keeps for the camera (its node
 * [camera, cameraEnd) of BreezeProperties.xml, NULL for none) go to the camera that line names, as
 * Breeze sets them on a camera it initializes (100 frames/s and 1000 us when none are kept). */
static void keepConfiguredTiming(const char *line, const char *camera, const char *cameraEnd) {
	const char *names[][3] = {{"frameRate", "FrameRate", "100"}, {"integrationTime", "IntegrationTime", "1000"}};
	char key[256], value[64];
	for (int i = 0; i < 2; i++) {
		const char *node = camera ? xmlElement(camera, cameraEnd, names[i][0]) : NULL;
		value[0] = 0;
		if (node) {
			xmlText(node, value, sizeof value);
		}
		cameraKey(line, names[i][1], key, sizeof key);
		setProperty(key, value[0] ? value : names[i][2]);
	}
}

/* Initialize: the runtime initializes the hardware its workspace names, the camera selected for
 * camera 0 in its BreezeProperties.xml, as InitializeCamera with a CameraId alone does; it tries
 * Tries times, TimeBetweenTrialSec apart. */
static int initializeWorkspaceCamera(const char *line, char *message, size_t messageLen) {
	const char *request = "{\"CameraId\":\"0\"}";
	char tries[32] = "1", seconds[32] = "0", key[256];
	int ok = 0;
	getValue(line, "Tries", tries, sizeof tries);
	getValue(line, "TimeBetweenTrialSec", seconds, sizeof seconds);
	for (int i = 0; !ok && (i == 0 || i < atoi(tries)); i++) {
		sleep(i > 0 && atoi(seconds) > 0 ? (unsigned int) atoi(seconds) : 0);
		ok = initializeSelectedCamera(request, message, messageLen);
	}
	if (ok) {
		const char *names[] = {"DeviceName", "CameraType"};
		for (int i = 0; i < 2; i++) {
			cameraKey(request, names[i], key, sizeof key);
			setProperty(key, SIMULATOR_CAMERA);
		}
		snprintf(message, messageLen, "{\"DeviceName\":\"%s\"}", SIMULATOR_CAMERA);
	}
	return ok;
}

/* DeleteWorkflow: the workflow WorkflowId is no longer loaded (nor played) or listed, and its
 * workflow files in the workspace's Data/Runtime are deleted; an id neither loaded nor there is
 * refused. */
static int deleteWorkflow(const char *line, char *message, size_t messageLen) {
	char id[256] = "", other[256], path[PATH_MAX];
	int found = 0;
	getValue(line, "WorkflowId", id, sizeof id);
	if (getProperty("LoadedWorkflowId", other, sizeof other) && strcmp(other, id) == 0) {
		stopPredict();
		setProperty("LoadedWorkflow", "");
		setProperty("LoadedWorkflowId", "");
	}
	pthread_mutex_lock(&lock);
	for (int i = workflowCount - 1; i >= 0; i--) {
		if (getValue(workflows[i], "Id", other, sizeof other) && strcmp(other, id) == 0) {
			free(workflows[i]);
			memmove(&workflows[i], &workflows[i + 1], (size_t) (workflowCount - i - 1) * sizeof workflows[0]);
			workflowCount--;
			found = 1;
		}
	}
	/* the file it was loaded from is no longer its file: only those of Data/Runtime are deleted */
	for (int i = workflowFileCount - 1; i >= 0; i--) {
		if (strcmp(workflowIds[i], id) == 0) {
			free(workflowIds[i]);
			free(workflowFiles[i]);
			memmove(&workflowIds[i], &workflowIds[i + 1], (size_t) (workflowFileCount - i - 1) * sizeof workflowIds[0]);
			memmove(&workflowFiles[i], &workflowFiles[i + 1], (size_t) (workflowFileCount - i - 1) * sizeof workflowFiles[0]);
			workflowFileCount--;
		}
	}
	pthread_mutex_unlock(&lock);
	while (findWorkflowFile(id, path, sizeof path) && unlink(path) == 0) {
		found = 1;
	}
	if (!found) {
		snprintf(message, messageLen, "No workflow with the id %s is loaded or in the runtime's workspace (%s/Data/Runtime)", id, workspace[0] ? workspace : "no /w: given");
	}
	return found;
}

/* GetWorkflowSetup: the workflow loaded, as LoadWorkflow answered it. */
static int workflowSetup(char *message, size_t messageLen) {
	char id[256] = "", other[256];
	int found = 0;
	getProperty("LoadedWorkflowId", id, sizeof id);
	pthread_mutex_lock(&lock);
	for (int i = 0; id[0] && !found && i < workflowCount; i++) {
		if (getValue(workflows[i], "Id", other, sizeof other) && strcmp(other, id) == 0) {
			snprintf(message, messageLen, "%s", workflows[i]);
			found = 1;
		}
	}
	pthread_mutex_unlock(&lock);
	if (!found) {
		snprintf(message, messageLen, "No workflow is loaded");
	}
	return found;
}

/* The requests answered from the runtime's workspace (Initialize, DeleteWorkflow,
 * GetWorkflowSetup); returns 0 for other commands. */
static int workspaceCommand(const char *command, const char *line, char *message, size_t messageLen, int *success, const char **error, int *code) {
	if (strcmp(command, "Initialize") == 0) {
		if (!initializeWorkspaceCamera(line, message, messageLen)) {
			*success = 0;
			*error = "CameraNotSelected";
			*code = 1003;
		}
	} else if (strcmp(command, "DeleteWorkflow") == 0 || strcmp(command, "GetWorkflowSetup") == 0) {
		if (!(command[0] == 'D' ? deleteWorkflow(line, message, messageLen) : workflowSetup(message, messageLen))) {
			*success = 0;
			*error = "WorkflowFailed";
			*code = 1006;
		}
	} else {
		return 0;
	}
	return 1;
}

/* ---- clients joining the stream that plays ---- */

#define MAX_VIEWERS 8
static int viewers[MAX_VIEWERS], viewerCount = 0;

/* A connection to the data port while the workflow's stream plays is a client joining it (a
 * second BreezeClient on the live page): it gets the stream from then on, beside the client that
 * plays it. Called with lock held; returns 0 when no stream plays. */
static int joinStream(int fd) {
	if (livePredicting <= 0 || dataClient < 0 || viewerCount >= MAX_VIEWERS) {
		return 0;
	}
	viewers[viewerCount++] = fd;
	return 1;
}

/* Sends a packet of the stream (one sent to its client fd, from StartPredict to StopPredict) to
 * the clients that joined it as well; one that has gone is dropped. */
static void sendToViewers(int fd, const void *head, size_t headSize, const void *body, size_t size) {
	pthread_mutex_lock(&lock);
	for (int i = 0; streamRunning && fd == dataClient && i < viewerCount; i++) {
		if (send(viewers[i], head, headSize, MSG_NOSIGNAL) != (ssize_t) headSize
				|| (size > 0 && send(viewers[i], body, size, MSG_NOSIGNAL) != (ssize_t) size)) {
			close(viewers[i]);
			viewers[i--] = viewers[--viewerCount];
		}
	}
	pthread_mutex_unlock(&lock);
}

/* Closes the connections of the clients that joined (a workflow loaded anew is connected to
 * anew); called with lock held. */
static void closeViewers(void) {
	while (viewerCount > 0) {
		close(viewers[--viewerCount]);
	}
}

/* ---- the simulator tray (CameraIndexSampleMover): its cameras replay raw files, one line a
 * millimetre of the tray's position ---- */

#define MAX_FILE_CAMERAS 8
static int fileCameraClients[MAX_FILE_CAMERAS] = {-1, -1, -1, -1, -1, -1, -1, -1};
static double trayPosition = 0;
static int trayRunning = 0;

/* Accepts the stream connections of a file camera on its listening socket. */
static void *fileCameraAccept(void *arg) {
	int camera = (int) ((long) arg % MAX_FILE_CAMERAS), server = (int) ((long) arg / MAX_FILE_CAMERAS);
	for (;;) {
		int fd = accept(server, NULL, NULL);
		if (fd >= 0) {
			pthread_mutex_lock(&lock);
			if (fileCameraClients[camera] >= 0) {
				close(fileCameraClients[camera]);
			}
			fileCameraClients[camera] = fd;
			pthread_mutex_unlock(&lock);
		}
	}
	return NULL;
}

/* InitializeCamera of a CameraIndexSampleMover camera: the simulator camera on its RawFile (and
 * DarkRawFile when that file is there), streaming on RequestedPort + CameraId. */
static int initializeFileCamera(const char *line, char *message, size_t messageLen) {
	static __thread char translated[MAX_LINE];
	char raw[PATH_MAX] = "", dark[PATH_MAX] = "", id[32] = "0", port[32] = "0", key[256], value[256];
	struct stat info;
	getValue(line, "RawFile", raw, sizeof raw);
	getValue(line, "DarkRawFile", dark, sizeof dark);
	getValue(line, "CameraId", id, sizeof id);
	getValue(line, "RequestedPort", port, sizeof port);
	int camera = atoi(id);
	if (camera < 0 || camera >= MAX_FILE_CAMERAS) {
		snprintf(message, messageLen, "Camera id %d is out of range", camera);
		return 0;
	}
	snprintf(translated, sizeof translated, "{\"RawDataFilePath\":");
	appendString(translated, sizeof translated, raw);
	if (dark[0] && stat(dark, &info) == 0) {
		strcat(translated, ",\"DarkReferenceFilePath\":");
		appendString(translated, sizeof translated, dark);
	}
	snprintf(translated + strlen(translated), sizeof translated - strlen(translated), ",%s", strchr(line, '{') + 1);
	if (!initializeSimulator(translated, message, messageLen)) {
		return 0;
	}
	if (camera == 0) {
		openDataPort(line);
	} else if (fileCameraClients[camera] == -1 && atoi(port) > 0) {
		/* -2: listening, not yet connected */
		pthread_t thread;
		long server = listenOn(atoi(port) + camera);
		fileCameraClients[camera] = -2;
		pthread_create(&thread, NULL, fileCameraAccept, (void *) (server * MAX_FILE_CAMERAS + camera));
		pthread_detach(thread);
	}
	const char *names[][2] = {{"DeviceName", "CameraIndexSampleMover"}, {"CameraType", "CameraType"}};
	for (int i = 0; i < 2; i++) {
		snprintf(value, sizeof value, "%s", names[i][1]);
		if (i == 1) {
			getValue(line, "CameraType", value, sizeof value);
		}
		cameraKey(line, names[i][0], key, sizeof key);
		setProperty(key, value);
	}
	if (getValue(line, "CameraMode", value, sizeof value)) {
		setProperty("MultiCameraMode", value);
	}
	/* how far on the tray this camera looks, in millimetres (trayLines) */
	cameraKey(line, "Offset", key, sizeof key);
	setProperty(key, getValue(line, "Offset", value, sizeof value) ? value : "0");
	snprintf(message, messageLen, "{\"DeviceName\":\"CameraIndexSampleMover\"}");
	return 1;
}

/* Scan WhiteReference: the camera's white reference is frames lines of its raw file, evenly from
 * first over length millimetres, written as a raw file of its own. */
static int scanWhiteReference(int camera, long frames, double first, double length, char *message, size_t messageLen) {
	char key[256], raw[PATH_MAX] = "", folder[PATH_MAX], path[PATH_MAX], now[32];
	EnviHeader h;
	snprintf(key, sizeof key, "Camera%d/RawDataFile", camera);
	if (!getProperty(key, raw, sizeof raw) || !readEnviHeader(raw, &h, message, messageLen)) {
		snprintf(message, messageLen, "Camera %d is not initialized on a raw file", camera);
		return 0;
	}
	long lines = rawLines(raw, &h);
	size_t frameSize = (size_t) (h.samples * h.bands * bytesPerValue(h.dataType));
	unsigned char *frame = malloc(frameSize);
	snprintf(folder, sizeof folder, "%s/BreezeReferenceXXXXXX", getenv("TMPDIR") ? getenv("TMPDIR") : "/tmp");
	FILE *in = fopen(raw, "rb"), *out = NULL;
	if (mkdtemp(folder)) {
		snprintf(path, sizeof path, "%s/whiteref_measurement.raw", folder);
		out = fopen(path, "wb");
	}
	int ok = in && out && frame && lines > 0 && frames > 0;
	for (long i = 0; ok && i < frames; i++) {
		ok = readFrame(in, &h, lines, (long) (first + i * length / frames) % lines, frame) && fwrite(frame, 1, frameSize, out) == frameSize;
	}
	if (in) {
		fclose(in);
	}
	if (out && fclose(out) != 0) {
		ok = 0;
	}
	free(frame);
	snprintf(key, sizeof key, "%s/whiteref_measurement.hdr", folder);
	if (!ok || !writeRecordedHeader(raw, key, frames)) {
		snprintf(message, messageLen, "Cannot write the white reference of camera %d", camera);
		return 0;
	}
	snprintf(key, sizeof key, "Camera%d/WhiteReferenceFile", camera);
	setProperty(key, path);
	snprintf(key, sizeof key, "Camera%d/WhiteReferenceTime", camera);
	snprintf(now, sizeof now, "%ld", (long) time(NULL));
	setProperty(key, now);
	return 1;
}

/* The raw lines of a camera of the tray in a scan from first: one a millimetre, from first plus the
 * camera's Offset; frames becomes the number of the frames asked that its raw file holds from
 * there. Returns the first line. */
static double trayLines(int camera, double first, long *frames) {
	char key[64], offset[64] = "0", raw[PATH_MAX] = "", error[512];
	EnviHeader h;
	snprintf(key, sizeof key, "Camera%d/Offset", camera);
	getProperty(key, offset, sizeof offset);
	snprintf(key, sizeof key, "Camera%d/RawDataFile", camera);
	long lines = getProperty(key, raw, sizeof raw) && readEnviHeader(raw, &h, error, sizeof error) ? rawLines(raw, &h) : 0;
	first += atof(offset);
	if (*frames > lines - (long) first) {
		*frames = lines - (long) first;
	}
	return first;
}

/* Scan: the tray runs from StartLocation over Length; each camera of CameraIds takes its
 * FrameCounts frames on the way, into the white reference (Mode WhiteReference) or through the
 * loaded workflow (the lines trayLines names, as many as its raw file holds) (as StartPredict, one measurement a camera; with several cameras each is named
 * NAME_TYPE, its camera type after the measurement name, as the program names separate files). */
static int trayScan(const char *line, char *message, size_t messageLen) {
	char mode[64] = "", ids[256] = "0", counts[256] = "", text[64], workflow[MAX_LINE] = "", name[PATH_MAX] = "", type[64];
	getValue(line, "Mode", mode, sizeof mode);
	getValue(line, "CameraIds", ids, sizeof ids);
	getValue(line, "FrameCounts", counts, sizeof counts);
	getValue(line, "StartLocation", text, sizeof text);
	double first = atof(text), length = getValue(line, "Length", text, sizeof text) ? atof(text) : 0, start = first;
	int measuring = strcmp(mode, "WhiteReference") != 0 && getProperty("LoadedWorkflow", workflow, sizeof workflow) && workflow[0];
	StreamRequest *requests[MAX_FILE_CAMERAS] = {NULL};
	pthread_t threads[MAX_FILE_CAMERAS];
	int count = 0, ok = 1, several = strchr(ids, ',') != NULL;
	getValue(workflow, "MeasurementName", name, sizeof name);
	trayPosition = first;
	trayRunning = 1;
	const char *id = ids, *frameCount = counts;
	for (; ok && *id && count < MAX_FILE_CAMERAS; count++) {
		int camera = atoi(id);
		long frames = atol(frameCount);
		if (camera < 0 || camera >= MAX_FILE_CAMERAS) {
			snprintf(message, messageLen, "Camera id %d is out of range", camera);
			ok = 0;
		} else if (!measuring && strcmp(mode, "WhiteReference") == 0) {
			ok = scanWhiteReference(camera, frames, first, length, message, messageLen);
		} else if (measuring && ((start = trayLines(camera, first, &frames)) < 0 || frames <= 0)) {
			snprintf(message, messageLen, "The raw file of camera %d has no line at %g mm", camera, start);
			ok = 0;
		} else if (measuring) {
			StreamRequest *request = requests[count] = calloc(1, sizeof *request);
			snprintf(request->workflow, sizeof request->workflow, "{\"CameraId\":\"%d\",\"MeasurementName\":", camera);
			snprintf(text, sizeof text, "Camera%d/CameraType", camera);
			if (several && getProperty(text, type, sizeof type)) {
				char cameraName[PATH_MAX + 80];
				snprintf(cameraName, sizeof cameraName, "%s_%s", name, type);
				appendString(request->workflow, sizeof request->workflow, cameraName);
			} else {
				appendString(request->workflow, sizeof request->workflow, name);
			}
			snprintf(request->workflow + strlen(request->workflow), sizeof request->workflow - strlen(request->workflow), ",%s", strchr(workflow, '{') + 1);
			request->frames = frames;
			request->first = start;
			request->step = 1;
			request->client = camera == 0 ? &dataClient : &fileCameraClients[camera];
			pthread_create(&threads[count], NULL, streamFrames, request);
		}
		id = strchr(id, ',') ? strchr(id, ',') + 1 : id + strlen(id);
		frameCount = strchr(frameCount, ',') ? strchr(frameCount, ',') + 1 : frameCount + strlen(frameCount);
	}
	for (int i = 0; measuring && i < count; i++) {
		if (!requests[i]) {
			continue;
		}
		pthread_join(threads[i], NULL);
		free(requests[i]);
	}
	trayPosition = first + length;
	trayRunning = 0;
	return ok;
}

/* Keeps every argument of the request as a property prefix/name. */
static void keepArguments(const char *line, const char *prefix) {
	char name[256], key[320], value[MAX_VALUE];
	const char *s = strchr(line, '{');
	while (s && *++s) {
		while (*s == ' ' || *s == ',') {
			s++;
		}
		if (*s != '"') {
			return;
		}
		s = readString(s + 1, name, sizeof name);
		while (*s == ' ' || *s == ':') {
			s++;
		}
		snprintf(key, sizeof key, "%s/%s", prefix, name);
		if (getValue(line, name, value, sizeof value)) {
			setProperty(key, value);
		}
		s = skipValue(s) - 1;
	}
}

/* The simulator tray's motor commands and Scan, and InitializeCamera of its cameras; returns 0
 * for other commands. */
static int trayCommand(const char *command, const char *line, char *message, size_t messageLen, int *success, const char **error, int *code) {
	char value[MAX_VALUE] = "", key[256];
	getValue(line, "DeviceName", value, sizeof value);
	if (strcmp(command, "InitializeCamera") == 0 && strcmp(value, "CameraIndexSampleMover") == 0) {
		if (!initializeFileCamera(line, message, messageLen)) {
			*success = 0;
			*error = "FileNotFound";
			*code = 1004;
		}
	} else if (strcmp(command, "GetCameraTypes") == 0 && strcmp(value, "CameraIndexSampleMover") == 0) {
		/* a file camera is of the type it is set up as */
		getValue(line, "CameraType", message, messageLen);
	} else if (strcmp(command, "GetCameraModes") == 0 && strcmp(value, "CameraIndexSampleMover") == 0) {
		/* the file camera has one mode: the file as it is */
		snprintf(message, messageLen, "Default");
	} else if (strcmp(command, "InitializeMotor") == 0 && strcmp(value, "CameraIndexSampleMover") == 0) {
		trayPosition = 0;
		trayRunning = 0;
		keepArguments(line, "Motor");
		snprintf(message, messageLen, "CameraIndexSampleMover");
	} else if (strcmp(command, "Move") == 0) {
		char destination[64] = "0", speed[64] = "0", driveMode[64] = "Absolute";
		getValue(line, "Destination", destination, sizeof destination);
		getValue(line, "Speed", speed, sizeof speed);
		getValue(line, "DriveMode", driveMode, sizeof driveMode);
		double target = strcmp(driveMode, "Homing") == 0 ? 0 : strcmp(driveMode, "Relative") == 0 ? trayPosition + atof(destination)
				: strcmp(driveMode, "Continuous") == 0 ? trayPosition : atof(destination);
		/* the travel takes its time at the speed asked, at most two seconds here */
		double seconds = atof(speed) > 0 ? fabs(target - trayPosition) / atof(speed) : 0;
		trayRunning = strcmp(driveMode, "Continuous") == 0;
		usleep((useconds_t) ((seconds < 2.0 ? seconds : 2.0) * 1e6));
		trayPosition = target;
	} else if (strcmp(command, "Scan") == 0) {
		if (!trayScan(line, message, messageLen)) {
			*success = 0;
			*error = "ScanFailed";
			*code = 1008;
		}
	} else if (strcmp(command, "Stop") == 0 || strcmp(command, "DisconnectMotor") == 0) {
		trayRunning = 0;
	} else if (strcmp(command, "GetMotorProperty") == 0 || strcmp(command, "SetMotorProperty") == 0) {
		getValue(line, "Property", value, sizeof value);
		snprintf(key, sizeof key, "Motor/%s", value);
		if (command[0] == 'S') {
			getValue(line, "Value", value, sizeof value);
			setProperty(key, value);
		} else if (strcmp(value, "Position") == 0) {
			snprintf(message, messageLen, "%g", trayPosition);
		} else if (strcmp(value, "IsRunning") == 0) {
			snprintf(message, messageLen, "%s", trayRunning ? "true" : "false");
		} else if (strcmp(value, "SupportVerticalMovement") == 0) {
			/* the tray moves along one axis */
			snprintf(message, messageLen, "false");
		} else if (strcmp(value, "SerialPortName") == 0) {
			/* the simulator tray has no serial port */
			snprintf(message, messageLen, "Simulator");
		} else if (!getProperty(key, message, messageLen)) {
			*success = 0;
			*error = "UnknownProperty";
			*code = 1001;
			snprintf(message, messageLen, "Motor property %s is not set in the stand-in runtime", value);
		}
	} else {
		return 0;
	}
	return 1;
}

/* The simulator camera's and the recording's commands; returns 0 for a command that the general
 * branches of handleCommand answer (InitializeCamera goes on there once its files are checked). */
static int simulatorCommand(const char *command, const char *line, char *message, size_t messageLen, int *success, const char **error, int *code) {
	char value[MAX_VALUE] = SIMULATOR_CAMERA;
	getValue(line, "DeviceName", value, sizeof value);
	int simulator = strcmp(value, SIMULATOR_CAMERA) == 0;
	if (strcmp(command, "GetCameraTypes") == 0 && simulator) {
		/* the simulator replays raw files: its one type is the file reader */
		snprintf(message, messageLen, "FileReader");
	} else if (strcmp(command, "InitializeCamera") == 0 && simulator
			&& (getValue(line, "RawDataFilePath", value, sizeof value) || getValue(line, "DirectoryPath", value, sizeof value))) {
		if (initializeSimulator(line, message, messageLen)) {
			openDataPort(line);
			return 0;
		}
		*success = 0;
		*error = "FileNotFound";
		*code = 1004;
	} else if (strcmp(command, "InitializeCamera") == 0 && !getValue(line, "DeviceName", value, sizeof value)) {
		if (initializeSelectedCamera(line, message, messageLen)) {
			return 0;
		}
		*success = 0;
		*error = "CameraNotSelected";
		*code = 1003;
	} else if (strcmp(command, "OpenShutter") == 0 || strcmp(command, "CloseShutter") == 0) {
		cameraKey(line, "Shutter", value, sizeof value);
		setProperty(value, command[0] == 'O' ? "Open" : "Closed");
	} else if (strcmp(command, "GetProperty") == 0) {
		getValue(line, "Property", value, sizeof value);
		if (strcmp(value, "VisualizationVariable") == 0 && !getProperty(value, message, messageLen)) {
			/* RGB, the variable a recording shows when none is chosen (RenderMode.Rgb) */
			snprintf(message, messageLen, "Rgb#");
		} else if (!referenceProperty(line, value, message, messageLen)) {
			return 0;
		}
	} else if (strcmp(command, "TakeDarkReference") == 0 || strcmp(command, "TakeWhiteReference") == 0) {
		if (!takeReference(line, command[4] == 'D' ? "Dark" : "White", message, messageLen)) {
			*success = 0;
			*error = "ReferenceFailed";
			*code = 1005;
		}
	} else if (strcmp(command, "LoadWorkflow") == 0 || strcmp(command, "StartPredict") == 0) {
		if (!(command[0] == 'L' ? loadWorkflowById(line, message, messageLen) : startPredict(line, message, messageLen))) {
			*success = 0;
			*error = "WorkflowFailed";
			*code = 1006;
		}
	} else if (strcmp(command, "StopPredict") == 0) {
		stopPredict();
	} else if (strcmp(command, "StartCaptureOnPredict") == 0 || strcmp(command, "StopCaptureOnPredict") == 0) {
		if (!captureOnPredict(command, line, message, messageLen)) {
			*success = 0;
			*error = "CaptureFailed";
			*code = 1009;
		}
	} else if (strcmp(command, "GetCameraProperty") == 0 && rawFileSensorProperty(line, message, messageLen)) {
		/* a sensor property the raw file has not */
	} else if (strcmp(command, "StartCapture") == 0 || strcmp(command, "StopCapture") == 0) {
		if (!(command[2] == 'a' ? startCapture(line, message, messageLen) : stopCapture(message, messageLen))) {
			*success = 0;
			*error = "CaptureFailed";
			*code = 1009;
		}
	} else if (strcmp(command, "ApplyChanges") == 0) {
		int applied = applyChanges(line, message, messageLen);
		if (applied < 0) {
			return 0;
		}
		if (!applied) {
			*success = 0;
			*error = "ApplyChangesFailed";
			*code = 1007;
		}
	} else {
		return 0;
	}
	return 1;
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

	if (simulatorCommand(command, line, message, sizeof message, &success, &error, &code)) {
		/* answered by the simulator camera */
	} else if (trayCommand(command, line, message, sizeof message, &success, &error, &code)) {
		/* answered by the simulator tray and its cameras */
	} else if (measurementCommand(command, line, message, sizeof message, &success, &error, &code)) {
		/* answered from the measurement files (TransformData, Merge) */
	} else if (strcmp(command, "GetProperty") == 0) {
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
		} else if (getRuntimeSetting(name, message, sizeof message)) {
			/* set by the Runtime settings page, else computed here */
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
		if (strcmp(name, "EventServer") == 0) {
			setEventServer(value);
		}
	} else if (strcmp(command, "GetComPorts") == 0) {
		listComPorts(message, sizeof message);
	} else if (strcmp(command, "GetStatus") == 0) {
		char cameraName[256] = "", cameraType[256] = "", workflowId[256] = "";
		time_t t = time(NULL);
		cameraKey(line, "DeviceName", name, sizeof name);
		getProperty(name, cameraName, sizeof cameraName);
		cameraKey(line, "CameraType", name, sizeof name);
		getProperty(name, cameraType, sizeof cameraType);
		getProperty("LoadedWorkflowId", workflowId, sizeof workflowId);
		snprintf(message, sizeof message, "{\"State\":\"%s\",\"WorkflowId\":", livePredicting > 0 ? "Predicting" : "Idle");
		appendString(message, sizeof message, workflowId);
		strcat(message, ",\"CameraName\":");
		appendString(message, sizeof message, cameraName);
		strcat(message, ",\"CameraType\":");
		appendString(message, sizeof message, cameraType);
		/* the time in 100 ns ticks since the year 1, as BufferedTcpStream.NanoTime reads it */
		snprintf(message + strlen(message), sizeof message - strlen(message),
				",\"SystemTime\":%llu,\"SystemTimeFormat\":\"yyyy-MM-dd HH:mm:ss\"}", (unsigned long long) t * 10000000ULL + 621355968000000000ULL);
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
	} else if (strcmp(command, "GetWorkflows") == 0) {
		listWorkflowsAndFiles(message, sizeof message);
	} else if (workspaceCommand(command, line, message, sizeof message, &success, &error, &code)) {
		/* answered from the runtime's workspace */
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
		} else if (strncmp(argv[i], "/w:", 3) == 0) {
			snprintf(workspace, sizeof workspace, "%s", argv[i] + 3);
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
