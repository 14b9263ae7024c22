package com.ralronia.aegis.core.request;

import java.net.MalformedURLException;

/**
 * Sends the analytics requests: PUT creates a session and hands back its id, POST carries a
 * JSON-Patch update. {@link RequestHandler} is the implementation.
 */
public interface RequestSender {
    void sendPut(String url, String body, SessionFactory.SessionIdListener callback) throws MalformedURLException;

    void sendPost(String url, String body) throws MalformedURLException;

    void close();
}
