/*
 * jhache: native part of com.ixvovia.hache.Hache.
 * normalize writes the key=value pairs of a text sorted by key, each as ",key=value";
 * compute gives the 64-bit FNV-1a hash of the UTF-8 bytes of a normalized text.
 */
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include "com_ixvovia_hache_Hache.h"

#define HACHE_FAIL "com/ixvovia/hache/HacheFailException"
#define ILLEGAL "com/ixvovia/hache/IllegalException"
#define NO_NORM "com/ixvovia/hache/NoNormException"

typedef struct {
	const char *piece;
	size_t length;
	size_t keyLength;
} Pair;

static void throwWithText(JNIEnv *env, const char *className, const char *message, const char *text, size_t length) {
	size_t messageLength = strlen(message);
	char *full = malloc(messageLength + length + 1);
	jclass c = (*env)->FindClass(env, className);
	if (full == NULL || c == NULL) {
		free(full);
		return;
	}
	memcpy(full, message, messageLength);
	memcpy(full + messageLength, text, length);
	full[messageLength + length] = '\0';
	(*env)->ThrowNew(env, c, full);
	free(full);
}

static int compareKeys(const void *a, const void *b) {
	const Pair *p = a;
	const Pair *q = b;
	size_t length = p->keyLength < q->keyLength ? p->keyLength : q->keyLength;
	int c = memcmp(p->piece, q->piece, length);
	if (c != 0) {
		return c;
	}
	return (p->keyLength > q->keyLength) - (p->keyLength < q->keyLength);
}

/* Returns the normalized text to free, or NULL with a Java exception pending. */
static char *normalizeText(JNIEnv *env, const char *text) {
	size_t textLength = strlen(text);
	Pair *pairs = malloc(sizeof(Pair) * (textLength / 2 + 1));
	size_t count = 0;
	size_t i;
	const char *p = text;
	char *out;
	char *o;
	if (pairs == NULL) {
		throwWithText(env, HACHE_FAIL, "Out of memory", "", 0);
		return NULL;
	}
	for (;;) {
		const char *end = strchr(p, ',');
		size_t length = end != NULL ? (size_t) (end - p) : strlen(p);
		if (length > 0) {
			const char *equal = memchr(p, '=', length);
			if (equal == NULL || equal == p || equal == p + length - 1
					|| memchr(equal + 1, '=', length - (size_t) (equal - p) - 1) != NULL) {
				throwWithText(env, ILLEGAL, "Illegal piece: ", p, length);
				free(pairs);
				return NULL;
			}
			pairs[count].piece = p;
			pairs[count].length = length;
			pairs[count].keyLength = (size_t) (equal - p);
			count++;
		}
		if (end == NULL) {
			break;
		}
		p = end + 1;
	}
	qsort(pairs, count, sizeof(Pair), compareKeys);
	for (i = 1; i < count; i++) {
		if (compareKeys(&pairs[i - 1], &pairs[i]) == 0) {
			throwWithText(env, ILLEGAL, "Duplicate key in piece: ", pairs[i].piece, pairs[i].length);
			free(pairs);
			return NULL;
		}
	}
	out = malloc(textLength + count + 1);
	if (out == NULL) {
		free(pairs);
		throwWithText(env, HACHE_FAIL, "Out of memory", "", 0);
		return NULL;
	}
	o = out;
	for (i = 0; i < count; i++) {
		*o++ = ',';
		memcpy(o, pairs[i].piece, pairs[i].length);
		o += pairs[i].length;
	}
	*o = '\0';
	free(pairs);
	return out;
}

/* Returns the characters of hache to release, or NULL with a Java exception pending. */
static const char *getText(JNIEnv *env, jstring hache) {
	if (hache == NULL) {
		throwWithText(env, HACHE_FAIL, "Null hache", "", 0);
		return NULL;
	}
	return (*env)->GetStringUTFChars(env, hache, NULL);
}

JNIEXPORT jstring JNICALL Java_com_ixvovia_hache_Hache_normalize(JNIEnv *env, jclass cls, jstring hache) {
	const char *text;
	char *normalized;
	jstring result;
	text = getText(env, hache);
	if (text == NULL) {
		return NULL;
	}
	normalized = normalizeText(env, text);
	(*env)->ReleaseStringUTFChars(env, hache, text);
	if (normalized == NULL) {
		return NULL;
	}
	result = (*env)->NewStringUTF(env, normalized);
	free(normalized);
	return result;
}

JNIEXPORT jlong JNICALL Java_com_ixvovia_hache_Hache_compute(JNIEnv *env, jclass cls, jstring hache) {
	const char *text;
	char *normalized;
	int same;
	jclass stringClass;
	jmethodID getBytes;
	jbyteArray bytes;
	jbyte *data;
	jsize length;
	jsize i;
	unsigned long long hash = 0xcbf29ce484222325ULL;
	text = getText(env, hache);
	if (text == NULL) {
		return 0;
	}
	normalized = normalizeText(env, text);
	if (normalized != NULL) {
		same = strcmp(normalized, text) == 0;
		free(normalized);
	} else {
		(*env)->ExceptionClear(env);
		same = 0;
	}
	if (!same) {
		throwWithText(env, NO_NORM, "Not normalized: ", text, strlen(text));
		(*env)->ReleaseStringUTFChars(env, hache, text);
		return 0;
	}
	(*env)->ReleaseStringUTFChars(env, hache, text);
	stringClass = (*env)->GetObjectClass(env, hache);
	getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
	if (getBytes == NULL) {
		return 0;
	}
	bytes = (*env)->CallObjectMethod(env, hache, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	if (bytes == NULL) {
		return 0;
	}
	length = (*env)->GetArrayLength(env, bytes);
	data = (*env)->GetByteArrayElements(env, bytes, NULL);
	if (data == NULL) {
		return 0;
	}
	for (i = 0; i < length; i++) {
		hash ^= (unsigned char) data[i];
		hash *= 0x100000001b3ULL;
	}
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
	return (jlong) hash;
}
