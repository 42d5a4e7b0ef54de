/*
 * Stand-in for the vendor's CP2110 HID-to-UART library (SLABHIDtoUART), which is not to be had
 * here. It offers only the HidUart_* functions that Cp2110HidToUartApi declares, with the
 * arguments the Java side passes, and the library's return codes.
 *
 * It reports one device (VID 0x10C4, PID 0x8835) whose serial string is $HIDUART_SERIAL
 * (default "0001"). Opening it connects to the TCP address $HIDUART_TARGET (host:port, default
 * 127.0.0.1:10733, the tester stand-in); bytes written and read go over that connection.
 *
 * Build: mkdir -p libs && gcc -shared -fPIC -o libs/libSLABHIDtoUART.dll.so stubs/hidtouart/hidtouart.c
 */
#include <netdb.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define HID_UART_SUCCESS             0x00
#define HID_UART_DEVICE_NOT_FOUND    0x01
#define HID_UART_INVALID_HANDLE      0x02
#define HID_UART_INVALID_PARAMETER   0x04
#define HID_UART_INVALID_REQUEST_LENGTH 0x05
#define HID_UART_READ_ERROR          0x10
#define HID_UART_WRITE_ERROR         0x11
#define HID_UART_READ_TIMED_OUT      0x12
#define HID_UART_WRITE_TIMED_OUT     0x13
#define HID_UART_DEVICE_IO_FAILED    0x14

#define VID 0x10C4
#define PID 0x8835
#define STRLEN 256		/* the Java side passes 256-byte string buffers */
#define MAX_OPEN 8

/* An open device: handle value is its slot number + 1, so a stale or foreign handle is caught. */
static struct link { int used, fd; unsigned read_timeout, write_timeout; } links[MAX_OPEN];

static int matches(unsigned short vid, unsigned short pid)
	{
	return (vid == 0 || vid == VID) && (pid == 0 || pid == PID);
	}

static struct link *lookup(void *device)
	{
	uintptr_t h = (uintptr_t)device;
	return (h >= 1 && h <= MAX_OPEN && links[h - 1].used) ? &links[h - 1] : NULL;
	}

static const char *env(const char *name, const char *fallback)
	{
	const char *v = getenv(name);
	return (v && *v) ? v : fallback;
	}

static long long now_ms(void)
	{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
	}

/* Waits for fd to be ready for events until the time end (now_ms); 1 ready, 0 timed out, -1 error. */
static int wait_for(int fd, short events, long long end)
	{
	long long left = end - now_ms();
	struct pollfd p = { fd, events, 0 };
	int r = poll(&p, 1, left > 0 ? (int)left : 0);
	return (r > 0 && (p.revents & (POLLERR | POLLNVAL))) ? -1 : r;
	}

int HidUart_GetLibraryVersion(unsigned char *major, unsigned char *minor, unsigned int *release)
	{
	*major = 1; *minor = 0; *release = 0;
	return HID_UART_SUCCESS;
	}

int HidUart_GetNumDevices(unsigned int *num, unsigned short vid, unsigned short pid)
	{
	*num = matches(vid, pid) ? 1 : 0;
	return HID_UART_SUCCESS;
	}

int HidUart_GetString(unsigned int dnum, unsigned short vid, unsigned short pid, char *dstring, int options)
	{
	if (dnum != 0 || !matches(vid, pid)) return HID_UART_DEVICE_NOT_FOUND;
	switch (options)
		{
		case 0x01: snprintf(dstring, STRLEN, "%04X", VID); break;
		case 0x02: snprintf(dstring, STRLEN, "%04X", PID); break;
		case 0x03: snprintf(dstring, STRLEN, "tcp:%s", env("HIDUART_TARGET", "127.0.0.1:10733")); break;
		case 0x04: snprintf(dstring, STRLEN, "%s", env("HIDUART_SERIAL", "0001")); break;
		case 0x05: snprintf(dstring, STRLEN, "HID-to-UART stand-in"); break;
		case 0x06: snprintf(dstring, STRLEN, "HID-to-UART over TCP"); break;
		default: return HID_UART_INVALID_PARAMETER;
		}
	return HID_UART_SUCCESS;
	}

