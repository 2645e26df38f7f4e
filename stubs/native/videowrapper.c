/*
 * Stand-in for libvideowrapper, the native video codec behind
 * com.torretor.videowrapper.VideoCodec, which can't be had.
 *
 * Frames are shrunk to a coarse picture of at most 1200 bytes, which
 * VideoManager sends as up to three 500-byte BMOutMsgVideo packets (the later
 * ones carry their offset in the frame). Layout of an encoded frame:
 *   bytes 0-1 width, 2-3 height, 4-5 block size s (big-endian),
 *   then the Y, U and V planes, each as block averages over s x s pixels
 *   (row-major, edge blocks clipped). Every frame stands alone, so the
 *   key-frame flag is ignored.
 * VideoManager passes width = camera frame height and height = frame width,
 * and tells watchers the same swapped size. The landscape NV21 preview
 * (height columns by width rows) is therefore turned 90 degrees
 * counter-clockwise into a portrait width x height picture, the turn that
 * setOrientationHint(270) gives the recorded file.
 * Decoding scales the blocks back up (bilinear) into the Y, U and V planes
 * (I420: U and V are (width/2) x (height/2)).
 */
#include <jni.h>
#include <stdlib.h>

#define MAX_FRAME 1200
#define HEADER 6
#define DECODERS 4 /* VideoManager.DecodeThread keeps 4 frame buffers */

static int decoder_used[DECODERS];
static int target_bitrate;

static int cells(int n, int s)
{
    return (n + s - 1) / s;
}

/* Averages each s x s block of a w x h plane into out; returns the bytes written. */
static int shrink(const unsigned char *plane, int w, int h, int s, unsigned char *out)
{
    int gw = cells(w, s), gh = cells(h, s);
    int i, j, x, y;

    for (j = 0; j < gh; j++) {
        for (i = 0; i < gw; i++) {
            int sum = 0, n = 0;
            for (y = j * s; y < h && y < (j + 1) * s; y++) {
                for (x = i * s; x < w && x < (i + 1) * s; x++) {
                    sum += plane[y * w + x];
                    n++;
                }
            }
            out[j * gw + i] = (unsigned char) (sum / n);
        }
    }
    return gw * gh;
}

/* Scales a grid of block averages back to a w x h plane; returns the bytes read. */
static int grow(const unsigned char *grid, int w, int h, int s, unsigned char *plane)
{
    int gw = cells(w, s), gh = cells(h, s);
    int x, y;

    for (y = 0; y < h; y++) {
        float gy = (y + 0.5f) / s - 0.5f;
        int j0, j1;
        float fy;
        if (gy < 0) {
            gy = 0;
        }
        if (gy > gh - 1) {
            gy = (float) (gh - 1);
        }
        j0 = (int) gy;
        j1 = j0 + 1 < gh ? j0 + 1 : j0;
        fy = gy - j0;
        for (x = 0; x < w; x++) {
            float gx = (x + 0.5f) / s - 0.5f;
            int i0, i1;
            float fx, top, bottom;
            if (gx < 0) {
                gx = 0;
            }
            if (gx > gw - 1) {
                gx = (float) (gw - 1);
            }
            i0 = (int) gx;
            i1 = i0 + 1 < gw ? i0 + 1 : i0;
            fx = gx - i0;
            top = grid[j0 * gw + i0] + (grid[j0 * gw + i1] - grid[j0 * gw + i0]) * fx;
            bottom = grid[j1 * gw + i0] + (grid[j1 * gw + i1] - grid[j1 * gw + i0]) * fx;
            plane[y * w + x] = (unsigned char) (top + (bottom - top) * fy + 0.5f);
        }
    }
    return gw * gh;
}

static int frame_size(int w, int h, int s)
{
    return HEADER + cells(w, s) * cells(h, s) + 2 * cells(w / 2, s) * cells(h / 2, s);
}

