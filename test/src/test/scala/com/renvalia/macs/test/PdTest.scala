/*
 * Tests the Di's that PDs make, through the host helpers driver, stateAfter, info and constants.
 * alpha makes an AlphaPd Di with Gain(3) and returns its driver, and call wraps a reflected driver
 * method in a ProxyDriverMethod sent as a control command. The cases cover the eight ways the beta
 * PDs make a Di and the program life cycle on timer ticks. They also cover abnormal ends,
 * consecutive programs, loading a program by name from a codebase, terminating, PD-specific
 * commands, the status shape and the default program codebase.
 */
package com.renvalia.macs.test

import java.nio.file.Files
import org.junit.Test
import org.junit.Assert._
import com.renvalia.macs.{ CmdExecutionException, CmdNotRecognisedException }
import com.renvalia.macs.pd.{ cmds, ConstantsImp }
import com.renvalia.macs.pd.program.State._
import com.renvalia.macs.pd.cat.test.alpha._
import com.renvalia.macs.pd.cat.test.beta._
import com.renvalia.macs.pd.program.Info
import host._

class PdTest {
  /**
   * Gain(3) makes the status Reading(3), and "sum" gives 3 + 1 = 4.
   */
  def alpha(name: String = "alpha") = driver(AlphaPd.createDi(name, classOf[StatusFactory], Gain(3)))

  def call(d: dummy.Di.Driver, method: java.lang.reflect.Method, args: AnyRef*): Any =
    // Sent with control true and no Di name.
    d.interpretCmd(new cmds.ProxyDriverMethod(method, args.toArray), true, None)

  @Test def eachPdKindMakesADiFromAnInstanceOrAClass(): Unit = {
    val device = new Device("c1")
    // Each Di is paired with the constants its Device should report. Class forms give "c2" and
    // "c6" where constants are passed, which shows the Device was built with them; the
    // constantless forms report "none", the no-arg constructor's value.
    val dis = Seq(
      "c1" -> BetaDriverOnlyPd.createDi("b1", device, "c1"),
      "c2" -> BetaDriverOnlyPd.createDi("b2", classOf[Device], "c2"),
      "none" -> BetaDriverOnlyConstantlessPd.createDi("b3", new Device),
      "none" -> BetaDriverOnlyConstantlessPd.createDi("b4", classOf[Device]),
      "c5" -> BetaDriverContainerOnlyPd.createDi("b5", new Device("c5"), "c5"),
      "c6" -> BetaDriverContainerOnlyPd.createDi("b6", classOf[Device], "c6"),
      "none" -> BetaDriverContainerOnlyConstantlessPd.createDi("b7", new Device),
      "none" -> BetaDriverContainerOnlyConstantlessPd.createDi("b8", classOf[Device]))
    for ((constants, di) <- dis) {
      val d = driver(di)
      // The reflected constantsAndContext runs on the Di's own Device and yields its constants and
      // the context its Di passed to init.
      val Some((c, context)) = call(d, classOf[Device].getMethod("constantsAndContext"))
      assertEquals(constants, c)
      assertTrue(context.isInstanceOf[dummy.OtherDiDependent.Context])
    }
    // A Device handed in as an instance is initialised too.
    assertTrue(device.context.isInstanceOf[dummy.OtherDiDependent.Context])

    val statusFactory = new StatusFactory(Gain(2))
    // With no program run yet, the status pairs the factory's status with None.
    assertEquals((Reading(2), None), driver(AlphaPd.createDi("a1", statusFactory, Gain(2))).status)
    assertTrue(statusFactory.context.isInstanceOf[dummy.OtherDiDependent.Context])
    assertEquals((Reading(3), None), alpha().status)
  }

