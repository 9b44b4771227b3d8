package com.renvalia.macs

/**
 * Exception thrown when an underlying exception is thrown when trying to 
 * execute a command.
 */
case class CmdExecutionException(e: Exception) extends CmdException(null, e)
