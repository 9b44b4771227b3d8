// Stand-in for the maker's GUI library (com.renvalia.gui), which no registry serves: only what
// the test module calls.
package com.renvalia.gui.app

import java.awt.Toolkit
import scala.swing.Action
import com.renvalia.gui.cmds.{ CmdsApp, Exer, SeqBgCmd }

/**
 * What an application shares: its message line, its commands' app and its sound settings, with
 * the Exers that toggle them and the actions that title their check items.
 */
class AppContext {
  var msgLine = new MsgLine

  object cmdsController {
    val app: Option[CmdsApp] = Some(new CmdsApp(AppContext.this))
  }

  var mute, useSystemBeep, enableSoundEffects = false

  private def toggle(setting: => Unit) = Exer(new SeqBgCmd {
    def before = { setting; None }
    def apply = None
  })

  val muteExer = toggle(mute = !mute)
  val muteTrigProps = Action("Mute") {}
  val useSystemBeepExer = toggle(useSystemBeep = !useSystemBeep)
  val useSystemBeepTrigProps = Action("Use system beep") {}
  val enableSoundEffectsExer = toggle(enableSoundEffects = !enableSoundEffects)
  val enableSoundEffectsTrigProps = Action("Enable sound effects") {}
  val testBeepAction = Action("Test beep") { beep() }

  /** Beeps, through the system's beep or the terminal's bell, unless muted. */
  def beep(): Unit = if (!mute) {
    if (useSystemBeep) Toolkit.getDefaultToolkit.beep() else print('\u0007')
  }
}

object AppContext {
  /** The context of the application that main set up last. */
  @volatile var current: AppContext = _
}
