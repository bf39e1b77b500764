// Stand-in for the camera SDK, which is not rebuilt (not served by the registries here); only the
// members that the app calls: the error of building the capture data.
package com.lanlazo.renbedex.mibidata;

public class MibiDataException extends Exception {
    public MibiDataException(String message) {
        super(message);
    }
}
