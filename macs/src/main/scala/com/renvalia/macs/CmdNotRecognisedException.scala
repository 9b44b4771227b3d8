package com.renvalia.macs

/**
 * Exception thrown when a command is not recognised. Type `Any` is used for the
 * command because it may not be a string.
 */
case class CmdNotRecognisedException(cmd: Any) extends CmdException(cmd.toString, null)
