/*
 * Mutable pair of ints that serializes as the encoding of first followed by the encoding of
 * second.
 */
package com.connection.auth2;

public class IntPair {

    public int first = 3;
    public int second = 0; 
    
    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }
    
    /**
     * The result length is the sum of both encoded lengths, with first's bytes at offset 0 and
     * second's right after them.
     */
    public byte[] toBytes() {
        byte[] firstBytes = AuthenticationMessage2.encodeInt(first);
        byte[] secondBytes = AuthenticationMessage2.encodeInt(second);
        byte[] result = new byte[firstBytes.length + secondBytes.length];
        System.arraycopy(firstBytes, 0, result, 0, firstBytes.length);
        System.arraycopy(secondBytes, 0, result, firstBytes.length, secondBytes.length);
        return result;
    }
}
