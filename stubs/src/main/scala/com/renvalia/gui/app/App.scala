// Stand-in for the maker's GUI library (com.renvalia.gui), which no registry serves: only what
// the test module calls.
package com.renvalia.gui.app

import scala.swing.Frame

/**
 * An application: main makes its context, has the application initialise itself with it and
 * display itself in a frame, and returns.
 */
trait App {
  def init(context: AppContext): Unit
  def displayApplication(frame: Frame): Unit

  def main(args: Array[String]): Unit = {
    val context = new AppContext
    AppContext.current = context
    init(context)
    displayApplication(new Frame)
  }
}
