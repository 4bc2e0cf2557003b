/*
 * Declares Manifest, a final class that has no members or behaviour.
 */
package com.lorvenia.crazysight.pad;

public final class Manifest {
}
