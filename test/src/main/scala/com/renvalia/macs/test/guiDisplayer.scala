/*
 * Shows a Gui class in a test window. The first use of guiDisplayer starts the application object
 * and wires ControlsGui to the test context and exception handler. Each display builds an
 * instance, using a one-argument constructor when constants are given. It places the component in
 * a scrollable panel above a message line, adding a Refresh button that cycles sample values for
 * monitor GUIs. It also builds a File menu whose items depend on the GUI's traits, and the public
 * overloads only choose which options to pass.
 */
package com.renvalia.macs.test

import com.renvalia.gui.app.{ App, AppContext, MsgLine }

import com.renvalia.gui.cmds.{ CmdsApp, Trig }

import com.renvalia.macs.{ Gui, ControlsGui, MonitorGui, ExceptionHandler }

import com.renvalia.maven.scalatest.GuiSupport

import java.io.Serializable

import swing.Swing.pair2Dimension

import swing.{
  BorderPanel, Button, ScrollPane, FlowPanel, MenuBar, Menu,
  CheckMenuItem, MenuItem, Frame
}

/**
 * Utility displays a GUI.
 * 
 */
object guiDisplayer {

  object app extends App with ExceptionHandler {
  
    var context: AppContext = _
  
    /**
     * Handles an exception by reporting it as a failure.
     * 
     * @param  ex  the exception
     */
    def handleException( ex: Exception ): Unit = {
      // Only an exact RuntimeException, like those thrown by the submit checks, shows just its
      // message; any other type, subclass included, shows toString with its class name.
      val msg = if ( ex.getClass == classOf[ RuntimeException ] ) ex.getMessage else ex.toString
      context.cmdsController.app.get.asInstanceOf[ CmdsApp ].failed( msg, ex )
    }
  
    def displayApplication( frame: Frame ): Unit = { }

    /**
     * Initializes with specified context.
     * 
     * @param  context  the application context
     */
    def init( context: AppContext ): Unit = {
      this.context = context 
    }
  
  }
  
  // Runs once, when guiDisplayer is initialized, before the ControlsGui fields below are assigned.
  app.main(Array())
  
  ControlsGui.context = controlsGuiContext
  ControlsGui.exceptionHandler = app

  /**
   * Uses the first constructor with exactly one parameter and passes it the constants. With no
   * constants, or no such constructor, it falls back to the no-argument constructor.
   */
  private def instantiate[T <: Gui]( guiClass: Class[T ], opt: Option[ Serializable ] ): Gui = {

    
    opt flatMap {
      constants => 
        
        guiClass.getConstructors.find {
          c => c.getParameterTypes.length == 1
        } map {
          c => c.newInstance( constants.asInstanceOf[ AnyRef ] ).asInstanceOf[ Gui ]
        }
        
    } match {
      case Some( x ) => x
      case None => guiClass.newInstance()
    }
    
  }
  
  /**
   * Displays a GUI.
   * 
   *  @tparam  T  type of GUI
   *  @param   guiClass  GUI class
   *  @param   opt  optional constants
   *  @param   optSamples optional monitor sample values 
   */
  private def displayGui[T <: Gui]( guiClass: Class[T ], opt: Option[ Serializable ],  optSamples: Option[ Seq[ Any ] ] ): Unit = {    
    
    val gui = instantiate( guiClass, opt )   
    
    val container = new BorderPanel { 
      
      val flowPanel = new FlowPanel { 
        contents += gui.component
      }
      
      layout( new ScrollPane( flowPanel ) {
        preferredSize = ( 600, 600 )
      } ) = BorderPanel.Position.Center
 
      // Each display replaces the context's message line, so the shared context follows the latest
      // GUI.
      app.context.msgLine = new MsgLine
            
      layout(
          
          gui match {
              
            // Only a monitor GUI given samples gets the Refresh panel; any other GUI gets the bare
            // message line.
            case monGui: MonitorGui with Gui if ( optSamples.isDefined ) => new BorderPanel {
              
              layout( app.context.msgLine ) = BorderPanel.Position.Center 
              layout( 
                  
                  new Button( "Refresh" ) { 
                    
                    val samples = optSamples.get
                    var i = 0
                    
                    reactions += { case scala.swing.event.ButtonClicked( b ) => 
                      monGui.refresh( samples( i ) )
                      // Wraps the index so clicks cycle: with three samples, clicks refresh with
                      // samples 0, 1, 2, then 0 again.
                      i = ( i + 1 ) % samples.size
                    }                      
                  } 
              )     = BorderPanel.Position.East                  
            }
            
            case _ => app.context.msgLine 
          }
      )             = BorderPanel.Position.South              
    }
    
    val menuBar = new MenuBar { 
  
      contents += new Menu( "File" ) {
        peer.setMnemonic( 'F' ) 
        
        // The two matches are independent, so a GUI that is both a MonitorGui and a ControlsGui
        // gets all four items.
        gui match {
          
          case monGui: MonitorGui with Gui =>
        
            contents += new CheckMenuItem( "" ) with Trig {
              exer = app.context.muteExer
              action = app.context.muteTrigProps
            }
        
            contents += new CheckMenuItem( "" ) with Trig {
              exer = app.context.useSystemBeepExer
              action = app.context.useSystemBeepTrigProps
            }
        
            contents += new MenuItem( app.context.testBeepAction)
        
          case _ => ;
        }
        
        gui match {
          
          case ctrlsGui: ControlsGui with Gui =>
        
            contents += new CheckMenuItem( "" ) with Trig {
              exer = app.context.enableSoundEffectsExer
              action = app.context.enableSoundEffectsTrigProps
            }
            
          case _ => ;
        }
      } 
    }
    
    new GuiSupport {}.displayGui( container, menuBar )
  }
  
  def displayGui[T <: Gui]( guiClass: Class[T ], constants: Serializable, samples: Seq[ Any ] ): Unit = { 
    displayGui( guiClass, Some( constants ), Some( samples ) ) 
  } 
  
  def displayGui[T <: Gui]( guiClass: Class[T ], samples: Seq[ Any ] ): Unit = { 
    displayGui( guiClass, None, Some( samples ) ) 
  } 
  
  def displayGui[T <: Gui]( guiClass: Class[T ], constants: Serializable ): Unit = { 
    displayGui( guiClass, Some( constants ), None ) 
  } 
  
  def displayGui[T <: Gui]( guiClass: Class[T ] ): Unit = { 
    displayGui( guiClass, None, None ) 
  } 

}
