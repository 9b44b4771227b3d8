/*
 * StartProgram loads a Program by class name from a codebase URL and creates an instance.
 * ProxyDriverMethod carries a method's identifying data and arguments in serializable form.
 */
package com.renvalia.macs.pd

import java.net.{URL, URLClassLoader}

object cmds {
  abstract class Program extends java.io.Serializable // just means the Program subclass instances are transmittable
  
  case class StartProgram(classname: String, codebaseUrl: URL) {
    def createProgram: Program = {
      StartProgram.createProgram(classname, codebaseUrl)
    }
  }
  
  object StartProgram {
    def createProgram(classname: String, codebaseUrl: URL) = {
      val urls = Array(codebaseUrl)
      // Each call makes a new loader whose parent is the thread context loader. Loading the same
      // name twice gives two distinct classes.
      val classLoader = new URLClassLoader(urls, Thread.currentThread.getContextClassLoader)
      val clazz = classLoader.loadClass(classname)
      println("StartProgram: program class loaded by " + clazz.getClassLoader)
      // Needs an accessible no-argument constructor; a class that is not a Program fails here with
      // ClassCastException.
      val program = clazz.newInstance.asInstanceOf[Program]
      program
    }
  }
  
  val terminateProgram = "terminate-program"
  
  // Really just a wrapper for java.lang.reflect.Method, which itself is not serializable...
  class ProxyDriverMethod(method: java.lang.reflect.Method, val args: Array[AnyRef]) extends java.io.Serializable {
    /**
     * Only the declaring class, name and parameter types are kept. These are serializable Class
     * and String values, unlike the Method itself.
     */
    val declaringClass = method.getDeclaringClass
    val name = method.getName
    val argTypes = method.getParameterTypes

    override def toString = {
      name
    }
  }

}
