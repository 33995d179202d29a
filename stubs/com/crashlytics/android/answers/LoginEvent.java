// Stand-in for Crashlytics Answers (com.crashlytics.android.answers): a login event.
package com.crashlytics.android.answers;

public class LoginEvent extends PredefinedEvent<LoginEvent> {
    public LoginEvent putMethod(String loginMethod) {
        return putPredefined("method", loginMethod);
    }

    public LoginEvent putSuccess(boolean loginSucceeded) {
        return putPredefined("success", Boolean.toString(loginSucceeded));
    }
}