  @Test def aProgramRunsOnTheTimersTicks(): Unit = {
    val d = alpha()
    val ticks = new Ticks(3)
    d.interpretCmd(ticks, true, None)
    assertEquals(Running, stateAfter(d, Running, Completed).state)
    val completed = stateAfter(d, Completed)
    assertEquals(Completed, completed.state)
    // Each tick adds an alert, yet the completed info holds only the last one, "tick 3".
    assertEquals(Map("tick 3" -> false), completed.alerts)
    // A program handed over as an instance reports "class path" as its codebase.
    assertEquals("class path", completed.codebase)
    // The default period is 100 ms: three ticks give two gaps of 100.
    assertEquals(Seq(100L, 100L), ticks.boundaries.sliding(2).map(b => b(1) - b(0)).toSeq)

    // A period of 200 is set in init, replacing the default for this program.
    val slower = new Ticks(3, 200)
    d.interpretCmd(slower, true, None)
    assertEquals(Completed, stateAfter(d, Completed).state)
    assertEquals(Seq(200L, 200L), slower.boundaries.sliding(2).map(b => b(1) - b(0)).toSeq)
  }

  @Test def aProgramThatThrowsEndsAbnormallyWithItsException(): Unit = {
    // A throw in init, complete or terminate ends the program as Abinitialised, Abended or
    // Abterminated.
    for ((step, state) <- Seq("init" -> Abinitialised, "complete" -> Abended, "terminate" -> Abterminated)) {
      val d = alpha()
      d.interpretCmd(new Failing(step), true, None)
      // terminate throws only once terminateProgram is sent, so the test first waits for Running.
      if (step == "terminate") {
        stateAfter(d, Running)
        d.interpretCmd(cmds.terminateProgram, true, None)
      }
      val info = stateAfter(d, state)
      assertEquals(state, info.state)
      // The info keeps the exception thrown, whose message is the step name.
      assertEquals(step, info.exception.getMessage)
    }
  }

  @Test def aSecondProgramRunsAfterTheFirstHasEnded(): Unit = {
    val d = alpha()
    // A new program starts both after a completed one and after an abended one.
    for ((first, state) <- Seq(new Ticks(1) -> Completed, new Failing("complete") -> Abended)) {
      d.interpretCmd(first, true, None)
      stateAfter(d, state)
      d.interpretCmd(new Ticks(1), true, None)
      assertEquals(Completed, stateAfter(d, Completed).state)
    }
  }

  @Test def aProgramStartedByNameLoadsFromItsCodebase(): Unit = {
    val dir = Files.createTempDirectory("progs")
    val name = classOf[Loaded].getName
    // Copies Loaded's class file into a temporary directory under its package path, as a codebase
    // needs it.
    val file = dir.resolve(name.replace('.', '/') + ".class")
    Files.createDirectories(file.getParent)
    Files.copy(getClass.getClassLoader.getResourceAsStream(name.replace('.', '/') + ".class"), file)
    val d = alpha()
    val thread = Thread.currentThread
    val loader = thread.getContextClassLoader
    // the host's class path does not hold the program
    thread.setContextClassLoader(new ClassLoader(loader) {
      override def loadClass(n: String, resolve: Boolean) =
        if (n == name) throw new ClassNotFoundException(n) else super.loadClass(n, resolve)
    })
    try d.interpretCmd(cmds.StartProgram(name, dir.toUri.toURL), true, None)
    finally thread.setContextClassLoader(loader)
    val info = stateAfter(d, Completed)
    // The info names the loaded class and the directory's URL as its codebase.
    assertEquals((Completed, name, dir.toUri.toURL.toString), (info.state, info.classname, info.codebase))
  }

  @Test def terminateEndsTheRunningProgramOnly(): Unit = {
    val d = alpha()
    d.interpretCmd(new Endless, true, None)
    stateAfter(d, Running)
    d.interpretCmd(cmds.terminateProgram, true, None)
    val terminated = info(d)
    assertEquals(Terminated, terminated.state)
    // A second terminate, with nothing running, leaves the very same info object.
    d.interpretCmd(cmds.terminateProgram, true, None)
    assertSame(terminated, info(d))
  }

