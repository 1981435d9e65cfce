/*
 * Holds two public, mutable values of independent generic types together.
 */
package com.calbelix.util;

/**
 * 一个简单的泛型的键值对
 */
public class Pair<T, K> {
    public T first;
    public K second;

    public Pair() {}

    public Pair(T first, K second) {
        this.first = first;
        this.second = second;
    }
}
