/* Stand-in for Play Games' AnnotatedData (games service, can't be had here): loaded data. */
package com.google.android.gms.games;

/**
 * No isStale() in this stub, unlike Play Games' AnnotatedData.
 */
public class AnnotatedData<T> {

    private final T mData;

    AnnotatedData(T data) {
        mData = data;
    }

    public T get() {
        return mData;
    }
}
