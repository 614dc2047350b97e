/*
 * The app's recovery engine: the native methods of android.exec.Exec.
 *
 * Contact() and SMS() carve the text left in the phone's databases, deleted rows in free space
 * included; PHOTO() carves JPEG photos from a device or image file, sector by sector. Scans run
 * on ScanThread while the UI polls the progress and may stop them, so that state is volatile.
 */
#include <jni.h>
#include <dirent.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define DATA_DIR "/data/data/com.brilarex.stellarandroidrecovery/"
#define CONTACTS_DB "/data/data/com.android.providers.contacts/databases/contacts2.db"
#define SMS_DB "/data/data/com.android.providers.telephony/databases/mmssms.db"
#define CONTACTS_OUT DATA_DIR "contacts.txt"
#define SMS_OUT DATA_DIR "sms.txt"
#define SECTOR 512
#define MIN_TEXT 4
#define MAX_PHOTO (64L * 1024 * 1024)

static volatile int contactStop, smsStop, stopScanning;
static volatile int progress, sectorNum;
/* Held while a photo is written or the photos are removed, so none is left half written. */
static pthread_mutex_t photoLock = PTHREAD_MUTEX_INITIALIZER;

/* Writes each run of at least MIN_TEXT printable characters in the database, one a line,
 * skipping the first page, which holds the schema. */
static void recoverText(const char *db, const char *out, volatile int *stop)
{
	unsigned char buf[4096];
	char run[4096];
	size_t runLen = 0, n, i;
	long pageSize = 0;
	FILE *in, *o;

	*stop = 0;
	o = fopen(out, "w");
	if (o == NULL)
		return;
	in = fopen(db, "rb");
	if (in == NULL) {
		fclose(o);
		return;
	}
	n = fread(buf, 1, 100, in);
	if (n == 100 && memcmp(buf, "SQLite format 3", 16) == 0) {
		pageSize = (buf[16] << 8) | buf[17];
		if (pageSize == 1)
			pageSize = 65536;
	}
	fseek(in, pageSize, SEEK_SET);
	while (!*stop && (n = fread(buf, 1, sizeof buf, in)) > 0) {
		for (i = 0; i < n; i++) {
			int printable = buf[i] >= 0x20 && buf[i] < 0x7f;
			if (!printable || runLen == sizeof run) {
				if (runLen >= MIN_TEXT)
					fprintf(o, "%.*s\n", (int) runLen, run);
				runLen = 0;
			}
			if (printable)
				run[runLen++] = buf[i];
		}
	}
	if (runLen >= MIN_TEXT)
		fprintf(o, "%.*s\n", (int) runLen, run);
	fclose(in);
	fclose(o);
}

/* The device being scanned, with bytes handed back by a carve that failed read first. */
typedef struct {
	int fd;
	long long left; /* bytes still to read from fd, or -1 for all */
	unsigned char *back;
	size_t backLen, backPos;
} Source;

static size_t readSector(Source *s, unsigned char *dst)
{
	size_t got = 0;
	ssize_t n;

	while (got < SECTOR && s->backPos < s->backLen)
		dst[got++] = s->back[s->backPos++];
	while (got < SECTOR && s->left != 0) {
		size_t want = SECTOR - got;
		if (s->left > 0 && (long long) want > s->left)
			want = (size_t) s->left;
		n = read(s->fd, dst + got, want);
		if (n <= 0)
			break;
		got += (size_t) n;
		if (s->left > 0)
			s->left -= n;
	}
	return got;
}

static void handBack(Source *s, const unsigned char *data, size_t len)
{
	size_t rest = s->backLen - s->backPos;
	unsigned char *back = malloc(len + rest);

	memcpy(back, data, len);
	memcpy(back + len, s->back + s->backPos, rest);
	free(s->back);
	s->back = back;
	s->backLen = len + rest;
	s->backPos = 0;
}

/* Where the JPEG in img[0..len) ends: 0 while more bytes are needed, -1 when it is broken.
 * Marker segments are skipped by their lengths, so an embedded thumbnail does not end it.
 * *at and *inScan keep the place reached, so that each call goes on from there. */
static long jpegEnd(const unsigned char *img, long len, long *at, int *inScan)
{
	long i = *at, seg;
	int m;

	for (;;) {
		if (*inScan) {
			/* scan data runs to the next marker that is not a stuffed byte or a restart */
			for (; i + 1 < len; i++) {
				if (img[i] == 0xFF && img[i + 1] != 0x00
						&& !(img[i + 1] >= 0xD0 && img[i + 1] <= 0xD7))
					break;
			}
			if (i + 1 >= len)
				break;
			*inScan = 0;
		}
		if (i + 1 >= len)
			break;
		if (img[i] != 0xFF)
			return -1;
		m = img[i + 1];
		if (m == 0xFF) {
			i++;
		} else if (m == 0xD9) {
			return i + 2;
		} else if ((m >= 0xD0 && m <= 0xD7) || m == 0x01) {
			i += 2;
		} else if (m == 0x00 || m == 0xD8) {
			return -1;
		} else {
			if (i + 3 >= len)
				break;
			seg = (img[i + 2] << 8) | img[i + 3];
			if (seg < 2)
				return -1;
			i += 2 + seg;
			*inScan = m == 0xDA;
		}
	}
	*at = i;
	return 0;
}

