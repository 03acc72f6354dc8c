// Stand-in for the RD SDK InvalidStateException.
package com.rd.vecore.exception;

public class InvalidStateException extends Exception {
}
