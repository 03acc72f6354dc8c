// Stand-in for the RD SDK InitializeException.
package com.rd.vecore.exception;

public class InitializeException extends Exception {
}
