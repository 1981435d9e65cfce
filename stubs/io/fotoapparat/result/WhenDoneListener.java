package io.fotoapparat.result;

/** Stand-in for fotoapparat's WhenDoneListener: receives a result. */
public interface WhenDoneListener<T> {
    void whenDone(T result);
}
