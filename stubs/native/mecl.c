/*
 * Stand-in for the native library libmecl, which is not in the repository: the MeCL text layout
 * engine (jp.co.dalvozo.mecl.MeCL) and the OpenSL ES audio player (jp.co.dalvozo.opensles).
 * It covers only the natives that the app's jobs reach. The engine reads a content's plain
 * (unencrypted) text file, lays it out as a simple grid of characters, one sheet per area, and
 * answers readable text, text search, character positions, hit tests and link anchors on a
 * composed sheet, and draws its characters with the platform's text drawing. Text numbers are byte offsets in
 * the UTF-16 form of the text, after its 2-byte BOM: character i has text number 2 * i + 2.
 * Every decryption native refuses, and so does the device UID encoding. The player keeps a clock
 * for a local audio file (WAV or MP3) and makes no sound. The build compiles this file with gcc
 * (build/native.sh).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* ---- MeCL ---------------------------------------------------------------------------------- */

enum { TEXT_DIR, RUBY, CHAR_SIZE_W, CHAR_SIZE_H, JI_OKURI, GYO_OKURI, CHAR_COLOR, BOOKFORM_LENGTH };

typedef struct {
	char *name;
	int type;
	int no;
} Font;

typedef struct {
	char *root;
	int areaWidth, areaHeight;
	int bookform[BOOKFORM_LENGTH];
	Font *fonts;
	int fontCount;
	jchar *text;
	int length;
	int *posX, *posY;
	int *sheetStart; /* first character of each sheet, and length at the end */
	int sheetCount;
	int sheetNo;     /* the composed sheet, 0 before any composition */
} Engine;

#define ENGINE(h) ((Engine *) (intptr_t) (h))
#define TEXT_NO(i) (2 * (i) + 2)

static int indexOf(jint textNo) {
	return textNo < 2 ? 0 : (textNo - 2) / 2;
}

