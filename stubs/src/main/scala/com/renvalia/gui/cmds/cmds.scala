// Stand-in for the maker's GUI library (com.renvalia.gui), which no registry serves: only what
// the test module calls.
package com.renvalia.gui.cmds

import scala.swing.AbstractButton
import scala.swing.event.ButtonClicked
import com.renvalia.gui.app.AppContext

/**
 * A command in two steps, each giving an optional message: before, then apply in the background.
 */
trait SeqBgCmd {
  def before: Option[String]
  def apply: Option[String]
}

/**
 * Executes a command: before on the caller's thread, so that what it throws reaches the caller,
 * then apply on a thread of its own; each message goes to the application's message line.
 */
case class Exer(cmd: SeqBgCmd) {
  def executeCmd: Unit = {
    cmd.before foreach show
    new Thread(new Runnable { def run() = cmd.apply foreach show }).start()
  }

  private def show(msg: String) = AppContext.current.msgLine.show(msg)
}

/**
 * The application that commands report their failures to.
 */
class CmdsApp(context: AppContext) {
  def failed(msg: String, ex: Exception): Unit = {
    context.msgLine.show(msg)
    context.beep()
  }
}

/**
 * A button that executes its exer when clicked.
 */
trait Trig extends AbstractButton {
  var exer: Exer = _
  reactions += { case ButtonClicked(_) => exer.executeCmd }
}
