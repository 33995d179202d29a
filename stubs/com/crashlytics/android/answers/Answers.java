// Stand-in for Crashlytics Answers (com.crashlytics.android.answers): analytics events go to android.util.Log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        log(event);
    }

    public void logContentView(ContentViewEvent event) {
        log(event);
    }

    public void logLogin(LoginEvent event) {
        log(event);
    }

    public void logSearch(SearchEvent event) {
        log(event);
    }

    private void log(AnswersEvent event) {
        if (event != null) {
            Log.i(TAG, event.toString());
        }
    }
}
