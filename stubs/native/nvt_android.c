/*
 * Stand-in for libnvt_android, the product's native tunnel engine and manifest verifier, which is
 * not rebuilt here. It implements the external functions of NativeNvtRuntime for the JVM: it
 * checks signed manifests (Ed25519 with the public key below, a validity window, anti-rollback by
 * sequence in manifest-anti-rollback-v1.state in the state directory), hands out their
 * carrier-authority text, verifies signed public-mirror directories, and gives out runtime handles
 * without building any tunnel.
 *
 * Manifest (UTF-8 text), signed as a whole by a 64-byte Ed25519 signature:
 *   NVT-MANIFEST-v1\nsequence <n>\nvalid <notBefore> <notAfter>\n<carrier-authority text>
 * Public-mirror directory: the 64-byte signature followed by the JSON text it signs.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <openssl/evp.h>

#define STATE "manifest-anti-rollback-v1.state"
#define STATE_TEMPORARY STATE ".tmp"
#define STATE_VERSION "NVT-ANTI-ROLLBACK-v1"
#define MAX_MANIFEST 1048576
#define HANDLES 64

/* The private half is test data (src/test/resources/keys/manifest-ed25519.pk8). */
static const unsigned char PUBLIC_KEY[32] = {
    0xc7, 0x38, 0xdd, 0xf7, 0x62, 0xcb, 0xf4, 0x13, 0xbb, 0xc1, 0xa5, 0xcf, 0xc5, 0xee, 0x9e, 0x04,
    0x1d, 0xb5, 0x73, 0xb0, 0xcf, 0x8f, 0x5c, 0xfd, 0x49, 0x7f, 0x20, 0x4f, 0x33, 0xc5, 0x2c, 0x01};

struct manifest {
    unsigned char *bytes;
    jsize size;
    long long sequence, not_before, not_after;
    const unsigned char *authority;
    size_t authority_size;
    char digest[65];
};

static pthread_mutex_t handle_lock = PTHREAD_MUTEX_INITIALIZER;
static jlong handles[HANDLES];
static int activated[HANDLES];
static jlong last_handle;

static int verify(const unsigned char *signature, const unsigned char *data, size_t size) {
    EVP_PKEY *key = EVP_PKEY_new_raw_public_key(EVP_PKEY_ED25519, NULL, PUBLIC_KEY, 32);
    EVP_MD_CTX *context = EVP_MD_CTX_new();
    int valid = key != NULL && context != NULL &&
        EVP_DigestVerifyInit(context, NULL, NULL, NULL, key) == 1 &&
        EVP_DigestVerify(context, signature, 64, data, size) == 1;
    EVP_MD_CTX_free(context);
    EVP_PKEY_free(key);
    return valid;
}

/* Reads 1 to 18 decimal digits ending in `end`; returns the position after `end` or NULL. */
static const unsigned char *number(const unsigned char *p, const unsigned char *limit, char end,
                                   long long *value) {
    int digits = 0;
    for (*value = 0; p < limit && *p >= '0' && *p <= '9' && digits < 18; p++, digits++) {
        *value = *value * 10 + (*p - '0');
    }
    return digits > 0 && p < limit && *p == end ? p + 1 : NULL;
}

static const unsigned char *literal(const unsigned char *p, const unsigned char *limit,
                                    const char *text) {
    size_t size = strlen(text);
    return p != NULL && (size_t) (limit - p) >= size && memcmp(p, text, size) == 0 ? p + size : NULL;
}

