package io.openinstall.api;

/** Stand-in for OpenInstall's SDK, which no registry serves: the result of a query. */
public interface ResultCallBack<T> {
    void onResult(T result);

    void onError(OpError error);
}
