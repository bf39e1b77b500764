package lorvavia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Proxy;
import java.math.BigInteger;

import org.junit.Test;

import AlvoVik.IPlatformAccessor;

public class DhSessionTest {
    /** readPrimary protects a value for storage and readSecret gives it back. */
    private final IPlatformAccessor platform = (IPlatformAccessor) Proxy.newProxyInstance(
            IPlatformAccessor.class.getClassLoader(), new Class<?>[] {IPlatformAccessor.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "readPrimary": return "#" + new StringBuilder((String) args[0]).reverse();
                    case "readSecret": return new StringBuilder(((String) args[0]).substring(1)).reverse().toString();
                    default: throw new UnsupportedOperationException(method.getName());
                }
            });

    @Test
    public void valuesAreKeptOnlyInProtectedFormAndNumbersComeBackThroughHex() {
        DhSession session = new DhSession(platform);
        // seeded from the defaults
        assertEquals(DhSession.CryptoParams.modulusHex, session.getModulus());
        assertEquals("2", session.getGenerator());
        assertEquals("SHA-1", session.getHashAlgorithm());
        assertEquals("6", session.getDhGroup());
        assertNotEquals(DhSession.CryptoParams.modulusHex, session.modulus);

        BigInteger privateValue = new BigInteger("00ff00ab", 16);
        BigInteger prime = BigInteger.ONE.shiftLeft(521).subtract(BigInteger.ONE);
        session.setDhPrivateValue(privateValue);
        session.setDhPrime(prime);
        session.setDhPublicValue(BigInteger.valueOf(2).modPow(privateValue, prime));
        session.setDhServerPublic(BigInteger.TEN);
        session.setDhSecret(BigInteger.ZERO);
        session.setActivationKey("ACT-1");
        session.setSignature("sig");

        assertEquals(privateValue, session.getDhPrivateValue());
        assertEquals("#ba00ff", session.dhPrivateValue);   // lowercase hex without leading zeros
        assertEquals(prime, session.getDhPrime());
        assertEquals(BigInteger.valueOf(2).modPow(privateValue, prime), session.getDhPublicValue());
        assertEquals(BigInteger.TEN, session.getDhServerPublic());
        assertEquals(BigInteger.ZERO, session.getDhSecret());
        assertEquals("ACT-1", session.getActivationKey());
        assertEquals("sig", session.getSignature());
    }
}
