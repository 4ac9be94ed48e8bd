// Stand-in for the Answers ShareEvent (the real analytics service can't be had here): named "share"; method and
// content are kept as the "method", "contentName" and "contentType" attributes.
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent<ShareEvent> {
    public ShareEvent() { super("share"); }
    public ShareEvent putMethod(String method) { return put("method", method); }
    public ShareEvent putContentName(String contentName) { return put("contentName", contentName); }
    public ShareEvent putContentType(String contentType) { return put("contentType", contentType); }
}
