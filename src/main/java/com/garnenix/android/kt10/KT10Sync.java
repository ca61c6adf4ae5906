/*
 * Declares an empty public class with no fields or methods.
 */
package com.garnenix.android.kt10;

public class KT10Sync {}
