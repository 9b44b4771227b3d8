/*
 * Collects alert messages, each with an intrusive flag, and hands them to program info once. Every
 * read and write synchronises on the given lock.
 */
package com.renvalia.macs.pd

import scala.collection.immutable.SortedMap

class ProgramAlertsAcc(lock: AnyRef) {

  /** An accumulator that locks on an object of its own. */
  def this() = this(new AnyRef)

  private var _alerts : SortedMap[String, Boolean] = program.emptyAlertsMap

  /**
   * If the pending alerts equal those already in the info, the same instance comes back. Otherwise
   * the pending alerts are drained into a copy, and setAlerts also marks that copy Running.
   */
  def updateProgramInfo(programInfo: Some[ProgramInfo]): Some[ProgramInfo] = {
    lock.synchronized{
      if (_alerts == programInfo.get.alerts)
        programInfo // no change to program info
      else 
        Some(programInfo.get.setAlerts(removeAlerts))
    }
  }

  def addProgramAlert(msg: String, isIntrusive: Boolean) {
    lock.synchronized{
      // Adding the same message again only replaces its flag.
      _alerts += (msg -> isIntrusive)
    }
  }

  def removeAlerts(): SortedMap[String, Boolean] = {
    lock.synchronized{
      // The finally block runs after the current map has been chosen as the result. The caller
      // therefore gets the old map while the field is reset to empty.
      try {
        _alerts
      }
      finally {
        if (!_alerts.isEmpty)
          _alerts = program.emptyAlertsMap
      }
    }
  }  
  
}
