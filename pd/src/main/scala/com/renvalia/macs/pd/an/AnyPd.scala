package com.renvalia.macs.pd.an

import com.renvalia.macs._
import pd._
import java.io.Serializable

/** The ''any'' proxy-driver (PD).
  */
abstract class AnyPd extends Serializable {
  import AnyPd.AnyCmdInterpreterContext

  /** PD-specific type of Di-driver. */
  type DriverType <: AnyRef

  /** Returns true iff [[program]] is runnable in PD. */
  val isProgramForThisPd: cmds.Program => Boolean =
    program => program.isInstanceOf[Program]

  /** Invokes `init` on the program while holding the lock. */
  val initProgram: (cmds.Program, AnyProgramContext, AnyRef) => Unit =
    (program, context, lock) => lock.synchronized {
      // The cast throws ClassCastException for programs of another kind, so callers should check
      // isProgramForThisPd first.
      program.asInstanceOf[Program].init(context)
    }

  /** Invokes `complete` on the program while holding the lock. */
  val completeProgram: (cmds.Program, AnyProgramContext, AnyRef) => Boolean =
    (program, context, lock) => lock.synchronized {
      program.asInstanceOf[Program].complete(context)
    }

  /** Invokes `terminate` on the program while holding the lock. */
  val terminateProgram: (cmds.Program, AnyProgramContext, AnyRef) => Unit =
    (program, context, lock) => lock.synchronized {
      program.asInstanceOf[Program].terminate(context)
    }

  /** The concrete class of this PD. */
  private def pdClass = getClass

  /** Abstract class to facilitate creating programs that are runnable in PD.
    */
  abstract class Program extends cmds.Program {

    /**
     * No-op by default, as is terminate; only complete must be written.
     */
    def init(context: AnyProgramContext): Unit = {}

    /** This must be implemented by the program-writer. */
    def complete(context: AnyProgramContext): Boolean

    def terminate(context: AnyProgramContext): Unit = {}
  }

  /** Creates a new [[Di]] instance for the given driver.
    *
    * @param   name  The name of the DI.
    */
  def createDi(name: String, diDriver: Di.Driver, diDriverLock: AnyRef,
               constants: Option[Serializable]): Di = {
    val pdClassname = this.getClass.getName
    val iLastDot = pdClassname lastIndexOf '.'
    val pdPkgname = pdClassname substring (0, iLastDot)
    val pkgname = getClass.getPackage.getName
    val defProgCodebase: String =
      // If this property is set, its value is used as the codebase verbatim and no URL is built.
      System getProperty (pkgname+".defProgCodebase") match {
        case null =>

          val iDot = name indexOf '.'

          // Text before the first dot, e.g. "alpha.beta" gives "alpha"; a name without a dot is
          // used whole.
          val rootName = if (iDot == -1) name else name substring (0, iDot)

          // A per-root hostname property takes precedence over the general target hostname, which
          // in turn defaults to "localhost".
          val targetHostname =
            System getProperty (pkgname+".targets."+rootName+".hostname",
                                System getProperty (pkgname+".target.hostname",
                                                    "localhost"))

          val key = "pd.cat."
          val iKey = pdPkgname indexOf key
          // The package part after "pd.cat." with dots turned into slashes, e.g.
          // "x.pd.cat.foo.bar" gives "foo/bar".
          val relPdDir = pdPkgname.substring (iKey+key.length) replace ('.', '/')

          // The concrete PD class's serialVersionUID becomes a URL path segment, so each serial
          // version is served from its own directory.
          val serialVersionUID =
            java.io.ObjectStreamClass.lookup(this.getClass).getSerialVersionUID

          "http://"+targetHostname+"/macs/pd/progs/"+relPdDir+"/"+serialVersionUID+"/"

        case v =>

          v
      }

    val uiPkgname = System.getProperty ("com.renvalia.macspdguisPkgname", "com.renvalia.macspdguis")

    Di.Factory.instance.createDi(name, diDriver, diDriverLock,
                                 Some(uiPkgname+".MonitorGui"),
                                 Some(uiPkgname+".ControlsGui"),
                                 Some(new ConstantsImp(pdPkgname, defProgCodebase, constants)))
  }

  /** The type of the command interpreter. */
  trait CmdInterpreter extends Function4[Serializable, Boolean, Option[String], AnyCmdInterpreterContext,
                                         Option[Serializable]]

  /** Returns a command interpreter for this PD.
    * @param   context  The context to which the interpreter has access.
    * @param   diDriverLock  The same PD driver lock as passed to
    *          [[createDi]] (''q.v.'').
    * @return  The command interpreter, if this PD's package defines one.
    */
  def cmdInterpreter(context: AnyCmdInterpreterContext, diDriverLock: AnyRef):
      Option[(Serializable, Boolean, Option[String]) => Option[Serializable]] =
    try {
      // The interpreter class is looked up by name in the concrete PD's package and needs a public
      // no-arg constructor.
      val clazz: Class[_] = Class.forName(pdClass.getPackage.getName+"."+"CmdInterpreter")
      clazz.newInstance().asInstanceOf[CmdInterpreter] match {
        case interpreter =>
          Some(
            (cmd : Serializable, control : Boolean, diName: Option[String]) =>
              diDriverLock.synchronized {
                interpreter(cmd, control, diName, context)
              } 
          )
      }
    } catch {
      // Only a missing class yields None; failures to instantiate or cast still propagate.
      case e : ClassNotFoundException =>
        None
    }

