/*
 * Stand-in for libmhncnn.so, the native ncnn inference component (with its Vulkan GPU) behind
 * mh.core.Ncnn. Neither ncnn nor a GPU can be had here, so this plain JNI library keeps the same
 * calls: one stand-in GPU device, model handles that check their files, a fixed mask
 * (out = 0.5 x in, the same on "GPU" and CPU) instead of the network, and real thread pinning.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux mhncnn.c -o libmhncnn.so
 */
#define _GNU_SOURCE
#include <jni.h>
#include <sched.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

typedef struct {
    int gpu;
    int threads;
    int flags;
} Net;

static void fail(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/io/IOException");
    if (type != NULL) (*env)->ThrowNew(env, type, message);
}

static int readable(JNIEnv *env, jstring path) {
    if (path == NULL) return 0;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL) return 0;
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL) return 0;
    fclose(file);
    return 1;
}

JNIEXPORT jlong JNICALL Java_mh_core_Ncnn_nOpen(JNIEnv *env, jclass cls, jstring param, jstring bin,
                                                jint threads, jint gpuDevice, jint flags) {
    if (!readable(env, param) || !readable(env, bin)) {
        fail(env, "ncnn 模型文件不存在");
        return 0;
    }
    Net *net = malloc(sizeof(Net));
    if (net == NULL) {
        fail(env, "内存不足");
        return 0;
    }
    net->gpu = gpuDevice;
    net->threads = threads;
    net->flags = flags;
    return (jlong) (intptr_t) net;
}

JNIEXPORT void JNICALL Java_mh_core_Ncnn_nRun(JNIEnv *env, jclass cls, jlong handle, jfloatArray data,
                                              jint h, jint w, jint frames, jfloatArray out) {
    if (handle == 0) {
        fail(env, "推理引擎已关闭");
        return;
    }
    jlong count = (jlong) h * w * frames;
    if (data == NULL || out == NULL || count <= 0
            || (*env)->GetArrayLength(env, data) < count || (*env)->GetArrayLength(env, out) < count) {
        fail(env, "ncnn 输入输出尺寸不对");
        return;
    }
    jfloat *in = (*env)->GetFloatArrayElements(env, data, NULL);
    jfloat *res = (*env)->GetFloatArrayElements(env, out, NULL);
    if (in != NULL && res != NULL)
        for (jlong i = 0; i < count; i++) res[i] = 0.5f * in[i];
    if (res != NULL) (*env)->ReleaseFloatArrayElements(env, out, res, 0);
    if (in != NULL) (*env)->ReleaseFloatArrayElements(env, data, in, JNI_ABORT);
}

/* Pins the calling thread to the CPUs of mask (0: every CPU); returns how many it may now use. */
static jint pin(jlong mask) {
    cpu_set_t set;
    CPU_ZERO(&set);
    long cpus = sysconf(_SC_NPROCESSORS_CONF);
    for (long i = 0; i < cpus && i < CPU_SETSIZE; i++)
        if (mask == 0 || (i < 64 && ((unsigned long long) mask >> i) & 1ULL)) CPU_SET(i, &set);
    if (sched_setaffinity(0, sizeof(set), &set) != 0) return 0;
    if (sched_getaffinity(0, sizeof(set), &set) != 0) return 0;
    return CPU_COUNT(&set);
}

JNIEXPORT jint JNICALL Java_mh_core_Ncnn_nBindThread(JNIEnv *env, jclass cls, jlong mask) {
    return pin(mask);
}

JNIEXPORT jint JNICALL Java_mh_core_Ncnn_nAffinity(JNIEnv *env, jclass cls, jlong mask) {
    return pin(mask);
}

JNIEXPORT void JNICALL Java_mh_core_Ncnn_nClose(JNIEnv *env, jclass cls, jlong handle) {
    free((Net *) (intptr_t) handle);
}

JNIEXPORT jint JNICALL Java_mh_core_Ncnn_nGpuInit(JNIEnv *env, jclass cls) {
    return 1;
}

JNIEXPORT jstring JNICALL Java_mh_core_Ncnn_nGpuInfo(JNIEnv *env, jclass cls, jint index) {
    return (*env)->NewStringUTF(env, index == 0 ? "{\"name\":\"Stand-in GPU\",\"type\":1}" : "{}");
}

JNIEXPORT jstring JNICALL Java_mh_core_Ncnn_nCpuInfo(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "{\"fp16\":0}");
}
