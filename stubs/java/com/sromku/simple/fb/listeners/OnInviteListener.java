package com.sromku.simple.fb.listeners;

import java.util.List;

/** Stand-in for Simple Facebook's invite listener. */
public interface OnInviteListener {
    void onComplete(List<String> invitedFriends, String requestId);

    void onCancel();

    void onFail(String reason);

    void onException(Throwable throwable);
}
