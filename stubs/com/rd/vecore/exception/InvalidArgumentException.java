// Stand-in for the RD SDK InvalidArgumentException.
package com.rd.vecore.exception;

public class InvalidArgumentException extends Exception {
}