  /**
   * The timeout bounds the test, whose "info" command sleeps 300 ms.
   */
  @Test(timeout = 20000) def pdSpecificCommandsReachTheCmdInterpreterWithItsContext(): Unit = {
    val d = alpha()
    // echo returns the control flag and Di name exactly as they were passed.
    assertEquals(Some((true, Some("x"))), d.interpretCmd("echo", true, Some("x")))
    assertEquals(Some((false, None)), d.interpretCmd("echo", false, None))
    assertEquals(Some(4), d.interpretCmd("sum", false, None))
    assertEquals(Some(Reading(3)), d.interpretCmd("status", false, None))
    d.interpretCmd("start", true, None)
    // While Endless runs, "info" reports it as the program.
    assertEquals(classOf[Endless].getName, d.interpretCmd("info", false, None).get.asInstanceOf[Info].classname)
    d.interpretCmd("stop", true, None)
    assertEquals(Terminated, info(d).state)

    // An unknown command comes back as a CmdNotRecognisedException that carries it. A throw inside
    // the interpreter comes back wrapped in CmdExecutionException.
    try { d.interpretCmd("what", true, None); fail() }
    catch { case e: CmdNotRecognisedException => assertEquals("what", e.cmd) }
    try { d.interpretCmd("fail", true, None); fail() }
    catch { case e: CmdExecutionException => assertTrue(e.e.isInstanceOf[IllegalArgumentException]) }
    // The beta package has no CmdInterpreter, so even echo is not recognised there.
    try { driver(BetaDriverOnlyConstantlessPd.createDi("b", new Device)).interpretCmd("echo", true, None); fail() }
    catch { case e: CmdNotRecognisedException => assertEquals("echo", e.cmd) }
  }

  @Test def statusIsTheStatusFactorysWithTheProgramInfoOrTheProgramInfoAlone(): Unit = {
    val d = alpha()
    d.interpretCmd(new Ticks(1), true, None)
    stateAfter(d, Completed)
    // alpha's status pairs Reading(3) with Some(info). beta has no status factory, so its status
    // is None, yet it still runs programs.
    val (reading, Some(info: Info)) = d.status
    assertEquals((Reading(3), Completed), (reading, info.state))

    val b = driver(BetaDriverOnlyPd.createDi("b", new Device("c"), "c"))
    assertEquals(None, b.status)
    b.interpretCmd(new Ticks(1), true, None)
    assertEquals(Completed, stateAfter(b, Completed).state)
  }

  @Test def aProxyDriverMethodCallsTheDriver(): Unit = {
    // Reflection takes objects, so 2 and 3 are boxed; add gives Some(5).
    assertEquals(Some(5), call(alpha(), classOf[DriverType].getMethod("add", Integer.TYPE, Integer.TYPE), Int.box(2), Int.box(3)))
  }

  @Test def theDiIsGivenItsProgramsDefaultCodebase(): Unit = {
    val pkg = "com.renvalia.macs.pd.cat.test.alpha"
    // Sets system properties named by the package plus a suffix only for createDi and clears them
    // in finally. The constants pattern also checks the package name and Gain(1).
    def codebase(name: String, properties: (String, String)*) = {
      properties foreach { case (k, v) => System.setProperty(pkg + k, v) }
      try AlphaPd.createDi(name, new StatusFactory(Gain(1)), Gain(1))
      finally properties foreach { case (k, _) => System.clearProperty(pkg + k) }
      val Some(ConstantsImp(`pkg`, defProgCodebase, Some(Gain(1)))) = constants(name)
      defProgCodebase
    }
    // With no properties the host is localhost; the last path segment matches AlphaPd's
    // SerialVersionUID of 7.
    assertEquals("http://localhost/macs/pd/progs/test/alpha/7/", codebase("c1"))
    assertEquals("http://all/macs/pd/progs/test/alpha/7/", codebase("c2.x", ".target.hostname" -> "all"))
    // A hostname under the part of the Di name before its dot, c3, wins over the general target
    // hostname.
    assertEquals("http://c3/macs/pd/progs/test/alpha/7/",
                 codebase("c3.x", ".target.hostname" -> "all", ".targets.c3.hostname" -> "c3"))
    // An explicit defProgCodebase replaces the whole URL.
    assertEquals("file:/progs/", codebase("c4", ".defProgCodebase" -> "file:/progs/"))
  }
}
