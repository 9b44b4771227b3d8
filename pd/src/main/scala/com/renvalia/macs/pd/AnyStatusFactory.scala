package com.renvalia.macs.pd

import java.io.Serializable

/**
  * Gives a pollable PD's driver and its status.
  */
trait AnyStatusFactory {
  def driver: AnyRef
  def status: Serializable
}
