package com.renvalia.macs

/**
 * A class that defines `final def clone(): Object = super.clone()`.
 */
@SerialVersionUID(1L) class CloneableSerializable extends Cloneable with Serializable {
  /**
   * Cannot throw CloneNotSupportedException, since this class is Cloneable; copies are shallow.
   */
  final override def clone(): Object = super.clone()
}
