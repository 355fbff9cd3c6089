/*
 * Contract for device commands: a one-byte code plus a payload array.
 */
package com.mividex.yunbox.cmd;

public interface ICommand {
    byte getCommandCode();

    byte[] buildPayload();
}
