package valvadex.javahelper.model;

/**
 * A checksum of a component's file, such as SHA-256 or MD5, as lower-case hex.
 */
public class Hash {

    private final String algorithm;
    private final String value;

    public Hash(String algorithm, String value) {
        this.algorithm = algorithm;
        this.value = value;
    }

    public String getAlgorithm() { return algorithm; }
    public String getValue() { return value; }
}
