/*
 * Keeps Diffie-Hellman and activation values as strings: each value goes through
 * platform.readPrimary on the way in and through platform.readSecret on the way out. BigInteger
 * values are held as base-16 text and parsed back with radix 16, so a setter and its getter
 * round-trip the number. The constructor seeds key size, modulus, generator, hash algorithm and
 * group from CryptoParams. Every other field stays null until its setter runs.
 */
package lorvavia.core;

import AlvoVik.IPlatformAccessor;

import java.math.BigInteger;

// Holds the activation's Diffie-Hellman values, each stored through the platform accessor

public final class DhSession
{
	/**
	 * Must be non-null, because the constructor and every setter and getter call into it.
	 */
	public  IPlatformAccessor platform;
	
	public String keySize;
	public String modulus;
	public String generator;
	public String hashAlgorithm;
	public String dhGroup;
	public String activationKey;
	public String dhPrivateValue;
	public String dhServerPublic;
	public String dhSecret;
	public String serverNonce;
	public String serverChallenge;
	public String dhPublicValue;
	public String signature;
	public String deviceId;
	public String dhPrime;
	
	/**
	 * Holds the defaults the constructor copies in. The fields are static and non-final, so a
	 * change here affects every DhSession built afterwards.
	 */
	public static class CryptoParams
	{
		/**
		 * Stored as text, because String.valueOf turns 2048 into "2048" before readPrimary sees
		 * it.
		 */
		public static int keySize = 2048;
		public static String modulusHex = "d4c7f8a2b32c11b8fba9581ec4ba4f1b04215642ef7355e37c0fc0443ef756ea2c6b8eeb755a1c723027663caa265ef785b8ff6a9b35227a52d86633dbdfca43";
		public static String generator  = "2";
		public static String hashAlgorithm = "SHA-1";
		public static String dhGroup = "6";
	}
	
	/**
	 * Only the five CryptoParams-backed fields get values here. setGenerator, setHashAlgorithm,
	 * setModulus and setDhGroup can overwrite them later.
	 */
	public DhSession( IPlatformAccessor pDel )
	{
		this.platform = pDel;
		
		keySize = this.platform.readPrimary( String.valueOf( CryptoParams.keySize ) );
		modulus = this.platform.readPrimary( CryptoParams.modulusHex );
		generator = this.platform.readPrimary( CryptoParams.generator );
		hashAlgorithm = this.platform.readPrimary( CryptoParams.hashAlgorithm );
		dhGroup = this.platform.readPrimary( CryptoParams.dhGroup );
	}
	
	public void setActivationKey( String actKey ){
		activationKey = platform.readPrimary( actKey );
	}
	
	/**
	 * Writes lower-case hex without a prefix, so 255 becomes "ff". A negative value keeps its
	 * minus sign, as "-ff", which the BigInteger getter parses back to -255.
	 */
	public void setDhPrivateValue( BigInteger varValue ){
		dhPrivateValue = platform.readPrimary( varValue.toString( 16 ) );
	}
	
	public void setGenerator( String mValue ){
		generator = platform.readPrimary( mValue );
	}
	
	public void setHashAlgorithm( String mValue ){
		hashAlgorithm = platform.readPrimary( mValue );
	}
	
	public void setDhPrime( BigInteger publVariable ){
		dhPrime = platform.readPrimary( publVariable.toString( 16 ) );
	}
	
	public void setDhPublicValue( BigInteger publVariable ){
		dhPublicValue = platform.readPrimary( publVariable.toString( 16 ) );
	}
	
	public void setDhServerPublic( BigInteger publVariable ){
		dhServerPublic = platform.readPrimary( publVariable.toString( 16 ) );
	}
	
	public void setDhSecret( BigInteger publVariable ){
		dhSecret = platform.readPrimary( publVariable.toString( 16 ) );
	}
	
	public void setModulus( String mValue ){
		modulus = platform.readPrimary( mValue );
	}
	
	public void setServerChallenge( String mValue ){
		serverChallenge = platform.readPrimary( mValue );
	}
	
	public void setDhGroup( String mValue ){
		dhGroup = platform.readPrimary( mValue );
	}
	
	public void setSignature( String mValue ){
		signature = platform.readPrimary( mValue );
	}
	
	public void setDeviceId( String mValue ){
		deviceId = platform.readPrimary( mValue );
	}
	
	//Getters
	
	public String getActivationKey(){
		return platform.readSecret( activationKey );
	}
	
	/**
	 * Parses whatever readSecret returns as base 16, so "ff" reads back as 255, and text that is
	 * not hex makes the constructor throw NumberFormatException.
	 */
	public BigInteger getDhPrivateValue(){
		return new BigInteger( platform.readSecret( dhPrivateValue ), 16 );	/*hex meaning of string */
	}
	
	public String getGenerator(){
		return platform.readSecret( generator );
	}
	
	public String getHashAlgorithm(){
		return platform.readSecret( hashAlgorithm );
	}
	
	public BigInteger getDhPrime(){
		return new BigInteger( platform.readSecret( dhPrime ), 16 );	/*hex meaning of string */
	}
	
	public BigInteger getDhPublicValue(){
		return new BigInteger( platform.readSecret( dhPublicValue ), 16 );	/*hex meaning of string */
	}
	
	public BigInteger getDhServerPublic(){
		return new BigInteger( platform.readSecret( dhServerPublic ), 16 );	/*hex meaning of string */
	}
	
	public BigInteger getDhSecret(){
		return new BigInteger( platform.readSecret( dhSecret ), 16 );	/*hex meaning of string */
	}
	
	public String getModulus(){
		return platform.readSecret( modulus );
	}
	
	public String getDhGroup(){
		return platform.readSecret( dhGroup );
	}
	
	public String getServerChallenge(){
		return platform.readSecret( serverChallenge );
	}
	
	public String getSignature(){
		return platform.readSecret( signature );
	}
	
	public String getDeviceId(){
		return platform.readSecret( deviceId );
	}
	
	public String getServerNonce(){
		return platform.readSecret( serverNonce );
	}
}
