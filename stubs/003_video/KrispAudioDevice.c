/*
 * Stand-in for the vendor's noise-cancellation library, libKrispAudioDevice.so, which this
 * project does not hold. It backs KrispAudioProcessor's native methods and hands the denoising on
 * to speexdsp's preprocessor. A frame is 10 ms of 16-bit PCM, so n samples are taken at n * 100 Hz.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_preprocess.h>

typedef struct {
    SpeexPreprocessState *state;
    int frameSize;
} Processor;

static jint callInt(JNIEnv *env, jobject buffer, const char *name) {
    jclass cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
    return (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, name, "()I"));
}

static void setPosition(JNIEnv *env, jobject buffer, jint position) {
    jclass cls = (*env)->FindClass(env, "java/nio/Buffer");
    jmethodID method = (*env)->GetMethodID(env, cls, "position", "(I)Ljava/nio/Buffer;");
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, buffer, method, position));
}

/* Copies count bytes at position between a direct or array-backed buffer and data. */
static void copyBytes(JNIEnv *env, jobject buffer, jint position, jint count, jbyte *data,
                      int toBuffer) {
    jbyte *address = (*env)->GetDirectBufferAddress(env, buffer);
    if (address) {
        if (toBuffer) memcpy(address + position, data, count);
        else memcpy(data, address + position, count);
        return;
    }
    jclass cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jbyteArray array = (*env)->CallObjectMethod(env, buffer,
            (*env)->GetMethodID(env, cls, "array", "()[B"));
    jint offset = position + callInt(env, buffer, "arrayOffset");
    if (toBuffer) (*env)->SetByteArrayRegion(env, array, offset, count, data);
    else (*env)->GetByteArrayRegion(env, array, offset, count, data);
}

JNIEXPORT jlong JNICALL Java_com_twilio_video_KrispAudioProcessor_initProcessor(
        JNIEnv *env, jobject self, jstring path, jobject assets) {
    return (jlong) (intptr_t) calloc(1, sizeof(Processor));
}

JNIEXPORT jlong JNICALL Java_com_twilio_video_KrispAudioProcessor_destroyProcessor(
        JNIEnv *env, jobject self, jlong handle) {
    Processor *processor = (Processor *) (intptr_t) handle;
    if (processor) {
        if (processor->state) speex_preprocess_state_destroy(processor->state);
        free(processor);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_twilio_video_KrispAudioProcessor_process(
        JNIEnv *env, jobject self, jlong handle, jobject input, jobject output) {
    Processor *processor = (Processor *) (intptr_t) handle;
    if (!processor) return;
    jint inPosition = callInt(env, input, "position");
    jint inLimit = callInt(env, input, "limit");
    jint outPosition = callInt(env, output, "position");
    int samples = (inLimit - inPosition) / 2;
    int room = (callInt(env, output, "limit") - outPosition) / 2;
    if (samples > room) samples = room;
    if (samples > 0) {
        if (processor->frameSize != samples) {
            if (processor->state) speex_preprocess_state_destroy(processor->state);
            processor->state = speex_preprocess_state_init(samples, samples * 100);
            int on = 1;
            speex_preprocess_ctl(processor->state, SPEEX_PREPROCESS_SET_DENOISE, &on);
            processor->frameSize = samples;
        }
        spx_int16_t *frame = malloc(samples * sizeof(spx_int16_t));
        copyBytes(env, input, inPosition, samples * 2, (jbyte *) frame, 0);
        speex_preprocess_run(processor->state, frame);
        copyBytes(env, output, outPosition, samples * 2, (jbyte *) frame, 1);
        free(frame);
    }
    setPosition(env, input, inLimit);
    setPosition(env, output, outPosition + samples * 2);
}