/* Encodes an NV21 preview frame; returns the encoded bytes, or null if input is too short. */
JNIEXPORT jbyteArray JNICALL
Java_com_torretor_videowrapper_VideoCodec_video_1codec_1encode(JNIEnv *env, jclass clazz,
        jbyteArray input, jint width, jint height, jint fmt)
{
    int w = width, h = height, cw = width / 2, ch = height / 2;
    int sw = height, sh = width; /* landscape source: sw columns, sh rows */
    int s = 1, len, n, x, y;
    unsigned char *pic, *u, *v, out[MAX_FRAME];
    const unsigned char *src;
    jbyte *in;
    jbyteArray result;

    if (w < 2 || h < 2 || w > 0xffff || h > 0xffff
            || (*env)->GetArrayLength(env, input) < sw * sh * 3 / 2) {
        return NULL;
    }
    while (frame_size(w, h, s) > MAX_FRAME) {
        s++;
    }
    len = frame_size(w, h, s);

    /* Turn the picture 90 degrees counter-clockwise: out (x, y) is source (sw-1-y, x). */
    pic = malloc(w * h + 2 * cw * ch);
    u = pic + w * h;
    v = u + cw * ch;
    in = (*env)->GetByteArrayElements(env, input, NULL);
    src = (const unsigned char *) in;
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            pic[y * w + x] = src[x * sw + (sw - 1 - y)];
        }
    }
    for (y = 0; y < ch; y++) {
        for (x = 0; x < cw; x++) {
            const unsigned char *vu = src + sw * sh + x * sw + 2 * (sw / 2 - 1 - y);
            v[y * cw + x] = vu[0];
            u[y * cw + x] = vu[1];
        }
    }
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);

    out[0] = (unsigned char) (w >> 8);
    out[1] = (unsigned char) w;
    out[2] = (unsigned char) (h >> 8);
    out[3] = (unsigned char) h;
    out[4] = (unsigned char) (s >> 8);
    out[5] = (unsigned char) s;
    n = HEADER;
    n += shrink(pic, w, h, s, out + n);
    n += shrink(u, cw, ch, s, out + n);
    shrink(v, cw, ch, s, out + n);
    free(pic);

    result = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *) out);
    return result;
}

/*
 * Decodes one frame into the Y, U and V planes (VideoManager passes them as
 * output, ydata and udata, and its decoder index as fmt). Returns 0 on success,
 * -1 if the frame is short or the planes don't fit its size.
 */
JNIEXPORT jint JNICALL
Java_com_torretor_videowrapper_VideoCodec_video_1codec_1decode(JNIEnv *env, jclass clazz,
        jbyteArray input, jint len, jbyteArray ouput, jbyteArray ydata, jbyteArray udata, jint fmt)
{
    unsigned char head[HEADER], *buf, *pic;
    int w, h, s, cw, ch, n;

    if (len < HEADER || len > (*env)->GetArrayLength(env, input)) {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, input, 0, HEADER, (jbyte *) head);
    w = head[0] << 8 | head[1];
    h = head[2] << 8 | head[3];
    s = head[4] << 8 | head[5];
    cw = w / 2;
    ch = h / 2;
    if (s < 1 || len < frame_size(w, h, s)
            || (*env)->GetArrayLength(env, ouput) < w * h
            || (*env)->GetArrayLength(env, ydata) < cw * ch
            || (*env)->GetArrayLength(env, udata) < cw * ch) {
        return -1;
    }

    buf = malloc(len);
    pic = malloc(w * h + 2 * cw * ch);
    (*env)->GetByteArrayRegion(env, input, 0, len, (jbyte *) buf);
    n = HEADER;
    n += grow(buf + n, w, h, s, pic);
    n += grow(buf + n, cw, ch, s, pic + w * h);
    grow(buf + n, cw, ch, s, pic + w * h + cw * ch);
    (*env)->SetByteArrayRegion(env, ouput, 0, w * h, (const jbyte *) pic);
    (*env)->SetByteArrayRegion(env, ydata, 0, cw * ch, (const jbyte *) (pic + w * h));
    (*env)->SetByteArrayRegion(env, udata, 0, cw * ch, (const jbyte *) (pic + w * h + cw * ch));
    free(pic);
    free(buf);
    return 0;
}

/* Frees a decoder index; indices not handed out are ignored. */
JNIEXPORT void JNICALL
Java_com_torretor_videowrapper_VideoCodec_destroy_1decoder(JNIEnv *env, jclass clazz, jint did)
{
    if (did >= 0 && did < DECODERS) {
        (*env)->MonitorEnter(env, clazz);
        decoder_used[did] = 0;
        (*env)->MonitorExit(env, clazz);
    }
}

/* Hands out the lowest free decoder index (0..3), or -1 when all are taken. */
JNIEXPORT jint JNICALL
Java_com_torretor_videowrapper_VideoCodec_get_1decoder_1idx(JNIEnv *env, jclass clazz)
{
    int i, idx = -1;

    (*env)->MonitorEnter(env, clazz);
    for (i = 0; i < DECODERS; i++) {
        if (!decoder_used[i]) {
            decoder_used[i] = 1;
            idx = i;
            break;
        }
    }
    (*env)->MonitorExit(env, clazz);
    return idx;
}

/*
 * Stores the target bitrate. Nothing reads it: every frame already fits
 * MAX_FRAME bytes.
 */
JNIEXPORT void JNICALL
Java_com_torretor_videowrapper_VideoCodec_set_1target_1bitrate(JNIEnv *env, jclass clazz, jint octets)
{
    target_bitrate = octets;
}
