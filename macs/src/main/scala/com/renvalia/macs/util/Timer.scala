package com.renvalia.macs.util

/**
 * Sleeps to the boundaries ref + k * period that its params give.
 */
class Timer {
  var params: Timer.Params = _

  /**
   * Sleeps to the next boundary and returns its time in milliseconds.
   */
  def sleep: Long = {
    val nowMillis = System.currentTimeMillis
    val boundaryMillis = Timer.nextBoundaryMillis(params.refBoundaryMillis, params.periodMillis, nowMillis)
    Thread.sleep(boundaryMillis - nowMillis)
    boundaryMillis
  }
}

object Timer {
  case class Params(refBoundaryMillis: Long, periodMillis: Long)

  object Params {
    /** Something that is told the timer params to use. */
    trait Dependent {
      def notify(params: Params): Unit
    }
  }

  /**
   * The first boundary ref + k * period after now, e.g. ref 500, period 1000 and now 3200 give 3500.
   */
  def nextBoundaryMillis(refBoundaryMillis: Long, periodMillis: Long, nowMillis: Long): Long =
    refBoundaryMillis + (Math.floorDiv(nowMillis - refBoundaryMillis, periodMillis) + 1) * periodMillis
}
