package com.renvalia.macs

/**
 * Exception thrown when a command is recognised but is malformed at a higher
 * level than parsing/lexing.
 */
case class CmdUsageException(advice: String) extends CmdException(advice, null)
