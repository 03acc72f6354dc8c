/*
 * Subclasses FileProvider and adds nothing, so it behaves exactly as FileProvider does.
 */
package com.android.soulsense.provider;

import android.support.v4.content.FileProvider;

public class VersionFileProvider extends FileProvider {
}
