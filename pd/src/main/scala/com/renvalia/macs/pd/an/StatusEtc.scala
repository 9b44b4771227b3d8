package com.renvalia.macs.pd.an

import com.renvalia.macs.pd._
import java.io.Serializable

/**
 * Status passes through these members only as Serializable. Each detector's code must cast it to
 * that detector's own status type.
 */
trait StatusEtc {

  /**
    * Support for displaying detector status in the monitor.
    */
  trait MonitorGui extends com.renvalia.macs.MonitorGui {

    /**
      * Updates detector status in the monitor display.
      *
      * @param status the detector status.
      */
    def refresh(status: Serializable): Unit

    /**
      * Helps the monitor - given an `Any` status value, calls `refresh(status)` (see) - with the
      * value cast to the expected type.
      *
      * @param status see corresponding argument of the other `refresh`.
      */
    final def refresh(status: Any): Unit = refresh(status.asInstanceOf[Serializable])
  }

  /**
    * Status factory that is also a [[AnyPd.DriverContainer]].
    */
  trait StatusFactory extends AnyStatusFactory with AnyPd.DriverContainer {

    /**
      * @return the detector status.
      */
    def status: Serializable
  }

  /**
    * Provides access to detector status in context.
    */
  trait StatefulContext extends AnyPd.AnyContext {
    /**
      * @return the current detector status, suitable for casting to the
      *         expected detector-specific status type.
      */
    def status: Serializable
  }

  /**
    * Common aspect of proxies that provide access to detector status.
    */
  trait ProxyHavingStatus { proxy: AnyPd.Proxy =>

    /**
      * Requests detector status and other information.
      *
      * @return a tuple of the detector status, the [[program#Info]] instance describing the program, if any,
      *         and a timestamp as a [[Long]].
      * @note Detector status is returned as a `Serializable`, which must be cast to the type actually
      *       expected; it's up to the programmer to specify the correct cast.
      */
    def status_programInfo: (Serializable, Option[program.Info], Long) = {
      // Each accessor makes its own statusFor request. Values from separate calls may therefore
      // come from different requests. Use this method when status and program info must match the
      // same timestamp.
      val ((status: Serializable, programInfo: Option[program.Info @unchecked]), timestamp: Long) = proxy.context.statusFor(proxy.diName)
      (status, programInfo, timestamp)
    }

    /**
      * Requests information about the program.
      *
      * @return a tuple of an optional [[program#Info]] and a [[Long]], the latter being the timestamp.
      */
    def programInfo: (Option[program.Info], Long) = {
      // The full status is still fetched here, then discarded.
      val ((status, programInfo: Option[program.Info @unchecked]), timestamp: Long) = proxy.context.statusFor(proxy.diName)
      (programInfo, timestamp)
    }

    /**
      * Requests detector status.
      *
      * @return a tuple of the detector status and a [[Long]] timestamp.
      * @note Detector status is returned as a `Serializable`, which must be cast to the type actually
      *       expected; it's up to the programmer to specify the correct cast.
      */
    def status: (Serializable, Long) = {
      // Program info is fetched with the status and then discarded.
      val ((status: Serializable, programInfo), timestamp: Long) = proxy.context.statusFor(proxy.diName)
      (status, timestamp)
    }
  }
}
