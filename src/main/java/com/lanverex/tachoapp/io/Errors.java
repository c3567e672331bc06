/*
 * Integer error codes used as response status values and in generic error packets.
 */
package com.lanverex.tachoapp.io;

public class Errors {
    public static final int UNSPECIFIED = 999;
    public static final int INVALID_REQUEST = 1;
    public static final int OBJECT_NOT_FOUND = 2;
    public static final int IO_ERROR = 3;
}
