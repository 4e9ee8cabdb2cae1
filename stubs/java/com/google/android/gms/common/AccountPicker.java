package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for Google Play services' account picker (Google sign-in can't be had here): it builds
 * the intent that asks for an account; the answer comes back as an activity result carrying
 * AccountManager.KEY_ACCOUNT_NAME.
 */
public class AccountPicker {
    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        Intent intent = new Intent(ACTION_CHOOSE_ACCOUNT);
        intent.putExtra("allowableAccountTypes", allowableAccountTypes);
        intent.putExtra("alwaysPromptForAccount", alwaysPromptForAccount);
        return intent;
    }
}
