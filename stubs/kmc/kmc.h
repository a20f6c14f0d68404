/* Stand-in for the vendor KMC headers: declarations shared by kmca.c, fsbkmc.c and kmca_tool.c. */
#ifndef KMC_H
#define KMC_H

#define KMC_MAX_KEYS 32

enum { KMC_ERR_PARAM = 1, KMC_ERR_INIT, KMC_ERR_STORE, KMC_ERR_NOKEY, KMC_ERR_CRYPTO };

typedef void (*kmca_log_fn)(unsigned pid, unsigned level, const char *func, int line, unsigned logId,
    const char *format, void *args);

typedef struct {
    unsigned domain, keyId, status;
    char hex[65];
} kmc_key;

int KMCA_Init(kmca_log_fn logFn, const char *primaryKsFile, const char *standbyKsFile);
int KMCA_Encrypt(unsigned domainId, const char *plain, unsigned plainLen, char **cipher, unsigned *cipherLen);
int KMCA_Decrypt(unsigned domainId, const char *cipher, unsigned cipherLen, char **plain, unsigned *plainLen);
void KMCA_MemClearFree(void *p, unsigned len);

/* Internals of libomm_kmca.so used by libfsbKmcTool.so */
int kmc_store(const kmc_key **keys);   /* key count of the loaded store; -1 before a good KMCA_Init */
const kmc_key *kmc_find(unsigned domainId, unsigned keyId, int active);  /* active: first key of status 1 */
int kmc_check(void);                   /* 0 when both store files on disk are sound */

#endif
