package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

/**
 * Stand-in for Google+ people lookup. No Google+ profile service exists here, so no person is
 * known: the SDK then shows its "no Google login info" alert.
 */
public class Plus {
    public static final PeopleApi PeopleApi = new PeopleApi();

    public static class PeopleApi {
        public Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    }
}
