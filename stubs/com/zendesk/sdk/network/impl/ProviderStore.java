// Stand-in for the Zendesk help-desk ProviderStore (the real help-desk server can't be had here): holds the one
// RequestProvider.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.network.RequestProvider;

public class ProviderStore {
    private final RequestProvider requestProvider = new RequestProvider();
    ProviderStore() {}
    public RequestProvider requestProvider() { return requestProvider; }
}
