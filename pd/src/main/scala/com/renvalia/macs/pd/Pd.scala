/*
 * Builds a Di for this Pd from a status factory and a set of constants, wiring shared objects
 * together before handing them on. An alerts accumulator is shared between the program context and
 * the ProgramRunner. A command interpreter wraps that runner, and a polling driver receives the
 * runner, the interpreter and the factory. Last, the four-argument createDi receives the driver
 * and lock. The abstract Status and Constants types, the context traits and Proxy let each
 * concrete Pd supply its own state and constants.
 */
package com.renvalia.macs.pd

import com.renvalia.macs._
import com.renvalia.macs.pd.an._
import AnyPd._

abstract class Pd extends AnyPd  with StatusEtc with ConstantsEtc {

  def createDi(name: String,
               statusFactory: StatusFactory,
               _constants: Constants): Di = {

    // The factory object itself serves as the lock for the runner, the interpreter and the driver,
    // so all of them serialise on one monitor.
    val diDriverLock = statusFactory

    import Di._

    // the accumulator locks on an object of its own
    val programAlertsAcc = new ProgramAlertsAcc(new AnyRef)
    
    // status is a def, so each call reads the factory again; driver is lazy, so it is fetched once
    // on first use.
    val context = new ProgramContextImp(programAlertsAcc) {
      def status = statusFactory.status.asInstanceOf[Status]
      lazy val driver : Any = statusFactory.driver
      def constants  = _constants
    }

    val programRunner = new ProgramRunner (
      context,
      diDriverLock,
      initProgram,
      completeProgram,
      terminateProgram,
      programAlertsAcc
    )

    // Lazy, so the interpreter is built only when first read; its context mirrors the program
    // context but wraps the runner instead of the accumulator.
    lazy val interpretCmd =
      cmdInterpreter(new CmdInterpreterContextImp(programRunner) {
        def status = statusFactory.status.asInstanceOf[Status]
        lazy val driver: Any = statusFactory.driver
        def constants  = _constants
      }, diDriverLock
    )

    // When the factory is also OtherDiDependent, the driver mixes in that trait and forwards init
    // to the factory, so the factory receives the context. Otherwise the factory is passed
    // directly in the lock position.
    val diDriver: Driver = statusFactory match {
      case s: OtherDiDependent =>
        new DiDriver.ForPollablePd(
          statusFactory, diDriverLock, isProgramForThisPd, interpretCmd,
          programRunner) with OtherDiDependent {
          def init(context: OtherDiDependent.Context) = {
            s.init(context)
          }
        }
      case s =>
        new DiDriver.ForPollablePd(
          statusFactory, statusFactory, isProgramForThisPd,
          interpretCmd,
          programRunner)
    }
    createDi(name, diDriver, diDriverLock, Some(_constants))
  }

  def createDi(name: String,
               statusFactoryClass: Class[_ <: StatusFactory],
               constants: Constants): Di = {
    // Reflective path: the factory is built from its class and the constants, then follows the
    // same path as above.
    val statusFactory = instantiate(statusFactoryClass, constants)
    createDi(name, statusFactory, constants)
  }

  type Status <: AnyRef with Serializable

  /** PD-specific type of constants. */
  type Constants <: AnyRef with Serializable

  trait ProgramContext extends AnyProgramContext 
                          with StatefulContext 
                          with ContextHavingConstants

  abstract class ProgramContextImp(programAlertsAcc: ProgramAlertsAcc)
                 extends AnyProgramContextImp(programAlertsAcc)
                    with ProgramContext
                 
  trait CmdInterpreterContext extends AnyCmdInterpreterContext 
                                 with StatefulContext 
                                 with ContextHavingConstants

  abstract class CmdInterpreterContextImp(programRunner: ProgramRunner)
                   extends AnyCmdInterpreterContextImp(programRunner)
                    with CmdInterpreterContext

  class Proxy(context: OtherDiDependent.Context, diName: Option[String]) 
            extends AnyPd.Proxy(context, diName) with ProxyHavingStatus 
                                                 with ProxyHavingConstants {
    /**
     * Without a name, the proxy passes None as diName.
     */
    def this(context: OtherDiDependent.Context) = this(context, None)

    type DriverType = Pd.this.DriverType
    def pdClass = Pd.this.getClass
    /**
     * Both mixed-in proxy traits supply programInfo; the ProxyHavingStatus version is the one
     * used.
     */
    override def programInfo = super[ProxyHavingStatus].programInfo
  }

}
