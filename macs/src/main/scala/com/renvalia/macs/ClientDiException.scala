package com.renvalia.macs

/**
 * An exception indicating an error that emanates from client DI.
 */
abstract class ClientDiException(s: String, e: Exception) extends Exception(s, e)
