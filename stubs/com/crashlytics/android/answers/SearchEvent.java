// Stand-in for Crashlytics Answers (com.crashlytics.android.answers): a search event.
package com.crashlytics.android.answers;

public class SearchEvent extends PredefinedEvent<SearchEvent> {
    public SearchEvent putQuery(String query) {
        return putPredefined("query", query);
    }
}
