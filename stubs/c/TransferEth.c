/*
 * Stand-in for the scale maker's transfer driver D:\MtFile\oldmt\TransferEth.dll, a device driver
 * that is not rebuilt. It sends nothing to any scale: it checks the scale addresses and that each
 * file to send can be read, and writes resultlog.ini as the driver does.
 */
#include <arpa/inet.h>
#include <stdio.h>
#include <string.h>

#define MAX_DEVICES 64

static struct {
	char id[64];
	char result[4200];
} devices[MAX_DEVICES];

/* the file called name in the folder of the file at path */
static void beside(const char *path, const char *name, char *out, size_t size)
{
	const char *slash = strrchr(path, '/');

	snprintf(out, size, "%.*s%s", slash ? (int)(slash - path + 1) : 0, path, name);
}

/* path is TransScale.ini, one "deviceId:file" line a file; ScaleAddress.ini is beside it */
int Transfer_Ethernet(const char *path)
{
	char file[4096], line[4096], *colon;
	struct in_addr address;
	int count = 0, i;
	FILE *transscale, *in;

	if (!(transscale = fopen(path, "r")))
		return 9997;
	beside(path, "ScaleAddress.ini", file, sizeof file);
	if (!(in = fopen(file, "r"))) {
		fclose(transscale);
		return 9997;
	}
	while (fgets(line, sizeof line, in)) {
		line[strcspn(line, "\r\n")] = 0;
		if (strncmp(line, "IP=", 3) == 0 && inet_pton(AF_INET, line + 3, &address) != 1) {
			fclose(in);
			fclose(transscale);
			return 9998;
		}
	}
	fclose(in);

	while (fgets(line, sizeof line, transscale)) {
		line[strcspn(line, "\r\n")] = 0;
		if (!(colon = strchr(line, ':')))
			continue;
		*colon = 0;
		for (i = 0; i < count && strcmp(devices[i].id, line) != 0; i++)
			;
		if (i == count) {
			if (count == MAX_DEVICES)
				continue;
			snprintf(devices[i].id, sizeof devices[i].id, "%s", line);
			strcpy(devices[i].result, "SUCCEED");
			count++;
		}
		if (!(in = fopen(colon + 1, "r"))) {
			snprintf(devices[i].result, sizeof devices[i].result, "cannot open %s", colon + 1);
			continue;
		}
		if (fgetc(in) == EOF && ferror(in))
			snprintf(devices[i].result, sizeof devices[i].result, "cannot read %s", colon + 1);
		fclose(in);
	}
	fclose(transscale);

	beside(path, "resultlog.ini", file, sizeof file);
	if (!(in = fopen(file, "w")))
		return 9996;
	for (i = 0; i < count; i++)
		fprintf(in, "%s=%s\n", devices[i].id, devices[i].result);
	fclose(in);
	return 0;
}
