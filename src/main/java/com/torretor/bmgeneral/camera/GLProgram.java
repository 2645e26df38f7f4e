/*
 * Calls go in a fixed order. buildProgram compiles and links the shaders and looks up the
 * attribute and uniform handles. buildTextures uploads each frame's planes. drawFrame binds them
 * to this program's units and draws the quad. drawFrame needs buildTextures to have run once,
 * because textures is null before then. createBuffers may replace the quad before or after
 * buildProgram, which only builds the default buffers when none exist. A failed compile or link
 * leaves program at 0, so isProgramBuilt stays false.
 */
package com.torretor.bmgeneral.camera;

import android.opengl.GLES20;

import com.torretor.common.util.log.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GLES 2.0 program drawing one YUV420P frame: the Y, U and V planes are uploaded as three
 * luminance textures and the fragment shader converts them to RGB on a quad. The position picks
 * the texture units, position * 3 to position * 3 + 2, so several programs can share a context.
 * All GL calls must run on the GL thread; createBuffers only builds Java buffers.
 */
public class GLProgram {

    private static final String TAG = "GLProgram";

    /** Full-screen quad as a triangle strip: bottom-left, bottom-right, top-left, top-right. */
    public static float[] squareVertices = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /** Texture coordinates for the strip; t runs downwards because the frame's first row is its top. */
    private static final float[] COORD_VERTICES = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private static final String VERTEX_SHADER =
            "attribute vec4 vPosition;\n"
            + "attribute vec2 a_texCoord;\n"
            + "varying vec2 tc;\n"
            + "void main() {\n"
            + "  gl_Position = vPosition;\n"
            + "  tc = a_texCoord;\n"
            + "}\n";

    /** BT.601 YUV to RGB. */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D tex_y;\n"
            + "uniform sampler2D tex_u;\n"
            + "uniform sampler2D tex_v;\n"
            + "varying vec2 tc;\n"
            + "void main() {\n"
            + "  float y = texture2D(tex_y, tc).r;\n"
            + "  float u = texture2D(tex_u, tc).r - 0.5;\n"
            + "  float v = texture2D(tex_v, tc).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
            + "}\n";

    /**
     * Selects the texture units; for example, position 1 uses units 3, 4 and 5.
     */
    private final int position;
    private int program;
    private int positionHandle;
    private int coordHandle;
    private int yHandle;
    private int uHandle;
    private int vHandle;
    private int[] textures;
    private int textureWidth;
    private int textureHeight;
    private FloatBuffer vertexBuffer;
    private FloatBuffer coordBuffer;

    public GLProgram(int position) {
        this.position = position;
    }

    public boolean isProgramBuilt() {
        return program > 0;
    }

    public void buildProgram() {
        if (vertexBuffer == null) {
            createBuffers(squareVertices);
        }
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        coordHandle = GLES20.glGetAttribLocation(program, "a_texCoord");
        yHandle = GLES20.glGetUniformLocation(program, "tex_y");
        uHandle = GLES20.glGetUniformLocation(program, "tex_u");
        vHandle = GLES20.glGetUniformLocation(program, "tex_v");
        LogUtils.d(TAG, "buildProgram program = " + program);
    }

    /**
     * Uploads the planes: Y is w x h, U and V are w/2 x h/2. The textures are recreated when the
     * frame size changes.
     */
    public void buildTextures(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
        // On the first frame or a new size, the old texture names are freed before three new ones
        // are made, so a resize does not leak them. Frames of the same size reuse the names and
        // are only uploaded again.
        if (textures == null || width != textureWidth || height != textureHeight) {
            if (textures != null) {
                GLES20.glDeleteTextures(3, textures, 0);
            }
            textures = new int[3];
            GLES20.glGenTextures(3, textures, 0);
            textureWidth = width;
            textureHeight = height;
        }
        // Rows need not be a multiple of 4 bytes. Width 350 gives 350-byte Y rows and 175-byte U
        // and V rows, and the default alignment of 4 would expect padded rows and shear the image.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        uploadPlane(textures[0], y, width, height);
        // The halving is integer division, so an odd width of 641 gives 320-wide chroma planes.
        uploadPlane(textures[1], u, width / 2, height / 2);
        uploadPlane(textures[2], v, width / 2, height / 2);
    }

    public void drawFrame() {
        GLES20.glUseProgram(program);

        // The stride of 8 is two 4-byte floats, one x/y pair per vertex, read straight from the
        // Java buffer on each draw.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(coordHandle, 2, GLES20.GL_FLOAT, false, 8, coordBuffer);
        GLES20.glEnableVertexAttribArray(coordHandle);

        int[] samplers = {yHandle, uHandle, vHandle};
        for (int i = 0; i < 3; i++) {
            // For example, position 2 binds Y, U and V to units 6, 7 and 8 and points tex_y, tex_u
            // and tex_v at them.
            int unit = position * 3 + i;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glUniform1i(samplers[i], unit);
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Leaves both attribute arrays disabled for whatever draws next in the same context.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(coordHandle);
    }

    /**
     * @param vertices 4 x/y pairs of the quad in triangle-strip order, as {@link #squareVertices}
     */
    public void createBuffers(float[] vertices) {
        vertexBuffer = toFloatBuffer(vertices);
        if (coordBuffer == null) {
            coordBuffer = toFloatBuffer(COORD_VERTICES);
        }
    }

    private static FloatBuffer toFloatBuffer(float[] values) {
        // Direct, native-order memory is used because GL reads it outside the Java heap. At 4
        // bytes per float, the 8 quad values take 32 bytes. position(0) rewinds after the put so
        // GL starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    private void uploadPlane(int texture, ByteBuffer data, int width, int height) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // The luminance format copies each byte into r, g and b, which is why the shader reads
        // only .r. Storage is reallocated on every upload.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // GLES 2.0 samples a texture whose sides are not powers of two, as with most frame sizes,
        // only with clamp-to-edge wrapping and a filter that uses no mipmaps; otherwise it reads
        // black.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // On failure the program is deleted and 0 is returned. A shader that failed to compile
        // comes back from loadShader as 0, which also makes this link fail.
        if (linked[0] != GLES20.GL_TRUE) {
            LogUtils.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // Zero here is GL_FALSE. The info log is read before the shader is deleted, because
        // deleting it discards the log.
        if (compiled[0] == 0) {
            LogUtils.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
