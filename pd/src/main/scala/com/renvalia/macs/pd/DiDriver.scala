package com.renvalia.macs.pd

import com.renvalia.macs.Di.Driver
import com.renvalia.macs.util.Timer
import com.renvalia.macs._

/** Base [[Driver]] for non-pollable and pollable PDs. */
object DiDriver {
  import cmds._
  /**
   * Takes the command, the control flag and the Di name; a command it does not recognise is
   * reported by throwing CmdNotRecognisedException.
   */
  type PdSpecificCmdInterpreter = (Cmd, Boolean, Option[String]) => Option[Status]

  /** Base [[Driver]] for non-pollable PDs.
    *
    * @param lock            Used to ensure only a single
    *                        thread can be executing an [[Di]] method at any one point in time.
    *
    * @param isProgramForThisPd Indicates whether or not `program` is intended for this [[Pd]].
    */

  class ForNonPollablePd(
    pdDriver: => AnyRef, lock: AnyRef, isProgramForThisPd: Program => Boolean,
    interpretPdSpecificCmd: => Option[PdSpecificCmdInterpreter],
    programRunner: ProgramRunner) extends Driver with Timer.Params.Dependent {

    def notify(params: Timer.Params) {
      lock.synchronized {
        programRunner.notify(params)
      }
    }

    def status: Status = {
      lock.synchronized {
        programRunner.programInfo
      }
    }

    /**
     * Program control commands return None, and a proxy call returns whatever the invoked method
     * returns. Anything unmatched falls through to the PD-specific interpreter.
     */
    def interpretCmd(cmd: Cmd, control: Boolean, diName: Option[String]): Option[Status] = lock.synchronized {
      if (control) {
        cmd match {
          case program: Program =>
            if (isProgramForThisPd(program)) programRunner.startProgram(program)
            return None // because it's a control command, not a reportOnCmd command
          case startProgram: StartProgram =>
            val program = startProgram.createProgram
            if (isProgramForThisPd(program)) programRunner.startProgram(program)
            return None // "
          case cmd if cmd == terminateProgram =>
            programRunner.terminateProgram()
            return None // "
          case proxyCmd: ProxyDriverMethod =>
            // Looked up by reflection on every call. `pdDriver` is by-name, so it is evaluated
            // afresh here each time.
            val method = proxyCmd.declaringClass.getMethod(proxyCmd.name, proxyCmd.argTypes: _*)
            return method.invoke(pdDriver, proxyCmd.args: _*).asInstanceOf[Option[Status]]
          case _ =>
        }
      }

      // Delegates cmd, if recognised, to the PD-specific interpreter.

      if (interpretPdSpecificCmd == None) throw new CmdNotRecognisedException(cmd)

      try {
        interpretPdSpecificCmd.get.apply(cmd, control, diName) // exception thrown if cmd not recognised
      } catch {
        // This must precede the catch-all so that an unrecognised command is rethrown as is rather
        // than wrapped. A ProxyDriverException is unwrapped to its cause.
        case ex: CmdNotRecognisedException => throw ex
        case ex: ProxyDriverException => throw new CmdExecutionException(ex.getCause.asInstanceOf[Exception])
        case ex: Exception => throw new CmdExecutionException(ex)
      }
    }
  }

  /** A [[ForNonPollablePd]] that passes its `init` on to `pdDriver` if that is OtherDiDependent. */
  def forNonPollablePd(
    pdDriver: AnyRef, lock: AnyRef, isProgramForThisPd: Program => Boolean,
    interpretPdSpecificCmd: => Option[PdSpecificCmdInterpreter],
    programRunner: ProgramRunner): ForNonPollablePd = pdDriver match {
    case dd: OtherDiDependent =>
      new ForNonPollablePd(pdDriver, lock, isProgramForThisPd, interpretPdSpecificCmd, programRunner)
          with OtherDiDependent {
        def init(context: OtherDiDependent.Context) = dd.init(context)
      }
    case _ => new ForNonPollablePd(pdDriver, lock, isProgramForThisPd, interpretPdSpecificCmd, programRunner)
  }

  /** Base [[Driver]] for pollable PDs.
    *
    * @param isProgramForThisPd Indicates whether or not `program` is intended for this [[Pd]].
    */

  class ForPollablePd(
    val statusFactory: AnyStatusFactory, lock: AnyRef, // must be same as the one used by the AnyPd.DriverContainer
    isProgramForThisPd: Program => Boolean,
    interpretPdSpecificCmd: => Option[PdSpecificCmdInterpreter],
    programRunner: ProgramRunner) extends
    ForNonPollablePd(statusFactory.driver, lock, isProgramForThisPd, interpretPdSpecificCmd, programRunner)
  {
    /**
     * Both parts are read under the one lock, so the factory status and the program info describe
     * the same moment.
     */
    override def status: Status = {
      lock.synchronized {
        (statusFactory.status, programRunner.programInfo)
      }
    }
  }
}
