package com.renvalia.macs.pd.an

/**
  * Holds those parts of the program context that are independent of particular characteristics
  * of [[AnyPd]].
  */
trait AnyProgramContext {

  /**
   * Whether an alert is intrusive is decided by the caller.
   */
  def addAlert(msg: String, isIntrusive: Boolean): Unit

  /**
    * Sets or gets the parameter specifying the time between boundaries, in milliseconds.
    */
  var periodMillis: Long

  /**
    * Sets or gets the time, in milliseconds, of the last boundary.
    */
  var lastBoundaryMillis: Long
}
