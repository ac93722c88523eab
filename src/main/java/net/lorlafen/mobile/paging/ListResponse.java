/*
 * Holds a read-only status code, a T payload and a message; by default code is 0, data null and
 * message empty.
 */
package net.lorlafen.mobile.paging;

public final class ListResponse<T> {
    private int code;
    private T data;
    private String message = "";

    public final int getCode() {
        return this.code;
    }

    public final T getData() {
        return this.data;
    }

    public final String getMessage() {
        return this.message;
    }
}
