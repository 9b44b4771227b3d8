package com.renvalia.macs

/**
 * Receives the exceptions that a GUI does not pass on to its caller.
 */
trait ExceptionHandler {
  def handleException(e: Exception): Unit
}
