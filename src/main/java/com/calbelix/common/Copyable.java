/*
 * Declares a public clone that may throw CloneNotSupportedException.
 */
package com.calbelix.common;

public interface Copyable {
    Object clone() throws CloneNotSupportedException;
}
