/*
 * Client DI exception whose message is the given name, with no cause.
 */
package com.renvalia.macs

case class NoSuchServerDiException(name: String)          extends ClientDiException(name, null)
