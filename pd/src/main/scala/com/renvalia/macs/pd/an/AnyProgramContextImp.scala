package com.renvalia.macs.pd.an

import com.renvalia.macs.pd._

/**
  * Incomplete implementation of [[AnyProgramContext]], providing those parts that are independent
  * of particular characteristics of [[AnyPd]].
  *
  * @param programAlertsAcc alerts accumulator
  */
class AnyProgramContextImp(programAlertsAcc: ProgramAlertsAcc) extends AnyProgramContext {

  /**
   * Passes both arguments unchanged to the accumulator given at construction.
   */
  def addAlert(msg: String, isIntrusive: Boolean): Unit = programAlertsAcc.addProgramAlert(msg, isIntrusive)

  // Program can change the period
  def periodMillis: Long = _periodMillis
  def periodMillis_=(arg: Long): Unit = {
    // A zero or negative period throws IllegalArgumentException, and neither the value nor the
    // flag changes.
    require(arg > 0)
    _periodMillis = arg
    timerParamsChangedByProgram = true
  }
  /**
   * Either setter sets this, and nothing in this class clears it.
   */
  var timerParamsChangedByProgram: Boolean = false  // private
  var checkLastBoundaryMillis: Boolean = false      // private
  /**
   * Stays 0 until the period is first assigned.
   */
  var _periodMillis: Long = _                       // private
  
  // Program can set lastBoundaryMillis
  def lastBoundaryMillis: Long = _lastBoundaryMillis
  def lastBoundaryMillis_=(arg: Long): Unit = {
    _lastBoundaryMillis = arg
    timerParamsChangedByProgram = true
  }
  var _lastBoundaryMillis: Long = _                 // private
}
