/*
 * Holds a single shared string constant, a prefix named for log versions.
 */
package com.lorvenia.crazysight.pad.constant;

public class ConstDevice {

    public static final String LOG_VERSION_PRE = "ZERG_";

}
