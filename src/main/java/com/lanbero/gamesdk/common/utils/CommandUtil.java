/*
 * Builds Command instances whose meta is always set: code 0 and "ok" for success, or a
 * caller-supplied code and message for errors.
 */
package com.lanbero.gamesdk.common.utils;

import com.lanbero.gamesdk.common.Command;

import java.util.Map;

public class CommandUtil {
    public static Command build(String action, Map extra) {
        Command cmd = buildSuccess(action);
        // The map is assigned by reference, so later changes to the caller's map show in the
        // command.
        cmd.extra = extra;
        return cmd;
    }

    public static Command buildSuccess(String action) {
        Command cmd = new Command(action);
        cmd.meta = new Command.CommandMeta(0, "ok");
        return cmd;
    }

    public static Command buildError(String action, int code, String msg) {
        Command cmd = new Command(action);
        cmd.meta = new Command.CommandMeta(code, msg);
        return cmd;
    }
}
