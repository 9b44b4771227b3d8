/*
 * Client DI exception with neither a message nor a cause.
 */
package com.renvalia.macs

case class NotRegisteredException()                       extends ClientDiException(null, null)
