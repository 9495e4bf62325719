/*
 * Stand-in for the codec library libffmpeg.so, which can't be had here: the app's own, loaded with
 * System.loadLibrary("ffmpeg"), and the custom codec that Settings installs in its place. It
 * implements the native methods of com.module.videoplayer.ffmpeg over Debian's FFmpeg libraries
 * and does their work for real: ContentInfo probes a file or a descriptor, Thumbnail decodes a
 * frame into the caller's pixels, FFMpegPlayer demuxes and decodes up to the position its clock
 * gives, and InnerSubtitle reads the subtitle packets and hands each line to Java. Sound output
 * belongs to a device and is not done here. GL isn't available here either: FFMpegPlayer's
 * drawing calls (initSurface, resizeSurface, drawFrame) are a renderer's plain stand-in that
 * draws nothing. Built by build.sh.
 */
#include <jni.h>
#include <errno.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/display.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

#define IO_BUFFER_SIZE 32768

/* ---- input: a path, or a part of a descriptor read through a custom AVIOContext ---- */

typedef struct {
    int fd;
    int64_t offset;
    int64_t length;
    int64_t pos;
} FdSource;

typedef struct {
    AVFormatContext *fmt;
    AVIOContext *avio;
    FdSource *src;
} Input;

static int fd_read(void *opaque, uint8_t *buf, int size) {
    FdSource *src = opaque;
    int64_t left = src->length - src->pos;
    if (left <= 0) return AVERROR_EOF;
    if (size > left) size = (int) left;
    ssize_t n = pread(src->fd, buf, size, src->offset + src->pos);
    if (n <= 0) return n == 0 ? AVERROR_EOF : AVERROR(errno);
    src->pos += n;
    return (int) n;
}

static int64_t fd_seek(void *opaque, int64_t offset, int whence) {
    FdSource *src = opaque;
    struct stat st;
    int64_t size = src->length;
    if (fstat(src->fd, &st) == 0 && st.st_size - src->offset < size) size = st.st_size - src->offset;
    whence &= ~AVSEEK_FORCE;
    if (whence == AVSEEK_SIZE) return size;
    if (whence == SEEK_SET) src->pos = offset;
    else if (whence == SEEK_CUR) src->pos += offset;
    else if (whence == SEEK_END) src->pos = size + offset;
    else return -1;
    return src->pos;
}

static int descriptor_of(JNIEnv *env, jobject fileDescriptor) {
    jclass cls = (*env)->GetObjectClass(env, fileDescriptor);
    jfieldID field = (*env)->GetFieldID(env, cls, "descriptor", "I");
    if (field == NULL) {
        (*env)->ExceptionClear(env);
        field = (*env)->GetFieldID(env, cls, "fd", "I");
    }
    if (field == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return (*env)->GetIntField(env, fileDescriptor, field);
}

static void close_input(Input *in) {
    if (in->fmt) avformat_close_input(&in->fmt);
    if (in->avio) {
        av_freep(&in->avio->buffer);
        avio_context_free(&in->avio);
    }
    if (in->src) {
        close(in->src->fd);
        free(in->src);
        in->src = NULL;
    }
}

/* Opens a path, or with a NULL path the descriptor's part from offset for length bytes. */
static int open_input(Input *in, const char *path, int fd, int64_t offset, int64_t length) {
    memset(in, 0, sizeof(*in));
    if (path == NULL) {
        if (fd < 0) return -1;
        in->src = calloc(1, sizeof(FdSource));
        in->src->fd = dup(fd);
        in->src->offset = offset;
        in->src->length = length;
        uint8_t *buffer = av_malloc(IO_BUFFER_SIZE);
        in->avio = avio_alloc_context(buffer, IO_BUFFER_SIZE, 0, in->src, fd_read, NULL, fd_seek);
        in->fmt = avformat_alloc_context();
        in->fmt->pb = in->avio;
    }
    if (avformat_open_input(&in->fmt, path, NULL, NULL) < 0 || avformat_find_stream_info(in->fmt, NULL) < 0) {
        close_input(in);
        return -1;
    }
    return 0;
}

static int open_input_java(JNIEnv *env, Input *in, jstring path, jobject fd, jlong offset, jlong length) {
    if (path != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
        int result = open_input(in, chars, -1, 0, 0);
        (*env)->ReleaseStringUTFChars(env, path, chars);
        return result;
    }
    return open_input(in, NULL, fd != NULL ? descriptor_of(env, fd) : -1, offset, length);
}

static AVCodecContext *open_decoder(AVStream *stream) {
    const AVCodec *codec = avcodec_find_decoder(stream->codecpar->codec_id);
    if (codec == NULL) return NULL;
    AVCodecContext *dec = avcodec_alloc_context3(codec);
    avcodec_parameters_to_context(dec, stream->codecpar);
    dec->pkt_timebase = stream->time_base;
    if (avcodec_open2(dec, codec, NULL) < 0) {
        avcodec_free_context(&dec);
        return NULL;
    }
    return dec;
}

static int64_t to_ms(AVFormatContext *fmt, AVStream *stream, int64_t ts) {
    int64_t start = fmt->start_time != AV_NOPTS_VALUE ? av_rescale(fmt->start_time, 1000, AV_TIME_BASE) : 0;
    return av_rescale_q(ts, stream->time_base, (AVRational) {1, 1000}) - start;
}

static const char *rotation_of(AVStream *stream) {
    const uint8_t *matrix = av_stream_get_side_data(stream, AV_PKT_DATA_DISPLAYMATRIX, NULL);
    if (matrix == NULL) return "0";
    int degrees = ((int) lrint(-av_display_rotation_get((const int32_t *) matrix)) % 360 + 360) % 360;
    return degrees == 90 ? "90" : degrees == 180 ? "180" : degrees == 270 ? "270" : "0";
}

/* ---- Java fields ---- */

static void set_int(JNIEnv *env, jobject obj, const char *name, int value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

static void set_float(JNIEnv *env, jobject obj, const char *name, float value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, cls, name, "F"), value);
}

