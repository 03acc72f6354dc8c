// Stand-in for the RD SDK SpotlightAnimation.
package com.rd.vecore.utils.editor;

public class SpotlightAnimation {
}
