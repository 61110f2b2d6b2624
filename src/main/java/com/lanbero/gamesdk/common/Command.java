/*
 * Carries an action name, an untyped extra map and error metadata; CommandUtil sets meta to code 0
 * and "ok" on success.
 */
package com.lanbero.gamesdk.common;

import java.util.Map;

public class Command {

    public static class CommandMeta {
        public int errCode;
        public String errMsg;

        public CommandMeta() {}

        public CommandMeta(int code, String msg) {
            errCode = code;
            errMsg = msg;
        }
    }

    public Command() {}

    public Command(String action) {
        this.action = action;
    }

    public String action;
    public Map extra;
    /**
     * Stays null when built with either constructor until a caller sets it.
     */
    public CommandMeta meta;
}
