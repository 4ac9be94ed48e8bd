// Stand-in for the Zendesk help-desk CreateRequest (the real help-desk server can't be had here): a plain holder.
package com.zendesk.sdk.model.request;

import java.util.List;

public class CreateRequest {
    private String subject, description;
    private List<String> tags;
    public void setSubject(String subject) { this.subject = subject; }
    public void setDescription(String description) { this.description = description; }
    public void setTags(List<String> tags) { this.tags = tags; }
    public String getSubject() { return subject; }
    public String getDescription() { return description; }
    public List<String> getTags() { return tags; }
}
