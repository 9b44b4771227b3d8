package com.renvalia.macs

import java.io.{ FileInputStream, Serializable }
import java.util.Properties

/**
 * A device interface: the host's face of a Di driver.
 */
trait Di {
  def state: Di.State.Value
  def register: Unit
  def registerLater: Unit
  def registerOrWait: Unit
  def unregister: Unit
  def setSamplesInPort(port: Int): Unit
  def setSamplesOutPort(port: Int): Unit
}

object Di {
  object State extends Enumeration {
    val Unregistered, Registered = Value
  }

  trait NonPollableDriver {
    def interpretCmd(cmd: Serializable, control: Boolean, diName: Option[String]): Option[Serializable]
  }

  trait Driver extends NonPollableDriver {
    def status: Serializable
  }

  abstract class Factory {
    def createDi(name: String, driver: Driver, driverLock: AnyRef,
                 monitorGuiClassname: Option[String], controlsGuiClassname: Option[String],
                 constants: Option[Serializable]): Di
  }

  object Factory {
    /**
     * The factory whose class is named under the key com.renvalia.macs.Di.Factory in the file
     * macs-di.properties of the working directory.
     */
    lazy val instance: Factory = {
      val properties = new Properties
      val in = new FileInputStream("macs-di.properties")
      try properties.load(in) finally in.close()
      Class.forName(properties.getProperty("com.renvalia.macs.Di.Factory"))
        .newInstance.asInstanceOf[Factory]
    }
  }
}
