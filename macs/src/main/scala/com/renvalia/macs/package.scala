package com.renvalia

package object macs {
  /** A command to a Di driver. */
  type Cmd = java.io.Serializable

  /** A Di driver's status, or the result of a command. */
  type Status = java.io.Serializable
}
