package com.sromku.simple.fb.listeners;

/** Stand-in for Simple Facebook's publish listener. */
public interface OnPublishListener {
    void onComplete(String postId);

    void onFail(String reason);

    void onException(Throwable throwable);
}
