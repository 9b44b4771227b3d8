package com.renvalia.macs.pd

import java.io.Serializable

/**
  * The constants that a PD hands to its Di: the PD's package, where its programs are served from
  * by default, and the PD's own constants, if any.
  */
case class ConstantsImp(pdPkgname: String, defProgCodebase: String, constants: Option[Serializable])
