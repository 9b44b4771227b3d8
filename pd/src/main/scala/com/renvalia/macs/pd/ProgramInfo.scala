/*
 * An immutable snapshot of one program run. Each setter returns a new copy and leaves the receiver
 * unchanged.
 */
package com.renvalia.macs.pd

import scala.collection.SortedMap

class ProgramInfo(
  val classname: String,
  val codebase: String,
  val desc: String,
  val runId: Int,
  val state: program.State.Value,
  val since: Long,
  val alerts: SortedMap[String, Boolean],
  val exception: Exception
) extends program.Info {
  
  import program.{State => s}

  /**
   * This keeps since unchanged but always sets the state to Running, whatever the current state
   * is.
   */
  def setAlerts(newAlerts: SortedMap[String, Boolean]): ProgramInfo = {
    new ProgramInfo(
      this.classname,
      this.codebase,
      this.desc,
      this.runId,
      s.Running, this.since,
      newAlerts,
      this.exception
    )
  }

  /**
   * Unlike setAlerts, this stamps since with the current time in milliseconds.
   */
  def setState(newState: s.Value, alerts: SortedMap[String, Boolean], newException: Exception): ProgramInfo = {
    new ProgramInfo(
      this.classname,
      this.codebase,
      this.desc,
      this.runId,
      newState, System.currentTimeMillis,
      alerts,
      newException
    )
  }
  
  def setState(newState: s.Value, alerts: SortedMap[String, Boolean]): ProgramInfo = { // assumes no exception
    setState(newState, alerts, null)
  }

  /**
   * Builds an info in state Abinitialised with no alerts, holding the failure that occurred.
   */
  def this(classname: String, codebase: String,
           desc: String,
           runId: Int, exception: Exception) = {
    this(
      classname,
      codebase,
      desc,
      runId, program.State.Abinitialised, System.currentTimeMillis,
      program.emptyAlertsMap,
      exception
    )
  }

  /**
   * Builds an info in state Initialised with a null exception.
   */
  def this(classname: String, codebase: String,
           desc: String,
           runId: Int,
           alerts: SortedMap[String, Boolean]) = {
    this(
      classname,
      codebase,
      desc,
      runId, program.State.Initialised, System.currentTimeMillis,
      alerts,
      null
    )
  }

}
