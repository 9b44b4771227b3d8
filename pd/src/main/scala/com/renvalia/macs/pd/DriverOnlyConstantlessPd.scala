package com.renvalia.macs.pd

import com.renvalia.macs._

/** Commonalities among driver-only Pd's that do not require a class of constants to be passed to
  * them.
  */
abstract class DriverOnlyConstantlessPd extends an.NonPollableConstantlessPd {

  /** Create a Di. No constants are needed.
    * @param pdDriver instance of the driver class
    *
    * @group CreateDi
    */
  def createDi(name: String, pdDriver: AnyRef): Di = {
    // The driver instance itself is the lock shared by the program runner, the command interpreter
    // and the Di driver.
    val diDriverLock: AnyRef = pdDriver
    val programAlertsAcc     = new ProgramAlertsAcc
    val context =
      new ProgramContextImp(programAlertsAcc) {
        def driver: AnyRef = pdDriver
      }
    val programRunner = new ProgramRunner(
      context,
      diDriverLock,
      initProgram,
      completeProgram,
      terminateProgram,
      programAlertsAcc
    )
    // This is built only when interpretCmd is first evaluated.
    lazy val interpretCmd = {
      val cmdContext =
        new an.AnyPd.AnyCmdInterpreterContextImp(programRunner) {
          def driver: AnyRef = pdDriver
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
    // None is passed because there are no constants.
    createDi(name, diDriver, diDriverLock, None)
  }

  /** Create a Di. No constants are needed.
    * @param driverClass the Class of the driver, instantiated through its no-argument constructor
    *
    * @group CreateDi
    */
  def createDi(name: String, driverClass: Class[_ <: AnyRef]): Di = {
    // The class needs an accessible no-argument constructor, and anything that constructor throws
    // propagates out of createDi.
    val driver: AnyRef = driverClass.newInstance
    createDi(name, driver)
  }
}
