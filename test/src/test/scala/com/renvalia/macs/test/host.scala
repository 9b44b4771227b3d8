package com.renvalia.macs.test

import java.io.Serializable
import java.nio.file.{ Files, Paths }
import com.renvalia.macs.{ Di => MacsDi }
import com.renvalia.macs.pd.program
import com.renvalia.macs.util.Timer

/** The tests' host: dummy's Di factory, keeping the constants that each Di is given. */
class HostFactory extends dummy.Di.Factory {
  override def createDi(name: String, driver: MacsDi.Driver, driverLock: AnyRef,
                        monitorGuiClassname: Option[String], controlsGuiClassname: Option[String],
                        constants: Option[Serializable]): MacsDi = {
    host.constants += name -> constants
    super.createDi(name, driver, driverLock, monitorGuiClassname, controlsGuiClassname, constants)
  }
}

object host {
  @volatile var constants = Map[String, Option[Serializable]]()

  Files.write(Paths.get("macs-di.properties"),
              "com.renvalia.macs.Di.Factory: com.renvalia.macs.test.HostFactory".getBytes)

  /** The driver of a Di that a PD made, its timer ticking every 100 ms. */
  def driver(di: MacsDi): dummy.Di.Driver = {
    val driver = di.asInstanceOf[dummy.Di].driver
    driver.notify(Timer.Params(0, 100))
    driver
  }

  /** The program info in a driver's status, pollable or not. */
  def info(driver: dummy.Di.Driver): program.Info = driver.status match {
    case (_, Some(info: program.Info)) => info
    case Some(info: program.Info)      => info
  }

  /** The first value of get that ok takes, or the last one after 5 s. */
  def eventually[T](get: => T)(ok: T => Boolean): T = {
    val deadline = System.currentTimeMillis + 5000
    var value = get
    while (!ok(value) && System.currentTimeMillis < deadline) { Thread.sleep(20); value = get }
    value
  }

  def stateAfter(driver: dummy.Di.Driver, states: program.State.Value*): program.Info =
    eventually(info(driver))(info => states contains info.state)
}