static int parse(struct manifest *m) {
    const unsigned char *limit = m->bytes + m->size;
    const unsigned char *p = literal(m->bytes, limit, "NVT-MANIFEST-v1\nsequence ");
    if (p != NULL) p = number(p, limit, '\n', &m->sequence);
    p = literal(p, limit, "valid ");
    if (p != NULL) p = number(p, limit, ' ', &m->not_before);
    if (p != NULL) p = number(p, limit, '\n', &m->not_after);
    if (literal(p, limit, "NVT-CARRIER-AUTHORITY-v2 ") == NULL || limit[-1] != '\n' ||
        memchr(p, 0, limit - p) != NULL) {
        return 0;
    }
    m->authority = p;
    m->authority_size = limit - p;
    unsigned char digest[32];
    if (EVP_Digest(m->bytes, m->size, digest, NULL, EVP_sha256(), NULL) != 1) return 0;
    for (int i = 0; i < 32; i++) sprintf(m->digest + 2 * i, "%02x", digest[i]);
    return 1;
}

/* 1 with the committed sequence and digest, 0 when nothing is committed, -1 when unreadable. */
static int read_state(int directory, long long *sequence, char digest[65]) {
    int fd = openat(directory, STATE, O_RDONLY | O_NOFOLLOW | O_CLOEXEC);
    if (fd < 0) return errno == ENOENT ? 0 : -1;
    char text[160], expected[160];
    ssize_t size = read(fd, text, sizeof text - 1);
    close(fd);
    if (size <= 0) return -1;
    text[size] = 0;
    if (sscanf(text, STATE_VERSION "\n%lld\n%64[0-9a-f]", sequence, digest) != 2) return -1;
    snprintf(expected, sizeof expected, STATE_VERSION "\n%lld\n%s\n", *sequence, digest);
    return strcmp(text, expected) == 0 && strlen(digest) == 64 ? 1 : -1;
}

static int write_state(int directory, const struct manifest *m) {
    char text[160];
    int size = snprintf(text, sizeof text, STATE_VERSION "\n%lld\n%s\n", m->sequence, m->digest);
    int fd = openat(directory, STATE_TEMPORARY, O_WRONLY | O_CREAT | O_TRUNC | O_NOFOLLOW | O_CLOEXEC,
                    0600);
    if (fd < 0) return -6;
    int written = write(fd, text, size) == size && fsync(fd) == 0;
    if (close(fd) != 0 || !written || renameat(directory, STATE_TEMPORARY, directory, STATE) != 0) {
        unlinkat(directory, STATE_TEMPORARY, 0);
        return -6;
    }
    return fsync(directory) == 0 ? 0 : -6;
}

/* The manifest verdict; m->bytes is the caller's to free. */
static int assess(JNIEnv *env, jint directory, jbyteArray manifest, jbyteArray signature,
                  jlong now, struct manifest *m) {
    unsigned char sig[64];
    memset(m, 0, sizeof *m);
    m->size = manifest != NULL ? (*env)->GetArrayLength(env, manifest) : 0;
    if (m->size <= 0 || m->size > MAX_MANIFEST || signature == NULL ||
        (*env)->GetArrayLength(env, signature) != 64 || (m->bytes = malloc(m->size)) == NULL) {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, manifest, 0, m->size, (jbyte *) m->bytes);
    (*env)->GetByteArrayRegion(env, signature, 0, 64, (jbyte *) sig);
    if (!verify(sig, m->bytes, m->size)) return -2;
    if (!parse(m)) return -1;
    if (now < m->not_before || now > m->not_after) return -3;
    long long sequence;
    char digest[65];
    int state = read_state(directory, &sequence, digest);
    if (state < 0) return -6;
    if (state == 0 || m->sequence > sequence) return 0;
    return m->sequence == sequence && strcmp(digest, m->digest) == 0 ? 1 : -5;
}

static jstring utf8(JNIEnv *env, const unsigned char *text, size_t size) {
    jbyteArray bytes = (*env)->NewByteArray(env, size);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    if (bytes == NULL || string == NULL) return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, size, (const jbyte *) text);
    jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, string, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jint JNICALL Java_com_prireto_notvpn_NativeNvtRuntime_nativeAssessManifest(
    JNIEnv *env, jobject self, jint directory, jbyteArray manifest, jbyteArray signature, jlong now) {
    struct manifest m;
    int status = assess(env, directory, manifest, signature, now, &m);
    free(m.bytes);
    return status;
}

