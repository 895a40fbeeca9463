// Stand-in for the Tealium SDK's RemoteCommand (not served): a command the tag manager can call in
// the app, named by its id.
package com.tealium.internal.tagbridge;

public abstract class RemoteCommand {

    private final String commandName;

    protected RemoteCommand(String commandName) {
        this.commandName = commandName;
    }

    public String getCommandName() {
        return commandName;
    }
}
