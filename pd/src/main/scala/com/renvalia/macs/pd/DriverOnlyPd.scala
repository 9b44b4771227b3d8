package com.renvalia.macs.pd

import com.renvalia.macs._
import java.io.Serializable

/** Commonalities among driver-only Pd's that are passed a class of constants.
  */
abstract class DriverOnlyPd extends an.NonPollablePd {
  // Any concrete subclass must also mix in an.ConstantsEtc.
  this: an.ConstantsEtc =>

  /** Create a Di with constants
    * @param pdDriver instance of the driver class
    * @param _constants class containing constant parameter values needed by the Pd
    *
    * @group CreateDi
    */
  def createDi(name: String, pdDriver: AnyRef, _constants: Serializable): Di = {
    // The driver instance is the lock shared by the program runner, the command interpreter and
    // the Di driver.
    val diDriverLock: AnyRef = pdDriver
    val programAlertsAcc     = new ProgramAlertsAcc
    val context = new ProgramContextImp(programAlertsAcc) {
      def driver: AnyRef          = pdDriver
      def constants: Serializable = _constants
    }
    val programRunner = new ProgramRunner(
      context,
      diDriverLock,
      initProgram,
      completeProgram,
      terminateProgram,
      programAlertsAcc
    )
    // The command context and interpreter are created only when interpretCmd is first evaluated.
    lazy val interpretCmd = {
      val cmdContext = new CmdInterpreterContextImp(programRunner) {
        def driver: AnyRef          = pdDriver
        def constants: Serializable = _constants
      }
      cmdInterpreter(cmdContext, diDriverLock)
    }
    // a driver depending on other Di's is initialised through the Di driver
    val diDriver = DiDriver.forNonPollablePd(
      pdDriver,
      diDriverLock,
      isProgramForThisPd,
      interpretCmd,
      programRunner
    )
    // The same constants given to both contexts are also passed on to the Di.
    createDi(name, diDriver, diDriverLock, Some(_constants))
  }

  /** Create a Di, instantiating its driver with the constants.
    * @param driverClass the Class of the driver
    * @param constants class containing constant parameter values needed by the Pd
    *
    * @group CreateDi
    */
  def createDi(name: String, driverClass: Class[_ <: AnyRef], constants: Serializable): Di = {
    // The driver is built with the same constants that are then handed to both contexts.
    val driver = instantiate(driverClass, constants)
    createDi(name, driver, constants)
  }
}
