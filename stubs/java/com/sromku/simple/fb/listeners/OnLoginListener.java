package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.Permission;

import java.util.List;

/** Stand-in for Simple Facebook's login listener. */
public interface OnLoginListener {
    void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions);

    void onCancel();

    void onFail(String reason);

    void onException(Throwable throwable);
}
