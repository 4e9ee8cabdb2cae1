package com.sromku.simple.fb;

/** Stand-in for Simple Facebook's permissions: only those the SDK asks for. */
public enum Permission {
    USER_PHOTOS, EMAIL, PUBLISH_ACTION
}
