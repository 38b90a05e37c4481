/*
 * Generic single-method callback that delivers one result value of type T to its caller.
 */
package com.beltetec.glassescontrol.manager.callback;

/**
 * 结果回调
 */
public interface IResultCallback<T> {
  void onResult(T result);
}
