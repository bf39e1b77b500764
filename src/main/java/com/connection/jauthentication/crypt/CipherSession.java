/*
 * Client side of key agreement: values sent out, server challenge taken in.
 */
package com.connection.jauthentication.crypt;

import java.math.BigInteger;

public interface CipherSession {
    BigInteger getPublicValue();
    BigInteger getClientRandom();
    CipherStatus init(String challengeResponse);
}
