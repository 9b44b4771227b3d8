/*
 * Provides base types for non-pollable PDs that carry constants. The Proxy reads its constants via
 * ProxyHavingConstants, which asks the context with `constantsFor(diName)`. Both the program
 * context and the command interpreter context mix in ContextHavingConstants, so `constants` stays
 * abstract until subclasses supply it. ProgramContextImp inherits alert forwarding and timer
 * handling from AnyProgramContextImp.
 */
package com.renvalia.macs.pd.an

import com.renvalia.macs.OtherDiDependent
import com.renvalia.macs.pd._
import java.io.Serializable

/**
  * Base class for non-pollable PD implementations. "Constantless" variants (with no support for "Constants")
  * are in [[NonPollableConstantlessPd]].
  */
abstract class NonPollablePd extends AnyPd with ConstantsEtc {

  //-----------------------------------------------------------------------------------------------
  // DRIVER PROXY
  //-----------------------------------------------------------------------------------------------

  class Proxy(context: OtherDiDependent.Context, diName: Option[String]) extends AnyPd.Proxy(context, diName)
    with ProxyHavingConstants {

    /**
     * Without a name, None is passed on, so the constants lookup becomes `constantsFor(None)`.
     */
    def this(context: OtherDiDependent.Context) = this(context, None)

    /**
     * Each proxy's driver type is tied to the DriverType of the PD instance that created it.
     */
    type DriverType = NonPollablePd.this.DriverType
    /**
     * Gives the runtime class of the enclosing PD, which is the concrete subclass rather than
     * NonPollablePd.
     */
    def pdClass = NonPollablePd.this.getClass

  }

  //-----------------------------------------------------------------------------------------------
  // PROGRAM CONTEXT
  //-----------------------------------------------------------------------------------------------

  trait ProgramContext extends AnyProgramContext with ContextHavingConstants

  /**
    * Partial implementation of [[ProgramContext]].
    *
    * @param programAlertsAcc alerts accumulator
    */
  abstract class ProgramContextImp(programAlertsAcc: ProgramAlertsAcc)
    extends AnyProgramContextImp(programAlertsAcc) with ProgramContext

  //-----------------------------------------------------------------------------------------------
  // COMMAND INTERPRETER CONTEXT
  //-----------------------------------------------------------------------------------------------

  trait CmdInterpreterContext extends AnyPd.AnyCmdInterpreterContext with ContextHavingConstants

  /**
   * Abstract because `constants` from ContextHavingConstants has no implementation here.
   */
  abstract class CmdInterpreterContextImp(programRunner: ProgramRunner)
    extends AnyPd.AnyCmdInterpreterContextImp(programRunner) with CmdInterpreterContext

}