static void set_string(JNIEnv *env, jobject obj, const char *name, const char *value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jstring string = value != NULL ? (*env)->NewStringUTF(env, value) : NULL;
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"), string);
}

static void set_ints(JNIEnv *env, jobject obj, const char *name, const int *values, int count) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jintArray array = NULL;
    if (count > 0) {
        array = (*env)->NewIntArray(env, count);
        (*env)->SetIntArrayRegion(env, array, 0, count, values);
    }
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "[I"), array);
}

static void set_strings(JNIEnv *env, jobject obj, const char *name, const char **values, int count) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jobjectArray array = NULL;
    if (count > 0) {
        array = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
        for (int i = 0; i < count; i++) {
            (*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, values[i]));
        }
    }
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "[Ljava/lang/String;"), array);
}

/* ---- ContentInfo ---- */

static int pending_fd = -1;
static int64_t pending_offset = 0;
static int64_t pending_length = 0;

JNIEXPORT void JNICALL Java_com_module_videoplayer_ffmpeg_ContentInfo_native_1set_1file_1descriptor(
        JNIEnv *env, jclass cls, jobject fd, jlong offset, jlong length) {
    if (pending_fd >= 0) close(pending_fd);
    int descriptor = descriptor_of(env, fd);
    pending_fd = descriptor >= 0 ? dup(descriptor) : -1;
    pending_offset = offset;
    pending_length = length;
}

/* The language of each stream of a kind, or NULL when none of them has one. */
static int languages_of(AVFormatContext *fmt, enum AVMediaType type, const char **languages) {
    int count = 0, tagged = 0;
    for (unsigned i = 0; i < fmt->nb_streams; i++) {
        if (fmt->streams[i]->codecpar->codec_type != type) continue;
        AVDictionaryEntry *language = av_dict_get(fmt->streams[i]->metadata, "language", NULL, 0);
        languages[count++] = language != NULL ? language->value : "und";
        if (language != NULL) tagged = 1;
    }
    return tagged ? count : 0;
}