JNIEXPORT jint JNICALL Java_com_prireto_notvpn_NativeNvtRuntime_nativeCommitManifest(
    JNIEnv *env, jobject self, jint directory, jbyteArray manifest, jbyteArray signature, jlong now) {
    struct manifest m;
    int status = assess(env, directory, manifest, signature, now, &m);
    if (status == 0) status = write_state(directory, &m);
    free(m.bytes);
    return status;
}

static jstring authority(JNIEnv *env, jint directory, jbyteArray manifest, jbyteArray signature,
                         jlong now, int committed_only) {
    struct manifest m;
    int status = assess(env, directory, manifest, signature, now, &m);
    jstring text = status == 1 || (status == 0 && !committed_only)
        ? utf8(env, m.authority, m.authority_size) : NULL;
    free(m.bytes);
    return text;
}

JNIEXPORT jstring JNICALL Java_com_prireto_notvpn_NativeNvtRuntime_nativeCarrierAuthority(
    JNIEnv *env, jobject self, jint directory, jbyteArray manifest, jbyteArray signature, jlong now) {
    return authority(env, directory, manifest, signature, now, 1);
}

JNIEXPORT jstring JNICALL Java_com_prireto_notvpn_NativeNvtRuntime_nativeCandidateCarrierAuthority(
    JNIEnv *env, jobject self, jint directory, jbyteArray manifest, jbyteArray signature, jlong now) {
    return authority(env, directory, manifest, signature, now, 0);
}

JNIEXPORT jstring JNICALL Java_com_prireto_notvpn_NativeNvtRuntime_nativePublicDirectory(
    JNIEnv *env, jobject self, jbyteArray signed_directory) {
    jsize size = signed_directory != NULL ? (*env)->GetArrayLength(env, signed_directory) : 0;
    unsigned char *bytes = size > 64 ? malloc(size) : NULL;
    jstring json = NULL;
    if (bytes != NULL) {
        (*env)->GetByteArrayRegion(env, signed_directory, 0, size, (jbyte *) bytes);
        if (verify(bytes, bytes + 64, size - 64)) json = utf8(env, bytes + 64, size - 64);
        free(bytes);
    }
    return json;
}

JNIEXPORT jlong JNICALL Java_com_prireto_notvpn_NativeNvtRuntime_nativeStart(
    JNIEnv *env, jobject self, jobject service, jint suspend_service_scope,
    jint protected_socket_policy, jlong notification_session, jbyteArray notification_token,
    jint directory, jbyteArray initial_config, jbyteArray audio_shared_secret,
    jbyteArray config_feedback) {
    jlong handle = 0;
    pthread_mutex_lock(&handle_lock);
    for (int i = 0; i < HANDLES && handle == 0; i++) {
        if (handles[i] == 0) {
            handle = handles[i] = ++last_handle;
            activated[i] = 0;
        }
    }
    pthread_mutex_unlock(&handle_lock);
    return handle;
}

/* The slot of a handle, or -1; called with handle_lock held. */
static int slot(jlong handle) {
    for (int i = 0; i < HANDLES; i++) {
        if (handle != 0 && handles[i] == handle) return i;
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_prireto_notvpn_NativeNvtRuntime_nativeActivate(
    JNIEnv *env, jobject self, jlong handle) {
    pthread_mutex_lock(&handle_lock);
    int i = slot(handle), status = i < 0 ? 1 : activated[i] ? 2 : 0;
    if (i >= 0) activated[i] = 1;
    pthread_mutex_unlock(&handle_lock);
    return status;
}

JNIEXPORT jint JNICALL Java_com_prireto_notvpn_NativeNvtRuntime_nativeStop(
    JNIEnv *env, jobject self, jlong handle) {
    pthread_mutex_lock(&handle_lock);
    int i = slot(handle);
    if (i >= 0) handles[i] = 0;
    pthread_mutex_unlock(&handle_lock);
    return i < 0 ? 1 : 0;
}
