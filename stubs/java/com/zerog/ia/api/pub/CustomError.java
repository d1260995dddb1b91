package com.zerog.ia.api.pub;

/** Stand-in for the installer program's log service: an entry is written to standard error. */
public class CustomError {
    private String description = "";
    private final StringBuilder text = new StringBuilder();

    public void setLogDescription(String description) {
        this.description = description;
    }

    public void appendMessage(String message) {
        text.append(message).append('\n');
    }

    public void appendError(String message, int severity) {
        text.append("error (").append(severity).append("): ").append(message).append('\n');
    }

    public void log() {
        System.err.print(description + text);
        text.setLength(0);
    }
}
