/*
 * Stand-in for the outside proxy engines libnvt_naive_engine.so and libnvt_hysteria_engine.so,
 * which are not rebuilt here. It proxies nothing: it reads the config file it is started with
 * and listens on the local ports that config names, accepting and closing connections until it
 * is killed or the process that started it ends.
 *   naive:    nvt_engine <config.json>
 *             each "socks://127.0.0.1:PORT" in "listen"
 *   hysteria: nvt_engine client --config <config.yaml> --disable-update-check
 *             each "listen: 127.0.0.1:PORT" under tcpForwarding
 * Exits with 2 on a config it can't read or that names no port, 1 when a port can't be bound.
 */
#include <arpa/inet.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_PORTS 64

static int ports[MAX_PORTS];
static int port_count;

static char *read_file(const char *path) {
    FILE *file = fopen(path, "rb");
    if (file == NULL) return NULL;
    size_t size = 0, cap = 4096;
    char *text = malloc(cap);
    size_t n;
    while (text != NULL && (n = fread(text + size, 1, cap - size - 1, file)) > 0) {
        size += n;
        if (cap - size - 1 == 0) text = realloc(text, cap *= 2);
    }
    fclose(file);
    if (text != NULL) text[size] = '\0';
    return text;
}

static void add_port(const char *digits) {
    char *end;
    long port = strtol(digits, &end, 10);
    if (end != digits && port > 0 && port < 65536 && port_count < MAX_PORTS) ports[port_count++] = (int) port;
}

/* The strings of the "listen" array; JSON may escape '/' as "\/". */
static void naive_ports(const char *json) {
    const char *p = strstr(json, "\"listen\"");
    if (p == NULL || (p = strchr(p, '[')) == NULL) return;
    const char *end = strchr(p, ']');
    if (end == NULL) return;
    char value[256];
    while (p < end && (p = memchr(p, '"', end - p)) != NULL) {
        size_t n = 0;
        for (p++; p < end && *p != '"' && n < sizeof value - 1; p++) {
            if (*p == '\\' && p + 1 < end) p++;
            value[n++] = *p;
        }
        value[n] = '\0';
        p++;
        const char *prefix = "socks://127.0.0.1:";
        if (strncmp(value, prefix, strlen(prefix)) == 0) add_port(value + strlen(prefix));
    }
}

/* The "listen" lines of the indented block under "tcpForwarding:". */
static void hysteria_ports(const char *yaml) {
    const char *p = strstr(yaml, "\ntcpForwarding:");
    if (p == NULL) return;
    p = strchr(p + 1, '\n');
    while (p != NULL && (p[1] == ' ' || p[1] == '-')) {
        const char *line = p + 1;
        while (*line == ' ' || *line == '-') line++;
        const char *prefix = "listen: 127.0.0.1:";
        if (strncmp(line, prefix, strlen(prefix)) == 0) add_port(line + strlen(prefix));
        p = strchr(p + 1, '\n');
    }
}

int main(int argc, char **argv) {
    int hysteria = argc == 5 && strcmp(argv[1], "client") == 0 && strcmp(argv[2], "--config") == 0;
    if (!hysteria && argc != 2) {
        fprintf(stderr, "usage: %s <config.json> | client --config <config.yaml> --disable-update-check\n", argv[0]);
        return 2;
    }
    char *config = read_file(hysteria ? argv[3] : argv[1]);
    if (config == NULL) return 2;
    if (hysteria) hysteria_ports(config); else naive_ports(config);
    free(config);
    if (port_count == 0) return 2;

    struct pollfd fds[MAX_PORTS];
    for (int i = 0; i < port_count; i++) {
        int fd = socket(AF_INET, SOCK_STREAM, 0);
        int on = 1;
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
        struct sockaddr_in address = {0};
        address.sin_family = AF_INET;
        address.sin_port = htons(ports[i]);
        address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        if (fd < 0 || bind(fd, (struct sockaddr *) &address, sizeof address) != 0 || listen(fd, 16) != 0) {
            perror("listen");
            return 1;
        }
        fds[i].fd = fd;
        fds[i].events = POLLIN;
    }
    /* An engine ends with the app's process that started it, as on Android. */
    pid_t parent = getppid();
    for (;;) {
        if (getppid() != parent) return 0;
        if (poll(fds, port_count, 1000) <= 0) continue;
        for (int i = 0; i < port_count; i++) {
            if (fds[i].revents & POLLIN) {
                int client = accept(fds[i].fd, NULL, NULL);
                if (client >= 0) close(client);
            }
        }
    }
}
