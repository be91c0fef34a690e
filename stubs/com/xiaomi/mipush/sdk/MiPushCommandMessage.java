// Stand-in for the Xiaomi MiPush SDK (not available from a registry): a command result (command, arguments).
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {
    private final String command;
    private final List<String> commandArguments;

    public MiPushCommandMessage(String command, List<String> commandArguments) {
        this.command = command;
        this.commandArguments = commandArguments;
    }

    public String getCommand() { return command; }

    public List<String> getCommandArguments() { return commandArguments; }
}
