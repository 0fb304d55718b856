/*
 * Stand-in for the native library "native_xrender" behind com.mivitro.jninative.XRender (the
 * maker's native GL/FFmpeg engine). It gives the renderers their shader template, real direct
 * buffers and 0 (success) from the encoder calls; it never calls back into Java. It encodes
 * nothing: the export calls write what they are handed, as it is, to the file initFfmpeg opened
 * (a line for each video frame, which stays in the GL framebuffer it cannot read, and the bytes
 * of each audio file).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(name) Java_com_mivitro_jninative_XRender_##name

static const char *VERTEX =
    "attribute vec2 position;\n"
    "varying vec2 _uv;\n"
    "void main() {\n"
    "  gl_Position = vec4(position, 0.0, 1.0);\n"
    "  _uv = vec2(0.5 + 0.5 * position.x, 0.5 - 0.5 * position.y);\n"
    "}\n";

/* Slots: transition (PageInfo.shader), filter (ShaderSources.filters()), main (ShaderSources). */
static const char *FRAGMENT =
    "#extension GL_OES_EGL_image_external : require\n"
    "precision mediump float;\n"
    "varying vec2 _uv;\n"
    "uniform sampler2D from;\n"
    "uniform sampler2D to;\n"
    "uniform sampler2D luma;\n"
    "uniform sampler2D frameX;\n"
    "uniform samplerExternalOES videoTexture;\n"
    "uniform float progress;\n"
    "uniform float ratio;\n"
    "uniform float _fromR;\n"
    "uniform float _toR;\n"
    "vec4 getFromColor(vec2 uv) { return texture2D(from, uv); }\n"
    "vec4 getToColor(vec2 uv) { return texture2D(to, uv); }\n"
    "%s\n%s\n%s\n";

static const char *PLAIN_FRAGMENT =
    "precision mediump float;\n"
    "varying vec2 _uv;\n"
    "uniform sampler2D from;\n"
    "void main() { gl_FragColor = texture2D(from, _uv); }\n";

static const char *VIDEO_FRAGMENT =
    "#extension GL_OES_EGL_image_external : require\n"
    "precision mediump float;\n"
    "varying vec2 _uv;\n"
    "uniform samplerExternalOES videoTexture;\n"
    "void main() { gl_FragColor = texture2D(videoTexture, _uv); }\n";

static jobjectArray strings(JNIEnv *env, int n, const char **values) {
    jobjectArray array = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, values[i]));
    }
    return array;
}

JNIEXPORT jobjectArray JNICALL FN(getStringShader)(JNIEnv *env, jclass c) {
    const char *values[] = {VERTEX, FRAGMENT};
    return strings(env, 2, values);
}

JNIEXPORT jobject JNICALL FN(allocNativeBuffer)(JNIEnv *env, jclass c, jlong size) {
    return (*env)->NewDirectByteBuffer(env, calloc(1, (size_t) size), size);
}

JNIEXPORT void JNICALL FN(freeNativeBuffer)(JNIEnv *env, jclass c, jobject buffer) {
    if (buffer != NULL) {
        free((*env)->GetDirectBufferAddress(env, buffer));
    }
}

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jclass c, jobject context) { return 0; }
JNIEXPORT jint JNICALL FN(registerApp)(JNIEnv *env, jclass c, jstring id, jstring key) { return 0; }
JNIEXPORT jint JNICALL FN(setX264Preset)(JNIEnv *env, jclass c, jstring preset) { return 0; }
static FILE *output = NULL;

JNIEXPORT jint JNICALL FN(initFfmpeg)(JNIEnv *env, jclass c, jstring path, jint w, jint h, jint fps,
                                      jint rate, jint bitRate, jint codec, jint channels) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    output = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    return output == NULL ? -1 : 0;
}

JNIEXPORT jint JNICALL FN(writeAudioFrame)(JNIEnv *env, jclass c, jstring path, jint start, jint end,
                                           jint length, jint mode, jint effectEnd) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *in = output == NULL ? NULL : fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (in != NULL) {
        char chunk[4096];
        size_t n;
        while ((n = fread(chunk, 1, sizeof chunk, in)) > 0) fwrite(chunk, 1, n, output);
        fclose(in);
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(writeVideoFrame)(JNIEnv *env, jclass c, jobject yuv) {
    if (output != NULL) fputs("frame\n", output);
    return 0;
}

JNIEXPORT jint JNICALL FN(flushVideoFrame)(JNIEnv *env, jclass c) {
    if (output != NULL) fflush(output);
    return 0;
}

JNIEXPORT void JNICALL FN(releaseFfmpeg)(JNIEnv *env, jclass c) {
    if (output != NULL) fclose(output);
    output = NULL;
}

JNIEXPORT jint JNICALL FN(getTotalTrackCount)(JNIEnv *env, jclass c, jstring path) { return 0; }

JNIEXPORT jobjectArray JNICALL FN(getShaderList)(JNIEnv *env, jclass c, jint width) { return strings(env, 0, NULL); }
JNIEXPORT jobjectArray JNICALL FN(getVideoEditorBlurShaderList)(JNIEnv *env, jclass c, jint width) { return strings(env, 0, NULL); }
JNIEXPORT jstring JNICALL FN(getDefaultFragmentShader)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, PLAIN_FRAGMENT); }
JNIEXPORT jstring JNICALL FN(getDefaultVertexShader)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, VERTEX); }
JNIEXPORT jstring JNICALL FN(getVideoEditorShader)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, VIDEO_FRAGMENT); }
JNIEXPORT jbyteArray JNICALL FN(glDrawFrameEffect)(JNIEnv *env, jclass c) { return (*env)->NewByteArray(env, 0); }
JNIEXPORT jfloatArray JNICALL FN(getFloatArray)(JNIEnv *env, jclass c) { return (*env)->NewFloatArray(env, 0); }

JNIEXPORT void JNICALL FN(setAudioEncoding)(JNIEnv *env, jclass c, jint encoding) {}
JNIEXPORT void JNICALL FN(cancelAudioData)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(flushAudioData)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(initCallbacks)(JNIEnv *env, jclass c, jobject renderer) {}
JNIEXPORT void JNICALL FN(glNativeTexParameteri)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(glNativeDrawFinal)(JNIEnv *env, jclass c, jint texture) {}

JNIEXPORT void JNICALL FN(nativeSetSurface)(JNIEnv *env, jobject self, jobject surface) {}
JNIEXPORT void JNICALL FN(nativeSetSurface2)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(nativeSetSize)(JNIEnv *env, jobject self, jint width, jint height) {}
JNIEXPORT void JNICALL FN(nativeSetRenderMode)(JNIEnv *env, jobject self, jint mode) {}
JNIEXPORT void JNICALL FN(nativeOnStart)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(nativeOnResume)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(nativeOnPause)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(nativeOnPause2)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(nativeOnStop)(JNIEnv *env, jobject self) {}
