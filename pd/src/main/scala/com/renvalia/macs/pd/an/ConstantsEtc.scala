package com.renvalia.macs.pd.an

import java.io.Serializable

trait ConstantsEtc {

  /** Instantiates `clazz` with the specified `constants`, using the first constructor found if any
    * that has only a single argument (`constants`), otherwise with the no-arg constructor.
    */
  protected def instantiate[T](clazz: Class[_ <: T], constants: Serializable): T = (
    // Only public constructors are searched, in no guaranteed order. If several take one argument,
    // any of them may be used.
    clazz.getConstructors.find(_.getParameterTypes.length == 1) match {
      case Some(constructor) => constructor.newInstance(constants.asInstanceOf[AnyRef])
      // Throws if there is no public no-arg constructor.
      case None              => clazz.newInstance  // no-arg construction
    }).asInstanceOf[T]
    
  trait ContextHavingConstants extends AnyPd.AnyContext {
    def constants: Serializable
  }

  trait ProxyHavingConstants { this: AnyPd.Proxy =>
    def constants: Serializable = context.constantsFor(diName)
  }

}
