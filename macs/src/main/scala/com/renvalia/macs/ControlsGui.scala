/*
 * Turns Swing events into submitted commands: submitCmd accepts every event and passes it to
 * handleEvent, which submits whatever command cmd maps it to through the injected context.
 */
package com.renvalia.macs

import java.io.Serializable
import scala.swing.event.{ Event ⇒ SwingEvent }

object ControlsGui {
  trait Context {
    def submitCmd(cmd: Serializable): Unit
  }
  
  // to be injected:
  var exceptionHandler: ExceptionHandler = _
  var context: Context = _
  
  /**
   * Submits the command that the gui maps the event to, if any.
   */
  private def handleEvent(ev: SwingEvent, gui: ControlsGui): Unit = if(gui.cmd.isDefinedAt(ev)) {
    // Failures in cmd or in submission go to exceptionHandler, which, like context, must be
    // injected before events arrive.
    try {
      context.submitCmd(gui.cmd(ev))
    } catch {
      case e: Exception ⇒ exceptionHandler.handleException(e)
    }
  }  
}

trait ControlsGui extends Gui {
  import ControlsGui._
  
  def cmd: PartialFunction[SwingEvent, Serializable]
  
  object submitCmd extends PartialFunction[SwingEvent, Unit] {
    def isDefinedAt(ev: SwingEvent) = true
    def apply(ev: SwingEvent): Unit = handleEvent(ev, ControlsGui.this)
  }
}
