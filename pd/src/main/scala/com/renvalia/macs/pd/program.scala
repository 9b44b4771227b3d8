/*
 * Holds the program-status vocabulary: an empty sorted alerts map, an enumeration of lifecycle
 * states whose values carry display strings, and the serializable Info record describing a run.
 */
package com.renvalia.macs.pd

import scala.collection.immutable.{SortedMap, TreeMap}

object program {

  /**
   * Because this is a lazy val, every caller shares the same empty TreeMap, ordered by key.
   */
  lazy val emptyAlertsMap: SortedMap[String, Boolean] = TreeMap[String, Boolean]()

  object State extends Enumeration {
    val Undefined = Value("undefined")
    val Abinitialised = Value("failed to initialise!")
    val Initialised = Value("initialised")
    val Running = Value("running")
    val Abterminated = Value("exception thrown on termination")
    val Terminated = Value("terminated")
    val Abended = Value("failed to complete!")
    val Completed = Value("completed")
  }

  trait Info extends Serializable {
    def exception: Exception
    def alerts: scala.collection.SortedMap[String, Boolean]
    def since: Long
    def state: State.Value
    def runId: Int
    def desc: String
    def codebase: String
    def classname: String
  }
}
