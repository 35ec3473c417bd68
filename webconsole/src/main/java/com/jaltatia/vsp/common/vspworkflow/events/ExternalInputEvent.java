package com.jaltatia.vsp.common.vspworkflow.events;

/**
 * Input from outside the workflow (a user's answer, a message) for the tasks waiting for it.
 */
public class ExternalInputEvent {

    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
