/*
 * Static access to the last result, which lives in EkycSdk.lastResult, and to the result
 * encryption settings; save and getResult only write and read that shared field.
 */
package core;

/**
 * The result the last screen returned, the settings that encrypt results, and the session id.
 * Encryption settings come from setupConfig; see util.ResultEncryptor for their meaning.
 */
public final class ResultHolder {
    /**
     * Static, so one set of settings serves the whole process until setEncryption replaces it.
     */
    private static String key;
    private static String iv;
    private static String salt;
    private static String algorithm;
    private static String transformation;

    private ResultHolder() {
    }

    public static void save(String result) {
        EkycSdk.lastResult = result;
    }

    public static String getResult() {
        return EkycSdk.lastResult;
    }

    /** Any argument may be null; isEncryptionReady tells whether the set is usable. */
    public static void setEncryption(String key, String iv, String salt, String algorithm, String transformation) {
        ResultHolder.key = key;
        ResultHolder.iv = iv;
        ResultHolder.salt = salt;
        ResultHolder.algorithm = algorithm;
        ResultHolder.transformation = transformation;
    }

    /** A key, an algorithm and a transformation are needed; the IV and salt depend on them. */
    public static boolean isEncryptionReady() {
        // Empty strings count as missing: key "k" and an algorithm with transformation "" give
        // false.
        return key != null && !key.isEmpty() && algorithm != null && !algorithm.isEmpty()
                && transformation != null && !transformation.isEmpty();
    }

    public static String getKey() {
        return key;
    }

    public static String getIv() {
        return iv;
    }

    public static String getSalt() {
        return salt;
    }

    public static String getAlgorithm() {
        return algorithm;
    }

    public static String getTransformation() {
        return transformation;
    }

    public static String getSessionId() {
        // Empty before init, and after init empty until a session has opened.
        return EkycSdk.client != null ? EkycSdk.client.getSessionId() : "";
    }
}
