/*
 * BreezeRuntime: stand-in for the external Breeze Runtime program that
 * se.telsatia.breeze.hardware.runtime.BreezeRuntimeProcess starts and TcpManager talks to. It is no
 * part of the code base; this small program answers the requests the code sends, computed from
 * them, so that the desktop programs can start and run without the real runtime. It drives no
 * camera or sample mover: commands that need one are answered with a failed reply that says so.
 *
 * Started as the real one is: BreezeRuntime [/product:NAME] [/ping:SECONDS] (other switches are
 * ignored).
 * It writes its process id to ~/.Telsatia/Breeze/runtime.pid (where the program looks for a
 * running runtime), listens for commands on port 2000 and for event clients on port 2500 (the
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
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <netinet/in.h>
#include <pthread.h>
#include <pwd.h>
#include <signal.h>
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
		char now[64];
		time_t t = time(NULL);
		strftime(now, sizeof now, "%Y-%m-%d %H:%M:%S", localtime(&t));
		snprintf(message, sizeof message, "{\"State\":\"Idle\",\"WorkflowId\":\"\",\"CameraName\":\"\",\"CameraType\":\"\","
				"\"SystemTime\":\"%s\",\"SystemTimeFormat\":\"yyyy-MM-dd HH:mm:ss\"}", now);
	} else if (strcmp(command, "SendEvent") == 0) {
		char codeText[32] = "0";
		getValue(line, "Name", name, sizeof name);
		getValue(line, "Message", value, sizeof value);
		getValue(line, "Code", codeText, sizeof codeText);
		sendEvent(name, atoi(codeText), value);
	} else if (strcmp(command, "AbortProgress") == 0) {
		/* nothing runs that could be aborted */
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

	/* The home folder as Java's user.home reads it: the account's, else HOME. */
	struct passwd *account = getpwuid(getuid());
	const char *home = account && account->pw_dir && account->pw_dir[0] ? account->pw_dir : getenv("HOME") ? getenv("HOME") : ".";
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