static char *copyString(JNIEnv *env, jstring s) {
	if (s == NULL) return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

static int cellSize(Engine *e) {
	return e->bookform[CHAR_SIZE_H] / 10 > 0 ? e->bookform[CHAR_SIZE_H] / 10 : 12;
}

/* Lays the text out left to right in cells of the book form's character size, wrapping at the
 * area width and starting a new sheet when the area height is full. */
static void layout(Engine *e) {
	int cell = e->bookform[CHAR_SIZE_H] / 10;
	if (cell <= 0) cell = 12;
	int lineHeight = cell * 3 / 2;
	int cols = e->areaWidth / cell, rows = e->areaHeight / lineHeight;
	if (cols < 1) cols = 1;
	if (rows < 1) rows = 1;
	free(e->posX); free(e->posY); free(e->sheetStart);
	e->posX = malloc(sizeof(int) * (e->length + 1));
	e->posY = malloc(sizeof(int) * (e->length + 1));
	e->sheetStart = malloc(sizeof(int) * (e->length + 2));
	e->sheetCount = 0;
	int col = 0, row = 0;
	for (int i = 0; i < e->length; i++) {
		if (e->sheetCount == 0 || row >= rows) {
			e->sheetStart[e->sheetCount++] = i;
			row = 0;
			col = 0;
		}
		e->posX[i] = col * cell;
		e->posY[i] = row * lineHeight;
		if (e->text[i] == '\n' || ++col >= cols) {
			col = 0;
			row++;
		}
	}
	e->sheetStart[e->sheetCount] = e->length;
	e->sheetNo = 0;
}

static int isDrawn(jchar c) {
	return c >= 0x20;
}

/* Reads the content file named by key under the root path. A UTF-16 BOM (either order) or a
 * UTF-8 BOM picks the encoding; otherwise the file is read as UTF-8. */
static int loadText(JNIEnv *env, Engine *e, jstring key) {
	char *name = copyString(env, key);
	if (name == NULL) return -1;
	char *path = malloc(strlen(name) + (e->root ? strlen(e->root) : 0) + 2);
	if (name[0] == '/' || e->root == NULL || e->root[0] == 0) strcpy(path, name);
	else sprintf(path, "%s/%s", e->root, name);
	free(name);
	FILE *f = fopen(path, "rb");
	free(path);
	if (f == NULL) return -1;
	fseek(f, 0, SEEK_END);
	long size = ftell(f);
	fseek(f, 0, SEEK_SET);
	unsigned char *bytes = malloc(size > 0 ? size : 1);
	size_t read = fread(bytes, 1, size, f);
	fclose(f);
	if ((long) read != size) {
		free(bytes);
		return -1;
	}
	const char *charset = "UTF-8";
	int skip = 0;
	if (size >= 2 && bytes[0] == 0xFF && bytes[1] == 0xFE) { charset = "UTF-16LE"; skip = 2; }
	else if (size >= 2 && bytes[0] == 0xFE && bytes[1] == 0xFF) { charset = "UTF-16BE"; skip = 2; }
	else if (size >= 3 && bytes[0] == 0xEF && bytes[1] == 0xBB && bytes[2] == 0xBF) skip = 3;
	jbyteArray array = (*env)->NewByteArray(env, size - skip);
	(*env)->SetByteArrayRegion(env, array, 0, size - skip, (jbyte *) bytes + skip);
	free(bytes);
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
	jstring string = (*env)->NewObject(env, stringClass, init, array, (*env)->NewStringUTF(env, charset));
	if (string == NULL) return -1;
	free(e->text);
	e->length = (*env)->GetStringLength(env, string);
	e->text = malloc(sizeof(jchar) * (e->length + 1));
	(*env)->GetStringRegion(env, string, 0, e->length, e->text);
	layout(e);
	return 0;
}

static jintArray newIntArray(JNIEnv *env, const jint *values, int count) {
	jintArray array = (*env)->NewIntArray(env, count);
	(*env)->SetIntArrayRegion(env, array, 0, count, values);
	return array;
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeClassInit(JNIEnv *env, jclass c) {
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeFinalizeClass(JNIEnv *env, jclass c) {
}

/* Fonts are registered by name; the raw resources themselves are not read. */
JNIEXPORT void JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeSetResources(JNIEnv *env, jclass c, jobject res) {
}

JNIEXPORT jlong JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeInitializeRootPath(JNIEnv *env, jobject o,
		jstring path, jobject am, jint displaySizeType, jint contentMode, jint viewMode, jstring options,
		jstring optionMetas, jstring parag, jstring chars, jstring font, jstring negative) {
	Engine *e = calloc(1, sizeof(Engine));
	e->root = copyString(env, path);
	e->areaWidth = e->areaHeight = 10;
	e->bookform[RUBY] = 1;
	e->bookform[CHAR_SIZE_W] = e->bookform[CHAR_SIZE_H] = 120;
	e->bookform[CHAR_COLOR] = 0x000000;
	return (jlong) (intptr_t) e;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeInitializeDoc(JNIEnv *env, jobject o, jlong h,
		jint width, jint height, jint opt) {
	ENGINE(h)->areaWidth = width;
	ENGINE(h)->areaHeight = height;
	return 0;
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeRelease(JNIEnv *env, jobject o, jlong h) {
	Engine *e = ENGINE(h);
	if (e == NULL) return;
	for (int i = 0; i < e->fontCount; i++) free(e->fonts[i].name);
	free(e->fonts); free(e->root); free(e->text); free(e->posX); free(e->posY); free(e->sheetStart);
	free(e);
}

static void resize(JNIEnv *env, jlong h, jint width, jint height) {
	Engine *e = ENGINE(h);
	e->areaWidth = width;
	e->areaHeight = height;
	if (e->text != NULL) layout(e);
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeUpdateAreaSize(JNIEnv *env, jobject o, jlong h,
		jint width, jint height) {
	resize(env, h, width, height);
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeUpdateDisplaySize(JNIEnv *env, jobject o, jlong h,
		jint width, jint height) {
	resize(env, h, width, height);
}

JNIEXPORT jintArray JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeLoadBookform(JNIEnv *env, jobject o, jlong h) {
	return newIntArray(env, ENGINE(h)->bookform, BOOKFORM_LENGTH);
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeSetBookform(JNIEnv *env, jobject o, jlong h, jintArray d) {
	Engine *e = ENGINE(h);
	jsize n = (*env)->GetArrayLength(env, d);
	(*env)->GetIntArrayRegion(env, d, 0, n < BOOKFORM_LENGTH ? n : BOOKFORM_LENGTH, e->bookform);
	if (e->text != NULL) layout(e);
	return 0;
}

/* The content carries no viewer overrides. */
JNIEXPORT jintArray JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetViewerOverrideValue(JNIEnv *env, jobject o,
		jlong h, jstring id, jstring type) {
	return NULL;
}

JNIEXPORT jintArray JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetViewerValidity(JNIEnv *env, jobject o, jlong h) {
	jint validity[14] = {0};
	return newIntArray(env, validity, 14);
}

/* Defaults: horizontal, ruby on, medium sizes and pitches, black text. */
JNIEXPORT jintArray JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetViewerDefaultValue(JNIEnv *env, jobject o, jlong h) {
	jint values[22] = {0};
	values[1] = ENGINE(h)->bookform[RUBY];
	values[9] = values[10] = values[11] = values[12] = values[13] = 2;
	values[15] = ENGINE(h)->bookform[CHAR_COLOR];
	return newIntArray(env, values, 22);
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetContentNum(JNIEnv *env, jobject o, jlong h) {
	return 0;
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeSetLinkColors(JNIEnv *env, jobject o, jlong h,
		jint background, jint foreground, jint frame) {
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeSetDisableMihiraki(JNIEnv *env, jobject o, jlong h, jint v) {
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeSetDisableModifyCharColor(JNIEnv *env, jobject o, jlong h, jint v) {
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeSetInheritCharColor(JNIEnv *env, jobject o, jlong h, jint v) {
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeSetAvailableFontFlag(JNIEnv *env, jobject o, jlong h, jint flag) {
}

static jint addFont(JNIEnv *env, Engine *e, jstring name, int type, int no) {
	if (name == NULL) return -1;
	e->fonts = realloc(e->fonts, sizeof(Font) * (e->fontCount + 1));
	e->fonts[e->fontCount].name = copyString(env, name);
	e->fonts[e->fontCount].type = type;
	e->fonts[e->fontCount].no = no;
	e->fontCount++;
	return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeAddRawFont(JNIEnv *env, jobject o, jlong h, jstring name,
		jintArray ttfData, jint fontIndex, jint lcdEnable, jint gaijiWeight, jint boldWeight, jint shadowWeight,
		jint boldRot, jint italicAngle, jint shadowX, jint shadowY) {
	return addFont(env, ENGINE(h), name, 0, ENGINE(h)->fontCount + 1);
}

/* A downloaded font: its data file must be readable. The type and number come as the half and
 * bold indexes. */
JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeAddStorageFont2(JNIEnv *env, jobject o, jlong h,
		jstring fontfile, jstring metafile, jstring half, jstring bold, jstring gaiji, jint halfIndex, jint boldIndex,
		jint lcdEnable, jint fakeBold, jint gaijiBold, jint fakeShadow) {
	char *data = copyString(env, metafile);
	FILE *f = data != NULL && data[0] != 0 ? fopen(data, "rb") : NULL;
	free(data);
	if (f == NULL) return -1;
	fclose(f);
	return addFont(env, ENGINE(h), fontfile, halfIndex, boldIndex);
}

JNIEXPORT jintArray JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetFontInfo(JNIEnv *env, jobject o, jlong h, jintArray num) {
	Engine *e = ENGINE(h);
	jint count = e->fontCount;
	(*env)->SetIntArrayRegion(env, num, 0, 1, &count);
	jint *pairs = malloc(sizeof(jint) * (2 * count + 1));
	for (int i = 0; i < count; i++) {
		pairs[2 * i] = e->fonts[i].type;
		pairs[2 * i + 1] = e->fonts[i].no;
	}
	jintArray result = newIntArray(env, pairs, 2 * count);
	free(pairs);
	return result;
}

JNIEXPORT jstring JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetFontLabel(JNIEnv *env, jobject o, jlong h, jint no) {
	Engine *e = ENGINE(h);
	return no >= 0 && no < e->fontCount ? (*env)->NewStringUTF(env, e->fonts[no].name) : NULL;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeSetTargetContent(JNIEnv *env, jobject o, jlong h,
		jstring filename, jint fontno, jint fontIndex) {
	return loadText(env, ENGINE(h), filename);
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeSetTargetContentMag(JNIEnv *env, jobject o, jlong h, jstring filename) {
	return loadText(env, ENGINE(h), filename);
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetSheetCount(JNIEnv *env, jobject o, jlong h) {
	return ENGINE(h)->sheetCount;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetSheetNoFromTextNo(JNIEnv *env, jobject o, jlong h, jint textNo) {
	Engine *e = ENGINE(h);
	int i = indexOf(textNo);
	for (int s = 0; s < e->sheetCount; s++) {
		if (i < e->sheetStart[s + 1]) return s + 1;
	}
	return -1;
}

/* Fills the 15 counts and numbers of SheetInfo; only characters are placed on a sheet. */
JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeCompositionBySheetNo(JNIEnv *env, jobject o, jlong h,
		jint sn, jintArray d) {
	Engine *e = ENGINE(h);
	if (sn < 1 || sn > e->sheetCount) return -2;
	e->sheetNo = sn;
	int first = e->sheetStart[sn - 1], end = e->sheetStart[sn];
	jint info[15] = {0};
	for (int i = first; i < end; i++) {
		if (isDrawn(e->text[i])) info[0]++;
	}
	info[9] = sn;
	info[10] = TEXT_NO(first);
	info[11] = TEXT_NO(end - 1);
	info[12] = -1;
	info[13] = sn == e->sheetCount;
	(*env)->SetIntArrayRegion(env, d, 0, 15, info);
	return e->sheetCount;
}

JNIEXPORT jintArray JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetDetailErrStatus(JNIEnv *env, jobject o, jlong h) {
	jint status[5] = {0};
	return newIntArray(env, status, 5);
}

/* The 21-int records of the drawn characters of the composed sheet (index -1 = the sheet). */
JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetCharInfo(JNIEnv *env, jobject o, jlong h, jint index,
		jintArray data) {
	Engine *e = ENGINE(h);
	if (index != -1 || e->sheetNo < 1) return 0;
	int first = e->sheetStart[e->sheetNo - 1], end = e->sheetStart[e->sheetNo], count = 0;
	for (int i = first; i < end; i++) {
		if (!isDrawn(e->text[i])) continue;
		if (data != NULL) {
			int size = e->bookform[CHAR_SIZE_H] / 10 > 0 ? e->bookform[CHAR_SIZE_H] / 10 : 12;
			jint record[21] = {0};
			record[0] = e->text[i];
			record[2] = TEXT_NO(i);
			record[3] = e->posX[i];
			record[4] = e->posY[i];
			record[5] = record[6] = record[8] = size;
			record[7] = e->bookform[CHAR_COLOR];
			record[10] = e->fontCount > 0 ? e->fonts[0].no : 0;
			record[12] = e->bookform[TEXT_DIR];
			(*env)->SetIntArrayRegion(env, data, count * 21, 21, record);
		}
		count++;
	}
	return count;
}

/* No lines, rectangles, backgrounds, images, gaiji, W-pages, sounds or videos. */
JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetLineInfo(JNIEnv *env, jobject o, jlong h, jint i, jintArray d) {
	return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetFrameLineInfo(JNIEnv *env, jobject o, jlong h, jintArray d) {
	return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetRectInfo(JNIEnv *env, jobject o, jlong h, jint i, jintArray d) {
	return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetCharBgInfo(JNIEnv *env, jobject o, jlong h, jint i, jintArray d) {
	return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetFrameBgInfo(JNIEnv *env, jobject o, jlong h, jintArray d) {
	return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetImgInfo(JNIEnv *env, jobject o, jlong h, jintArray d,
		jobjectArray s) {
	return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetGaijiInfo(JNIEnv *env, jobject o, jlong h, jint i,
		jintArray d, jobjectArray s) {
	return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetWPageInfo(JNIEnv *env, jobject o, jlong h, jintArray d,
		jobjectArray s) {
	return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetAudioInfo(JNIEnv *env, jobject o, jlong h, jintArray d,
		jobjectArray s) {
	return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetVideoInfo(JNIEnv *env, jobject o, jlong h, jintArray d,
		jobjectArray s) {
	return 0;
}

/* The text from one text number to another, both included (a negative end means the end of the
 * text), with control characters read as spaces. result[0] gets the character count. Null when
 * nothing is in range. */
JNIEXPORT jstring JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetReadableText(JNIEnv *env, jobject o, jlong h,
		jint from, jint to, jint ignoreRuby, jintArray result) {
	Engine *e = ENGINE(h);
	int a = indexOf(from), b = to < 0 ? e->length - 1 : indexOf(to);
	if (b >= e->length) b = e->length - 1;
	if (e->text == NULL || a > b) return NULL;
	jchar *chars = malloc(sizeof(jchar) * (b - a + 1));
	for (int i = a; i <= b; i++) chars[i - a] = isDrawn(e->text[i]) ? e->text[i] : ' ';
	jstring text = (*env)->NewString(env, chars, b - a + 1);
	free(chars);
	jint count = b - a + 1;
	if (result != NULL) (*env)->SetIntArrayRegion(env, result, 0, 1, &count);
	return text;
}

/* Finds searchStr from textPos on (backwards when dirForward is 0). result[0] and result[1] get
 * the first and last text numbers of the match; the answer is the text number after it. Not
 * found: -1, with result[1] at the last text number in the search direction. */
JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeFindText(JNIEnv *env, jobject o, jlong h, jstring searchStr,
		jint textPos, jintArray result, jint dirForward, jint direction, jint ignoreRuby) {
	Engine *e = ENGINE(h);
	if (e->text == NULL || searchStr == NULL) return -1;
	int m = (*env)->GetStringLength(env, searchStr);
	jchar *pattern = malloc(sizeof(jchar) * (m + 1));
	(*env)->GetStringRegion(env, searchStr, 0, m, pattern);
	int start = indexOf(textPos), step = dirForward ? 1 : -1, found = -1;
	if (!dirForward && start > e->length - m) start = e->length - m;
	for (int i = start; m > 0 && i >= 0 && i + m <= e->length; i += step) {
		if (memcmp(e->text + i, pattern, sizeof(jchar) * m) == 0) {
			found = i;
			break;
		}
	}
	free(pattern);
	jint range[2] = { -1, dirForward ? TEXT_NO(e->length - 1) : TEXT_NO(0) };
	if (found >= 0) {
		range[0] = TEXT_NO(found);
		range[1] = TEXT_NO(found + m - 1);
	}
	if (result != NULL) (*env)->SetIntArrayRegion(env, result, 0, 2, range);
	return found >= 0 ? TEXT_NO(found + m) : -1;
}

/* The text number count characters after textNo, at most the one after the last character. */
JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetCharPos(JNIEnv *env, jobject o, jlong h, jint textNo,
		jint count) {
	Engine *e = ENGINE(h);
	if (e->text == NULL) return -1;
	int i = indexOf(textNo) + count;
	return TEXT_NO(i > e->length ? e->length : i);
}

/* The size that the text takes laid out within width x height: the widest line and the rows
 * used, at most the area. flags, useInnerFont and mode change nothing in this layout. */
JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeSizeThatFits(JNIEnv *env, jobject o, jlong h,
		jint width, jint height, jint flags, jint useInnerFont, jint mode, jintArray data) {
	Engine *e = ENGINE(h);
	if (e->text == NULL) return -1;
	int cell = cellSize(e), lineHeight = cell * 3 / 2;
	int cols = width / cell, col = 0, row = 0, widest = 0, rows = 0;
	if (cols < 1) cols = 1;
	for (int i = 0; i < e->length; i++) {
		rows = row + 1;
		if (isDrawn(e->text[i]) && col + 1 > widest) widest = col + 1;
		if (e->text[i] == '\n' || ++col >= cols) {
			col = 0;
			row++;
		}
	}
	jint size[2] = { widest * cell < width ? widest * cell : width, rows * lineHeight < height ? rows * lineHeight : height };
	if (data != NULL) (*env)->SetIntArrayRegion(env, data, 0, 2, size);
	return 0;
}

/* The drawn character of the composed sheet nearest the point (x, y): the one whose cell holds
 * it, else the nearest by row, then by column; -1 without a composed sheet. */
static int charAt(Engine *e, int x, int y) {
	if (e->sheetNo < 1) return -1;
	int cell = cellSize(e), lineHeight = cell * 3 / 2, best = -1;
	long bestDistance = 0;
	for (int i = e->sheetStart[e->sheetNo - 1]; i < e->sheetStart[e->sheetNo]; i++) {
		if (!isDrawn(e->text[i])) continue;
		long dy = y < e->posY[i] ? e->posY[i] - y : y >= e->posY[i] + lineHeight ? y - e->posY[i] - lineHeight + 1 : 0;
		long dx = x < e->posX[i] ? e->posX[i] - x : x >= e->posX[i] + cell ? x - e->posX[i] - cell + 1 : 0;
		long distance = dy * 100000 + dx;
		if (best < 0 || distance < bestDistance) {
			best = i;
			bestDistance = distance;
		}
	}
	return best;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeTextNoFromPos(JNIEnv *env, jobject o, jlong h, jint x, jint y) {
	int i = charAt(ENGINE(h), x, y);
	return i < 0 ? -1 : TEXT_NO(i);
}

static int startsWith(Engine *e, int i, int end, const char *prefix) {
	int n = strlen(prefix);
	if (i + n > end) return 0;
	for (int k = 0; k < n; k++) {
		if (e->text[i + k] != (jchar) prefix[k]) return 0;
	}
	return 1;
}

/* The link written in the text at the point (x, y) of the composed sheet: a word that starts with
 * http://, https://, mailto: or tel: (closing punctuation is not part of it). Answers
 * <a href="link">link</a>, with info[0] its kind (SheetCharInfo.ANCHOR_ATTR_HTTP 2, EMAIL 3, TEL 4)
 * and info[1] its ID, the text number where it starts; null when no link is there. */
JNIEXPORT jstring JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetAnchorInfo(JNIEnv *env, jobject o, jlong h,
		jint x, jint y, jint apos, jintArray info) {
	Engine *e = ENGINE(h);
	int i = charAt(e, x, y);
	if (i < 0 || e->text[i] <= ' ') return NULL;
	int start = i, end = i + 1;
	while (start > 0 && e->text[start - 1] > ' ') start--;
	while (end < e->length && e->text[end] > ' ') end++;
	while (end > start && strchr(".,;:!?)", (char) e->text[end - 1]) != NULL && e->text[end - 1] < 0x80) end--;
	int kind = startsWith(e, start, end, "http://") || startsWith(e, start, end, "https://") ? 2
			: startsWith(e, start, end, "mailto:") ? 3 : startsWith(e, start, end, "tel:") ? 4 : 0;
	if (kind == 0 || i >= end) return NULL;
	jstring link = (*env)->NewString(env, e->text + start, end - start);
	const char *c = (*env)->GetStringUTFChars(env, link, NULL);
	char *xhtml = malloc(2 * strlen(c) + 32);
	sprintf(xhtml, "<a href=\"%s\">%s</a>", c, c);
	(*env)->ReleaseStringUTFChars(env, link, c);
	jstring result = (*env)->NewStringUTF(env, xhtml);
	free(xhtml);
	jint values[2] = { kind, TEXT_NO(start) };
	if (info != NULL) (*env)->SetIntArrayRegion(env, info, 0, 2, values);
	return result;
}

/* The text from one text number to the other, both included, in either order; null when nothing
 * of it is in the text. */
JNIEXPORT jstring JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetTextRangeStr(JNIEnv *env, jobject o, jlong h,
		jint startTextNo, jint endTextNo, jint returnEscape) {
	Engine *e = ENGINE(h);
	int a = indexOf(startTextNo < endTextNo ? startTextNo : endTextNo);
	int b = indexOf(startTextNo < endTextNo ? endTextNo : startTextNo);
	if (b >= e->length) b = e->length - 1;
	if (e->text == NULL || startTextNo < 0 || a > b) return NULL;
	return (*env)->NewString(env, e->text + a, b - a + 1);
}

/* The rectangles that the range's characters take on the composed sheet, one per row (left, top,
 * right, bottom into area, when given); pos gets the range's first and last text numbers. */
JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetTextRangeRect(JNIEnv *env, jobject o, jlong h,
		jint startTextNo, jint endTextNo, jint targetIsographic, jintArray pos, jintArray area) {
	Engine *e = ENGINE(h);
	if (e->text == NULL || e->sheetNo < 1 || startTextNo < 0 || endTextNo < 0) return 0;
	int a = indexOf(startTextNo < endTextNo ? startTextNo : endTextNo);
	int b = indexOf(startTextNo < endTextNo ? endTextNo : startTextNo);
	if (b >= e->length) b = e->length - 1;
	if (a > b) return 0;
	jint range[2] = { TEXT_NO(a), TEXT_NO(b) };
	if (pos != NULL) (*env)->SetIntArrayRegion(env, pos, 0, 2, range);
	int first = e->sheetStart[e->sheetNo - 1], end = e->sheetStart[e->sheetNo];
	int cell = cellSize(e), lineHeight = cell * 3 / 2, count = 0;
	jint rect[4];
	for (int i = a > first ? a : first; i <= b && i < end; i++) {
		if (!isDrawn(e->text[i])) continue;
		if (count > 0 && rect[1] == e->posY[i]) {
			rect[2] = e->posX[i] + cell;
		} else {
			if (count > 0 && area != NULL) (*env)->SetIntArrayRegion(env, area, 4 * (count - 1), 4, rect);
			rect[0] = e->posX[i];
			rect[1] = e->posY[i];
			rect[2] = e->posX[i] + cell;
			rect[3] = e->posY[i] + lineHeight;
			count++;
		}
	}
	if (count > 0 && area != NULL) (*env)->SetIntArrayRegion(env, area, 4 * (count - 1), 4, rect);
	return count;
}

/* Rasterizes the characters of the composed sheet into data (width x height ARGB pixels,
 * transparent between the characters): the area's top left at (left, top), scaled by scale. The
 * platform's text drawing (android.graphics) stands in for the engine's glyph rasterizer.
 * rangeColors holds (first text number, last text number, colour) triples that recolour their
 * characters; with doClip only those characters are drawn. */
JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeRasterizeChar(JNIEnv *env, jobject o, jlong h,
		jintArray data, jint width, jint height, jint left, jint top, jfloat scale, jintArray rangeColors, jint doClip) {
	Engine *e = ENGINE(h);
	if (e->sheetNo < 1 || data == NULL || width <= 0 || height <= 0) return 0;
	jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	jobject config = (*env)->GetStaticObjectField(env, configClass,
			(*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
	jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
	jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass, (*env)->GetStaticMethodID(env, bitmapClass,
			"createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), width, height, config);
	jclass canvasClass = (*env)->FindClass(env, "android/graphics/Canvas");
	jobject canvas = (*env)->NewObject(env, canvasClass,
			(*env)->GetMethodID(env, canvasClass, "<init>", "(Landroid/graphics/Bitmap;)V"), bitmap);
	jmethodID drawText = (*env)->GetMethodID(env, canvasClass, "drawText", "(Ljava/lang/String;FFLandroid/graphics/Paint;)V");
	jclass paintClass = (*env)->FindClass(env, "android/graphics/Paint");
	jobject paint = (*env)->NewObject(env, paintClass, (*env)->GetMethodID(env, paintClass, "<init>", "(I)V"), 1);
	jmethodID setColor = (*env)->GetMethodID(env, paintClass, "setColor", "(I)V");
	(*env)->CallVoidMethod(env, paint, (*env)->GetMethodID(env, paintClass, "setTextSize", "(F)V"), cellSize(e) * scale);
	jfloat ascent = (*env)->CallFloatMethod(env, paint, (*env)->GetMethodID(env, paintClass, "ascent", "()F"));
	int ranges = rangeColors != NULL ? (*env)->GetArrayLength(env, rangeColors) / 3 : 0;
	jint *range = ranges > 0 ? (*env)->GetIntArrayElements(env, rangeColors, NULL) : NULL;
	int count = 0;
	for (int i = e->sheetStart[e->sheetNo - 1]; i < e->sheetStart[e->sheetNo]; i++) {
		if (!isDrawn(e->text[i])) continue;
		int color = e->bookform[CHAR_COLOR], inRange = 0;
		for (int r = 0; r < ranges && !inRange; r++) {
			if (TEXT_NO(i) >= range[3 * r] && TEXT_NO(i) <= range[3 * r + 1]) {
				color = range[3 * r + 2];
				inRange = 1;
			}
		}
		if (doClip && ranges > 0 && !inRange) continue;
		(*env)->CallVoidMethod(env, paint, setColor, (jint) (0xFF000000 | color));
		jstring c = (*env)->NewString(env, e->text + i, 1);
		(*env)->CallVoidMethod(env, canvas, drawText, c, left + e->posX[i] * scale, top + e->posY[i] * scale - ascent, paint);
		(*env)->DeleteLocalRef(env, c);
		count++;
	}
	if (range != NULL) (*env)->ReleaseIntArrayElements(env, rangeColors, range, JNI_ABORT);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
			data, 0, width, 0, 0, width, height);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "recycle", "()V"));
	return count;
}

/* The first and last text numbers of a sheet (numbered from 1); -1 for no such sheet. */
JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetTopTextNoFromSheetNo(JNIEnv *env, jobject o, jlong h, jint sn) {
	Engine *e = ENGINE(h);
	return sn < 1 || sn > e->sheetCount ? -1 : TEXT_NO(e->sheetStart[sn - 1]);
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetLastTextNoFromSheetNo(JNIEnv *env, jobject o, jlong h, jint sn) {
	Engine *e = ENGINE(h);
	return sn < 1 || sn > e->sheetCount ? -1 : TEXT_NO(e->sheetStart[sn] - 1);
}

/* Shift_JIS through the JVM's own charset, ending in a NUL like the C string it stands for. */
JNIEXPORT jbyteArray JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeUnicodeToSJIS(JNIEnv *env, jclass c, jstring src) {
	if (src == NULL) return NULL;
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray bytes = (*env)->CallObjectMethod(env, src, getBytes, (*env)->NewStringUTF(env, "Shift_JIS"));
	if (bytes == NULL) return NULL;
	jsize n = (*env)->GetArrayLength(env, bytes);
	jbyteArray result = (*env)->NewByteArray(env, n + 1);
	jbyte *copy = (*env)->GetByteArrayElements(env, bytes, NULL);
	(*env)->SetByteArrayRegion(env, result, 0, n, copy);
	(*env)->ReleaseByteArrayElements(env, bytes, copy, JNI_ABORT);
	return result;
}

/* Decryption is not stood in for: each of these refuses and writes nothing. */
JNIEXPORT jbyteArray JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeGetEncryptFileBytes(JNIEnv *env, jclass c,
		jstring file, jint type) {
	return NULL;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeDecodeFileToFile(JNIEnv *env, jclass c, jstring in,
		jstring out, jint id) {
	return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeDecodeMcryptStreamToStream(JNIEnv *env, jclass c,
		jobject in, jobject out) {
	return -1;
}

/* The device UID is computed by hidden code; it is not stood in for either. */
JNIEXPORT jstring JNICALL Java_jp_co_dalvozo_mecl_MeCL_nativeEncodeMCMagazineUID(JNIEnv *env, jclass c, jstring in) {
	return NULL;
}

/* ---- OpenSL ES player ---------------------------------------------------------------------- */

typedef struct {
	jobject listener;
	int playing;
	int completed;
	long duration;  /* ms, -1 without a source */
	long position;  /* ms at the last start, seek or pause */
	long since;     /* clock ms at the last start */
	int rate;       /* thousandths */
} Player;

#define PLAYER(h) ((Player *) (intptr_t) (h))

static long nowMs(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000L + t.tv_nsec / 1000000L;
}

static void callListener(JNIEnv *env, Player *p, const char *name, const char *signature, ...) {
	if (p->listener == NULL) return;
	jclass c = (*env)->GetObjectClass(env, p->listener);
	jmethodID m = (*env)->GetMethodID(env, c, name, signature);
	va_list args;
	va_start(args, signature);
	(*env)->CallVoidMethodV(env, p->listener, m, args);
	va_end(args);
}

/* The position, and the completion once playback passes the end (reported to the player). */
static long position(JNIEnv *env, Player *p) {
	if (!p->playing) return p->position;
	long pos = p->position + (nowMs() - p->since) * p->rate / 1000;
	if (pos >= p->duration) {
		p->playing = 0;
		p->position = p->duration;
		if (!p->completed) {
			p->completed = 1;
			callListener(env, p, "onCompletion", "()V");
		}
		return p->duration;
	}
	return pos;
}

static unsigned long littleEndian(const unsigned char *b, int n) {
	unsigned long v = 0;
	for (int i = n - 1; i >= 0; i--) v = (v << 8) | b[i];
	return v;
}

/* Duration in ms of a WAV file (from its byte rate) or of a constant-bitrate MP3 (from its first
 * frame header); -1 for anything else. */
static long durationOf(const char *path) {
	FILE *f = fopen(path, "rb");
	if (f == NULL) return -1;
	unsigned char h[64];
	size_t n = fread(h, 1, sizeof(h), f);
	fseek(f, 0, SEEK_END);
	long size = ftell(f);
	long skip = 0, duration = -1;
	if (n >= 44 && memcmp(h, "RIFF", 4) == 0 && memcmp(h + 8, "WAVE", 4) == 0) {
		/* Walks the chunks to "data"; the byte rate is in "fmt ". */
		unsigned long byteRate = 0;
		long offset = 12;
		unsigned char chunk[16];
		while (fseek(f, offset, SEEK_SET) == 0 && fread(chunk, 1, 8, f) == 8) {
			unsigned long length = littleEndian(chunk + 4, 4);
			if (memcmp(chunk, "fmt ", 4) == 0 && fread(chunk, 1, 12, f) == 12) byteRate = littleEndian(chunk + 8, 4);
			if (memcmp(chunk, "data", 4) == 0 && byteRate > 0) {
				duration = (long) (length * 1000UL / byteRate);
				break;
			}
			offset += 8 + length + (length & 1);
		}
	} else {
		if (n >= 10 && memcmp(h, "ID3", 3) == 0) {
			skip = 10 + ((h[6] & 0x7F) << 21 | (h[7] & 0x7F) << 14 | (h[8] & 0x7F) << 7 | (h[9] & 0x7F));
			fseek(f, skip, SEEK_SET);
			n = fread(h, 1, 4, f);
		}
		static const int kbps[16] = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
		int index = n >= 4 ? h[2] >> 4 : 0;
		/* MPEG-1 Layer III frame sync */
		if (n >= 4 && h[0] == 0xFF && (h[1] & 0xFE) == 0xFA && kbps[index] > 0) {
			duration = (size - skip) * 8 / kbps[index];
		}
	}
	fclose(f);
	return duration;
}

JNIEXPORT jlong JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_createEngine(JNIEnv *env, jclass c, jint sdk) {
	return (jlong) (intptr_t) calloc(1, sizeof(int));
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_releaseEngine(JNIEnv *env, jclass c, jlong h) {
	free((void *) (intptr_t) h);
}

JNIEXPORT jlong JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_createPlayer2(JNIEnv *env, jclass c, jlong engine,
		jint kind) {
	Player *p = calloc(1, sizeof(Player));
	p->duration = -1;
	p->rate = 1000;
	return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_setCallback(JNIEnv *env, jclass c, jlong h,
		jobject listener) {
	PLAYER(h)->listener = (*env)->NewGlobalRef(env, listener);
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_releasePlayer(JNIEnv *env, jclass c, jlong h) {
	if (PLAYER(h)->listener != NULL) (*env)->DeleteGlobalRef(env, PLAYER(h)->listener);
	free(PLAYER(h));
}

/* Opens "file://" + path. A readable file is prefetched at once (status bits 1 and 2); anything
 * else is an error (MediaPlayer's MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO). */
JNIEXPORT void JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_setDataSource(JNIEnv *env, jclass c, jlong h,
		jstring uri) {
	Player *p = PLAYER(h);
	char *text = copyString(env, uri);
	const char *path = strncmp(text, "file://", 7) == 0 ? text + 7 : text;
	p->duration = durationOf(path);
	free(text);
	p->position = 0;
	p->playing = 0;
	p->completed = 0;
	if (p->duration < 0) callListener(env, p, "onError", "(II)V", 1, -1004);
	else callListener(env, p, "onURIPlayerPrefetchCallback", "(I)V", 3);
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_setPlaying(JNIEnv *env, jclass c, jlong h,
		jboolean playing) {
	Player *p = PLAYER(h);
	p->position = position(env, p);
	if (playing && p->duration >= 0 && p->position < p->duration) {
		p->playing = 1;
		p->completed = 0;
		p->since = nowMs();
		callListener(env, p, "onURIPlayerBufferQueueCallback", "()V");
	} else {
		p->playing = 0;
	}
}

JNIEXPORT jboolean JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_getPlaying(JNIEnv *env, jclass c, jlong h) {
	position(env, PLAYER(h));
	return PLAYER(h)->playing ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_getPosition(JNIEnv *env, jclass c, jlong h) {
	return (jint) position(env, PLAYER(h));
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_getDuration(JNIEnv *env, jclass c, jlong h) {
	return PLAYER(h)->duration < 0 ? 0 : (jint) PLAYER(h)->duration;
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_setPosition(JNIEnv *env, jclass c, jlong h, jint msec) {
	Player *p = PLAYER(h);
	if (p->duration < 0) return;
	p->position = msec < 0 ? 0 : msec > p->duration ? p->duration : msec;
	p->since = nowMs();
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_getMinPlaybackRate(JNIEnv *env, jclass c, jlong h) {
	return 500;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_getMaxPlaybackRate(JNIEnv *env, jclass c, jlong h) {
	return 2000;
}

JNIEXPORT jint JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_getPlaybackRate(JNIEnv *env, jclass c, jlong h) {
	return PLAYER(h)->rate;
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_setPlaybackRate(JNIEnv *env, jclass c, jlong h, jint rate) {
	Player *p = PLAYER(h);
	p->position = position(env, p);
	p->since = nowMs();
	p->rate = rate < 500 ? 500 : rate > 2000 ? 2000 : rate;
}

/* The player's answers to the events above need no further work here. */
JNIEXPORT void JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_onURIPlayerPrefetchCallback(JNIEnv *env, jclass c,
		jlong h, jint status) {
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_onURIPlayerBufferQueueCallback(JNIEnv *env, jclass c,
		jlong h) {
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_onURIPlayerPlayCallback(JNIEnv *env, jclass c,
		jlong h, jint event) {
}

JNIEXPORT void JNICALL Java_jp_co_dalvozo_opensles_OpenSLESPlayer_onBufferQueuePlayerBufferQueueCallback(JNIEnv *env,
		jclass c, jlong h) {
}
