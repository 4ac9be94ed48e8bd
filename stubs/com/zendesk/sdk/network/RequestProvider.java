// Stand-in for the Zendesk help-desk RequestProvider (the real help-desk server can't be had here): keeps each
// created request and answers onSuccess with it.
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.service.ZendeskCallback;
import java.util.ArrayList;
import java.util.List;

public class RequestProvider {
    private final List<CreateRequest> createdRequests = new ArrayList<>();

    public void createRequest(CreateRequest request, ZendeskCallback<CreateRequest> callback) {
        synchronized (this) { createdRequests.add(request); }
        if (callback != null) callback.onSuccess(request);
    }

    public synchronized List<CreateRequest> getCreatedRequests() { return new ArrayList<>(createdRequests); }
}
