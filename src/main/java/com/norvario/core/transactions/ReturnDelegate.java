package com.norvario.core.transactions;

/** Receives the answer of a download, or its error. */
public interface ReturnDelegate<T> {
    void receive(T value);

    void error(String error);
}
