/*
 * Thrown when the engine cannot be set up; code is the engine's error code (3 when Mavapi is not
 * initialized, 19 when no native object could be created).
 */
package com.brarilia.mavapi;

public class MavapiException extends Exception {
    public int code;

    public MavapiException(int code, String message) {
        super(message);
        this.code = code;
    }
}
