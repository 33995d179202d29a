// Stand-in for Crashlytics Answers (com.crashlytics.android.answers): base of the predefined events.
package com.crashlytics.android.answers;

public abstract class PredefinedEvent<T extends PredefinedEvent> extends AnswersEvent<T> {
    @SuppressWarnings("unchecked")
    T putPredefined(String key, Object value) {
        attributes.put(key, value);
        return (T) this;
    }
}
