package keystore;

/**
 * Names the keystore entry that a kind of token is encrypted with.
 */
public interface KeyAliasProvider {
    String alias();
}
