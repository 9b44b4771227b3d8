package com.renvalia.macs.pd.cat.test.beta

import java.io.Serializable
import com.renvalia.macs.OtherDiDependent
import com.renvalia.macs.pd._
import com.renvalia.macs.pd.an.AnyPd

/** The non-pollable PDs for the tests, with no CmdInterpreter in their package. */
object BetaDriverOnlyPd extends DriverOnlyPd
object BetaDriverOnlyConstantlessPd extends DriverOnlyConstantlessPd
object BetaDriverContainerOnlyPd extends DriverContainerOnlyPd
object BetaDriverContainerOnlyConstantlessPd extends DriverContainerOnlyConstantlessPd

/** A driver that is its own container; keeps its constants and the context that its Di gives it. */
class Device(val constants: Serializable) extends AnyPd.DriverContainer with OtherDiDependent {
  def this() = this("none")
  def driver = this
  @volatile var context: OtherDiDependent.Context = _
  def init(context: OtherDiDependent.Context) = this.context = context
  def constantsAndContext = Some((constants, context))
}