JNIEXPORT jobject JNICALL Java_com_module_videoplayer_ffmpeg_ContentInfo_native_1get_1content_1info(
        JNIEnv *env, jclass cls, jstring path) {
    Input in;
    int opened;
    if (path != NULL) {
        opened = open_input_java(env, &in, path, NULL, 0, 0);
    } else {
        opened = open_input(&in, NULL, pending_fd, pending_offset, pending_length);
    }
    if (opened < 0) return NULL;

    AVFormatContext *fmt = in.fmt;
    jobject info = (*env)->AllocObject(env, cls);
    set_int(env, info, "duration", fmt->duration != AV_NOPTS_VALUE ? (int) (fmt->duration / 1000) : 0);

    int video = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    if (video >= 0) {
        AVStream *stream = fmt->streams[video];
        AVCodecParameters *par = stream->codecpar;
        const AVCodecDescriptor *descriptor = avcodec_descriptor_get(par->codec_id);
        set_string(env, info, "videoCodec", avcodec_get_name(par->codec_id));
        set_string(env, info, "videoCodecLong", descriptor != NULL && descriptor->long_name ? descriptor->long_name : avcodec_get_name(par->codec_id));
        set_int(env, info, "frameWidth", par->width);
        set_int(env, info, "frameHeight", par->height);
        set_float(env, info, "frameRate", stream->avg_frame_rate.den ? (float) av_q2d(stream->avg_frame_rate) : 0.0f);
        set_int(env, info, "videoBitrate", (int) (par->bit_rate > 0 ? par->bit_rate : fmt->bit_rate));
        set_string(env, info, "rotate", rotation_of(stream));
    }

    int count = fmt->nb_streams;
    int *indexes = calloc(count, sizeof(int)), *rates = calloc(count, sizeof(int));
    int *channels = calloc(count, sizeof(int)), *bitrates = calloc(count, sizeof(int));
    const char **names = calloc(count, sizeof(char *)), **longNames = calloc(count, sizeof(char *));
    const char **languages = calloc(count, sizeof(char *));

    int audio = 0;
    for (int i = 0; i < count; i++) {
        AVCodecParameters *par = fmt->streams[i]->codecpar;
        if (par->codec_type != AVMEDIA_TYPE_AUDIO) continue;
        const AVCodecDescriptor *descriptor = avcodec_descriptor_get(par->codec_id);
        indexes[audio] = i;
        names[audio] = avcodec_get_name(par->codec_id);
        longNames[audio] = descriptor != NULL && descriptor->long_name ? descriptor->long_name : names[audio];
        rates[audio] = par->sample_rate;
        channels[audio] = par->ch_layout.nb_channels;
        bitrates[audio] = (int) par->bit_rate;
        audio++;
    }
    set_ints(env, info, "audioIndex", indexes, audio);
    set_strings(env, info, "audioCodec", names, audio);
    set_strings(env, info, "audioCodecLong", longNames, audio);
    set_ints(env, info, "audioSamplerate", rates, audio);
    set_ints(env, info, "audioChannels", channels, audio);
    set_ints(env, info, "audioBitrate", bitrates, audio);
    set_strings(env, info, "audioLang", languages, languages_of(fmt, AVMEDIA_TYPE_AUDIO, languages));

    int subtitles = 0;
    for (int i = 0; i < count; i++) {
        AVCodecParameters *par = fmt->streams[i]->codecpar;
        if (par->codec_type != AVMEDIA_TYPE_SUBTITLE) continue;
        indexes[subtitles] = i;
        /* The app's list of subtitle codecs names SubRip "srt". */
        names[subtitles] = par->codec_id == AV_CODEC_ID_SUBRIP ? "srt" : avcodec_get_name(par->codec_id);
        subtitles++;
    }
    set_ints(env, info, "subtitleIndex", indexes, subtitles);
    set_strings(env, info, "subtitleName", names, subtitles);
    set_strings(env, info, "subtitleLang", languages, languages_of(fmt, AVMEDIA_TYPE_SUBTITLE, languages));

    free(indexes); free(rates); free(channels); free(bitrates);
    free(names); free(longNames); free(languages);
    close_input(&in);
    return info;
}

/* ---- decoding the video stream ---- */

typedef struct {
    Input in;
    int video;
    int audio;
    AVCodecContext *videoDecoder;
    AVCodecContext *audioDecoder;
    AVPacket *packet;
    AVFrame *frame;
    AVFrame *audioFrame;
    int flushed;
    int haveFrame;
    int64_t framePosition;
} Decoder;

static Decoder *decoder_open(JNIEnv *env, jstring path, jobject fd, jlong offset, jlong length) {
    Decoder *d = calloc(1, sizeof(Decoder));
    if (open_input_java(env, &d->in, path, fd, offset, length) < 0) {
        free(d);
        return NULL;
    }
    d->video = d->audio = -1;
    d->packet = av_packet_alloc();
    d->frame = av_frame_alloc();
    d->audioFrame = av_frame_alloc();
    return d;
}

