/*
 * An unchecked exception that carries another exception as its cause, so callers need not declare
 * it.
 */
package com.renvalia.macs.pd

class ProxyDriverException(cause: Exception) extends RuntimeException(cause)
