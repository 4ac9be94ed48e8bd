// Stand-in for the Answers SearchEvent (the real analytics service can't be had here): named "search"; the query is
// kept as the "query" attribute.
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent<SearchEvent> {
    public SearchEvent() { super("search"); }
    public SearchEvent putQuery(String query) { return put("query", query); }
}
