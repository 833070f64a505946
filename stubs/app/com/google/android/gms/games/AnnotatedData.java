// Stand-in for com.google.android.gms.games.AnnotatedData of Google Play Games (not served by any
// registry): the value a client task answers with.
package com.google.android.gms.games;

public class AnnotatedData<T> {

    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