static void removePhotos(void)
{
	DIR *dir = opendir(DATA_DIR);
	struct dirent *entry;
	char path[512];
	size_t n;

	if (dir == NULL)
		return;
	while ((entry = readdir(dir)) != NULL) {
		n = strlen(entry->d_name);
		if (strncmp(entry->d_name, "Image", 5) == 0 && n > 5
				&& strcmp(entry->d_name + n - 5, ".jpeg") == 0) {
			snprintf(path, sizeof path, "%s%s", DATA_DIR, entry->d_name);
			unlink(path);
		}
	}
	closedir(dir);
}

static void savePhoto(const unsigned char *img, long len)
{
	char path[512];
	FILE *o;

	pthread_mutex_lock(&photoLock);
	if (!stopScanning) {
		snprintf(path, sizeof path, "%sImage%d.jpeg", DATA_DIR, progress);
		o = fopen(path, "wb");
		if (o != NULL) {
			fwrite(img, 1, (size_t) len, o);
			fclose(o);
			progress++;
		}
	}
	pthread_mutex_unlock(&photoLock);
}

/* Carves the JPEG whose first sector is first. When it is broken, all but its first sector are
 * handed back to be scanned again; bytes read past its end are handed back too. */
static void carve(Source *s, const unsigned char *first)
{
	long cap = 64 * SECTOR, len = SECTOR, end = 0, at = 2, used;
	int inScan = 0, base = sectorNum - 1;
	unsigned char *img = malloc(cap);
	size_t got = SECTOR;

	memcpy(img, first, SECTOR);
	while (!stopScanning && (end = jpegEnd(img, len, &at, &inScan)) == 0
			&& got == SECTOR && len < MAX_PHOTO) {
		if (len + SECTOR > cap) {
			cap *= 2;
			img = realloc(img, cap);
		}
		got = readSector(s, img + len);
		len += (long) got;
		sectorNum++;
	}
	if (end > 0 && !stopScanning) {
		savePhoto(img, end);
		used = (end + SECTOR - 1) / SECTOR * SECTOR;
		sectorNum = base + (int) (used / SECTOR);
	} else {
		used = SECTOR;
		sectorNum = base + 1;
	}
	if (len > used)
		handBack(s, img + used, (size_t) (len - used));
	free(img);
}

JNIEXPORT jint JNICALL Java_android_exec_Exec_PHOTO(JNIEnv *env, jobject obj, jlong nsize,
		jint recoveryMode, jstring aval)
{
	unsigned char sector[SECTOR];
	Source s = { -1, nsize > 0 ? nsize : -1, NULL, 0, 0 };
	const char *path;

	pthread_mutex_lock(&photoLock);
	removePhotos();
	stopScanning = 0;
	progress = 0;
	sectorNum = 0;
	pthread_mutex_unlock(&photoLock);
	if (aval == NULL)
		return 0;
	path = (*env)->GetStringUTFChars(env, aval, NULL);
	s.fd = open(path, O_RDONLY);
	(*env)->ReleaseStringUTFChars(env, aval, path);
	if (s.fd < 0)
		return 0;
	while (!stopScanning && readSector(&s, sector) == SECTOR) {
		sectorNum++;
		if (sector[0] == 0xFF && sector[1] == 0xD8 && sector[2] == 0xFF)
			carve(&s, sector);
	}
	close(s.fd);
	free(s.back);
	return progress;
}

JNIEXPORT jint JNICALL Java_android_exec_Exec_getProgress(JNIEnv *env, jobject obj)
{
	return progress;
}

JNIEXPORT jint JNICALL Java_android_exec_Exec_getSectorNum(JNIEnv *env, jobject obj)
{
	return sectorNum;
}

JNIEXPORT void JNICALL Java_android_exec_Exec_setStopscanning(JNIEnv *env, jobject obj,
		jboolean val)
{
	stopScanning = val;
}

JNIEXPORT void JNICALL Java_android_exec_Exec_DeleteLink(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&photoLock);
	removePhotos();
	pthread_mutex_unlock(&photoLock);
}

JNIEXPORT void JNICALL Java_android_exec_Exec_Contact(JNIEnv *env, jobject obj)
{
	recoverText(CONTACTS_DB, CONTACTS_OUT, &contactStop);
}

JNIEXPORT void JNICALL Java_android_exec_Exec_STOP(JNIEnv *env, jobject obj)
{
	contactStop = 1;
}

JNIEXPORT void JNICALL Java_android_exec_Exec_SMS(JNIEnv *env, jobject obj)
{
	recoverText(SMS_DB, SMS_OUT, &smsStop);
}

JNIEXPORT void JNICALL Java_android_exec_Exec_SMSSTOP(JNIEnv *env, jobject obj)
{
	smsStop = 1;
}
