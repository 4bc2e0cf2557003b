/*
 * An empty public class with no fields or methods.
 */
package com.lorvenia.crazysight.pad;

public class BackgroundBorderSpan {
}
