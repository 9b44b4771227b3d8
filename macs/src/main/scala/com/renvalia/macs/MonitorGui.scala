/*
 * A GUI that is refreshed with data of any type.
 */
package com.renvalia.macs

trait MonitorGui extends Gui {
  def refresh(data: Any): Unit
}
