/*
 * Runs each submitted value as a command: submitCmd stores it in a shared field and runs a lazily
 * built Exer around a SeqBgCmd. Its before step rejects null or an empty string with a
 * RuntimeException and otherwise reports the submission. Its apply step sleeps one second and then
 * reports acceptance.
 */
package com.renvalia.macs.test

import java.io.Serializable

import com.renvalia.gui.cmds.{ Exer, SeqBgCmd }

import com.renvalia.macs.{ ControlsGui }

object controlsGuiContext extends ControlsGui.Context {
  
  /**
   * Set by submitCmd just before each run and read by both before and apply.
   */
  private var cmdToSubmit: Serializable = _
  
  private lazy val exer = Exer( 
    
    new SeqBgCmd {
      lazy val cmdNotSubmitted = "Command not submitted: "
        
      def before: Option[ String ] = {
          
        cmdToSubmit match {
          case null =>
            throw new RuntimeException( cmdNotSubmitted + "null" )
              
          case s: String if ( s.length == 0 ) =>
            throw new RuntimeException( cmdNotSubmitted + "\"\"" )
              
          case _ => ;
        }
          
        Some( "Submitting " + cmdToSubmit )
      } 
        
      def apply = {
        Thread.sleep( 1000 )
        Some( "Command accepted: " + cmdToSubmit ) 
      }
    } 
  )
  
  def submitCmd( arg: Serializable ): Unit = { 
    cmdToSubmit = arg
    exer.executeCmd
  }

}
