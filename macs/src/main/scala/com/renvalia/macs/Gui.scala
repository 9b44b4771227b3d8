/*
 * Requires each GUI to expose a scala.swing Component.
 */
package com.renvalia.macs

import scala.swing.Component

trait Gui {
  def component: Component
}
