package com.telviren.idg.sdk.model;

/**
 * The server's reply: a "message" code such as "IDG-00000000" for success, and its "object".
 */
public class BaseResultResponse<T> {
    private String message;
    private T object;

    public String getMessage() {
        return message;
    }

    public T getObject() {
        return object;
    }
}
