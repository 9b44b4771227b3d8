package com.renvalia.macs.pd.cat.test.alpha

import java.io.Serializable
import com.renvalia.macs.{ CmdNotRecognisedException, OtherDiDependent }
import com.renvalia.macs.pd.Pd
import com.renvalia.macs.pd.an.{ AnyPd, AnyProgramContext }

/** A pollable PD for the tests, with its CmdInterpreter beside it. */
@SerialVersionUID(7L) object AlphaPd extends Pd {
  type Status = Reading
  type Constants = Gain
  type DriverType = com.renvalia.macs.pd.cat.test.alpha.DriverType
}

case class Gain(gain: Int)
case class Reading(value: Int)

/** The interface that a partner's proxy reaches alpha's driver through; results come as Options. */
trait DriverType {
  def add(a: Int, b: Int): Option[Int]
  def fail(msg: String): Option[Int]
}

class Driver extends DriverType {
  def add(a: Int, b: Int) = Some(a + b)
  def fail(msg: String) = throw new IllegalStateException(msg)
}

/** Reads its gain; keeps the context that its Di gives it. */
class StatusFactory(constants: Gain) extends AlphaPd.StatusFactory with OtherDiDependent {
  val driver = new Driver
  def status = Reading(constants.gain)
  @volatile var context: OtherDiDependent.Context = _
  def init(context: OtherDiDependent.Context) = this.context = context
}

class CmdInterpreter extends AlphaPd.CmdInterpreter {
  def apply(cmd: Serializable, control: Boolean, diName: Option[String],
            anyContext: AnyPd.AnyCmdInterpreterContext): Option[Serializable] = {
    val context = anyContext.asInstanceOf[AlphaPd.CmdInterpreterContext]
    cmd match {
      case "echo"    => Some((control, diName))
      case "sum"     => context.driver.asInstanceOf[DriverType].add(context.constants.asInstanceOf[Gain].gain, 1).map(Int.box)
      case "status"  => Some(context.status)
      case "start"   => context.startProgram(new Endless); None
      case "stop"    => context.terminateProgram(); None
      case "info"    => Thread.sleep(300); context.programInfo // asked while a tick waits for the lock
      case "fail"    => throw new IllegalArgumentException("fail")
      case _         => throw new CmdNotRecognisedException(cmd)
    }
  }
}

/** Completes on its n-th tick, with an alert on each; a period, if given, is set in init. */
class Ticks(n: Int, period: Long) extends AlphaPd.Program {
  def this(n: Int) = this(n, 0)
  @volatile var boundaries = Vector[Long]()
  override def init(context: AnyProgramContext) = if (period > 0) context.periodMillis = period
  def complete(context: AnyProgramContext) = {
    boundaries :+= context.lastBoundaryMillis
    context.addAlert("tick " + boundaries.size, false)
    boundaries.size >= n
  }
}

class Endless extends AlphaPd.Program {
  def complete(context: AnyProgramContext) = false
}

/** Throws in the step named. */
class Failing(step: String) extends AlphaPd.Program {
  private def fail(s: String) = if (s == step) throw new IllegalStateException(s)
  override def init(context: AnyProgramContext) = fail("init")
  def complete(context: AnyProgramContext) = { fail("complete"); false }
  override def terminate(context: AnyProgramContext) = fail("terminate")
}

/** Started by name from a codebase that a test makes. */
class Loaded extends AlphaPd.Program {
  def complete(context: AnyProgramContext) = true
}
