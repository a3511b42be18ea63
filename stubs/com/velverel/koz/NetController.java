/*
 * Stand-in for the game engine's network layer, which is not part of this shell: the shell only
 * asks it to drop a connection left from an earlier run, and here there is none to release.
 */
package com.velverel.koz;

public class NetController {
    public static void destroyInstance(int index) {
    }
}
