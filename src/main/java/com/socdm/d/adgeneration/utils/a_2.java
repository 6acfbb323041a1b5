/*
 * Declares an empty final class with no fields or methods.
 */
package com.socdm.d.adgeneration.utils;

public final class a_2 {
}