  /** This trait must be mixed-in by the GUI-panel class that provides the program-control buttons.
    */
  trait ControlsGui extends com.renvalia.macs.ControlsGui
}

object AnyPd {

  /** The programs of any PD. */
  type Program = AnyPd#Program

  /** 
    * Context giving access to a driver.
    */
  trait AnyContext {

    /** The driver. */
    def driver: Any
  }

  /**
    * Holder of a driver.
    */
  trait DriverContainer {

    /**
      * @return The driver.
      */
    def driver: AnyRef
  }

  /** Specifies the methods required for interpreting client commands.
    */
  trait AnyCmdInterpreterContext extends AnyContext {

    /** Terminates the currently executing program.
      */
    def terminateProgram(): Unit

    /** Start a program.
      * @param anyProgram  The program to be run.
      */
    def startProgram(anyProgram: Program): Unit

    /** Returns any information about the currently executing program.
      */
    def programInfo: Option[program.Info]
  }

  /** Partial implementation of the context type provided to the PD command-interpreter implementation.
    */
  abstract class AnyCmdInterpreterContextImp(programRunner: ProgramRunner)
      extends AnyCmdInterpreterContext {
    override def terminateProgram() = programRunner.terminateProgram
    override def startProgram(anyProgram: Program) = programRunner startProgram anyProgram
    override def programInfo: Option[program.Info] = programRunner.programInfo
  }

  /** Provides access to partner DI and remote PD.
    */
  abstract class Proxy(val context: OtherDiDependent.Context, _diName: Option[String]) {

    /** The partner's type of Di-driver, and the concrete class of the PD. */
    type DriverType <: AnyRef
    def pdClass: Class[_]

    /** Constructs a new instance using the default partner DI.
      */
    def this(context: OtherDiDependent.Context) = this(context, None)

    /** The name of the partner DI.
      *
      * If [[_diName]] is None, then the last component of the name of the package
      * in which the PD resides is used; the PD must therefore reside in a package.
      */
    lazy val diName: String =
      // For example, package "a.b.c" gives "c". Because the lazy val is not set when its
      // initializer throws, each access retries and throws again.
      _diName getOrElse {
        val pkgname = pdClass.getPackage.getName
        if (pkgname.length == 0)
          throw new IllegalStateException("PD must reside in a package (after which it can be named)")
        else {
          val iLastDot = pkgname lastIndexOf '.'
          if (iLastDot < 0) pkgname else pkgname substring (iLastDot+1)
        }
      }

    /** Subscribes to, or unsubscribes from, the partner DI.
      *
      * @param   enabled  If true, subscribe; otherwise, unsubscribe.
      */
    def subscribeTo(enabled: Boolean) =
      context.subscribeTo (diName, enabled) 

    /** Returns the status of the remote program, as reported by the context.
      */
    def programInfo: (Option[program.Info], Long) =
      // The reported status is taken to be an (Option[Info], Long) pair: the cast checks only that it is a pair.
      context.statusFor(diName).asInstanceOf[(Option[program.Info], Long)]

    /** Terminates the currently-executing remote PD program.
      */
    def terminateProgram: Unit =
      // CmdException is rethrown unchecked here and in startProgram, whereas interpretCmd passes
      // it through.
      try { context.interpretCmdFor(diName, cmds.terminateProgram) }
      catch { case e : CmdException => throw new RuntimeException(e) }

    private lazy val theInvocationHandler =
      new java.lang.reflect.InvocationHandler() {
        def invoke(proxy: AnyRef, method: java.lang.reflect.Method, args: Array[AnyRef]): AnyRef =
          try { context.interpretCmdFor(diName, new cmds.ProxyDriverMethod(method, args)) }
          catch {
            case e : CmdNotRecognisedException => throw new ProxyDriverException(e)

            case e : CmdExecutionException =>
              // The InvocationTargetException is unwrapped so the proxy's caller gets the driver's
              // own exception. The JDK proxy wraps a checked one the interface method does not
              // declare in UndeclaredThrowableException.
              e.getCause match {
                case ite : java.lang.reflect.InvocationTargetException => throw ite.getTargetException
                case _ => throw new ProxyDriverException(e)
              }

            case e : NoSuchServerDiException => throw new ProxyDriverException(e)
          }
      }

    /** A dynamic proxy whose method invocations are sent to the partner DI as commands.
      */
    lazy val driver: DriverType = {
      // The named class must be an interface, since java.lang.reflect.Proxy only implements
      // interfaces.
      val name = (pdClass.getPackage.getName+"."+"DriverType")

      val driverClass = Class.forName(name)

      // Uses the interface's own loader, so the generated proxy class can see it.
      val classLoader = driverClass.getClassLoader

      java.lang.reflect.Proxy.newProxyInstance(classLoader, Array(driverClass), theInvocationHandler)
        .asInstanceOf[DriverType]
    }

    /** Starts a PD program on the remote system.
      *
      * @param   prog   The program to be executed remotely.
      * @return  The result of interpreting the program as a command.
      */
    def startProgram(prog: Program): Option[Serializable] =
      try { context.interpretCmdFor(diName, prog) }
      catch { case e : CmdException => throw new RuntimeException(e) }

    /** Sends the specified command to the remote PD.
      *
      * @return The result of interpreting the command.
      */
    def interpretCmd(command: Serializable): Option[Serializable] =
      context.interpretCmdFor(diName, command)
  }
}
