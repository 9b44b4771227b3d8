package com.renvalia.macs

/**
 * An exception that has something to do with the interpretation of textual
 * input.
 */
abstract class CmdException(
  s: String,
  e: Exception) extends Exception(s, e) {
  /**
   * A null message or cause adds nothing; each present one adds ": " and its text.
   */
  override def toString = 
    super.toString + f(s) + f(e)
    
  private def f(a: Any) =
    if(a == null) "" else ": " + a.toString
}
