// Stand-in for the RD SDK recorder media player: plays nothing.
package com.rd.recorder;

public class RdMediaPlayer {
}
