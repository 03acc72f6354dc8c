package com.android.soulsense.custom;

/**
 * The name some callers use for ScrollChecker; its ScrollTargetProvider is ScrollChecker's.
 */
public class ScrollHelper extends ScrollChecker {
}
