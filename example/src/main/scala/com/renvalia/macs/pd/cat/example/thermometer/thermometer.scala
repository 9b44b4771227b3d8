/*
 * Defines a pollable thermometer PD and runs it end to end. ThermometerPd ties Temperature,
 * Settings and Thermometer together as its status, constants and driver types. StatusFactory owns
 * the driver and turns each reading into a Temperature, and CmdInterpreter answers commands from
 * the context it is handed. The WarmUp program warms the driver once per tick. Main makes a Di,
 * sends "read", starts WarmUp and polls until the program completes, then shows both panels.
 */
package com.renvalia.macs.pd.cat.example.thermometer

import java.io.Serializable
import scala.swing.{ Button, FlowPanel, Label }
import scala.swing.event.ButtonClicked
import com.renvalia.macs.CmdNotRecognisedException
import com.renvalia.macs.pd.{ Pd, program }
import com.renvalia.macs.pd.an.{ AnyPd, AnyProgramContext }
import com.renvalia.macs.test.{ dummy, guiDisplayer }
import com.renvalia.macs.util.Timer

/** A pollable PD for a thermometer that a program can warm, step by step. */
@SerialVersionUID(1L) object ThermometerPd extends Pd {
  type Status = Temperature
  type Constants = Settings
  type DriverType = Thermometer
}

case class Settings(startCelsius: Double, stepCelsius: Double)
case class Temperature(celsius: Double)

/** The device's driver. */
class Thermometer(settings: Settings) {
  /**
   * Both read and warm lock the driver, so a reading taken on one thread never interleaves with a
   * warm running on another.
   */
  private var celsius = settings.startCelsius
  def read: Double = synchronized { celsius }
  /**
   * Each call adds the step: with Settings(20, 0.5), three calls give 20.5, 21 and 21.5.
   */
  def warm(): Unit = synchronized { celsius += settings.stepCelsius }
}

class StatusFactory(settings: Settings) extends ThermometerPd.StatusFactory {
  /**
   * status reads this one instance, so any warm() on it shows in the next status.
   */
  val driver = new Thermometer(settings)
  def status = Temperature(driver.read)
}

/** "read" gives the temperature; "step" gives the step of the thermometer's settings. */
class CmdInterpreter extends ThermometerPd.CmdInterpreter {
  def apply(cmd: Serializable, control: Boolean, diName: Option[String],
            context: AnyPd.AnyCmdInterpreterContext): Option[Serializable] = cmd match {
    case "read" => Some(context.asInstanceOf[ThermometerPd.CmdInterpreterContext].status)
    // Returns the whole Settings, not only its step.
    case "step" => Some(context.asInstanceOf[ThermometerPd.CmdInterpreterContext].constants)
    case _      => throw new CmdNotRecognisedException(cmd)
  }
}

/** Warms the thermometer on each tick, with an alert, until it has warmed three times. */
class WarmUp extends ThermometerPd.Program {
  /**
   * Counted per instance; complete returns false on calls one and two and true on call three,
   * adding alerts "warmed 1 time(s)" to "warmed 3 time(s)".
   */
  private var warmed = 0
  def complete(context: AnyProgramContext) = {
    context.asInstanceOf[ThermometerPd.ProgramContext].driver.asInstanceOf[Thermometer].warm()
    warmed += 1
    context.addAlert("warmed " + warmed + " time(s)", false)
    warmed == 3
  }
}

class ControlsGui extends ThermometerPd.ControlsGui {
  val read = new Button("Read")
  val warmUp = new Button("Warm up")
  val component = new FlowPanel(read, warmUp) {
    listenTo(read, warmUp)
    reactions += submitCmd
  }
  def cmd = {
    case ButtonClicked(`read`)   => "read"
    // A new WarmUp per click, so each started program counts from zero.
    case ButtonClicked(`warmUp`) => new WarmUp
  }
}

class MonitorGui extends ThermometerPd.MonitorGui {
  val component = new Label("no reading yet")
  /**
   * Shows one decimal, so Temperature(20.5) becomes "20.5 °C"; any status that is not a
   * Temperature throws a MatchError.
   */
  def refresh(status: Serializable) = component.text = status match {
    case Temperature(celsius) => f"$celsius%.1f °C"
  }
}

/** Does the host's part with the harness: makes the Di, drives it, then shows the PD's panels. */
object Main {
  def main(args: Array[String]): Unit = {
    // Runs before any Di is made.
    dummy.Di.Factory.init
    val driver = ThermometerPd.createDi("thermometer", classOf[StatusFactory], Settings(20, 0.5))
      .asInstanceOf[dummy.Di].driver
    // Boundaries fall at every multiple of 500 ms from zero, so the program ticks twice a second.
    driver.notify(Timer.Params(0, 500))
    println("read: " + driver.interpretCmd("read", false, None))
    // A program instance sent as a control command starts it.
    driver.interpretCmd(new WarmUp, true, None)
    var state = program.State.Undefined
    // Polls every 250 ms, half the tick period, until the program's info reports Completed.
    while (state != program.State.Completed) {
      Thread.sleep(250)
      // The pattern expects program info beside the temperature and throws a MatchError if none is
      // present.
      val (temperature, Some(info: program.Info)) = driver.status
      state = info.state
      println(temperature + ", " + info.classname + " " + state + " " + info.alerts.keys.mkString(", "))
    }
    guiDisplayer.displayGui(classOf[ControlsGui])
    guiDisplayer.displayGui(classOf[MonitorGui], Seq(Temperature(20), Temperature(20.5), Temperature(21)))
  }
}
