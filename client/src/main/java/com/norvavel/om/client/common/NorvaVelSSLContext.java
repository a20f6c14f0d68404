/*
 * Builds and holds one process-wide SSLContext for the client from a norvavel-api.properties file,
 * along with the useSSL flag and the two agent ports read from that same file. There are three
 * entry paths. initConf and init find and load the file once, refresh reloads a fixed file path on
 * demand, and loadNorvavelSslContext and reloadSslContext load from a given path using a
 * caller-supplied CertPwdDecrypter. Each path reads the properties, runs checkSSLProperties,
 * copies the flag and ports into fields, and only then builds the context, so the fields can
 * change even when the context build fails. initSuccess turns init and non-forcible loads into
 * no-ops after the first success.
 */
package com.norvavel.om.client.common;

import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.om.client.exception.NorvaVelExcep;
import com.norvavel.om.client.service.CertPwdDecrypter;
import com.norvavel.om.client.util.AES256Util;
import com.norvavel.om.client.util.CommonUtils;
import com.norvavel.om.client.util.SecureRandomUtil;
import com.norvavel.om.client.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * singelton that contain all ssl context info, including keystores, trustkeystores, etc.
 *
 */
public final class NorvaVelSSLContext {
    private static final Logger LOGGER = Logger.getLogger(NorvaVelSSLContext.class);
    private static final String API_FILE_NAME = "norvavel-api.properties";
    /**
     * Second place initConf looks for the file, relative to the jar's parent directory.
     */
    private static final String API_CONF_FILE_NAME = "conf/norvavel-api.properties";
    /**
     * Base folder for per-address config: initConf appends the floatIp and API_FILE_NAME to it.
     */
    private static final String API_CERT_PATH = "conf/cert";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares this one object and its fields.
     */
    private static NorvaVelSSLContext instance = new NorvaVelSSLContext();

    /**
     * Copied from ssl.useSSL; checkSSLProperties accepts only "true" or "false" in any case before
     * this is parsed.
     */
    private boolean useSSL;

    private int agentSSLPort;

    private int agentNormalPort;

    /**
     * Set by init, refresh or loadNorvavelSslContext; it stays null until one of them builds a
     * context, and init or refresh set it back to null when their build fails.
     */
    private SSLContext sslContext;

    /**
     * Holds the properties file path after init or refresh, but the file's parent directory after
     * loadNorvavelSslContext.
     */
    private String configFilePath;

    /**
     * Set only after a context was built without error; init, initConf and non-forcible
     * loadNorvavelSslContext return early once it is true, while refresh ignores it.
     */
    private boolean initSuccess = false;

    private NorvaVelSSLContext() {

    }

    /**
     * instant function never return null
     * @return NorvaVelSSLContext
     */
    public static NorvaVelSSLContext getInstance() {
        // Never null, because the static field is assigned once at class load.
        return instance;
    }

    /** 强制重新加载ssl上下文
     * @param floatIp String
     * @param confPath String
     * @param decrypter CertPwdDecrypter*/
    public static void reloadSslContext(String floatIp, String confPath,
                                        CertPwdDecrypter decrypter) {
        // Passing isForcible as true makes the load run even after an earlier success, replacing
        // the context and the port fields.
        instance.loadNorvavelSslContext(floatIp, confPath, decrypter, true);
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSsl) {
        this.useSSL = useSsl;
    }

    public int getAgentSSLPort() {
        return agentSSLPort;
    }

    public void setAgentSSLPort(int agentSslPort) {
        this.agentSSLPort = agentSslPort;
    }

    public int getAgentNormalPort() {
        return agentNormalPort;
    }

