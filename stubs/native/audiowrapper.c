/*
 * Stand-in for libaudiowrapper, the native iLBC codec behind
 * com.torretor.audiowrapper.AudioCodec, which can't be had.
 *
 * It keeps the iLBC frame sizes the Java side relies on: 16-bit little-endian
 * mono PCM at 8 kHz, cut into frames of 20 ms (160 samples, 320 bytes, coded
 * in 38 bytes) or 30 ms (240 samples, 480 bytes, coded in 50 bytes), as chosen
 * by audio_codec_init. AudioCodec asks for 30 ms, so BMInMsgVoice's 850-byte
 * cap holds 17 frames.
 *
 * The coding is not iLBC: each run of 5 samples is averaged and stored as one
 * mu-law byte (48 or 32 bytes), and the rest of the frame is zero. The bits are
 * not inverted as G.711 does, so a zero byte means silence and zero padding
 * decodes to silence. Decoding expands the mu-law bytes and interpolates
 * between them.
 */
#include <jni.h>

#define STEP 5

static int frame_samples = 240; /* PCM samples per frame */
static int frame_bytes = 50;    /* coded bytes per frame */

static unsigned char mulaw_encode(int s)
{
    int sign = 0, exp = 7, mant;

    if (s < 0) {
        sign = 0x80;
        s = -s;
    }
    if (s > 32635) {
        s = 32635;
    }
    s += 0x84;
    while (exp > 0 && !(s & (0x80 << exp))) {
        exp--;
    }
    mant = (s >> (exp + 3)) & 0x0f;
    return (unsigned char) (sign | (exp << 4) | mant);
}

static int mulaw_decode(unsigned char c)
{
    int exp = (c >> 4) & 0x07;
    int t = ((((c & 0x0f) << 3) + 0x84) << exp) - 0x84;
    return (c & 0x80) ? -t : t;
}

/* Sets the frame length: 20 gives 160 samples / 38 bytes, anything else 240 / 50. */
JNIEXPORT jint JNICALL
Java_com_torretor_audiowrapper_AudioCodec_audio_1codec_1init(JNIEnv *env, jobject thiz, jint ms_frame)
{
    if (ms_frame == 20) {
        frame_samples = 160;
        frame_bytes = 38;
    } else {
        frame_samples = 240;
        frame_bytes = 50;
    }
    return 0;
}

/*
 * Codes len bytes of PCM; a last partial frame is padded with silence.
 * Returns the coded length (whole frames), or -1 if out is too small.
 */
JNIEXPORT jint JNICALL
Java_com_torretor_audiowrapper_AudioCodec_audio_1encode(JNIEnv *env, jobject thiz,
        jbyteArray in, jint in_off, jint len, jbyteArray out, jint out_off)
{
    int samples = len / 2;
    int frames = (samples + frame_samples - 1) / frame_samples;
    int coded = frames * frame_bytes;
    int f, k, j;
    jbyte *src, *dst;

    if (len <= 0 || in_off < 0 || out_off < 0
            || in_off + len > (*env)->GetArrayLength(env, in)
            || out_off + coded > (*env)->GetArrayLength(env, out)) {
        return -1;
    }
    src = (*env)->GetByteArrayElements(env, in, NULL);
    dst = (*env)->GetByteArrayElements(env, out, NULL);
    for (f = 0; f < frames; f++) {
        unsigned char *o = (unsigned char *) dst + out_off + f * frame_bytes;
        for (k = 0; k < frame_bytes; k++) {
            o[k] = 0;
        }
        for (k = 0; k < frame_samples / STEP; k++) {
            int sum = 0;
            for (j = 0; j < STEP; j++) {
                int n = f * frame_samples + k * STEP + j;
                if (n < samples) {
                    unsigned char *p = (unsigned char *) src + in_off + 2 * n;
                    sum += (short) (p[0] | (p[1] << 8));
                }
            }
            o[k] = mulaw_encode(sum / STEP);
        }
    }
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return coded;
}

/*
 * Decodes the whole frames in len coded bytes (a trailing partial frame is
 * ignored). Returns the PCM length in bytes, or -1 if out is too small.
 */
JNIEXPORT jint JNICALL
Java_com_torretor_audiowrapper_AudioCodec_audio_1decode(JNIEnv *env, jobject thiz,
        jbyteArray in, jint in_off, jint len, jbyteArray out, jint out_off)
{
    int frames = len / frame_bytes;
    int pcm = frames * frame_samples * 2;
    int points = frame_samples / STEP;
    int f, n;
    jbyte *src, *dst;

    if (len <= 0 || in_off < 0 || out_off < 0
            || in_off + len > (*env)->GetArrayLength(env, in)
            || out_off + pcm > (*env)->GetArrayLength(env, out)) {
        return -1;
    }
    src = (*env)->GetByteArrayElements(env, in, NULL);
    dst = (*env)->GetByteArrayElements(env, out, NULL);
    for (f = 0; f < frames; f++) {
        unsigned char *c = (unsigned char *) src + in_off + f * frame_bytes;
        unsigned char *o = (unsigned char *) dst + out_off + f * frame_samples * 2;
        for (n = 0; n < frame_samples; n++) {
            /* point k stands for the middle of its run, sample k * STEP + STEP / 2 */
            int t = n < STEP / 2 ? 0 : n - STEP / 2;
            int k = t / STEP, j = t % STEP;
            int a = mulaw_decode(c[k]);
            int b = k + 1 < points ? mulaw_decode(c[k + 1]) : a;
            int s = a + (b - a) * j / STEP;
            o[2 * n] = (unsigned char) (s & 0xff);
            o[2 * n + 1] = (unsigned char) ((s >> 8) & 0xff);
        }
    }
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return pcm;
}
