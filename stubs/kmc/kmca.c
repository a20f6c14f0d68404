/*
 * Stand-in for the vendor KMC agent library libomm_kmca.so: the KMCA_* functions that
 * com.huawei.omm.encrypt.common.kmc.KMCApi binds through JNA, over OpenSSL's libcrypto.
 *
 * Key store. KMCA_Init(log, primary, standby) reads the primary file, or the standby one when the
 * primary is missing or damaged; when neither file exists it makes a store of fresh random keys.
 * A missing file (with its folders) is then written from the loaded store. Both files are text:
 *     KMCKS1 <sha-256 in hex of the lines below>
 *     <domainId> <keyId> <status> <key: 64 hex characters>     (one line per key, status 1 = active)
 * A new store holds domain 2 key 1 (text), domain 100 keys 1 (status 0) and 2 (active; transport
 * keys) and domain 150 key 0 (the SSL key that norvavel_openssl.sh decrypts with).
 *
 * KMCA_Encrypt(domain, plain, plainLen, &cipher, &cipherLen): AES-256-CBC with the first active key
 * of the domain; cipher = base64(keyId as 4 bytes big-endian . 16 random iv bytes . cipher bytes),
 * NUL-terminated, cipherLen = its length. KMCA_Decrypt reverses it with the key named inside, which
 * must belong to the domain given. Outputs are malloc'd; KMCA_MemClearFree zeroes and frees them.
 * Errors are the KMC_ERR_* codes of kmc.h, with the output pointer set to NULL.
 *
 * libfsbKmcTool.so (fsbkmc.c) links this library and serves the same loaded store.
 */
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include "kmc.h"

#define LOG(level, msg) klog(level, __func__, __LINE__, msg)

static kmca_log_fn logFn;
static char paths[2][4096];
static kmc_key keys[KMC_MAX_KEYS];
static int nkeys = -1;

static void klog(unsigned level, const char *func, int line, const char *msg)
{
    if (logFn) {
        logFn((unsigned) getpid(), level, func, line, 0, msg, NULL);
    }
}

static void tohex(const unsigned char *in, int n, char *out)
{
    for (int i = 0; i < n; i++) {
        sprintf(out + 2 * i, "%02x", in[i]);
    }
}

static void unhex(const char *hex, unsigned char *out)
{
    for (int i = 0; i < 32; i++) {
        sscanf(hex + 2 * i, "%2hhx", &out[i]);
    }
}

static void sha256hex(const char *data, char out[65])
{
    unsigned char md[32];
    EVP_Digest(data, strlen(data), md, NULL, EVP_sha256(), NULL);
    tohex(md, 32, out);
}

/* Reads one store file into ks; returns the key count, or -1 when it is missing or damaged. */
static int kmc_read(const char *path, kmc_key *ks)
{
    char buf[8192], sum[65], *body;
    int n = 0, used;
    FILE *f = fopen(path, "r");
    if (!f) {
        return -1;
    }
    buf[fread(buf, 1, sizeof buf - 1, f)] = 0;
    fclose(f);
    body = strchr(buf, '\n');
    if (!body || body - buf != 71 || strncmp(buf, "KMCKS1 ", 7)) {
        return -1;
    }
    sha256hex(++body, sum);
    if (strncmp(buf + 7, sum, 64)) {
        return -1;
    }
    for (char *p = body; *p; p += used, n++) {
        kmc_key *k = &ks[n];
        if (n == KMC_MAX_KEYS || sscanf(p, "%u %u %u %64[0-9a-f]%n", &k->domain, &k->keyId, &k->status,
            k->hex, &used) != 4 || strlen(k->hex) != 64 || p[used++] != '\n') {
            return -1;
        }
    }
    return n;
}

static int kmc_write(const char *path)
{
    char body[KMC_MAX_KEYS * 100] = "", sum[65], dir[4096];
    int fd, bad;
    FILE *f;
    for (int i = 0; i < nkeys; i++) {
        sprintf(body + strlen(body), "%u %u %u %s\n", keys[i].domain, keys[i].keyId, keys[i].status, keys[i].hex);
    }
    sha256hex(body, sum);
    snprintf(dir, sizeof dir, "%s", path);
    for (char *p = dir + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(dir, 0700);
            *p = '/';
        }
    }
    fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    f = fd < 0 ? NULL : fdopen(fd, "w");
    if (!f) {
        return -1;
    }
    bad = fprintf(f, "KMCKS1 %s\n%s", sum, body) < 0;
    return (fclose(f) || bad) ? -1 : 0;
}

static int kmc_generate(void)
{
    static const unsigned fresh[][3] = {{2, 1, 1}, {100, 1, 0}, {100, 2, 1}, {150, 0, 1}};
    unsigned char raw[32];
    for (nkeys = 0; nkeys < (int) (sizeof fresh / sizeof fresh[0]); nkeys++) {
        if (RAND_bytes(raw, sizeof raw) != 1) {
            return -1;
        }
        keys[nkeys] = (kmc_key) {fresh[nkeys][0], fresh[nkeys][1], fresh[nkeys][2], ""};
        tohex(raw, 32, keys[nkeys].hex);
    }
    OPENSSL_cleanse(raw, sizeof raw);
    return 0;
}

