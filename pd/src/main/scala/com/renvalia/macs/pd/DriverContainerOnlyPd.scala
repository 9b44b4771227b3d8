package com.renvalia.macs.pd

import com.renvalia.macs._
import java.io.Serializable

/** Commonalities among driver container-only Pd's. A driver container wraps and provides access to
  * a device driver and, if it extends [[com.renvalia.macs.OtherDiDependent]], has the `init` of the
  * Di driver passed on to it.
  */
abstract class DriverContainerOnlyPd extends an.NonPollablePd {
  // Any concrete subclass must also mix in an.ConstantsEtc.
  this: an.ConstantsEtc =>

  /** Create a Di with constants
    * @param _constants class containing constant parameter values needed by the Pd
    *
    * @group CreateDi
    */
  def createDi(
      name: String,
      driverContainer: an.AnyPd.DriverContainer,
      _constants: Serializable
  ): Di = {
    // The container itself is the lock, so the program runner, the command interpreter and the Di
    // driver all synchronise on the same object.
    val diDriverLock = driverContainer
    val programAlertsAcc = new ProgramAlertsAcc
    val context =
      new ProgramContextImp(programAlertsAcc) {
        // This is read from the container on first use and then cached, so the context keeps the
        // same driver instance afterwards.
        lazy val driver: AnyRef = driverContainer.driver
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
    // Neither the command context nor the interpreter is built until interpretCmd is first
    // evaluated.
    lazy val interpretCmd = {
      val cmdContext =
        new CmdInterpreterContextImp(programRunner) {
          lazy val driver: AnyRef = driverContainer.driver
          def constants: Serializable = _constants
        }
      cmdInterpreter(cmdContext, diDriverLock)
    }
    // a container depending on other Di's is initialised through the Di driver
    val diDriver = driverContainer match {
      case dcfd: OtherDiDependent =>
        new DiDriver.ForNonPollablePd(
          driverContainer.driver,
          diDriverLock,
          isProgramForThisPd,
          interpretCmd,
          programRunner
        ) with OtherDiDependent {
          // This forwards init to the container, so only containers that are OtherDiDependent
          // receive the context.
          def init(context: OtherDiDependent.Context) = dcfd.init(context)
        }
      case _ =>
        new DiDriver.ForNonPollablePd(
          driverContainer.driver,
          diDriverLock,
          isProgramForThisPd,
          interpretCmd,
          programRunner
        )
    }

    // The constants go on as Some, unlike the constantless Pd's, which pass None.
    createDi(name, diDriver, diDriverLock, Some(_constants))
  }

  /** Create a Di, instantiating its driver container with the constants.
    * @param driverContainerClass the Class of the driver container
    * @param constants class containing constant parameter values needed by the Pd
    *
    * @group CreateDi
    */
  def createDi(
      name: String,
      driverContainerClass: Class[_ <: an.AnyPd.DriverContainer],
      constants: Serializable
  ): Di = {
    val driverContainer = instantiate(driverContainerClass, constants)
    createDi(name, driverContainer, constants)
  }
}
