// Stand-in for the Zendesk help-desk ZendeskConfig (the real help-desk server can't be had here): the providers
// work without init or credentials.
package com.zendesk.sdk.network.impl;

public enum ZendeskConfig {
    INSTANCE;
    private final ProviderStore providerStore = new ProviderStore();
    public ProviderStore provider() { return providerStore; }
}
