package com.google.android.gms.plus.model.people;

/** Stand-in for a Google+ person: only its id. */
public interface Person {
    String getId();
}
