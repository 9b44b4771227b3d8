package com.renvalia.macs

import java.io.Serializable

/**
 * A Di driver, or a part of one, that needs access to other Di's; its Di calls init with the
 * context that gives that access.
 */
trait OtherDiDependent {
  def init(context: OtherDiDependent.Context): Unit
}

object OtherDiDependent {
  /**
   * The host's access to the Di's named by their Di names.
   */
  trait Context {
    def interpretCmdFor(diName: String, cmd: Serializable): Option[Serializable]
    def subscribeTo(diName: String, onOff: Boolean): Unit
    /** The named Di's driver status with a timestamp. */
    def statusFor(diName: String): Serializable
    def constantsFor(diName: String): Serializable
  }
}