    public void setAgentNormalPort(int agentNormalPort) {
        this.agentNormalPort = agentNormalPort;
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    public void setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * initialize ssl context
     * @param norvavelFloatIp String
     * @return boolean
     */
    public synchronized boolean initConf(String norvavelFloatIp) {
        // After one success, later calls return at once and never look at a different floatIp.
        if (initSuccess) {
            return true;
        }
        String jarParentDir = CommonUtils.getApiJarParentDir();
        // First candidate, tried before the two shared locations. For example, with jar parent
        // "/opt/app" and floatIp "ip1" this is /opt/app/conf/cert/ip1/norvavel-api.properties.
        Path path = Paths.get(jarParentDir, API_CERT_PATH, norvavelFloatIp, API_FILE_NAME);
        String filePath = path.toString();

        File configFile = new File(filePath);
        if (configFile.exists()) {
            LOGGER.info(String.format(Locale.ENGLISH, "load ssl config file: %s", filePath));
            return init(filePath);
        }

        // Second candidate, such as /opt/app/conf/norvavel-api.properties; it is tried only when
        // no per-address file exists.
        String filePath1 = jarParentDir + File.separator + API_CONF_FILE_NAME;
        File configFile1 = new File(filePath1);

        if (configFile1.exists()) {
            LOGGER.info(String.format(Locale.ENGLISH, "load ssl config file: %s", filePath1));
            return init(filePath1);
        }

        // Last candidate, the file placed directly beside the jar's folder, such as
        // /opt/app/norvavel-api.properties.
        String filePath2 = jarParentDir + File.separator + API_FILE_NAME;
        File configFile2 = new File(filePath2);

        if (configFile2.exists()) {
            LOGGER.info(String.format(Locale.ENGLISH, "load ssl config file: %s", filePath2));
            return init(filePath2);
        }

        // Reached only when none of the three files exists; initSuccess stays false, so a later
        // call searches again.
        LOGGER.error("Can't found the norvavel-api.properties in lib's parent dir");

        return false;
    }

    /**
     * @param filePath String
     * @return boolean
     */
    public synchronized boolean init(String filePath) {
        // Repeated calls are cheap and keep the first context, even if a different filePath is
        // passed.
        if (initSuccess) {
            LOGGER.info("already init");
            return true;
        }

        if (null == filePath || filePath.isEmpty()) {
            LOGGER.error("Input norvavel api config file path is null or empty");
            return false;
        }

        Properties sslProp = null;
        File configFile = new File(filePath);
        if (!configFile.exists()) {
            LOGGER.error("SSL config file is not exist.");
            return false;
        }

        FileInputStream inputStream = null;
        try {
            sslProp = new Properties();
            inputStream = new FileInputStream(configFile);
            sslProp.load(inputStream);
        } catch (IOException e) {
            LOGGER.error("Load ssl propeties file IO error");
            return false;
        } catch (Exception ex) {
            LOGGER.error("Load ssl propeties file unkown error", ex);
            return false;
        } finally {
            // Runs on both the success and the error paths, so the stream is closed before any
            // return.
            CommonUtils.closeStream(inputStream);
        }

        // The path must contain File.separator; with none, lastIndex is -1 and substring(0, -1)
        // throws. For example, "/opt/app/conf/a.properties" gives "/opt/app/conf", which is later
        // used to resolve relative keystore paths.
        int lastIndex = filePath.lastIndexOf(File.separator);
        String configFileDir = filePath.substring(0, lastIndex);

        // Validation comes before any parsing, so the parseBoolean and parseInt calls below only
        // see values that passed these checks.
        if (!checkSSLProperties(sslProp, configFileDir)) {
            return false;
        }

        // init parameters
        this.configFilePath = filePath;
        this.useSSL = Boolean.parseBoolean(sslProp.getProperty("ssl.useSSL"));
        this.agentNormalPort = Integer.parseInt(sslProp.getProperty("normal.agent.port"));
        this.agentSSLPort = Integer.parseInt(sslProp.getProperty("ssl.agent.port"));

        // needAuth is always true here, so the trust managers from the factory are used directly.
        this.sslContext = initSSLContext(sslProp, configFileDir, true);
        // By this point the flag and ports above are already overwritten, even though the method
        // returns false.
        if (null == sslContext) {
            LOGGER.error("Init ssl context failed");
            return false;
        }
        this.initSuccess = true;

        return true;
    }

    /**
     * @param needAuth boolean
     * @return boolean
     */
    public synchronized boolean refresh(boolean needAuth) {
        File confFile = new File(Constants.NORVAVEL_API_FILE);
        if (!confFile.exists()) {
            LOGGER.error("SSL config file is not exist.");
            return false;
        }

        Properties sslProp = null;
        FileInputStream inputStream = null;
        try {
            sslProp = new Properties();
            inputStream = new FileInputStream(confFile);
            sslProp.load(inputStream);
        } catch (IOException e) {
            LOGGER.error("Load ssl propeties file IO error");
            return false;
        } catch (Exception ex) {
            LOGGER.error("Load ssl propeties file unkown error", ex);
            return false;
        } finally {
            CommonUtils.closeStream(inputStream);
        }

        // Same directory split as in init, applied to the fixed constant path.
        int lastIndex = Constants.NORVAVEL_API_FILE.lastIndexOf(File.separator);
        String configFileDir = Constants.NORVAVEL_API_FILE.substring(0, lastIndex);

        if (!checkSSLProperties(sslProp, configFileDir)) {
            return false;
        }
        // init parameters
        this.configFilePath = Constants.NORVAVEL_API_FILE;
        this.useSSL = Boolean.parseBoolean(sslProp.getProperty("ssl.useSSL"));
        this.agentNormalPort = Integer.parseInt(sslProp.getProperty("normal.agent.port"));
        this.agentSSLPort = Integer.parseInt(sslProp.getProperty("ssl.agent.port"));

        // needAuth picks between the factory's trust managers and the wrapper built by
        // getDelegatingTrustManager.
        this.sslContext = initSSLContext(sslProp, configFileDir, needAuth);
        if (null == this.sslContext) {
            LOGGER.error("refresh ssl context failed");
            return false;
        }
        // A successful refresh also marks the instance initialized, so a later init or initConf
        // returns true without reading anything.
        this.initSuccess = true;

        return true;
    }

    /**
     * @param sslProp     Properties
     * @param configFileDir String
     * @return boolean
     */
    private boolean checkSSLProperties(Properties sslProp, String configFileDir) {
        // check ssl open flag
        String sslOpenFlag = sslProp.getProperty("ssl.useSSL");
        // A missing key gives null, which matches neither literal and is rejected.
        if (!"true".equalsIgnoreCase(sslOpenFlag) && !"false".equalsIgnoreCase(sslOpenFlag)) {
            LOGGER.error("ssl.useSSL in config file is invalid");
            return false;
        }

        // check ssl protocol
        String sslProtocal = sslProp.getProperty("ssl.protocol");
        // Only presence is checked here; an unknown protocol name fails later in
        // SSLContext.getInstance.
        if (CommonUtils.isStrEmpty(sslProtocal)) {
            LOGGER.error("ssl.protocol in config file is null or emptye");
            return false;
        }

        // check ssl agent port
        if (!CommonUtils.isInteger(sslProp.getProperty("ssl.agent.port"))) {
            LOGGER.error("ssl.agent.port in config file is invalid");
            return false;
        }

        // check normal agent port
        if (!CommonUtils.isInteger(sslProp.getProperty("normal.agent.port"))) {
            LOGGER.error("normal.agent.port in config file is invalid");
            return false;
        }

        // check self keystore path, type, pwd
        if (!checkSelfSslConfig(sslProp, configFileDir)) {
            return false;
        }

        // check trust keystore path, type, pwd
        if (!checkTrustSslConfig(sslProp, configFileDir)) {
            return false;
        }

        return true;
    }

    /**
     * @param sslProp Properties @param configFileDir String
     * @return boolean
     */
    private boolean checkSelfSslConfig(Properties sslProp, String configFileDir) {
        String mySelfKsPath = sslProp.getProperty("ssl.self.ks.path");
        if (CommonUtils.isStrEmpty(mySelfKsPath)) {
            LOGGER.error("ssl.self.ks.path in config file is null");
            return false;
        }
        File myKsFile = new File(mySelfKsPath);
        // getKeyStoreFile, used when the context is built, tries these two locations in the
        // opposite order, so if both exist the file under configFileDir is the one loaded.
        if (!myKsFile.exists()) {
            String filePath = configFileDir + File.separator + mySelfKsPath;
            myKsFile = new File(filePath);
            if (!myKsFile.exists()) {
                LOGGER.error("Client self keystore not found, it shoud be save at parent dir or conf dir");
                return false;
            }
        }

        String myKsType = sslProp.getProperty("ssl.self.ks.type");
        if (CommonUtils.isStrEmpty(myKsType)) {
            LOGGER.error("ssl.self.ks.type in config file is null");
            return false;
        }

        String myKsFormat = sslProp.getProperty("ssl.self.ks.format");
        if (CommonUtils.isStrEmpty(myKsFormat)) {
            LOGGER.error("ssl.self.ks.format in config file is null");
            return false;
        }

        String myKsPasswd = sslProp.getProperty("ssl.self.ks.passwd");
        if (CommonUtils.isStrEmpty(myKsPasswd)) {
            LOGGER.error("ssl.self.ks.passwd in config file is null");
            return false;
        }

        // This is the private-key password given to KeyManagerFactory.init; it is checked
        // separately from the keystore password.
        String certPassed = sslProp.getProperty("ssl.self.cert.passwd");
        if (CommonUtils.isStrEmpty(certPassed)) {
            LOGGER.error("ssl.self.cert.passwd in config file is null");
            return false;
        }

        return true;
    }

    /**
     * @param sslProp Properties @param configFileDir String
     * @return boolean
     */
    private boolean checkTrustSslConfig(Properties sslProp, String configFileDir) {
        String trustKsPath = sslProp.getProperty("ssl.trust.ks.path");
        if (CommonUtils.isStrEmpty(trustKsPath)) {
            LOGGER.error("ssl.trust.ks.path in config file is null");
            return false;
        }
        File trustKsFile = new File(trustKsPath);
        if (!trustKsFile.exists()) {
            String filePath = configFileDir + File.separator + trustKsPath;
            trustKsFile = new File(filePath);
            if (!trustKsFile.exists()) {
                LOGGER.error("Client trust keystore not found, it shoud be save at parent dir or conf dir");
                return false;
            }
        }

        String trustKsType = sslProp.getProperty("ssl.trust.ks.type");
        if (CommonUtils.isStrEmpty(trustKsType)) {
            LOGGER.error("ssl.trust.ks.type in config file is null");
            return false;
        }

        String trustKsFormat = sslProp.getProperty("ssl.trust.ks.format");
        if (CommonUtils.isStrEmpty(trustKsFormat)) {
            LOGGER.error("ssl.trust.ks.format in config file is null");
            return false;
        }

        String trustKsPasswd = sslProp.getProperty("ssl.trust.ks.passwd");
        if (CommonUtils.isStrEmpty(trustKsPasswd)) {
            LOGGER.error("ssl.trust.ks.passwd in config file is null");
            return false;
        }

        return true;
    }

    /**
     * @param selfKsPasswd  String
     * @param trustKsPasswd String
     * @param certPasswd    String
     * @return Map<String, String>
     */
    private Map<String, String> decryptPasswd(String selfKsPasswd, String trustKsPasswd,
                                              String certPasswd) {
        Map<String, String> passwdMap = new HashMap<String, String>();

        // decrypt keystore password
        String myKsPwd = AES256Util.decryptByKmc(selfKsPasswd);
        if (CommonUtils.isStrEmpty(myKsPwd)) {
            LOGGER.error("ssl.self.ks.passwd in config file is null");
            return null;
        }
        // The caller later reads the plaintext back with the same encrypted string as the key.
        passwdMap.put(selfKsPasswd, myKsPwd);

        // decrypt trust keystore pwd
        String trustKsPwd = "";
        // If both inputs were null, containsKey is true only when null was already stored, which
        // cannot happen here because an empty first result already returned null.
        if (!passwdMap.containsKey(trustKsPasswd)) {
            trustKsPwd = AES256Util.decryptByKmc(trustKsPasswd);
            passwdMap.put(trustKsPasswd, trustKsPwd);
        } else {
            trustKsPwd = passwdMap.get(trustKsPasswd);
        }
        if (CommonUtils.isStrEmpty(trustKsPwd)) {
            LOGGER.error("ssl.trust.ks.passwd in config file is null");
            return null;
        }

        // decrypt cert pwd
        String myCertPwd = "";
        // The same lookup as for the trust password, so a cert password equal to either keystore
        // password reuses that result.
        if (!passwdMap.containsKey(certPasswd)) {
            myCertPwd = AES256Util.decryptByKmc(certPasswd);
            passwdMap.put(certPasswd, myCertPwd);
        } else {
            myCertPwd = passwdMap.get(certPasswd);
        }

        if (CommonUtils.isStrEmpty(myCertPwd)) {
            LOGGER.error("ssl.self.cert.passwd in config file is null");
            return null;
        }

        return passwdMap;
    }

    /**
     * @param sslProp       Properties @param configFileDir String
     * @param needAuth boolean
     * @return SSLContext
     */
    private SSLContext initSSLContext(Properties sslProp, String configFileDir, boolean needAuth) {
        //keystore\trustkeystore流对象
        FileInputStream myKsStream = null;
        FileInputStream trustKsStream = null;
        LOGGER.info(String.format(Locale.ENGLISH, "initSSLContext config: %s", configFileDir));
        try {
            // Session timeout and cache size come from the properties, or from the Constants
            // defaults when a key is missing; a non-numeric value throws and ends in the null
            // return below.
            SSLContext context = SSLContext.getInstance(sslProp.getProperty("ssl.protocol"));
            context.getServerSessionContext().setSessionTimeout(
                    Integer.parseInt(sslProp.getProperty("ssl.session.tomeout",
                            Constants.SSL_SESSION_TIMEOUT_DEFAULT)));
            context.getServerSessionContext().setSessionCacheSize(
                    Integer.parseInt(sslProp.getProperty("ssl.session.cache.size",
                            Constants.SSL_SESSION_CACHE_SIZE_DEFAULT)));

            // init keystore
            File myKsFile = getKeyStoreFile(configFileDir, sslProp, "ssl.self.ks.path");
            if (myKsFile == null) {
                return null;
            }
            myKsStream = new FileInputStream(myKsFile);

            String selfKsPasswd = sslProp.getProperty("ssl.self.ks.passwd");
            String trustKsPasswd = sslProp.getProperty("ssl.trust.ks.passwd");
            String certPasswd = sslProp.getProperty("ssl.self.cert.passwd");

            Map<String, String> passwdMap = decryptPasswd(selfKsPasswd, trustKsPasswd,
                    certPasswd);
            if (null == passwdMap) {
                return null;
            }
            // The lookup key is the encrypted property text, matching how decryptPasswd filled the
            // map.
            String myKsPwd = passwdMap.get(selfKsPasswd);

            KeyStore myKeyStore = KeyStore.getInstance(sslProp.getProperty("ssl.self.ks.type"));
            // The keystore password unlocks the file itself; the separate cert password is used
            // further down for the private key.
            myKeyStore.load(myKsStream, myKsPwd.toCharArray());

            // init trust keystore
            File trustKsFile = getKeyStoreFile(configFileDir, sslProp, "ssl.trust.ks.path");
            if (trustKsFile == null) {
                return null;
            }
            trustKsStream = new FileInputStream(trustKsFile);
            String trustKsPwd = passwdMap.get(trustKsPasswd);

            LOGGER.info(String.format(Locale.ENGLISH, "load trust keystore: %s", trustKsFile));

            KeyStore trustKeyStore = KeyStore.getInstance(sslProp
                    .getProperty("ssl.trust.ks.type"));
            trustKeyStore.load(trustKsStream, trustKsPwd.toCharArray());

            // init key and trust manager factories
            String myCertPwd = passwdMap.get(certPasswd);
            // The ssl.*.ks.format values name the key manager and trust manager algorithms, while
            // the ssl.*.ks.type values name the keystore formats loaded above.
            KeyManagerFactory myKeyFactory = KeyManagerFactory.getInstance(sslProp
                    .getProperty("ssl.self.ks.format"));
            TrustManagerFactory trustKeyFactory = TrustManagerFactory.getInstance(sslProp
                    .getProperty("ssl.trust.ks.format"));

            myKeyFactory.init(myKeyStore, myCertPwd.toCharArray());
            trustKeyFactory.init(trustKeyStore);

            // With needAuth true the factory's trust managers go in as they are; otherwise only
            // the first one is used, wrapped by getDelegatingTrustManager.
            if (needAuth) {
                context.init(myKeyFactory.getKeyManagers(), trustKeyFactory.getTrustManagers(),
                        SecureRandomUtil.getSecureRandom().get());
            } else {
                context.init(myKeyFactory.getKeyManagers(),
                        new TrustManager[] { getDelegatingTrustManager(trustKeyFactory) },
                        SecureRandomUtil.getSecureRandom().get());
            }

            return context;
        } catch (IOException e) {
            LOGGER.error("initial ssl IO error", e);
            return null;
        } catch (Exception ex) {
            LOGGER.error("initial ssl unkown error", ex);
            return null;
        } finally {
            // Both streams are closed here on every path; CommonUtils.closeStream receives
            // myKsStream even when it is null.
            CommonUtils.closeStream(myKsStream);
            if (null != trustKsStream) {
                CommonUtils.closeStream(trustKsStream);
            }
        }
    }

    /**
     * 根据配置目录加载证书, 通过解密器解密证书密码
     * @param sslProp Properties @param confDirPath String @param decrypter CertPwdDecrypter
     * @return loaded ssl context
     */
    private SSLContext loadSslContext(Properties sslProp, String confDirPath,
                                      CertPwdDecrypter decrypter) {

        LOGGER.info(String.format(Locale.ENGLISH, "loadSslContext confDirPath: %s", confDirPath));

        File certFile = getCertFile(sslProp, "ssl.self.ks.path", confDirPath);
        File trustFile = getCertFile(sslProp, "ssl.trust.ks.path", confDirPath);

        try {
            //选择证书file文件加载
            LOGGER.info("load self keystore");
            String keystoreType = sslProp.getProperty("ssl.self.ks.type");
            String certKeystorePwd = decrypter.decrypt(sslProp
                    .getProperty("ssl.self.ks.passwd"));
            KeyStore certKeystore = loadKeystore(certFile, keystoreType, certKeystorePwd);
            // The plaintext password is passed to CommonUtils.resetString as soon as the keystore
            // is loaded; each later password follows the same pattern.
            CommonUtils.resetString(certKeystorePwd);

            String certKeystoreFormat = sslProp.getProperty("ssl.self.ks.format");
            KeyManagerFactory myKeyFactory = KeyManagerFactory.getInstance(certKeystoreFormat);

            String privateKeyPwd = decrypter.decrypt(sslProp
                    .getProperty("ssl.self.cert.passwd"));
            // The private-key password must be decrypted and applied before it is reset on the
            // next line.
            myKeyFactory.init(certKeystore, privateKeyPwd.toCharArray());
            CommonUtils.resetString(privateKeyPwd);

            LOGGER.info("load trust keystore");
            String trustKeystoreType = sslProp.getProperty("ssl.trust.ks.type");
            String trustKeystorePwd = decrypter.decrypt(sslProp
                    .getProperty("ssl.trust.ks.passwd"));
            KeyStore trustKeyStore = loadKeystore(trustFile, trustKeystoreType, trustKeystorePwd);
            CommonUtils.resetString(trustKeystorePwd);

            String trustKeystoreFormat = sslProp.getProperty("ssl.trust.ks.format");
            TrustManagerFactory trustKeyFactory = TrustManagerFactory.getInstance(trustKeystoreFormat);
            trustKeyFactory.init(trustKeyStore);

            // The context is created only after both factories are ready, and its server session
            // settings are applied before init.
            SSLContext context = SSLContext.getInstance(sslProp.getProperty("ssl.protocol"));
            String timeout = sslProp.getProperty("ssl.session.tomeout", Constants.SSL_SESSION_TIMEOUT_DEFAULT);
            String cacheSize = sslProp
                    .getProperty("ssl.session.cache.size", Constants.SSL_SESSION_CACHE_SIZE_DEFAULT);
            context.getServerSessionContext().setSessionTimeout(Integer.parseInt(timeout));
            context.getServerSessionContext().setSessionCacheSize(Integer.parseInt(cacheSize));

            SecureRandom secureRandom = SecureRandomUtil.getSecureRandom().get();
            context.init(myKeyFactory.getKeyManagers(), trustKeyFactory.getTrustManagers(),
                    secureRandom);

            return context;
        } catch (NoSuchAlgorithmException excep) {
            LOGGER.error("fail to load keystore: no such algorithm exception!", excep);
            throw new NorvaVelExcep(NorvaVelError.NORVAVEL_API_SSL_CTX_ERROR);
        } catch (UnrecoverableKeyException | KeyStoreException | CertificateException
                | KeyManagementException excep) {
            LOGGER.error("fail to load keystore: invalid cert file!", excep);
            throw new NorvaVelExcep(NorvaVelError.NORVAVEL_API_SSL_CTX_ERROR);
        }
    }

    /**
     * Opens the file in try-with-resources, so the stream is closed on every path. File and read
     * errors become NorvaVelExcep, while keystore and certificate errors are passed up to
     * loadSslContext.
     */
    private KeyStore loadKeystore(File certFile,
                                  String keystoreType, String certKeystorePwd)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException {
        try (InputStream certKeystoreStream = new FileInputStream(certFile)) {
            KeyStore certKeystore = KeyStore.getInstance(keystoreType);
            certKeystore.load(certKeystoreStream, certKeystorePwd.toCharArray());
            return certKeystore;
        } catch (FileNotFoundException excep) {
            LOGGER.error("fail to load keystore, file has not found!");
            throw new NorvaVelExcep(NorvaVelError.NORVAVEL_API_SSL_CTX_ERROR);
        } catch (IOException e) {
            LOGGER.error("fail to load keystore, io exception!");
            throw new NorvaVelExcep(NorvaVelError.NORVAVEL_API_SSL_CTX_ERROR);
        }
    }

    /**
     * Tries the configured path as given, then under confDirPath, and throws NorvaVelExcep naming
     * the property key if neither exists. A null property value makes new File throw.
     */
    private File getCertFile(Properties sslProp, String pathKey, String confDirPath) {
        String filePath = sslProp.getProperty(pathKey);
        File certFile = new File(filePath);
        if (!certFile.exists()) {
            certFile = new File(confDirPath + File.separator + filePath);
        }

        if (!certFile.exists()) {
            String errMsg = String.format(Locale.ENGLISH, "the file[%s] is not exist!",
                    pathKey);
            LOGGER.error(errMsg);
            throw new NorvaVelExcep(NorvaVelError.NORVAVEL_API_SSL_CTX_ERROR);
        }
        return certFile;
    }

    /**
     * 加载ssl上下文, 需要配置路径和密码解密器
     * @param floatIp     String
     * @param conf        String
     * @param decrypter   CertPwdDecrypter
     * @param isForcible : whether it is forcibly loaded
     */
    public synchronized void loadNorvavelSslContext(String floatIp, String conf,
                                                  CertPwdDecrypter decrypter, boolean isForcible) {
        if (!isForcible && this.initSuccess) {
            LOGGER.info("loadNorvavelSslContext: ssl context has initialized!");
            return;
        }

        if (StringUtils.isBlank(floatIp) || StringUtils.isBlank(conf)) {
            LOGGER.error("loadNorvavelSslContext: floatIp or conf is invalid!");
            throw new NorvaVelExcep(NorvaVelError.NORVAVEL_API_SSL_CTX_ERROR);
        }

        File confFile = new File(conf);
        // For a directory such as /etc/app/conf, the file read is
        // /etc/app/conf/norvavel-api.properties.
        if (confFile.exists() && confFile.isDirectory()) {
            confFile = new File(conf + File.separator + API_FILE_NAME);
        }

        if (!confFile.exists()) {
            LOGGER.error("loadNorvavelSslContext: the conf is not exist!");
            throw new NorvaVelExcep(NorvaVelError.NORVAVEL_API_SSL_CTX_ERROR);
        }

        Properties sslProp;
        try (InputStream in = new FileInputStream(confFile)) {
            sslProp = new Properties();
            sslProp.load(in);
        } catch (IOException excep) {
            LOGGER.error("fail to load norvavel-api.properties");
            throw new NorvaVelExcep(NorvaVelError.NORVAVEL_API_SSL_CTX_ERROR);
        }

        // The parent directory of the resolved file is the base for relative keystore paths.
        String confDirPath = confFile.getParent();
        if (!checkSSLProperties(sslProp, confDirPath)) {
            LOGGER.error("the conf norvavel-api.properties contains invalid field!");
            throw new NorvaVelExcep(NorvaVelError.NORVAVEL_API_SSL_CTX_ERROR);
        }

        this.configFilePath = confDirPath;
        this.useSSL = Boolean.parseBoolean(sslProp.getProperty("ssl.useSSL"));
        this.agentNormalPort = Integer
                .parseInt(sslProp.getProperty("normal.agent.port"));
        this.agentSSLPort = Integer
                .parseInt(sslProp.getProperty("ssl.agent.port"));

        // loadSslContext throws rather than returning null, so initSuccess on the next line is
        // reached only when a context was built.
        this.sslContext = loadSslContext(sslProp, confDirPath, decrypter);

        this.initSuccess = true;
    }

    /**
     * Get KeyStore File
     * @param configFileDir String
     * @param sslProp Properties
     * @param pathKey String
     * @return File
     */
    private File getKeyStoreFile(String configFileDir, Properties sslProp, String pathKey) {
        String ksFilePath = sslProp.getProperty(pathKey);
        String newFilePath = configFileDir + File.separator + ksFilePath;
        File ksFile = new File(newFilePath);
        if (ksFile.exists()) {
            LOGGER.info(String.format(Locale.ENGLISH, "find " + pathKey + " keystore: %s",
                    newFilePath));
            return ksFile;
        }

        // fall back to the configured path as is
        ksFile = new File(ksFilePath);
        if (ksFile.exists()) {
            LOGGER.info(String.format(Locale.ENGLISH, "find " + pathKey + " keystore: %s",
                    ksFilePath));
            return ksFile;
        }
        LOGGER.error(pathKey + " keystore not found in home path");
        return null;
    }

    /**
     * The trust store still decides which certificates are trusted, whatever needAuth says.
     */
    private TrustManager getDelegatingTrustManager(TrustManagerFactory trustKeyFactory) {
        X509TrustManager trustManager = (X509TrustManager) trustKeyFactory.getTrustManagers()[0];
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(
                    X509Certificate[] chain, String authType) throws CertificateException {
                trustManager.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(
                    X509Certificate[] chain, String authType) throws CertificateException {
                trustManager.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return trustManager.getAcceptedIssuers();
            }
        };
    }
}
