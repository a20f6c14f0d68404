/*
 * Loads a key-store tool and a native KMC API through JNA, then reads master-key records and
 * decrypts content by running a shell script. initKmc first initialises the key-store tool with
 * the primary and standby key paths under kmcParentDir. If that works, it copies each LibType file
 * to its target folder and calls the native initialise function, and it does both only until
 * kMCInitOK is set. getActiveMkInfo calls getKeyIdList and then getMkInfo for each id, and both of
 * those call initKmc again before their native call. decryptByScript does not use the native API;
 * like the library sources, the folders it uses depend on whether kmcParentDir equals the default
 * directory.
 */
package com.norvavel.om.client.util.kmc;

import com.norvavel.om.client.exception.NorvaVelErrorCode;
import com.norvavel.om.client.exception.NorvaVelException;
import com.norvavel.om.client.util.CommonUtils;
import com.norvavel.om.client.util.ShellResult;
import com.norvavel.om.client.util.ShellUtils;
import com.norvavel.om.client.util.kmc.info.LibType;
import com.huawei.omm.encrypt.common.kmc.KMCUtil;
import com.huawei.omm.encrypt.kmc.NorvaVelKMCApi;
import com.huawei.omm.encrypt.kmc.NorvaVelKMCUtilInterface;
import com.huawei.omm.encrypt.kmc.info.KMCMkInfo;
import com.huawei.omm.encrypt.kmc.info.MKInfo;
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.IOUtils;

/**
 * Wraps the KMC key-store tool and the native NorvaVel KMC API. Whether kmcParentDir equals the
 * default directory decides where the libraries and scripts are read from: bundled resources and
 * the jar's folder, or files under kmcParentDir.
 */
public class NorvavelApiKMCUtil implements NorvaVelKMCUtilInterface {
    /**
     * Status value that marks a master key as active; getActiveMkInfo returns the first key that
     * has it.
     */
    private static final int MK_ACTIVE_STATUS = 1;
    private static final String DEFAULT_KMC_PARENT_DIR = "/opt/norvavel/agent/conf";
    private static final String KMC_PRIMARY_PATH = "/kmc/conf/primary_ks.key";
    private static final String KMC_STANDBY_PATH = "/kmc/bkp/standby_ks.key";
    private static final int DOMAIN_ID = 2;
    private static final String SPACE = " ";
    /**
     * One or more characters from the Base64 alphabet; decryptByScript rejects any other
     * ciphertext before building the shell command.
     */
    private static final String KMC_PWD_REGEX = "[a-zA-Z0-9+/=]+";

    /**
     * Shared instance, assigned only by the no-argument getInstance.
     */
    private static NorvavelApiKMCUtil instance;

    /**
     * Set once native initialisation has passed, so later initKmc calls skip the copy and the
     * native call; nothing in this class resets it.
     */
    private boolean kMCInitOK = false;

    private String kmcParentDir;

    /**
     * The constructor runs initKmc at once, so the libraries are copied and the native API
     * initialised before the object is returned; the boolean result is ignored here.
     */
    public NorvavelApiKMCUtil(String kmcParentDir) {
        this.kmcParentDir = kmcParentDir;
        initKmc();
    }

    /**
     * Lazily builds the shared instance with the default directory; synchronized so that
     * concurrent first calls create only one instance.
     */
    public synchronized static NorvavelApiKMCUtil getInstance()
    {
        if (instance == null) {
            instance = new NorvavelApiKMCUtil(DEFAULT_KMC_PARENT_DIR);
        }
        return instance;
    }

    public synchronized static NorvavelApiKMCUtil getInstance(String kmcDir) {
        if (instance != null) {
            log.info("kmc util has been initialized!");
            return instance;
        }
        return new NorvavelApiKMCUtil(kmcDir);
    }

    @Override
    public synchronized boolean initKmc() {
        // The default parent gives "/opt/norvavel/agent/conf/kmc/conf/primary_ks.key", which is the
        // same target LibType.PRIMARY_KEY copies to.
        String primaryPath = this.kmcParentDir + KMC_PRIMARY_PATH;
        String standbyPath = this.kmcParentDir + KMC_STANDBY_PATH;
        String libPath = System.getProperty("jna.library.path");
        log.info("primaryPath={}, standbyPath={}, jnaPath={}",
                primaryPath, standbyPath, libPath);
        // Because of the short-circuit &&, the libraries are copied and the native API initialised
        // only after the key-store tool initialises; a failed tool init returns false without
        // copying anything.
        return KMCUtil.getInstance().initKmcTool(primaryPath, standbyPath) && initNorvavelApiKmc();
    }

