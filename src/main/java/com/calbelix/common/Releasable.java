/*
 * Declares a single close() method that throws no checked exceptions.
 */
package com.calbelix.common;

public interface Releasable {
    void close();
}
