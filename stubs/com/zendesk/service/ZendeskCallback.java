// Stand-in for the Zendesk help-desk ZendeskCallback (the real help-desk server can't be had here).
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);
    public abstract void onError(ErrorResponse error);
}
