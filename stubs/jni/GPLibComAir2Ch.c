/*
 * Stand-in for the native library GPLibComAir2Ch (the maker's sound-command codec, which can't be
 * had here), written from its Java caller tortenia.com.GPLib.ComAir2ChWrapper: only the native
 * methods that it declares. Its plain format, with no modulation: silence is 0; a command is 37
 * blocks of 441 samples (16-bit mono PCM, 44100 Hz), a start block at +16000, then the command's 36
 * bits, most significant first, +8000 for 1 and -8000 for 0. The decoder waits for a start block
 * and reads each block at its middle.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define COMAIR_NOERR 0
#define COMAIR_AUDIONOTINIT -6
#define COMAIR_PLAYCOMAIRSOUNDFAILED -10
#define COMAIR_PROPERTYNOTFOUND -11
#define COMAIR_PROPERTYOPERATIONFAILED -12

#define TARGET_BOTH 0
#define PROPERTY_COUNT 11
#define MAX_COMMAND ((1LL << 36) - 1)

#define RATE 44100
#define BLOCK 441
#define BITS 36
#define FRAME ((BITS + 1) * BLOCK)
#define START_LEVEL 16000
#define BIT_LEVEL 8000
#define WAV_HEADER 44

/* The wrapper that made the latest instance call: the static calls report to it. */
static jobject wrapper;
/* Kept values per target (encode, decode) and property, as given: Integer or String. */
static jobject properties[2][PROPERTY_COUNT];
static jboolean saveRawData;
static int audioInit, decoding;
/* The decoder's place, kept across Decode calls since a command may span reads. */
static int inFrame, position;
static jlong heard;

static void remember(JNIEnv *env, jobject thiz)
{
	if (wrapper != NULL && (*env)->IsSameObject(env, wrapper, thiz))
		return;
	if (wrapper != NULL)
		(*env)->DeleteGlobalRef(env, wrapper);
	wrapper = (*env)->NewGlobalRef(env, thiz);
}

static void put16(unsigned char *p, int v)
{
	p[0] = v & 0xff;
	p[1] = (v >> 8) & 0xff;
}

static void put32(unsigned char *p, int v)
{
	put16(p, v);
	put16(p + 2, v >> 16);
}

static unsigned char *put_level(unsigned char *p, int level, int samples)
{
	for (int i = 0; i < samples; i++, p += 2)
		put16(p, level);
	return p;
}

static unsigned char *put_command(unsigned char *p, jlong cmd)
{
	p = put_level(p, START_LEVEL, BLOCK);
	for (int bit = BITS - 1; bit >= 0; bit--)
		p = put_level(p, (cmd >> bit) & 1 ? BIT_LEVEL : -BIT_LEVEL, BLOCK);
	return p;
}

static unsigned char *new_wav(int samples)
{
	unsigned char *wav = calloc(WAV_HEADER + samples * 2, 1);
	memcpy(wav, "RIFF", 4);
	put32(wav + 4, WAV_HEADER - 8 + samples * 2);
	memcpy(wav + 8, "WAVEfmt ", 8);
	put32(wav + 16, 16);
	put16(wav + 20, 1);
	put16(wav + 22, 1);
	put32(wav + 24, RATE);
	put32(wav + 28, RATE * 2);
	put16(wav + 32, 2);
	put16(wav + 34, 16);
	memcpy(wav + 36, "data", 4);
	put32(wav + 40, samples * 2);
	return wav;
}

