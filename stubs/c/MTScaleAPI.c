/*
 * Stand-in for the scale maker's device API D:\MtFile\dll32shellmustusethis\MTScaleAPI.dll, which
 * is not rebuilt. It talks to no scale: it remembers the tasks it is given and answers from its
 * arguments. Strings are wchar_t, as JNA passes a WString.
 */
#include <stdio.h>
#include <stdlib.h>
#include <wchar.h>

#define MAX_TASKS 64

static wchar_t *tasks[MAX_TASKS];

static int find(const wchar_t *taskId)
{
	int i;

	for (i = 0; i < MAX_TASKS; i++)
		if (tasks[i] && wcscmp(tasks[i], taskId) == 0)
			return i;
	return -1;
}

static void remember(const wchar_t *taskId)
{
	int i;

	if (find(taskId) >= 0)
		return;
	for (i = 0; i < MAX_TASKS; i++)
		if (!tasks[i]) {
			tasks[i] = wcsdup(taskId);
			return;
		}
}

unsigned char ExecuteTaskInFileW(const wchar_t *taskId, const wchar_t *inputFile, const wchar_t *outputFile, unsigned char cmd)
{
	char name[4096];
	FILE *in, *out;
	int c;

	if (wcstombs(name, inputFile, sizeof name) >= sizeof name || !(in = fopen(name, "rb")))
		return 0;
	if (wcstombs(name, outputFile, sizeof name) >= sizeof name || !(out = fopen(name, "wb"))) {
		fclose(in);
		return 0;
	}
	while ((c = fgetc(in)) != EOF)
		fputc(c, out);
	fclose(in);
	fclose(out);
	remember(taskId);
	return 1;
}

void *ExecuteTaskInStringW(const wchar_t *taskId, const wchar_t *inputText, unsigned char cmd)
{
	remember(taskId);
	return wcsdup(inputText);
}

void *QueryTaskW(const wchar_t *taskId)
{
	return wcsdup(find(taskId) >= 0 ? L"Complete" : L"NotFound");
}

void *QueryStatusW(const wchar_t *taskId)
{
	return QueryTaskW(taskId);
}

unsigned char CancelTaskW(const wchar_t *taskId)
{
	int i = find(taskId);

	if (i < 0)
		return 0;
	free(tasks[i]);
	tasks[i] = NULL;
	return 1;
}

void *SetParamsInStringW(const wchar_t *params)
{
	return wcsdup(params);
}

unsigned char CloseProcess(void)
{
	int i;

	for (i = 0; i < MAX_TASKS; i++) {
		free(tasks[i]);
		tasks[i] = NULL;
	}
	return 1;
}

void Free(void *p)
{
	free(p);
}
