/*
 * Stand-in for the vendor library libfsbKmcTool.so: the NORVAVEL_KMC_* functions that
 * com.huawei.omm.encrypt.kmc.NorvaVelKMCApi binds through JNA.
 *
 * Key store: it keeps none of its own. It links libomm_kmca.so (found beside it through
 * RUNPATH $ORIGIN; a copy the process has already loaded is shared) and serves the store that the
 * process opened with KMCA_Init. So FsmKMCUtil gets /opt/norvavel/tools/kmc/{conf,bkp}/..., and the
 * client's NorvavelApiKMCUtil gets <kmcParentDir>/kmc/{conf/primary_ks.key,bkp/standby_ks.key}; a
 * test points the library at a store by the paths it gives KMCA_Init. Both callers run KMCA_Init
 * first; before that every function here fails with KMC_ERR_INIT or KMC_ERR_NOKEY.
 */
#include <string.h>
#include "kmc.h"

/* Field order of KMCMkInfo and FsKMCMkInfo */
typedef struct {
    unsigned domainId, keyId, status;
} MK_INFO;

/* role: "FSA" (client) or "FSM" (management); both see the same store. */
int NORVAVEL_KMC_Initialize(const char *role)
{
    if (!role || (strcmp(role, "FSA") && strcmp(role, "FSM"))) {
        return KMC_ERR_PARAM;
    }
    return kmc_store(NULL) < 0 ? KMC_ERR_INIT : 0;
}

/* Fills info and writes the key as 64 hex characters (no NUL); keyLen: buffer size in, 64 out. */
int NORVAVEL_KMC_GetMkInfo(unsigned domainId, unsigned keyId, MK_INFO *info, unsigned char *keyBuf,
    unsigned *keyLen)
{
    const kmc_key *k = kmc_find(domainId, keyId, 0);
    if (!info || !keyBuf || !keyLen || *keyLen < 64) {
        return KMC_ERR_PARAM;
    }
    if (!k) {
        return KMC_ERR_NOKEY;
    }
    *info = (MK_INFO) {k->domain, k->keyId, k->status};
    memcpy(keyBuf, k->hex, 64);
    *keyLen = 64;
    return 0;
}

/* The key ids of a domain in store order; the list belongs to the library (valid until the next call). */
int NORVAVEL_KMC_GetKeyId_List(unsigned domainId, unsigned **keyIds, unsigned *count)
{
    static unsigned ids[KMC_MAX_KEYS];
    const kmc_key *keys;
    int n = kmc_store(&keys);
    if (!keyIds || !count) {
        return KMC_ERR_PARAM;
    }
    *count = 0;
    for (int i = 0; i < n; i++) {
        if (keys[i].domain == domainId) {
            ids[(*count)++] = keys[i].keyId;
        }
    }
    *keyIds = *count ? ids : NULL;
    return *count ? 0 : KMC_ERR_NOKEY;
}

/* Reads both store files again: 0 when both are sound, else the error, also put in *errCode. The flag
   (callers pass 1) is not used. */
int NORVAVEL_KMC_CheckKeyStore(int flag, long long *errCode)
{
    int ret = kmc_check();
    (void) flag;
    if (errCode) {
        *errCode = ret;
    }
    return ret;
}
