// Stand-in for the Zendesk help-desk ErrorResponse (the real help-desk server can't be had here); the stand-in
// provider never fails, so nothing creates one.
package com.zendesk.service;

public interface ErrorResponse {
}
