// Stand-in for GoogleAccountManager of google-api-client-android 1.13 (served only at 1.14.1-beta,
// which does not fit the 1.13 google-http-client the app uses): the members the app calls, over
// android.accounts.AccountManager for accounts of type "com.google".
package com.google.api.client.googleapis.extensions.android.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleAccountManager {
	private static final String ACCOUNT_TYPE = "com.google";

	private final AccountManager mManager;

	public GoogleAccountManager(Context context) {
		mManager = AccountManager.get(context);
	}

	public AccountManager getAccountManager() {
		return mManager;
	}

	// Null when no Google account has that name (or the name is null).
	public Account getAccountByName(String accountName) {
		for (Account account : mManager.getAccountsByType(ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				return account;
			}
		}
		return null;
	}

	public void invalidateAuthToken(String authToken) {
		mManager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
	}
}
