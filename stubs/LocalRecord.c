/*
 * REPLACEMENT for the native library LocalRecord that com.tutk.mp4v2.MP4V2 loads: an MP4 writer
 * over FFmpeg's libavformat. Video is Annex-B H.264 access units, stamped with the milliseconds
 * since Open; audio is the ADTS frames that AACEnc gives, stamped by their samples. The header is
 * written at the first video access unit that holds SPS and PPS (at the first audio frame when
 * there is no video track); frames before it are dropped. Handles count from 1.
 */
#include <jni.h>
#include <string.h>
#include <sys/time.h>
#include <libavformat/avformat.h>

#define MAX_HANDLES 16

struct recorder {
	AVFormatContext *fmt;
	AVStream *video, *audio;
	int header;
	int64_t open_ms, video_ms, audio_ms, audio_samples;
};

static struct recorder *recorders[MAX_HANDLES + 1];

static int64_t now_ms(void)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return (int64_t)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static struct recorder *get(jint handle)
{
	return handle > 0 && handle <= MAX_HANDLES ? recorders[handle] : NULL;
}

JNIEXPORT jint JNICALL Java_com_tutk_mp4v2_MP4V2_nativeOpen(JNIEnv *env, jobject obj, jstring path)
{
	int handle;
	for (handle = 1; handle <= MAX_HANDLES && recorders[handle]; handle++)
		;
	if (handle > MAX_HANDLES)
		return 0;
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	AVFormatContext *fmt = NULL;
	if (avformat_alloc_output_context2(&fmt, NULL, "mp4", file) < 0 || avio_open(&fmt->pb, file, AVIO_FLAG_WRITE) < 0) {
		avformat_free_context(fmt);
		fmt = NULL;
	}
	(*env)->ReleaseStringUTFChars(env, path, file);
	if (!fmt)
		return 0;
	struct recorder *rec = av_mallocz(sizeof(*rec));
	rec->fmt = fmt;
	rec->open_ms = now_ms();
	rec->video_ms = rec->audio_ms = -1;
	recorders[handle] = rec;
	return handle;
}