    /**
     * A nonzero return code from the native initialise call leaves kMCInitOK false, so the next
     * initKmc copies and initialises again.
     */
    private boolean initNorvavelApiKmc() {
        if (kMCInitOK) {
            return kMCInitOK;
        }

        //load files
        loadFile();

        log.info("NORVAVEL_KMC_Initialize Start!!!");
        try {
            int ret = NorvaVelKMCApi.INSTANCE.NORVAVEL_KMC_Initialize("FSA");
            if (ret != 0) {
                log.error("NORVAVEL_KMC_Initialize failed!!! ret = {}", ret);
                return false;
            }
        } catch (UnsatisfiedLinkError error) {
            log.warn("NORVAVEL_KMC_Initialize: UnsatisfiedLinkError");
        }

        kMCInitOK = true;
        log.info("NORVAVEL_KMC_Initialize successful!!!");
        return kMCInitOK;
    }

    /**
     * Loads files in enum declaration order, so the libraries come before the two key files; the
     * first copy that fails throws and stops the loop.
     */
    private void loadFile() {
        for (LibType lib : LibType.values()) {
            log.info("load so[{}]", lib.getPath() + File.separator + lib.getName());
            loadLib(lib);
        }
    }

    /**
     * Copies one file to lib.getPath() only when no file exists there yet, so an existing target
     * is never overwritten by a newer source.
     */
    private void loadLib(LibType lib) {
        InputStream in = null;
        OutputStream out = null;
        File fileOut = null;
        try {
            // A relative resource name is resolved against this class's package folder on the
            // class path.
            if (DEFAULT_KMC_PARENT_DIR.equals(kmcParentDir)) {
                in = NorvavelApiKMCUtil.class.getResourceAsStream(lib.getName());
            } else {
                // For example, kmcParentDir "/data/kmc" and PRIMARY_KEY give
                // "/data/kmc//kmc/conf/primary_ks.key", because subDir already starts with a
                // separator.
                String filePath = kmcParentDir + File.separator + lib.getSubDir() + File.separator
                        + lib.getName();
                in = new FileInputStream(new File(filePath));
            }
            // The result of mkdirs is only logged; if the folder is still missing, the later
            // createNewFile call throws an IOException.
            File fileOutDic = new File(lib.getPath());
            if (!fileOutDic.exists()) {
                log.info("create parent dir result[{}]", fileOutDic.mkdirs());
            }
            fileOut = new File(lib.getPath() + File.separator + lib.getName());
            if (fileOut.exists()) {
                log.info("file[{}] is exists.", lib.getName());
                // The return still runs the finally block, which closes the source stream opened
                // above.
                return;
            }
            // A library missing from the class path leaves no empty target file behind.
            if (in == null) {
                throw new FileNotFoundException(lib.getName());
            }
            log.info("create target file[{}] result[{}]", lib.getName(), fileOut.createNewFile());
            out = new FileOutputStream(fileOut);
            IOUtils.copy(in, out, 8024);
        } catch (FileNotFoundException e) {
            log.error("files[{}] not found!", lib.getName());
            throw new NorvaVelException(NorvaVelErrorCode.AGENT_ERR_OPEN_FILE);
        } catch (IOException e) {
            log.error("load files[{}] failed!", lib.getName());
            // A partial copy is removed, so the next load copies the file again.
            log.info("delete target file[{}] result[{}]", lib.getName(), fileOut.delete());
            throw new NorvaVelException(NorvaVelErrorCode.AGENT_ERR_OPEN_FILE);
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error("close inputStream[{}] failed!", lib.getName());
                }
            }
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    log.error("close outputStream[{}] failed!", lib.getName());
                }
            }
        }
    }


    /**
     * Checks the key ids in the order the native list gives them. An empty list gives an empty
     * Optional, and so does a list with no active key. A failing native call inside getKeyIdList
     * or getMkInfo throws instead.
     */
    @Override
    public Optional<MKInfo> getActiveMkInfo(int domainId) {
        int[] keyIdArr = getKeyIdList(domainId);

        if (keyIdArr == null || keyIdArr.length == 0) {
            log.error("No mk info exist for domain[{}]", domainId);
            return Optional.empty();
        }

        for (int keyId : keyIdArr) {
            MKInfo mkInfo = getMkInfo(domainId, keyId);
            if (mkInfo.getStatus() == MK_ACTIVE_STATUS) {
                return Optional.of(mkInfo);
            }
        }
        return Optional.empty();
    }

    /**
     * The native call fills a KMCMkInfo structure and a plaintext buffer. keyLenRef is sent as 128
     * and read again after the call, so the value the native side leaves there sets how many bytes
     * are decoded as UTF-8 into the key value.
     */
    @Override
    public MKInfo getMkInfo(int domainId, int keyId) {
        log.debug("Enter getMkInfo(int domainId, int keyId)");
        initKmc();
        KMCMkInfo mkInfoRef = new KMCMkInfo();
        IntByReference keyLenRef = new IntByReference();
        keyLenRef.setValue(128);

        // 为明文密钥分配空间
        Memory keyPlainText = null;
        MKInfo mkInfo;
        try {
            keyPlainText = new Memory(1024L);
            int ret = NorvaVelKMCApi.INSTANCE.NORVAVEL_KMC_GetMkInfo(domainId,
                    keyId, mkInfoRef.getPointer(), keyPlainText, keyLenRef);
            if (ret != 0) {
                log.error("KMC Get Mk Info error, ret = [{}]", ret);
                throw new NorvaVelException(NorvaVelErrorCode.KMC_QUERY_MKINFO_ERROR);
            }
            // read() copies what the native call wrote into the structure's Java fields; without
            // it, toMKinfo would see only the initial field values.
            mkInfoRef.read();
            mkInfo = mkInfoRef.toMKinfo();
            mkInfo.setValue(new String(keyPlainText.getByteArray(0, keyLenRef.getValue()), StandardCharsets.UTF_8));
        } finally {
            // The finally block releases the native buffers when the call returns nonzero as well
            // as on success.
            memoryFree(mkInfoRef.getPointer());
            memoryFree(keyLenRef.getPointer());
            memoryFree(keyPlainText);
        }

        log.debug("End getMkInfo(int domainId, int keyId)");
        return mkInfo;
    }

    /**
     * The native call sets refKey to an int array and refKeyLength to its element count; a count
     * of 3, for example, copies three key ids into the Java array. A nonzero code or a null
     * pointer throws KMC_GET_KEYID_LIST_ERROR.
     */
    @Override
    public int[] getKeyIdList(int ulDomainId) {
        log.debug("Enter getKeyIdList(int ulDomainId)");
        initKmc();

        PointerByReference refKey = null;
        IntByReference refKeyLength = null;
        int[] keyIdArr;
        try {
            refKey = new PointerByReference();
            refKeyLength = new IntByReference();

            int ret = NorvaVelKMCApi.INSTANCE.NORVAVEL_KMC_GetKeyId_List(ulDomainId, refKey, refKeyLength);
            if (ret != 0 || refKey.getValue() == null) {
                log.info("KMC Get KeyId List error, ret[{}]", ret);
                throw new NorvaVelException(NorvaVelErrorCode.KMC_GET_KEYID_LIST_ERROR);
            }
            keyIdArr = refKey.getValue().getIntArray(0, refKeyLength.getValue());
        } finally {
            if (refKey != null) {
                memoryFree(refKey.getPointer());
            }

            if (refKeyLength != null) {
                memoryFree(refKeyLength.getPointer());
            }
        }

        log.debug("End getKeyIdList(int ulDomainId)");
        return keyIdArr;
    }

    /**
     * Once kMCInitOK is set, a new directory does not copy the libraries again, but it does change
     * the key-store paths used by the next initKmc and the script folders.
     */
    public void setKmcParentDir(String kmcParentDir) {
        this.kmcParentDir = kmcParentDir;
    }

    public String getKmcParentDir() {
        return kmcParentDir;
    }

    /**
     * Only an invalid ciphertext throws; each failure of the script run returns an empty string.
     * The ciphertext is passed to runShell as a separate argument, not as part of the command
     * string.
     */
    @Override
    public String decryptByScript(String encContent) {
        // 校验入参密文
        if (!encContent.matches(KMC_PWD_REGEX)) {
            log.error("encrypt context is not valid!");
            throw new IllegalArgumentException("encrypt context is not valid!");
        }
        // 拼装命令
        StringBuilder command = new StringBuilder();
        String libPath = getLibDir();
        String scriptPath = getScriptDir();
        String kmcDecryptScript = scriptPath + File.separator + "norvavel_python_script.sh";
        // With the default directory this builds "bash
        // <jarDir>/lib/scripts/norvavel_python_script.sh <jarDir>/lib <jarDir>/lib/scripts".
        command.append("bash ").append(kmcDecryptScript).append(SPACE)
                .append(libPath).append(SPACE).append(scriptPath);

        ShellResult result = ShellUtils.runShell(command.toString(), encContent);
        if (result == null) {
            log.error("Execute decrypt python script inner error");
            return "";
        }

        if (result.getExitValue() != 0) {
            log.error("Execute decrypt shell, return value[{}]", result.getExitValue());
            return "";
        }

        // The first output line is taken as the plaintext, and any further lines are ignored.
        List<String> resultList = result.getReturnValue();
        if (resultList == null || resultList.isEmpty()) {
            log.error("Execute decrypt shell inner error, resultList is null or size is zero");
            return "";
        }

        log.info("success decrypt by kmc script");
        return resultList.get(0);
    }

    /**
     * The script folder is not under lib when a directory other than the default is used:
     * kmcParentDir "/data/kmc" gives "/data/kmc/scripts", while getLibDir gives "/data/kmc/lib".
     */
    private String getScriptDir() {
        String defaultDir = CommonUtils.getApiJarParentDir() + File.separator + "lib" + File.separator + "scripts";
        return DEFAULT_KMC_PARENT_DIR.equals(kmcParentDir) ? defaultDir : kmcParentDir + File.separator + "scripts";
    }

    private String getLibDir() {
        String rootDir = DEFAULT_KMC_PARENT_DIR.equals(kmcParentDir) ? CommonUtils.getApiJarParentDir() : kmcParentDir;
        return rootDir + File.separator + "lib";
    }
}