int HidUart_Open(void **device, unsigned int dnum, unsigned short vid, unsigned short pid)
	{
	char host[STRLEN];
	char *port;
	struct addrinfo hints = { 0 }, *ai, *a;
	int i, fd = -1;

	if (dnum != 0 || !matches(vid, pid)) return HID_UART_DEVICE_NOT_FOUND;
	for (i = 0; i < MAX_OPEN && links[i].used; i++);
	if (i == MAX_OPEN) return HID_UART_DEVICE_IO_FAILED;

	snprintf(host, sizeof host, "%s", env("HIDUART_TARGET", "127.0.0.1:10733"));
	port = strrchr(host, ':');
	if (!port) return HID_UART_INVALID_PARAMETER;
	*port++ = 0;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &ai) != 0) return HID_UART_DEVICE_NOT_FOUND;
	for (a = ai; a && fd < 0; a = a->ai_next)
		{
		fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) { close(fd); fd = -1; }
		}
	freeaddrinfo(ai);
	if (fd < 0) return HID_UART_DEVICE_NOT_FOUND;

	links[i] = (struct link) { 1, fd, 1000, 1000 };
	*device = (void *)(uintptr_t)(i + 1);
	return HID_UART_SUCCESS;
	}

int HidUart_Close(void *device)
	{
	struct link *l = lookup(device);
	if (!l) return HID_UART_INVALID_HANDLE;
	close(l->fd);
	l->used = 0;
	return HID_UART_SUCCESS;
	}

int HidUart_SetUartConfig(void *device, unsigned int baud_rate, unsigned char data_bits, unsigned char parity,
		unsigned char stop_bits, unsigned char flow_control)
	{
	if (!lookup(device)) return HID_UART_INVALID_HANDLE;
	if (baud_rate < 300 || baud_rate > 1000000 || data_bits > 0x03 || parity > 0x04 || stop_bits > 0x01
			|| flow_control > 0x01)
		return HID_UART_INVALID_PARAMETER;
	return HID_UART_SUCCESS;
	}

/* Timeouts in milliseconds, for each read or write call as a whole (1000 each until set). */
int HidUart_SetTimeouts(void *device, unsigned int read_timeout, unsigned int write_timeout)
	{
	struct link *l = lookup(device);
	if (!l) return HID_UART_INVALID_HANDLE;
	l->read_timeout = read_timeout;
	l->write_timeout = write_timeout;
	return HID_UART_SUCCESS;
	}

int HidUart_Write(void *device, unsigned char *buffer, unsigned int num_to_write, unsigned int *num_written)
	{
	struct link *l = lookup(device);
	long long end = now_ms();
	ssize_t n;

	*num_written = 0;
	if (!l) return HID_UART_INVALID_HANDLE;
	if (num_to_write == 0) return HID_UART_INVALID_REQUEST_LENGTH;
	end += l->write_timeout;
	while (*num_written < num_to_write)
		{
		int w = wait_for(l->fd, POLLOUT, end);
		if (w == 0) return HID_UART_WRITE_TIMED_OUT;
		n = w < 0 ? -1 : send(l->fd, buffer + *num_written, num_to_write - *num_written, MSG_NOSIGNAL);
		if (n < 0) return HID_UART_WRITE_ERROR;
		*num_written += n;
		}
	return HID_UART_SUCCESS;
	}

/* Like the device: success only when num_to_read bytes came within the read timeout. */
int HidUart_Read(void *device, unsigned char *buffer, unsigned int num_to_read, unsigned int *num_read)
	{
	struct link *l = lookup(device);
	long long end = now_ms();
	ssize_t n;

	*num_read = 0;
	if (!l) return HID_UART_INVALID_HANDLE;
	if (num_to_read == 0) return HID_UART_INVALID_REQUEST_LENGTH;
	end += l->read_timeout;
	while (*num_read < num_to_read)
		{
		int w = wait_for(l->fd, POLLIN, end);
		if (w == 0) return HID_UART_READ_TIMED_OUT;
		n = w < 0 ? -1 : recv(l->fd, buffer + *num_read, num_to_read - *num_read, 0);
		if (n == 0) return HID_UART_DEVICE_IO_FAILED;	/* the other end has gone, like a device unplugged */
		if (n < 0) return HID_UART_READ_ERROR;
		*num_read += n;
		}
	return HID_UART_SUCCESS;
	}
