/*
 * Stand-in for the game's native engine library (libhockeynations2011.so), which is not part of
 * this project and is not rebuilt. It holds only the natives that TouchpadNAActivity calls, so the
 * activity can start on the Robolectric host. It writes to stderr only: surefire owns stdout.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int config[16];
static char mounted[4096];

JNIEXPORT void JNICALL
Java_com_elritia_hockeynations2011thddemo_TouchpadNAActivity_nativeProjectCfg(JNIEnv *env, jclass cls,
                                                                              jint id, jint value)
{
    if (id >= 0 && id < 16) config[id] = value;
    fprintf(stderr, "engine stand-in: config %d = %d\n", id, value);
}

/* Reads sz bytes at ofs of the file at loc; true only when all were read and begin as a PNG. */
JNIEXPORT jboolean JNICALL
Java_com_elritia_hockeynations2011thddemo_TouchpadNAActivity_nativeSetFileSystem(JNIEnv *env, jclass cls,
                                                                                 jstring loc, jint ofs, jint sz)
{
    static const unsigned char signature[8] = {0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    const char *path = (*env)->GetStringUTFChars(env, loc, NULL);
    jboolean ok = JNI_FALSE;
    FILE *f = fopen(path, "rb");
    if (f != NULL && sz >= 8 && fseek(f, ofs, SEEK_SET) == 0) {
        unsigned char head[8], rest[4096];
        long total = (long) fread(head, 1, 8, f), n;
        while (total < sz && (n = (long) fread(rest, 1, sz - total < 4096 ? sz - total : 4096, f)) > 0)
            total += n;
        ok = total == sz && memcmp(head, signature, 8) == 0;
    }
    if (f != NULL) fclose(f);
    if (ok) snprintf(mounted, sizeof mounted, "%s", path);
    fprintf(stderr, "engine stand-in: pack %s offset %d length %d: %s\n", path, ofs, sz,
            ok ? "mounted" : "not mounted");
    (*env)->ReleaseStringUTFChars(env, loc, path);
    return ok;
}

/* The path of the last pack mounted, for the tests (EngineStandIn.mountedPack). */
JNIEXPORT jstring JNICALL
Java_com_elritia_hockeynations2011thddemo_EngineStandIn_mountedPack(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, mounted);
}
