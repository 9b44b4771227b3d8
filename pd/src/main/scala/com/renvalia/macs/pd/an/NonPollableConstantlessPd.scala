package com.renvalia.macs.pd.an

import com.renvalia.macs.pd._

/**
  * Base class for non-pollable PD implementations that have no constants.
  */
abstract class NonPollableConstantlessPd extends AnyPd {

  //-----------------------------------------------------------------------------------------------
  // PROGRAM CONTEXT
  //-----------------------------------------------------------------------------------------------

  /**
    * Program context, combining [[AnyProgramContext]] with [[AnyPd.AnyContext]] and adding
    * nothing else.
    */
  trait ProgramContext extends AnyProgramContext with AnyPd.AnyContext

  /**
    * Partial implementation of [[ProgramContext]].
    * @param programAlertsAcc alerts accumulator
    */
  abstract class ProgramContextImp(programAlertsAcc: ProgramAlertsAcc)
    extends AnyProgramContextImp(programAlertsAcc) with ProgramContext
}
