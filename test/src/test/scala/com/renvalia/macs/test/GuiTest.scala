/*
 * Tests ControlsGui and MonitorGui and how guiDisplayer shows them. Buttons and Monitor are
 * minimal AlphaPd panels. The helpers click a button by its text on the Swing thread, walk the
 * component tree, find the frame shown last, read its File menu and wait on the application's
 * message line. One test swaps ControlsGui's shared context and exception handler and restores
 * them in finally, and @After disposes every frame so that later lookups see only new frames.
 */
package com.renvalia.macs.test

import java.awt.{ Container, Frame => AwtFrame }
import java.io.Serializable
import javax.swing.{ AbstractButton, JFrame, JMenuItem }
import org.junit.{ After, Test }
import org.junit.Assert._
import scala.swing.{ Button, FlowPanel, Label, Swing }
import scala.swing.event.ButtonClicked
import com.renvalia.macs.{ ControlsGui, ExceptionHandler, MonitorGui }
import com.renvalia.macs.pd.cat.test.alpha.{ AlphaPd, Reading }
import host.eventually

/** Submits its label's text, an empty command, or what "bad" throws; "idle" maps to no command. */
class Buttons(label: String) extends AlphaPd.ControlsGui {
  def this() = this("go")
  /**
   * One pattern binds the whole Seq and each of the four buttons; the first button's text is the
   * label.
   */
  val buttons @ Seq(go, empty, bad, idle) = Seq(label, "empty", "bad", "idle") map (new Button(_))
  val component = new FlowPanel(buttons: _*) {
    buttons foreach (listenTo(_))
    reactions += submitCmd
  }
  /**
   * idle has no case, so the partial function is undefined for its click and nothing is submitted.
   */
  def cmd = {
    case ButtonClicked(`go`)    => label
    case ButtonClicked(`empty`) => ""
    case ButtonClicked(`bad`)   => throw new IllegalStateException("bad")
  }
}

class Monitor(prefix: String) extends AlphaPd.MonitorGui {
  def this() = this("")
  val component = new Label
  def refresh(status: Serializable) = component.text = prefix + status
}

class GuiTest {
  @After def dispose(): Unit = AwtFrame.getFrames foreach (_.dispose())

  def click(c: Container, text: String): Unit = {
    // head throws if no button carries that text.
    val button = components(c).collect { case b: AbstractButton if b.getText == text => b }.head
    // onEDTWait makes the click's reactions finish before click returns.
    Swing.onEDTWait(button.doClick())
  }

  def components(c: Container): Seq[java.awt.Component] =
    // Depth first, with each container placed before its children.
    c.getComponents.toSeq flatMap { case k: Container => k +: components(k); case k => Seq(k) }

  /**
   * The last visible JFrame, which is the one displayed most recently.
   */
  def shown: JFrame = AwtFrame.getFrames.collect { case f: JFrame if f.isVisible => f }.last

  def fileMenu(frame: JFrame) = frame.getJMenuBar.getMenu(0).getMenuComponents.toSeq map (_.asInstanceOf[JMenuItem].getText)

  /**
   * Curried: given a predicate, waits until the message line's text satisfies it.
   */
  def msgLine = eventually(guiDisplayer.app.context.msgLine.text) _

  @Test def aControlsGuiSubmitsItsCommandsAndHandsOnWhatThrows(): Unit = {
    val (context, handler) = (ControlsGui.context, ControlsGui.exceptionHandler)
    var submitted, handled = Seq[Any]()
    ControlsGui.context = new ControlsGui.Context {
      // An empty command throws here, which sends it down the handler path instead of recording
      // it.
      def submitCmd(cmd: Serializable) = if (cmd == "") throw new IllegalArgumentException("empty") else submitted :+= cmd
    }
    ControlsGui.exceptionHandler = new ExceptionHandler { def handleException(e: Exception) = handled :+= e.getMessage }
    try {
      val gui = new Buttons
      Seq("go", "idle", "empty", "bad") foreach (click(gui.component.peer, _))
      // go is submitted, idle submits nothing, and empty and bad reach the handler with their
      // messages.
      assertEquals((Seq("go"), Seq("empty", "bad")), (submitted, handled))
    } finally {
      ControlsGui.context = context
      ControlsGui.exceptionHandler = handler
    }
  }

  @Test def aStatusEtcMonitorGuiShowsAnUntypedStatus(): Unit = {
    val gui = new Monitor
    (gui: MonitorGui).refresh(Reading(1): Any)
    assertEquals("Reading(1)", gui.component.text)
  }

  @Test def guiDisplayerShowsAControlsGuiWhoseCommandsReachTheMessageLine(): Unit = {
    guiDisplayer.displayGui(classOf[Buttons])
    assertEquals(Seq("Enable sound effects"), fileMenu(shown))
    click(shown.getContentPane, "go")
    assertEquals("Submitting go", msgLine(_ startsWith "Submitting"))
    assertEquals("Command accepted: go", msgLine(_ startsWith "Command accepted"))
    click(shown.getContentPane, "empty")
    assertEquals("Command not submitted: \"\"", msgLine(_ startsWith "Command not"))

    // The second argument becomes the label, so the first button reads and submits "start".
    guiDisplayer.displayGui(classOf[Buttons], "start")
    click(shown.getContentPane, "start")
    assertEquals("Command accepted: start", msgLine(_ == "Command accepted: start"))
  }

  @Test def guiDisplayerShowsAMonitorGuiWithARefreshButtonThatCyclesItsSamples(): Unit = {
    // Runs both overloads of displayGui, without and with a prefix.
    for ((show, prefix) <- Seq[(() => Unit, String)](
           (() => guiDisplayer.displayGui(classOf[Monitor], Seq(Reading(1), Reading(2))), ""),
           (() => guiDisplayer.displayGui(classOf[Monitor], "at ", Seq(Reading(1), Reading(2))), "at "))) {
      show()
      assertEquals(Seq("Mute", "Use system beep", "Test beep"), fileMenu(shown))
      // Skips labels whose text is a single space, the text a MsgLine starts with.
      val label = components(shown.getContentPane).collect { case l: javax.swing.JLabel if l.getText != " " => l }.head
      val texts = for (i <- 1 to 3) yield { click(shown.getContentPane, "Refresh"); label.getText }
      // Two samples cycle, so three refreshes show 1, 2, 1.
      assertEquals(Seq(1, 2, 1) map (i => prefix + Reading(i)), texts)
    }
    // With no samples, no Refresh button is added.
    guiDisplayer.displayGui(classOf[Monitor], "at ")
    assertEquals(Seq(), components(shown.getContentPane).collect { case b: AbstractButton if b.getText == "Refresh" => b })
  }
}
