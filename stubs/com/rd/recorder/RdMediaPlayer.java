// Stand-in for the RD SDK recorder media player (sound mixed into recordings): plays nothing.
package com.rd.recorder;

public class RdMediaPlayer {
}