static int decoder_open_video(Decoder *d) {
    d->video = av_find_best_stream(d->in.fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    if (d->video < 0) return -1;
    d->videoDecoder = open_decoder(d->in.fmt->streams[d->video]);
    return d->videoDecoder != NULL ? 0 : -1;
}

static void decoder_open_audio(Decoder *d, int index) {
    if (d->audioDecoder) avcodec_free_context(&d->audioDecoder);
    AVFormatContext *fmt = d->in.fmt;
    if (index < 0 || index >= (int) fmt->nb_streams || fmt->streams[index]->codecpar->codec_type != AVMEDIA_TYPE_AUDIO) {
        index = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
    }
    d->audio = index;
    if (index >= 0) d->audioDecoder = open_decoder(fmt->streams[index]);
}

static void decoder_close(Decoder *d) {
    avcodec_free_context(&d->videoDecoder);
    avcodec_free_context(&d->audioDecoder);
    av_packet_free(&d->packet);
    av_frame_free(&d->frame);
    av_frame_free(&d->audioFrame);
    close_input(&d->in);
    free(d);
}

/* Decodes the next video frame: 1, or 0 at the end of the stream. Audio is decoded on the way. */
static int decoder_next_frame(Decoder *d) {
    AVFormatContext *fmt = d->in.fmt;
    for (;;) {
        int result = avcodec_receive_frame(d->videoDecoder, d->frame);
        if (result == 0) {
            int64_t pts = d->frame->best_effort_timestamp;
            d->framePosition = pts != AV_NOPTS_VALUE ? to_ms(fmt, fmt->streams[d->video], pts) : d->framePosition;
            d->haveFrame = 1;
            return 1;
        }
        if (result != AVERROR(EAGAIN)) return 0;
        if (d->flushed) return 0;
        if (av_read_frame(fmt, d->packet) < 0) {
            avcodec_send_packet(d->videoDecoder, NULL);
            d->flushed = 1;
            continue;
        }
        if (d->packet->stream_index == d->video) {
            avcodec_send_packet(d->videoDecoder, d->packet);
        } else if (d->packet->stream_index == d->audio && d->audioDecoder != NULL) {
            if (avcodec_send_packet(d->audioDecoder, d->packet) == 0) {
                while (avcodec_receive_frame(d->audioDecoder, d->audioFrame) == 0) {
                    av_frame_unref(d->audioFrame);
                }
            }
        }
        av_packet_unref(d->packet);
    }
}

static void decoder_seek(Decoder *d, int64_t position) {
    AVFormatContext *fmt = d->in.fmt;
    int64_t start = fmt->start_time != AV_NOPTS_VALUE ? fmt->start_time : 0;
    av_seek_frame(fmt, -1, position * 1000 + start, AVSEEK_FLAG_BACKWARD);
    avcodec_flush_buffers(d->videoDecoder);
    if (d->audioDecoder) avcodec_flush_buffers(d->audioDecoder);
    d->flushed = 0;
    d->haveFrame = 0;
}

/* ---- Thumbnail ---- */

JNIEXPORT jlong JNICALL Java_com_module_videoplayer_ffmpeg_Thumbnail_native_1open(JNIEnv *env, jobject thiz, jstring path) {
    Decoder *d = decoder_open(env, path, NULL, 0, 0);
    if (d == NULL) return 0;
    if (decoder_open_video(d) < 0) {
        decoder_close(d);
        return 0;
    }
    set_int(env, thiz, "width", d->videoDecoder->width);
    set_int(env, thiz, "height", d->videoDecoder->height);
    return (jlong) (intptr_t) d;
}

JNIEXPORT jint JNICALL Java_com_module_videoplayer_ffmpeg_Thumbnail_native_1get_1frame(
        JNIEnv *env, jobject thiz, jlong handle, jintArray pixels, jint width, jint height) {
    Decoder *d = (Decoder *) (intptr_t) handle;
    if (d == NULL || width <= 0 || height <= 0 || decoder_next_frame(d) <= 0) return -1;
    struct SwsContext *sws = sws_getContext(d->frame->width, d->frame->height, d->frame->format,
            width, height, AV_PIX_FMT_BGRA, SWS_BILINEAR, NULL, NULL, NULL);
    if (sws == NULL) return -1;
    jint *out = (*env)->GetIntArrayElements(env, pixels, NULL);
    uint8_t *planes[4] = {(uint8_t *) out};
    int strides[4] = {width * 4};
    sws_scale(sws, (const uint8_t *const *) d->frame->data, d->frame->linesize, 0, d->frame->height, planes, strides);
    (*env)->ReleaseIntArrayElements(env, pixels, out, 0);
    sws_freeContext(sws);
    return 0;
}

JNIEXPORT void JNICALL Java_com_module_videoplayer_ffmpeg_Thumbnail_native_1close(JNIEnv *env, jobject thiz, jlong handle) {
    decoder_close((Decoder *) (intptr_t) handle);
}

/* ---- FFMpegPlayer ---- */

JNIEXPORT jlong JNICALL Java_com_module_videoplayer_ffmpeg_FFMpegPlayer_native_1open(JNIEnv *env, jobject thiz, jstring path) {
    return (jlong) (intptr_t) decoder_open(env, path, NULL, 0, 0);
}

JNIEXPORT jlong JNICALL Java_com_module_videoplayer_ffmpeg_FFMpegPlayer_native_1open_1fd(
        JNIEnv *env, jobject thiz, jobject fd, jlong offset, jlong length) {
    return (jlong) (intptr_t) decoder_open(env, NULL, fd, offset, length);
}

JNIEXPORT jint JNICALL Java_com_module_videoplayer_ffmpeg_FFMpegPlayer_native_1prepare(
        JNIEnv *env, jobject thiz, jlong handle, jint audioIndex) {
    Decoder *d = (Decoder *) (intptr_t) handle;
    if (decoder_open_video(d) < 0) return -1;
    decoder_open_audio(d, audioIndex);
    AVFormatContext *fmt = d->in.fmt;
    set_int(env, thiz, "duration", fmt->duration != AV_NOPTS_VALUE ? (int) (fmt->duration / 1000) : 0);
    set_int(env, thiz, "videoWidth", d->videoDecoder->width);
    set_int(env, thiz, "videoHeight", d->videoDecoder->height);
    set_string(env, thiz, "rotate", rotation_of(fmt->streams[d->video]));
    set_int(env, thiz, "audioStreamIndex", d->audio);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_module_videoplayer_ffmpeg_FFMpegPlayer_native_1decode(
        JNIEnv *env, jobject thiz, jlong handle, jint position) {
    Decoder *d = (Decoder *) (intptr_t) handle;
    int decoded = 0;
    while (!d->haveFrame || d->framePosition < position) {
        if (decoder_next_frame(d) <= 0) return decoded ? 1 : -1;
        decoded = 1;
    }
    return decoded;
}

JNIEXPORT jint JNICALL Java_com_module_videoplayer_ffmpeg_FFMpegPlayer_native_1seek(
        JNIEnv *env, jobject thiz, jlong handle, jint position, jboolean accurate) {
    Decoder *d = (Decoder *) (intptr_t) handle;
    decoder_seek(d, position);
    if (accurate) {
        while (decoder_next_frame(d) > 0 && d->framePosition < position) {
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_module_videoplayer_ffmpeg_FFMpegPlayer_native_1change_1audio(
        JNIEnv *env, jobject thiz, jlong handle, jint audioIndex) {
    Decoder *d = (Decoder *) (intptr_t) handle;
    decoder_open_audio(d, audioIndex);
    set_int(env, thiz, "audioStreamIndex", d->audio);
    return d->audio;
}

JNIEXPORT void JNICALL Java_com_module_videoplayer_ffmpeg_FFMpegPlayer_native_1close(JNIEnv *env, jobject thiz, jlong handle) {
    decoder_close((Decoder *) (intptr_t) handle);
}

/* The renderer's GL calls, made on the GL thread through YuvRenderer: a plain stand-in, as there
 * is no GL here to draw the decoded frame with. */
JNIEXPORT void JNICALL Java_com_module_videoplayer_ffmpeg_FFMpegPlayer_initSurface(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_com_module_videoplayer_ffmpeg_FFMpegPlayer_resizeSurface(
        JNIEnv *env, jobject thiz, jint width, jint height) {
}

JNIEXPORT void JNICALL Java_com_module_videoplayer_ffmpeg_FFMpegPlayer_drawFrame(JNIEnv *env, jobject thiz) {
}

/* ---- InnerSubtitle ---- */

typedef struct {
    Input in;
    AVCodecContext **decoders;
    AVPacket *packet;
} SubtitleReader;

static jlong subtitle_open(JNIEnv *env, jstring path, jobject fd, jlong offset, jlong length) {
    SubtitleReader *r = calloc(1, sizeof(SubtitleReader));
    if (open_input_java(env, &r->in, path, fd, offset, length) < 0) {
        free(r);
        return 0;
    }
    AVFormatContext *fmt = r->in.fmt;
    r->decoders = calloc(fmt->nb_streams, sizeof(AVCodecContext *));
    for (unsigned i = 0; i < fmt->nb_streams; i++) {
        if (fmt->streams[i]->codecpar->codec_type == AVMEDIA_TYPE_SUBTITLE) {
            r->decoders[i] = open_decoder(fmt->streams[i]);
        }
    }
    r->packet = av_packet_alloc();
    return (jlong) (intptr_t) r;
}

JNIEXPORT jlong JNICALL Java_com_module_videoplayer_ffmpeg_InnerSubtitle_native_1open(JNIEnv *env, jobject thiz, jstring path) {
    return subtitle_open(env, path, NULL, 0, 0);
}

JNIEXPORT jlong JNICALL Java_com_module_videoplayer_ffmpeg_InnerSubtitle_native_1open_1fd(
        JNIEnv *env, jobject thiz, jobject fd, jlong offset, jlong length) {
    return subtitle_open(env, NULL, fd, offset, length);
}

/* The text of an ASS dialogue event (after its eight leading fields), with \N as a line break
 * and the {...} override blocks left out. */
static char *text_of(const char *ass) {
    const char *text = ass;
    for (int commas = 0; commas < 8 && text != NULL; commas++) {
        text = strchr(text, ',');
        if (text != NULL) text++;
    }
    if (text == NULL) text = ass;
    char *out = malloc(strlen(text) * 4 + 1), *o = out;
    int skip = 0;
    for (const char *c = text; *c; c++) {
        if (*c == '{') skip = 1;
        else if (*c == '}') skip = 0;
        else if (skip) continue;
        else if (c[0] == '\\' && (c[1] == 'N' || c[1] == 'n')) {
            memcpy(o, "<br>", 4);
            o += 4;
            c++;
        } else if (*c != '\r' && *c != '\n') *o++ = *c;
    }
    *o = 0;
    return out;
}

JNIEXPORT jint JNICALL Java_com_module_videoplayer_ffmpeg_InnerSubtitle_native_1read(JNIEnv *env, jobject thiz, jlong handle) {
    SubtitleReader *r = (SubtitleReader *) (intptr_t) handle;
    AVFormatContext *fmt = r->in.fmt;
    jmethodID addItem = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "addItem", "(IIILjava/lang/String;)V");
    for (;;) {
        if (av_read_frame(fmt, r->packet) < 0) return 0;
        int index = r->packet->stream_index;
        AVCodecContext *dec = r->decoders[index];
        if (dec == NULL) {
            av_packet_unref(r->packet);
            continue;
        }
        AVStream *stream = fmt->streams[index];
        int64_t start = to_ms(fmt, stream, r->packet->pts);
        int64_t end = r->packet->duration > 0
                ? start + av_rescale_q(r->packet->duration, stream->time_base, (AVRational) {1, 1000}) : -1;
        AVSubtitle sub;
        int got = 0;
        if (avcodec_decode_subtitle2(dec, &sub, &got, r->packet) >= 0 && got) {
            if (end < 0) end = start + sub.end_display_time;
            start += sub.start_display_time;
            for (unsigned i = 0; i < sub.num_rects; i++) {
                const char *source = sub.rects[i]->ass ? sub.rects[i]->ass : sub.rects[i]->text;
                if (source == NULL) continue;
                char *text = sub.rects[i]->ass ? text_of(source) : strdup(source);
                jstring string = (*env)->NewStringUTF(env, text);
                (*env)->CallVoidMethod(env, thiz, addItem, index, (jint) start, (jint) end, string);
                (*env)->DeleteLocalRef(env, string);
                free(text);
            }
            avsubtitle_free(&sub);
        }
        av_packet_unref(r->packet);
        return 1;
    }
}

JNIEXPORT void JNICALL Java_com_module_videoplayer_ffmpeg_InnerSubtitle_native_1close(JNIEnv *env, jobject thiz, jlong handle) {
    SubtitleReader *r = (SubtitleReader *) (intptr_t) handle;
    for (unsigned i = 0; i < r->in.fmt->nb_streams; i++) {
        if (r->decoders[i]) avcodec_free_context(&r->decoders[i]);
    }
    free(r->decoders);
    av_packet_free(&r->packet);
    close_input(&r->in);
    free(r);
}