int KMCA_Init(kmca_log_fn fn, const char *primaryKsFile, const char *standbyKsFile)
{
    logFn = fn;
    nkeys = -1;
    if (!primaryKsFile || !standbyKsFile) {
        return KMC_ERR_PARAM;
    }
    snprintf(paths[0], sizeof paths[0], "%s", primaryKsFile);
    snprintf(paths[1], sizeof paths[1], "%s", standbyKsFile);
    if (access(paths[0], F_OK) && access(paths[1], F_OK)) {
        LOG(3, "no key store, creating one with new keys");
        if (kmc_generate()) {
            nkeys = -1;
            return KMC_ERR_CRYPTO;
        }
    } else if ((nkeys = kmc_read(paths[0], keys)) < 0 && (nkeys = kmc_read(paths[1], keys)) < 0) {
        LOG(1, "key store damaged");
        return KMC_ERR_STORE;
    }
    for (int i = 0; i < 2; i++) {
        if (access(paths[i], F_OK) && kmc_write(paths[i])) {
            LOG(1, "cannot write key store");
            nkeys = -1;
            return KMC_ERR_STORE;
        }
    }
    LOG(4, "KMCA initialised");
    return 0;
}

int kmc_store(const kmc_key **out)
{
    if (out) {
        *out = keys;
    }
    return nkeys;
}

const kmc_key *kmc_find(unsigned domainId, unsigned keyId, int active)
{
    for (int i = 0; i < nkeys; i++) {
        if (keys[i].domain == domainId && (active ? keys[i].status == 1 : keys[i].keyId == keyId)) {
            return &keys[i];
        }
    }
    return NULL;
}

int kmc_check(void)
{
    kmc_key tmp[KMC_MAX_KEYS];
    if (nkeys < 0) {
        return KMC_ERR_INIT;
    }
    return (kmc_read(paths[0], tmp) < 0 || kmc_read(paths[1], tmp) < 0) ? KMC_ERR_STORE : 0;
}

/* AES-256-CBC with PKCS#7 padding; returns the output length or -1. */
static int aes(int enc, const kmc_key *k, const unsigned char *iv, const unsigned char *in, int len,
    unsigned char *out)
{
    unsigned char key[32];
    int n = 0, m = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    unhex(k->hex, key);
    int ok = ctx && EVP_CipherInit_ex(ctx, EVP_aes_256_cbc(), NULL, key, iv, enc)
        && EVP_CipherUpdate(ctx, out, &n, in, len) && EVP_CipherFinal_ex(ctx, out + n, &m);
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_cleanse(key, sizeof key);
    return ok ? n + m : -1;
}

int KMCA_Encrypt(unsigned domainId, const char *plain, unsigned plainLen, char **cipher, unsigned *cipherLen)
{
    const kmc_key *k = kmc_find(domainId, 0, 1);
    unsigned char *buf;
    int n;
    if (!cipher || !cipherLen) {
        return KMC_ERR_PARAM;
    }
    *cipher = NULL;
    *cipherLen = 0;
    if (!plain || !plainLen || !k) {
        LOG(2, "no plain text or no active key in the domain");
        return k ? KMC_ERR_PARAM : KMC_ERR_NOKEY;
    }
    buf = malloc(20 + plainLen + 16);
    buf[0] = k->keyId >> 24;
    buf[1] = k->keyId >> 16;
    buf[2] = k->keyId >> 8;
    buf[3] = k->keyId;
    n = RAND_bytes(buf + 4, 16) == 1 ? aes(1, k, buf + 4, (const unsigned char *) plain, plainLen, buf + 20) : -1;
    if (n >= 0) {
        *cipher = malloc(4 * ((20 + n + 2) / 3) + 1);
        *cipherLen = EVP_EncodeBlock((unsigned char *) *cipher, buf, 20 + n);
    }
    free(buf);
    return n < 0 ? KMC_ERR_CRYPTO : 0;
}

int KMCA_Decrypt(unsigned domainId, const char *cipher, unsigned cipherLen, char **plain, unsigned *plainLen)
{
    const kmc_key *k = NULL;
    unsigned char *buf;
    int n, m = -1;
    if (!plain || !plainLen) {
        return KMC_ERR_PARAM;
    }
    *plain = NULL;
    *plainLen = 0;
    if (!cipher || cipherLen < 48 || cipherLen % 4) {
        return KMC_ERR_PARAM;
    }
    buf = malloc(cipherLen / 4 * 3);
    n = EVP_DecodeBlock(buf, (const unsigned char *) cipher, cipherLen);
    n -= (cipher[cipherLen - 1] == '=') + (cipher[cipherLen - 2] == '=');
    if (n >= 36) {
        k = kmc_find(domainId, (unsigned) buf[0] << 24 | buf[1] << 16 | buf[2] << 8 | buf[3], 0);
    }
    if (k) {
        *plain = malloc(n - 20 + 16 + 1);
        m = aes(0, k, buf + 4, buf + 20, n - 20, (unsigned char *) *plain);
    }
    free(buf);
    if (m < 0) {
        LOG(2, "cannot decrypt: not a cipher text of this domain");
        free(*plain);
        *plain = NULL;
        return k ? KMC_ERR_CRYPTO : KMC_ERR_NOKEY;
    }
    (*plain)[m] = 0;
    *plainLen = m;
    return 0;
}

void KMCA_MemClearFree(void *p, unsigned len)
{
    if (p) {
        OPENSSL_cleanse(p, len);
        free(p);
    }
}
