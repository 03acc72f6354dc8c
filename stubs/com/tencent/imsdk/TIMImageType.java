// Stand-in for Tencent IM SDK (com.tencent.imsdk): sizes of an image element.
package com.tencent.imsdk;

public enum TIMImageType {
    Original, Thumb, Large
}
