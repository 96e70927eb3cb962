/*
 * REPLACEMENT for the native library fdk_aac that com.tutk.fdk.AACEnc loads: an AAC-LC encoder
 * over FFmpeg's libavcodec. 16-bit little-endian PCM in, ADTS AAC frames out; samples short of a
 * whole frame are kept for the next call. Bad arguments give the handle -1.
 */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>

#define MAX_HANDLES 16
#define ADTS_HEADER 7

struct encoder {
	AVCodecContext *ctx;
	AVFrame *frame;
	AVPacket *pkt;
	int16_t *pending; /* interleaved samples not yet encoded */
	int pending_count; /* values in pending, all channels */
	int rate_index;
};

static struct encoder *encoders[MAX_HANDLES];

static const int adts_rates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

static void release(struct encoder *enc)
{
	avcodec_free_context(&enc->ctx);
	av_frame_free(&enc->frame);
	av_packet_free(&enc->pkt);
	av_free(enc->pending);
	av_free(enc);
}

JNIEXPORT jint JNICALL Java_com_tutk_fdk_AACEnc_nativeInitial(JNIEnv *env, jobject obj, jint channel, jint rate)
{
	int handle, rate_index = -1;
	for (int i = 0; i < (int)(sizeof(adts_rates) / sizeof(adts_rates[0])); i++)
		if (adts_rates[i] == rate)
			rate_index = i;
	if ((channel != 1 && channel != 2) || rate_index < 0)
		return -1;
	for (handle = 0; handle < MAX_HANDLES && encoders[handle]; handle++)
		;
	const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
	av_log_set_level(AV_LOG_ERROR);
	if (handle == MAX_HANDLES || !codec)
		return -1;

	struct encoder *enc = av_mallocz(sizeof(*enc));
	enc->rate_index = rate_index;
	enc->ctx = avcodec_alloc_context3(codec);
	enc->ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
	enc->ctx->sample_rate = rate;
	enc->ctx->bit_rate = 32000 * channel;
	enc->ctx->profile = FF_PROFILE_AAC_LOW;
	av_channel_layout_default(&enc->ctx->ch_layout, channel);
	enc->frame = av_frame_alloc();
	enc->pkt = av_packet_alloc();
	if (avcodec_open2(enc->ctx, codec, NULL) < 0) {
		release(enc);
		return -1;
	}
	enc->frame->nb_samples = enc->ctx->frame_size;
	enc->frame->format = enc->ctx->sample_fmt;
	enc->frame->sample_rate = rate;
	av_channel_layout_copy(&enc->frame->ch_layout, &enc->ctx->ch_layout);
	if (av_frame_get_buffer(enc->frame, 0) < 0) {
		release(enc);
		return -1;
	}
	encoders[handle] = enc;
	return handle;
}

JNIEXPORT void JNICALL Java_com_tutk_fdk_AACEnc_nativeDeInitial(JNIEnv *env, jobject obj, jint handle)
{
	if (handle >= 0 && handle < MAX_HANDLES && encoders[handle]) {
		release(encoders[handle]);
		encoders[handle] = NULL;
	}
}

/* Writes each packet the encoder has ready behind an ADTS header; returns the bytes written. */
static int drain(struct encoder *enc, uint8_t *out)
{
	int written = 0, channels = enc->ctx->ch_layout.nb_channels;
	while (avcodec_receive_packet(enc->ctx, enc->pkt) == 0) {
		int len = enc->pkt->size + ADTS_HEADER;
		uint8_t *h = out + written;
		h[0] = 0xFF;
		h[1] = 0xF1; /* MPEG-4, no CRC */
		h[2] = (1 << 6) | (enc->rate_index << 2) | (channels >> 2); /* AAC LC */
		h[3] = ((channels & 3) << 6) | (len >> 11);
		h[4] = (len >> 3) & 0xFF;
		h[5] = ((len & 7) << 5) | 0x1F;
		h[6] = 0xFC;
		memcpy(h + ADTS_HEADER, enc->pkt->data, enc->pkt->size);
		written += len;
		av_packet_unref(enc->pkt);
	}
	return written;
}

JNIEXPORT jint JNICALL Java_com_tutk_fdk_AACEnc_nativeEncode(JNIEnv *env, jobject obj, jint handle,
		jbyteArray input, jint size, jbyteArray output)
{
	if (handle < 0 || handle >= MAX_HANDLES || !encoders[handle] || size < 0 || size > (*env)->GetArrayLength(env, input))
		return -1;
	struct encoder *enc = encoders[handle];
	int channels = enc->ctx->ch_layout.nb_channels, frame_values = enc->ctx->frame_size * channels;
	/* room for the largest AAC frame: 6144 bits a channel */
	int room = (*env)->GetArrayLength(env, output), frame_max = ADTS_HEADER + 768 * channels;
	int written = 0, done = 0, samples = size / 2;
	jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);

	enc->pending = av_realloc(enc->pending, sizeof(int16_t) * (enc->pending_count + samples));
	for (int i = 0; i < samples; i++)
		enc->pending[enc->pending_count + i] = (int16_t)((uint8_t)in[2 * i] | (in[2 * i + 1] << 8));
	enc->pending_count += samples;
	while (enc->pending_count - done >= frame_values && written + frame_max <= room) {
		av_frame_make_writable(enc->frame);
		for (int c = 0; c < channels; c++) {
			float *plane = (float *)enc->frame->data[c];
			for (int i = 0; i < enc->ctx->frame_size; i++)
				plane[i] = enc->pending[done + i * channels + c] / 32768.0f;
		}
		done += frame_values;
		if (avcodec_send_frame(enc->ctx, enc->frame) == 0)
			written += drain(enc, (uint8_t *)out + written);
	}
	enc->pending_count -= done;
	memmove(enc->pending, enc->pending + done, sizeof(int16_t) * enc->pending_count);
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, output, out, 0);
	return written;
}
