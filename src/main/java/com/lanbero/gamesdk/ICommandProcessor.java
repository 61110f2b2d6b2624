/*
 * Declares two handlers, each taking a Command and an ICommandProxy and returning a boolean.
 */
package com.lanbero.gamesdk;

import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.ICommandProxy;

public interface ICommandProcessor {

    public boolean digest(Command cmd, ICommandProxy proxy);

    public boolean digestRespCmd(Command cmd, ICommandProxy proxy);

}
