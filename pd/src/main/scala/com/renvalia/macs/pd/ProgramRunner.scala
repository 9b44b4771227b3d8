package com.renvalia.macs
package pd

import scala.actors.Actor
import scala.actors.Actor._

import java.net.URLClassLoader

import util.Timer

import pd.an.{AnyProgramContext, AnyProgramContextImp}
import pd.cmds.Program
import program.{Info, State}

/**
 * Runs one program at a time on the controller actor; the public methods block on lock until the
 * controller has handled their message.
 */
private[pd] class ProgramRunner (
  context: AnyProgramContextImp,
  lock: AnyRef,
  initProgram: (Program, AnyProgramContext, AnyRef) => Unit,
  completeProgram: (Program, AnyProgramContext, AnyRef) => Boolean,
  _terminateProgram: (Program, AnyProgramContext, AnyRef) => Unit,
  programAlertsAcc: ProgramAlertsAcc
) extends Timer.Params.Dependent {

  /** Set by the controller; read without waiting for it, which may be taking the lock for a tick. */
  @volatile var programInfo: Option[ProgramInfo] = None

  private val controller: Actor = actor {

  // instruct the timer to produce timer events until false is sent to timerActor
  //  - communication between the timer and this actor is synchronous so that
  //    no timer event occurs until the last one has been fully processed
  //
  //  - each time round, the message passed back to indicate whether the timer
  //    is to go round again is sent anew (ie the timer never replies to a message)
  //
  val timerActor = new Actor {
    val timer = new Timer

    def act () {

      // initial timer params, if any, are sent on start up
      this.?.asInstanceOf[Option[Timer.Params]] foreach { params => timer.params = params }

      var acting = true
      while (acting) {
        // Each tick blocks until the controller replies: true goes round again, new Timer.Params
        // are used from the next sleep on, and false ends the loop.
        controller !? ((timer.sleep, timer.params.periodMillis)) match {
          case true => // go round again

          case p: Timer.Params =>
            // sent to indicate timer params to use next time round
            timer.params = p

          case false =>
            acting = false
        }
      }
    }
  } // timer actor

  // the timer params used by default: the sampling period, with boundaries
  // half a period after those of the sampling params (see the Timer.Params case below)
  var defaultTimerParams: Timer.Params = null // uninitialised as yet

  // timer params still to be passed to the timer actor, if any
  var newTimerParams: Option[Timer.Params] = None

  // has the timer params been changed by the program?
  var timerParamsChangedByProgram = false

  /**
   * A different period always counts as a change; for the same period, the params differ only if
   * their next boundary is not one period after the last tick's.
   */
  def timerParamsChanged (params: Timer.Params, lastBoundaryMillis: Long, periodMillis: Long): Boolean = {
    if (params.periodMillis == periodMillis) {
      val nextBoundaryMillis = Timer.nextBoundaryMillis(params.refBoundaryMillis, params.periodMillis, System.currentTimeMillis)
      nextBoundaryMillis != lastBoundaryMillis + periodMillis
    }
    else true
  }

  def updateTimerParamsFromContext {
    lock.synchronized {
      if (context.timerParamsChangedByProgram) {
        newTimerParams = Some(new Timer.Params(context._lastBoundaryMillis, context._periodMillis))
        context.timerParamsChangedByProgram = false
        // After a program-initiated change the next tick need not fall exactly one period on, so
        // the boundary check in updateContextTimerParams is suspended for one tick.
        context.checkLastBoundaryMillis = false // the timer can skip boundaries now
        timerParamsChangedByProgram = true
      }
    }
  }

  /** Update the context's timer params using the actual timer params
   */
  def updateContextTimerParams (lastBoundaryMillis: Long, periodMillis: Long) {
    lock.synchronized {

      // the last boundary is only checked once a tick has been processed on the current timer params

      if (context.checkLastBoundaryMillis) assert(context._lastBoundaryMillis == lastBoundaryMillis - periodMillis)
      else context.checkLastBoundaryMillis = true

      assert(context._periodMillis == periodMillis)

      // update context with current timer params so that any change initiated by the program is detected
      // either immediately (if it's a change to the period) or at the next timer tick (cf timerParamsChanged)
      context._lastBoundaryMillis = lastBoundaryMillis // changes to period handled in updateTimerParamsFromContext
    }
  }

  /**
   * Gives the boundary one period before the next, e.g. a next boundary of 3500 with period 1000
   * gives 2500; defaultTimerParams must already have been set by a Timer.Params message.
   */
  def defaultLastBoundaryMillis = {
    val nowMillis = System.currentTimeMillis
    val nextBoundaryMillis = Timer.nextBoundaryMillis(defaultTimerParams.refBoundaryMillis, defaultTimerParams.periodMillis, nowMillis)
    nextBoundaryMillis - defaultTimerParams.periodMillis
  }

  // initialisation of context prior to initialising program
  def initContextTimerParams {
    lock.synchronized {
      context._lastBoundaryMillis = defaultLastBoundaryMillis
      context._periodMillis = defaultTimerParams.periodMillis
      context.timerParamsChangedByProgram = false
      context.checkLastBoundaryMillis = false
    }
  }

  // the controller handles new sampling params, program commands, timer ticks
  // and requests for Info:

    var timerActorActing = false

    // the program that is currently running
    var currentProgram: Option[Program] = None
    // Incremented after each start attempt, whether or not initialisation succeeds, so every
    // attempt gets its own id.
    var nextRunId = 0 // the run identifier to use for the _next_ program loaded

    loop {
      react {
        case samplingParams: Timer.Params =>
          defaultTimerParams =
            // Ticks fall half a period after sampling boundaries, e.g. reference 0 with period
            // 1000 gives reference 500 with period 1000.
            new Timer.Params(samplingParams.refBoundaryMillis + samplingParams.periodMillis / 2, samplingParams.periodMillis)
          // a current program that depends on the sampling params is notified of them instead,
          // and one that has changed the timer params itself keeps them
          val skip = currentProgram match {
            case None => false
            case Some(program: Timer.Params.Dependent) => {
              lock.synchronized {
                program.notify(samplingParams)
                true // skip the rest
              }
            }
            // With no Dependent program, default params replace the timer's only if the program
            // has not changed them itself.
            case _ => timerParamsChangedByProgram
          }
          if (!skip) newTimerParams = Some(defaultTimerParams)
          // Notified in every case, even when the new params are skipped, so the sender waiting in
          // notify always wakes.
          lock.synchronized { lock.notify } // notify "selective wait" in ProgramRunner.notify

        case newProgram: Program =>
          // terminate any program that may be running
          try { currentProgram foreach (_terminateProgram (_, context, lock)) }
          catch { case ex: Exception => {} } // ignored

          // determine where program's class was loaded from (if possible)
          val newProgramClass = newProgram.getClass
          val cl = newProgramClass.getClassLoader
          val codebase = if (cl == ClassLoader.getSystemClassLoader) "class path" else {
            (cl.asInstanceOf[URLClassLoader].getURLs mkString " ")
          }

          // handle initialisation for the new program
          newTimerParams = Some(defaultTimerParams)
          initContextTimerParams
          timerParamsChangedByProgram = false

          try {
            initProgram (newProgram, context, lock)

            // from the updated context
            //  - get new timer params from the program through the context [set it up so that the timer will pick it up]
            updateTimerParamsFromContext

            programInfo = Some(
              new ProgramInfo(
                newProgramClass.getName, codebase, newProgram.toString, nextRunId,
                programAlertsAcc removeAlerts () // remove any alerts generated in initProgram
              )
            )

            // if the timer actor is not acting (it stops after a false reply to a tick),
            // start it, passing it the new timer params
            if (!timerActorActing) {
              // The timer actor first reads this Option and then starts ticking; one that a false
              // reply has stopped is restarted once it has terminated.
              if (timerActor.getState == Actor.State.New) timerActor.start
              else { while (timerActor.getState != Actor.State.Terminated) Thread.sleep(1); timerActor.restart }
              timerActor ! newTimerParams
              timerActorActing = true
              // Cleared so that the first tick does not send the same params back to the timer.
              if (!newTimerParams.isEmpty) newTimerParams = None // since sent to timer on start up
            }

            currentProgram = Some(newProgram)
          }
          catch {
            case ex: Exception =>
              programInfo = Some(
                new ProgramInfo(
                  newProgramClass.getName, codebase, newProgram.toString, nextRunId,
                  ex
                )
              )
            // On a failed initialisation no program runs; any earlier one has already been
            // terminated above.
            if (!currentProgram.isEmpty) currentProgram = None
          }
          nextRunId += 1
          lock.synchronized { lock.notify } // notify "selective wait" in ProgramRunner.startProgram

        case cmds.terminateProgram =>
          if (!currentProgram.isEmpty) {
            try {
              _terminateProgram (currentProgram.get, context, lock)
              programInfo = Some(
                programInfo.get setState (
                  State.Terminated,
                  programAlertsAcc removeAlerts () // remove any alerts generated in terminateProgram
                )
              )
            }
            catch {
              case ex: Exception =>
                programInfo = Some(
                  programInfo.get setState (
                    State.Abterminated,
                    programAlertsAcc removeAlerts (), // remove any alerts generated in terminateProgram
                    ex
                  )
                )
            }
            currentProgram = None // important that this happen after the reference to currentProgram.get above
          }
          lock.synchronized { lock.notify } // notify "selective wait" in ProgramRunner.terminateProgram

// MATCHES TIMER TICK
        case (lastBoundaryMillis: Long, periodMillis: Long) =>

          // if new timer params are pending and differ from those the timer is using,
          // they are passed to the timer and this tick is skipped

          val kontinue = if (!newTimerParams.isEmpty) try {
            if (timerParamsChanged(newTimerParams.get, lastBoundaryMillis, periodMillis)) {
              // Replying with params rather than true skips the program step for this tick, and
              // the timer's next tick is on the new params.
              sender ! newTimerParams.get // updates the timer to the latest params
              false
            }
            else true // timer params have not been changed
          }
          finally { newTimerParams = None } // thrown away in any event
          else true

          if (kontinue) {
            if (!currentProgram.isEmpty) {

              // update context with current timer params so that any change initiated by the program is detected
              // either immediately (if it's a change to the period) or at the next timer tick (c.f. timerParamsChanged)
              updateContextTimerParams(lastBoundaryMillis, periodMillis)

              try {
                val programCompleted = completeProgram(currentProgram.get, context, lock)

                // from the updated context get new timer params and
                // set up so that the timer will pick them up
                updateTimerParamsFromContext

                if (programCompleted) {
                  currentProgram = None // terminated automatically on completion
                  programInfo = Some(programInfo.get setState (State.Completed, programAlertsAcc.removeAlerts))

                  // The timer actor stops on false, so timerActorActing is cleared and the next
                  // program started will start it again.
                  sender ! false // stop timer actor since no further timer ticks are required
                  timerActorActing = false
                }
                else {
                  val newState = programInfo.get.state match {
                    case State.Running =>
                      // programInfo is always Some here, since it is set whenever a program
                      // becomes current.
                      programAlertsAcc updateProgramInfo programInfo.asInstanceOf[Some[ProgramInfo]]

                    case State.Initialised =>
                      Some(programInfo.get setState (State.Running, programAlertsAcc.removeAlerts))
                  }
                  programInfo = newState

                  sender ! true // continue the timer
                }
              }
              catch {
                case ex: Exception =>
                  currentProgram = None
                  programInfo = Some(programInfo.get setState (State.Abended, programAlertsAcc.removeAlerts, ex))

                  sender ! false // stop timer actor since no further timer ticks are required
                  timerActorActing = false
              }
            }
            else {
              sender ! false // stop timer actor since no further timer ticks are required
              timerActorActing = false
            }
          }

      // Every other message is answered with the current info, which is None before any program
      // has been started.
      case _ => // request for Info [always respond, even if program initialisation failed]
        sender ! programInfo
     }
   }
  }

  /** Request termination of the current program
   */
  def terminateProgram() {
    lock.synchronized {
      controller ! cmds.terminateProgram
      lock.wait
    }
  }

  /** Request that the specified program be started
   */
  def startProgram (program: Program) {
    lock.synchronized {
      // The lock is held while sending, and lock.wait releases it, so the controller's lock.notify
      // cannot run before this thread is waiting and the wakeup is never lost.
      controller ! program
      lock.wait
    }
  }

  def notify (samplingParams: Timer.Params) {
    lock.synchronized {
      controller ! samplingParams
      lock.wait
    }
  }
}
