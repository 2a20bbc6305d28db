/* The app's native Opus library (libarchvocoder): the natives of cn.pelredex.nrl.FmoOpus over libopus.
 * Handles are pointers to a codec and its channel count; 0 is no codec. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

typedef struct { void *codec; int channels; } Codec;

static jlong wrap(void *codec, int channels) {
  Codec *c;
  if (!codec || !(c = malloc(sizeof *c))) return 0;
  c->codec = codec;
  c->channels = channels;
  return (jlong) (intptr_t) c;
}

#define CODEC(h) ((Codec *) (intptr_t) (h))

JNIEXPORT jlong JNICALL Java_cn_pelredex_nrl_FmoOpus_nativeCreateEncoder(JNIEnv *env, jclass cls, jint rate, jint channels) {
  int err;
  OpusEncoder *e = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &err);
  return err == OPUS_OK ? wrap(e, channels) : 0;
}

JNIEXPORT jlong JNICALL Java_cn_pelredex_nrl_FmoOpus_nativeCreateDecoder(JNIEnv *env, jclass cls, jint rate, jint channels) {
  int err;
  OpusDecoder *d = opus_decoder_create(rate, channels, &err);
  return err == OPUS_OK ? wrap(d, channels) : 0;
}

JNIEXPORT void JNICALL Java_cn_pelredex_nrl_FmoOpus_nativeDestroyEncoder(JNIEnv *env, jclass cls, jlong h) {
  opus_encoder_destroy(CODEC(h)->codec);
  free(CODEC(h));
}

JNIEXPORT void JNICALL Java_cn_pelredex_nrl_FmoOpus_nativeDestroyDecoder(JNIEnv *env, jclass cls, jlong h) {
  opus_decoder_destroy(CODEC(h)->codec);
  free(CODEC(h));
}

JNIEXPORT jbyteArray JNICALL Java_cn_pelredex_nrl_FmoOpus_nativeEncode(JNIEnv *env, jclass cls, jlong h, jshortArray pcm, jint samples) {
  unsigned char out[4000];
  if ((*env)->GetArrayLength(env, pcm) < samples * CODEC(h)->channels) return NULL;
  jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
  int n = opus_encode(CODEC(h)->codec, in, samples, out, sizeof out);
  (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
  if (n < 0) return NULL;
  jbyteArray result = (*env)->NewByteArray(env, n);
  if (result) (*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *) out);
  return result;
}

/* Decodes one packet, or conceals a lost one when opus is NULL. samples is the expected frame;
 * a plain decode has room for the longest packet (120 ms at 48 kHz) and returns what it holds. */
static jshortArray decode(JNIEnv *env, jlong h, jbyteArray opus, jint samples, int fec) {
  Codec *c = CODEC(h);
  if (opus && !fec && samples < 5760) samples = 5760;
  jbyte *data = NULL;
  jsize len = 0;
  opus_int16 *pcm = malloc(sizeof *pcm * samples * c->channels);
  if (!pcm) return NULL;
  if (opus) {
    len = (*env)->GetArrayLength(env, opus);
    data = (*env)->GetByteArrayElements(env, opus, NULL);
  }
  int n = opus_decode(c->codec, (const unsigned char *) data, len, pcm, samples, fec);
  if (data) (*env)->ReleaseByteArrayElements(env, opus, data, JNI_ABORT);
  jshortArray result = NULL;
  if (n > 0 && (result = (*env)->NewShortArray(env, n * c->channels)))
    (*env)->SetShortArrayRegion(env, result, 0, n * c->channels, pcm);
  free(pcm);
  return result;
}

JNIEXPORT jshortArray JNICALL Java_cn_pelredex_nrl_FmoOpus_nativeDecode(JNIEnv *env, jclass cls, jlong h, jbyteArray opus, jint samples) {
  return decode(env, h, opus, samples, 0);
}

JNIEXPORT jshortArray JNICALL Java_cn_pelredex_nrl_FmoOpus_nativeDecodeFec(JNIEnv *env, jclass cls, jlong h, jbyteArray opus, jint samples) {
  return decode(env, h, opus, samples, 1);
}

JNIEXPORT jshortArray JNICALL Java_cn_pelredex_nrl_FmoOpus_nativeDecodePlc(JNIEnv *env, jclass cls, jlong h, jint samples) {
  return decode(env, h, NULL, samples, 0);
}

JNIEXPORT void JNICALL Java_cn_pelredex_nrl_FmoOpus_nativeSetBitrate(JNIEnv *env, jclass cls, jlong h, jint bps) {
  opus_encoder_ctl((OpusEncoder *) CODEC(h)->codec, OPUS_SET_BITRATE(bps));
}
