/*
 * Routing plays the host's part over a fixed map of drivers: every command goes out as a control
 * command carrying the target's Di name. The map holds alpha with Gain(4), beta, and deaf, which
 * rejects every command. The tests check what a proxy subscribes to, its constants, its driver
 * calls and its program control, and which exception types reach the proxy's caller.
 */
package com.renvalia.macs.test

import java.io.Serializable
import org.junit.Test
import org.junit.Assert._
import com.renvalia.macs.{ Di => MacsDi, _ }
import com.renvalia.macs.pd.{ ConstantsImp, ProxyDriverException }
import com.renvalia.macs.pd.program.State._
import com.renvalia.macs.pd.cat.test.alpha._
import com.renvalia.macs.pd.cat.test.beta._
import host._

/** The host's part: routes each Di name to its Di's driver, as control commands. */
class Routing(drivers: Map[String, MacsDi.NonPollableDriver]) extends OtherDiDependent.Context {
  @volatile var subscriptions = Map[String, Boolean]()
  /**
   * An unknown name throws NoSuchServerDiException.
   */
  private def driverOf(diName: String) = drivers.getOrElse(diName, throw NoSuchServerDiException(diName))

  def interpretCmdFor(diName: String, cmd: Serializable) = {
    val driver = driverOf(diName)
    try driver.interpretCmd(cmd, true, Some(diName))
    catch { case e: CmdException => throw e; case e: Exception => throw CmdExecutionException(e) }
  }
  def subscribeTo(diName: String, onOff: Boolean) = subscriptions += diName -> onOff
  /**
   * The driver's status is paired with the current time; a NonPollableDriver fails the cast.
   */
  def statusFor(diName: String) = (driverOf(diName).asInstanceOf[MacsDi.Driver].status, System.currentTimeMillis)
  /**
   * Unwraps the ConstantsImp held for the name down to the PD's own constants; get throws where
   * there are none.
   */
  def constantsFor(diName: String) = constants(diName).get.asInstanceOf[ConstantsImp].constants.get
}

class ProxyTest {
  val routing = new Routing(Map(
    "alpha" -> driver(AlphaPd.createDi("alpha", new StatusFactory(Gain(4)), Gain(4))),
    "beta" -> driver(BetaDriverOnlyPd.createDi("beta", new Device("c"), "c")),
    "deaf" -> new MacsDi.NonPollableDriver {
      def interpretCmd(cmd: Serializable, control: Boolean, diName: Option[String]) = throw CmdNotRecognisedException(cmd)
    }))

  @Test def aPdReachesItsPartnerDiThroughAProxy(): Unit = {
    // With no Di name the proxy targets alpha, as the subscriptions map then shows.
    val proxy = new AlphaPd.Proxy(routing)
    proxy.subscribeTo(true)
    assertEquals(Map("alpha" -> true), routing.subscriptions)
    assertEquals(Gain(4), proxy.constants)
    assertEquals("c", new BetaDriverOnlyPd.Proxy(routing, Some("beta")).constants)
    assertEquals(Some(5), proxy.driver.add(2, 3))
    assertEquals(Some(Reading(4)), proxy.interpretCmd("status"))

    proxy.startProgram(new Endless)
    // Waits until the started program's info reports Running.
    assertEquals(Running, eventually(proxy.programInfo._1.get.state)(_ == Running))
    val (status, info, _) = proxy.status_programInfo
    assertEquals((Reading(4), Running), (status, info.get.state))
    assertEquals(Reading(4), proxy.status._1)
    proxy.terminateProgram
    assertEquals(Terminated, proxy.programInfo._1.get.state)
  }

  @Test def theProxysErrorsComeAsTheCodeHasThem(): Unit = {
    def thrown(f: => Any): Throwable = try { f; null } catch { case e: Throwable => e }
    val deaf = new AlphaPd.Proxy(routing, Some("deaf"))

    for (diName <- Seq("deaf", "gone")) {
      // Both a Di that rejects the command and an unknown Di give a ProxyDriverException.
      val e = thrown(new AlphaPd.Proxy(routing, Some(diName)).driver.add(1, 1))
      assertEquals(classOf[ProxyDriverException], e.getClass)
    }
    // For an unknown Di the cause is the NoSuchServerDiException that Routing throws.
    assertTrue(thrown(new AlphaPd.Proxy(routing, Some("gone")).driver.add(1, 1)).getCause.isInstanceOf[NoSuchServerDiException])
    // An exception thrown by alpha's driver itself reaches the caller as it was thrown.
    assertEquals(new IllegalStateException("x").toString, thrown(new AlphaPd.Proxy(routing).driver.fail("x")).toString)
    for (e <- Seq(thrown(deaf.startProgram(new Endless)), thrown(deaf.terminateProgram)))
      // Program control on deaf comes back as a RuntimeException whose cause is the
      // CmdNotRecognisedException; interpretCmd passes that exception through as it is.
      assertEquals((classOf[RuntimeException], classOf[CmdNotRecognisedException]), (e.getClass, e.getCause.getClass))
    assertTrue(thrown(deaf.interpretCmd("x")).isInstanceOf[CmdNotRecognisedException])
  }
}
