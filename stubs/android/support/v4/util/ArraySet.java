/*
 * Stand-in for the Android support library's ArraySet (not served by any registry here): a Set,
 * whose work java.util.HashSet does.
 */
package android.support.v4.util;

/**
 * Iteration follows HashSet order, not the library's hash-sorted arrays.
 */
public class ArraySet<E> extends java.util.HashSet<E> {
}
