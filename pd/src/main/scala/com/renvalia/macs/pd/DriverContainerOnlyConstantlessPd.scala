package com.renvalia.macs.pd

/** Base [[Pd]] for non-pollable PDs with no construction args and a `DriverContainer` but no `Driver`.
  */
import com.renvalia.macs._
import pd.an._

abstract class DriverContainerOnlyConstantlessPd extends NonPollableConstantlessPd {
  import AnyPd._
    
  /** [[Di]] factory method.
    * 
    * @param name The [[Di]] name.
    */

  def createDi(name: String, driverContainer: DriverContainer): Di = {
    // The container doubles as the lock, so anything synchronising on it is excluded from the Di
    // methods.
    val diDriverLock = driverContainer

    // context for the PD-specific factory and program; note that `driver` is a lazy val
    
    val programAlertsAcc = new ProgramAlertsAcc()
    val programContext = new ProgramContextImp(programAlertsAcc) {
      lazy val driver = driverContainer.driver
    }

    // a ProgramRunner
    
    val programRunner = new ProgramRunner(programContext, diDriverLock, initProgram, completeProgram, terminateProgram, programAlertsAcc)    
      
    // the PD-specific factory
    
    lazy val interpretCmd: Option[DiDriver.PdSpecificCmdInterpreter] = {
      val context = new AnyCmdInterpreterContextImp(programRunner) {
        lazy val driver = driverContainer.driver
      }
      // Called at most once, because the enclosing lazy val caches it even though the driver
      // evaluates it by-name on each command that falls through.
      cmdInterpreter(context, diDriverLock)
    }
        
    // the DiDriver for this PD
    
    val diDriver: Di.Driver = {
      if (driverContainer.isInstanceOf[OtherDiDependent]) {
        new DiDriver.ForNonPollablePd(driverContainer.driver, diDriverLock, isProgramForThisPd, interpretCmd, programRunner) with OtherDiDependent {
          def init(context: OtherDiDependent.Context) {
            driverContainer.asInstanceOf[OtherDiDependent].init(context)
          }
        }
      }
      else {
        // `driverContainer.driver` is passed by-name, so it is read on each proxy call rather than
        // here.
        new DiDriver.ForNonPollablePd(driverContainer.driver, diDriverLock, isProgramForThisPd, interpretCmd, programRunner)
      }
    }
      
    createDi(name, diDriver, diDriverLock, None)
  }
  
  def createDi(name: String, driverContainerClass: Class[_ <: DriverContainer]): Di = {
    // Requires an accessible no-argument constructor, and whatever that constructor throws
    // propagates.
    val driverContainer = driverContainerClass.newInstance
    createDi(name, driverContainer)
  }
}
