package com.pelrevex.plugin.mopria.model;

/**
 * The answer a module call hands back to JavaScript, serialized as
 * {"isSuccess": ..., "message": ..., "data": ...}.
 */
public class Result<T> {
    private boolean isSuccess;
    private String message;
    private T data;

    public Result(boolean isSuccess, String message) {
        this(isSuccess, message, null);
    }

    public Result(boolean isSuccess, String message, T data) {
        this.isSuccess = isSuccess;
        this.message = message;
        this.data = data;
    }

    public boolean getIsSuccess() {
        return isSuccess;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
