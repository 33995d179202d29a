package com.elvotia.core.api.service;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elvotia.core.api.ElvotiaAuthenticator;
import com.elvotia.core.common.application.BaseApplication;

public class ElvotiaAuthenticatorService extends Service {

    /*
     * Returns an account based on the provided name
     * @param name of the account
     */
    public static Account getAccount(String name) {
        // The account type always comes from BaseApplication, so every Account built here shares
        // that one type.
        return new Account(name, BaseApplication.getAccountType());
    }

    /*
     * Obtain a handle to the {@link android.accounts.IAccountAuthenticator}
     * @param intent sent by the {@link android.accounts.AccountManager}
     */
    @Override
    public IBinder onBind(Intent intent){
        // A new authenticator is built on every bind, and its binder is what AccountManager calls
        // into.
        return new ElvotiaAuthenticator(this).getIBinder();
    }

}