static jint hand_on(JNIEnv *env, unsigned char *wav, int samples)
{
	int size = WAV_HEADER + samples * 2;
	jbyteArray array = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, array, 0, size, (jbyte *) wav);
	free(wav);
	jmethodID encoded = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, wrapper), "CommandEncoded", "([B)V");
	(*env)->CallVoidMethod(env, wrapper, encoded, array);
	(*env)->DeleteLocalRef(env, array);
	return COMAIR_NOERR;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAir2ChWrapper_SetSaveRawData(JNIEnv *env, jobject thiz, jboolean bSave)
{
	remember(env, thiz);
	saveRawData = bSave;
	return COMAIR_NOERR;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAir2ChWrapper_SetComAirProperty(JNIEnv *env, jobject thiz, jint eTarget, jint eProperty, jobject value)
{
	remember(env, thiz);
	if (eTarget < 0 || eTarget > 2 || eProperty < 0 || eProperty >= PROPERTY_COUNT)
		return COMAIR_PROPERTYNOTFOUND;
	for (int target = 0; target < 2; target++) {
		if (eTarget != TARGET_BOTH && eTarget != target + 1)
			continue;
		if (properties[target][eProperty] != NULL)
			(*env)->DeleteGlobalRef(env, properties[target][eProperty]);
		properties[target][eProperty] = (*env)->NewGlobalRef(env, value);
	}
	return COMAIR_NOERR;
}

/* Answers the kept Integer, 0 when none was set; a String can't be answered as an int. */
JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAir2ChWrapper_GetComAirProperty(JNIEnv *env, jobject thiz, jint eTarget, jint eProperty)
{
	remember(env, thiz);
	if (eTarget < 0 || eTarget > 2 || eProperty < 0 || eProperty >= PROPERTY_COUNT)
		return COMAIR_PROPERTYNOTFOUND;
	jobject value = properties[eTarget == TARGET_BOTH ? 0 : eTarget - 1][eProperty];
	if (value == NULL)
		return 0;
	jclass integer = (*env)->FindClass(env, "java/lang/Integer");
	if (!(*env)->IsInstanceOf(env, value, integer))
		return COMAIR_PROPERTYOPERATIONFAILED;
	return (*env)->CallIntMethod(env, value, (*env)->GetMethodID(env, integer, "intValue", "()I"));
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAir2ChWrapper_InitComAirAudio(JNIEnv *env, jclass cls)
{
	audioInit = 1;
	return COMAIR_NOERR;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAir2ChWrapper_UninitComAirAudio(JNIEnv *env, jclass cls)
{
	audioInit = decoding = 0;
	return COMAIR_NOERR;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAir2ChWrapper_StartComAirDecode(JNIEnv *env, jclass cls)
{
	if (!audioInit)
		return COMAIR_AUDIONOTINIT;
	decoding = 1;
	inFrame = 0;
	return COMAIR_NOERR;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAir2ChWrapper_StopComAirDecode(JNIEnv *env, jclass cls)
{
	if (!decoding)
		return COMAIR_AUDIONOTINIT;
	decoding = 0;
	return COMAIR_NOERR;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAir2ChWrapper_GenerateComAirCommand(JNIEnv *env, jclass cls, jlong iCmd)
{
	if (wrapper == NULL)
		return COMAIR_AUDIONOTINIT;
	if (iCmd < 0 || iCmd > MAX_COMMAND)
		return COMAIR_PLAYCOMAIRSOUNDFAILED;
	unsigned char *wav = new_wav(FRAME);
	put_command(wav + WAV_HEADER, iCmd);
	return hand_on(env, wav, FRAME);
}

/* One WAV with the commands in turn, each followed by its delay in silence. */
JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAir2ChWrapper_GenerateComAirCmdList(JNIEnv *env, jclass cls, jint iCmdCount, jobjectArray cmdList)
{
	if (wrapper == NULL)
		return COMAIR_AUDIONOTINIT;
	jlong commands[iCmdCount > 0 ? iCmdCount : 1];
	int silences[iCmdCount > 0 ? iCmdCount : 1];
	int samples = 0;
	for (int i = 0; i < iCmdCount; i++) {
		jobject item = (*env)->GetObjectArrayElement(env, cmdList, i);
		jclass type = (*env)->GetObjectClass(env, item);
		commands[i] = (*env)->GetLongField(env, item, (*env)->GetFieldID(env, type, "i64command", "J"));
		silences[i] = (int) ((*env)->GetFloatField(env, item, (*env)->GetFieldID(env, type, "f32Delay", "F")) * RATE);
		if (commands[i] < 0 || commands[i] > MAX_COMMAND)
			return COMAIR_PLAYCOMAIRSOUNDFAILED;
		samples += FRAME + silences[i];
	}
	unsigned char *wav = new_wav(samples);
	unsigned char *p = wav + WAV_HEADER;
	for (int i = 0; i < iCmdCount; i++)
		p = put_level(put_command(p, commands[i]), 0, silences[i]);
	return hand_on(env, wav, samples);
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAir2ChWrapper_Decode(JNIEnv *env, jclass cls, jshortArray audio)
{
	if (!decoding || wrapper == NULL)
		return COMAIR_AUDIONOTINIT;
	jsize count = (*env)->GetArrayLength(env, audio);
	jshort *pcm = (*env)->GetShortArrayElements(env, audio, NULL);
	for (jsize i = 0; i < count; i++) {
		if (!inFrame) {
			if (pcm[i] <= (START_LEVEL + BIT_LEVEL) / 2)
				continue;
			inFrame = 1;
			position = 0;
			heard = 0;
		}
		if (position >= BLOCK && position % BLOCK == BLOCK / 2) {
			heard = heard << 1 | (pcm[i] > 0);
			if (position / BLOCK == BITS) {
				inFrame = 0;
				jmethodID decoded = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, wrapper), "CommandDecoded", "(I)V");
				(*env)->CallVoidMethod(env, wrapper, decoded, (jint) heard);
			}
		}
		position++;
	}
	(*env)->ReleaseShortArrayElements(env, audio, pcm, JNI_ABORT);
	return COMAIR_NOERR;
}
