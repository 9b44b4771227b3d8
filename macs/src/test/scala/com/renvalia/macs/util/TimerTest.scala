/*
 * Checks how Timer.nextBoundaryMillis picks boundaries, including an exact boundary and a time
 * before ref, and that sleep wakes on a boundary.
 */
package com.renvalia.macs.util

import org.junit.Test
import org.junit.Assert._

class TimerTest {
  @Test def theNextBoundaryIsTheFirstAfterNow(): Unit = {
    assertEquals(3500L, Timer.nextBoundaryMillis(500, 1000, 3200))
    // A time that lies exactly on a boundary gives the following one.
    assertEquals(4500L, Timer.nextBoundaryMillis(500, 1000, 3500))
    // floorDiv(-600, 1000) is -1, so k is 0 and the result is ref itself.
    assertEquals(500L, Timer.nextBoundaryMillis(500, 1000, -100))
  }

  @Test def sleepReturnsTheBoundaryItSleptTo(): Unit = {
    val timer = new Timer
    val start = System.currentTimeMillis
    // With ref 10 ms before start and a period of 50, the first boundary is start + 40.
    timer.params = Timer.Params(start - 10, 50)
    val boundary = timer.sleep
    assertEquals((0L, true), ((boundary - timer.params.refBoundaryMillis) % 50, boundary > start))
    assertTrue(System.currentTimeMillis >= boundary)
  }
}
