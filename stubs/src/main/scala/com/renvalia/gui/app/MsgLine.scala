// Stand-in for the maker's GUI library (com.renvalia.gui), which no registry serves: only what
// the test module calls.
package com.renvalia.gui.app

import scala.swing.{ Label, Swing }

/**
 * Shows the latest message.
 */
class MsgLine extends Label(" ") {
  def show(msg: String): Unit = Swing.onEDT { text = msg }
}
