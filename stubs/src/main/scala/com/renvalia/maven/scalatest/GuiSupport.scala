// Stand-in for the maker's test support (com.renvalia.maven.scalatest), which no registry serves:
// only what the test module calls.
package com.renvalia.maven.scalatest

import scala.swing.{ Component, Frame, MenuBar }

trait GuiSupport {
  /** Shows a frame holding the container and the menu bar, and returns. */
  def displayGui(container: Component, menuBar: MenuBar): Unit = {
    val frame = new Frame { contents = container }
    frame.menuBar = menuBar
    frame.pack()
    frame.visible = true
  }
}
