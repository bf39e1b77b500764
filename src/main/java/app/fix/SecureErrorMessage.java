package app.fix;

/**
 * Encrypted text sent in place of an error message, or a logon already encoded with the session
 * codec; the checksum, when present, is of the plain text.
 */
public class SecureErrorMessage
  extends EncryptedTextMessage
{
  public SecureErrorMessage(String secureData)
  {
    this(secureData, null);
  }

  public SecureErrorMessage(String secureData, String checksum)
  {
    super(secureData, checksum);
  }

  /** Its text is encrypted already: the connection sends it as it is. */
  @Override
  public boolean isEncrypted()
  {
    return false;
  }
}
