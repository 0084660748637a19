package com.synenix.live.bean;

/**
 * Chat line shown in the call screens' message log: who said it and what.
 */
public class LoggerMessageModel {
    private String name;
    private String message;

    public LoggerMessageModel(String name, String message) {
        this.name = name;
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }
}
