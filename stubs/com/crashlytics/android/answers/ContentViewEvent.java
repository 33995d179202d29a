// Stand-in for Crashlytics Answers (com.crashlytics.android.answers): a content (screen) view event.
package com.crashlytics.android.answers;

public class ContentViewEvent extends PredefinedEvent<ContentViewEvent> {
    public ContentViewEvent putContentName(String contentName) {
        return putPredefined("contentName", contentName);
    }
}
