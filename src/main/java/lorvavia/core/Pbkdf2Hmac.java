package lorvavia.core;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

/**
  PBKDF2 using HMAC.
  */
public final class Pbkdf2Hmac
  {
  /**
    Generate key bytes.
    @param Mac mac
      HMAC object, already initialized
    @param byte[] salt
      Random value
    @param int itCount
      Number of cycles
    @param byte[] dk
      Gets the derived key
    @param int dkLen
      How many bytes of derived key to create
    @throws java.security.GeneralSecurityException
      if the requested key length is too long
    */
  public static void deriveKey (Mac mac, byte[] salt, int itCount, byte[] dk, int dkLen)
      throws GeneralSecurityException
    {
    int hLen = mac.getMacLength();
    double l = (double) dkLen;
    double max = Math.pow (2, 32) - 1;
    if (l > max * hLen)
        throw new GeneralSecurityException ("Requested key length too long");
    byte[] u = new byte [hLen];
    byte[] t = new byte [hLen];
    byte[] xi = new byte [salt.length + 4];
    int dkOff = 0;
    int n = (int) Math.ceil (l / hLen);
    int r = dkLen - (n - 1) * hLen;
    System.arraycopy (salt, 0, xi, 0, salt.length);
    for (int i = 1; i <= n; i++)
      {
      xi [salt.length + 0] = (byte) ((i >> 24) & 0xff);
      xi [salt.length + 1] = (byte) ((i >> 16) & 0xff);
      xi [salt.length + 2] = (byte) ((i >>  8) & 0xff);
      xi [salt.length + 3] = (byte) ((i >>  0) & 0xff);
      mac.update (xi);
      mac.doFinal (u, 0);
      System.arraycopy (u, 0, t, 0, hLen);
      for (int fc = 1; fc < itCount; fc++)
        {
        mac.update (u);
        mac.doFinal (u, 0);
        for (int j = 0; j < hLen; j++)
          t [j] ^= u [j];
        } // fc
      System.arraycopy (t, 0, dk, dkOff, (i == n) ? r : hLen);
      dkOff += hLen;
      } // i
    } // deriveKey
  } // Pbkdf2Hmac