JNIEXPORT jboolean JNICALL Java_com_tutk_mp4v2_MP4V2_nativeSetVideoTrack(JNIEnv *env, jobject obj, jint handle, jint width, jint height)
{
	struct recorder *rec = get(handle);
	if (!rec || rec->video || rec->header || (rec->video = avformat_new_stream(rec->fmt, NULL)) == NULL)
		return JNI_FALSE;
	rec->video->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
	rec->video->codecpar->codec_id = AV_CODEC_ID_H264;
	rec->video->codecpar->width = width;
	rec->video->codecpar->height = height;
	rec->video->time_base = (AVRational){ 1, 1000 };
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_tutk_mp4v2_MP4V2_nativeSetAudioTrack(JNIEnv *env, jobject obj, jint handle, jint channel, jint rate)
{
	static const int rates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
	int index = -1;
	for (int i = 0; i < 13; i++)
		if (rates[i] == rate)
			index = i;
	struct recorder *rec = get(handle);
	if (!rec || rec->audio || rec->header || index < 0 || channel < 1 || channel > 2
			|| (rec->audio = avformat_new_stream(rec->fmt, NULL)) == NULL)
		return JNI_FALSE;
	AVCodecParameters *par = rec->audio->codecpar;
	par->codec_type = AVMEDIA_TYPE_AUDIO;
	par->codec_id = AV_CODEC_ID_AAC;
	par->sample_rate = rate;
	par->frame_size = 1024;
	av_channel_layout_default(&par->ch_layout, channel);
	/* AudioSpecificConfig: AAC LC, rate index, channel configuration */
	par->extradata = av_mallocz(2 + AV_INPUT_BUFFER_PADDING_SIZE);
	par->extradata[0] = (2 << 3) | (index >> 1);
	par->extradata[1] = ((index & 1) << 7) | (channel << 3);
	par->extradata_size = 2;
	rec->audio->time_base = (AVRational){ 1, rate };
	return JNI_TRUE;
}

/* Returns the start of the next NAL unit after an Annex-B start code at or after p, or end. */
static const uint8_t *next_nal(const uint8_t *p, const uint8_t *end)
{
	for (; p + 3 <= end; p++)
		if (p[0] == 0 && p[1] == 0 && p[2] == 1)
			return p + 3;
	return end;
}

/* Copies the SPS and PPS of an access unit, each behind a start code, into the video extradata. */
static int take_parameter_sets(struct recorder *rec, const uint8_t *data, int length)
{
	const uint8_t *end = data + length, *nal = next_nal(data, end);
	uint8_t sets[1024];
	int size = 0, found = 0;
	while (nal < end) {
		const uint8_t *next = next_nal(nal, end), *stop = next;
		if (next < end)
			for (stop = next - 3; stop > nal && stop[-1] == 0; stop--)
				;
		int type = nal[0] & 0x1F;
		if ((type == 7 || type == 8) && size + 4 + (stop - nal) <= (int)sizeof(sets)) {
			memcpy(sets + size, "\0\0\0\1", 4);
			memcpy(sets + size + 4, nal, stop - nal);
			size += 4 + (stop - nal);
			found |= type == 7 ? 1 : 2;
		}
		nal = next;
	}
	if (found != 3)
		return 0;
	AVCodecParameters *par = rec->video->codecpar;
	par->extradata = av_mallocz(size + AV_INPUT_BUFFER_PADDING_SIZE);
	memcpy(par->extradata, sets, size);
	par->extradata_size = size;
	return 1;
}

static void write_packet(struct recorder *rec, AVStream *st, const uint8_t *data, int size, int64_t pts, AVRational base, int key)
{
	AVPacket *pkt = av_packet_alloc();
	if (av_new_packet(pkt, size) == 0) {
		memcpy(pkt->data, data, size);
		pkt->stream_index = st->index;
		pkt->pts = pkt->dts = av_rescale_q(pts, base, st->time_base);
		pkt->duration = 0;
		if (key)
			pkt->flags |= AV_PKT_FLAG_KEY;
		av_interleaved_write_frame(rec->fmt, pkt);
	}
	av_packet_free(&pkt);
}

JNIEXPORT void JNICALL Java_com_tutk_mp4v2_MP4V2_nativeWriteH264Video(JNIEnv *env, jobject obj, jint handle, jbyteArray data, jint length, jint iFrame)
{
	struct recorder *rec = get(handle);
	if (!rec || !rec->video || length <= 0 || length > (*env)->GetArrayLength(env, data))
		return;
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	if (!rec->header && take_parameter_sets(rec, (uint8_t *)bytes, length))
		rec->header = avformat_write_header(rec->fmt, NULL) >= 0;
	if (rec->header) {
		int64_t ms = now_ms() - rec->open_ms;
		rec->video_ms = ms > rec->video_ms ? ms : rec->video_ms + 1;
		write_packet(rec, rec->video, (uint8_t *)bytes, length, rec->video_ms, (AVRational){ 1, 1000 }, iFrame);
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_tutk_mp4v2_MP4V2_nativeWriteH264Audio(JNIEnv *env, jobject obj, jint handle, jbyteArray data, jint size, jint audioID)
{
	struct recorder *rec = get(handle);
	if (!rec || !rec->audio || size <= 0 || size > (*env)->GetArrayLength(env, data))
		return;
	if (!rec->header && !rec->video)
		rec->header = avformat_write_header(rec->fmt, NULL) >= 0;
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	const uint8_t *p = (uint8_t *)bytes, *end = p + size;
	/* one packet for each ADTS frame, without its header */
	while (rec->header && end - p >= 7 && p[0] == 0xFF && (p[1] & 0xF0) == 0xF0) {
		int header = (p[1] & 1) ? 7 : 9;
		int len = ((p[3] & 3) << 11) | (p[4] << 3) | (p[5] >> 5);
		if (len <= header || len > end - p)
			break;
		write_packet(rec, rec->audio, p + header, len - header, rec->audio_samples,
				(AVRational){ 1, rec->audio->codecpar->sample_rate }, 1);
		rec->audio_ms = rec->audio_samples * 1000 / rec->audio->codecpar->sample_rate;
		rec->audio_samples += 1024;
		p += len;
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT jlong JNICALL Java_com_tutk_mp4v2_MP4V2_nativeGetVideoTimeStamp(JNIEnv *env, jobject obj, jint handle)
{
	struct recorder *rec = get(handle);
	return rec ? rec->video_ms : -1;
}

JNIEXPORT jlong JNICALL Java_com_tutk_mp4v2_MP4V2_nativeGetAudioTimeStamp(JNIEnv *env, jobject obj, jint handle)
{
	struct recorder *rec = get(handle);
	return rec ? rec->audio_ms : -1;
}

JNIEXPORT void JNICALL Java_com_tutk_mp4v2_MP4V2_nativeClose(JNIEnv *env, jobject obj, jint handle)
{
	struct recorder *rec = get(handle);
	if (!rec)
		return;
	if (rec->header)
		av_write_trailer(rec->fmt);
	avio_closep(&rec->fmt->pb);
	avformat_free_context(rec->fmt);
	av_free(rec);
	recorders[handle] = NULL;
}
