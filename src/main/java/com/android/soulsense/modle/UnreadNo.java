/*
 * Declares no fields or methods, so an instance conveys meaning only through its type.
 */
package com.android.soulsense.modle;

public class UnreadNo {
}
