package com.renvalia.macs.test

import java.io.Serializable

object dummy {
	class BaseDi(
		driver: com.renvalia.macs.Di.NonPollableDriver, lock: AnyRef) extends com.renvalia.macs.Di {
		import com.renvalia.macs.Di.State._

		// Runs at construction: a driver that also depends on other Dis gets a logging Context.
		// Its init is called while holding the lock, so it cannot overlap wrapped driver calls
		// that use the same lock.
		driver match {
			case dd: com.renvalia.macs.OtherDiDependent => 
				lock.synchronized { dd.init(new OtherDiDependent.Context) }

			case _ =>
		}

		/**
		 * Starts Unregistered; registerLater and registerOrWait both set Registered at once, with
		 * no deferral or waiting.
		 */
		private var _state: Value = Unregistered
		
		def state: Value = _state
		def unregister = _state = Unregistered
		def registerLater = register
		def registerOrWait = register
		def register = _state = Registered
			
		/**
		 * The port setters only print their argument; no port is stored.
		 */
		def setSamplesInPort(port: Int) { println(s"setSamplesInPort($port)") }
		def setSamplesOutPort(port: Int) { println(s"setSamplesOutPort($port)") }
	}

	class StatuslessDiImp(
		_driver: com.renvalia.macs.Di.NonPollableDriver,
		driverLock: AnyRef) 
		extends BaseDi(_driver, driverLock) with StatuslessDi {

		/**
		 * Built on first access, so constructing the Di does not create the wrapper; calls through
		 * the wrapper lock on driverLock.
		 */
		lazy val driver: Di.NonPollableDriver =
			new Di.NonPollableDriver(_driver, driverLock)
	}

	class DiImp(
		_driver: com.renvalia.macs.Di.Driver, driverLock: AnyRef) 
		extends BaseDi(_driver, driverLock) with Di {
		import com.renvalia.macs.util.Timer.Params

		lazy val driver: Di.DriverImp = {
			val res = new Di.DriverImp(_driver, driverLock)
			_driver match {
				// A Params.Dependent driver gets one notify with Params(0, 5000) when the wrapper
				// is first created, taken under the lock through DriverImp.notify.
				case dd: Params.Dependent => res.notify(new Params(0, 5000)) 
				case _ =>
			}
			res
		}
	}

	trait StatuslessDi {
		def driver: com.renvalia.macs.Di.NonPollableDriver
	}

	trait Di {
		def driver: Di.Driver
	}

	import com.renvalia.macs.{Di => MacsDi}
	object Di  {
		class NonPollableDriver(
			driver: com.renvalia.macs.Di.NonPollableDriver,
			driverLock: AnyRef) 
			extends com.renvalia.macs.Di.NonPollableDriver {

			/**
			 * Holds driverLock for the whole delegated call, so commands from different threads to
			 * drivers sharing one lock run one at a time.
			 */
			def interpretCmd(cmd: Serializable, control: Boolean,
							 diName: Option[String]): Option[Serializable] =
				driverLock.synchronized{ 
					driver.interpretCmd(cmd, control, diName) 
				}
		}

		class DriverImp(
			driver: com.renvalia.macs.Di.Driver, driverLock: AnyRef)
			extends NonPollableDriver(driver, driverLock) 
			with Driver {
			import com.renvalia.macs.util.Timer.Params

			def notify(params: Params) {
				driver match {
					case pd: Params.Dependent =>
						driverLock.synchronized { pd.notify(params) }
					// Drivers that are not Params.Dependent are never notified; the call only
					// prints a warning.
					case _ =>
						println(s"warning: attempt to notify " +
								s"non-Timer.Params.Dependent Di.Driver")
				}
			}

			/**
			 * Reads status under the same lock as commands, so a status read never interleaves
			 * with interpretCmd.
			 */
			def status: Serializable = driverLock.synchronized{ driver.status }
		}
		
		class Factory extends com.renvalia.macs.Di.Factory {

			def createStatuslessDi(name: String,
								   driver: com.renvalia.macs.Di.NonPollableDriver,
								   driverLock: AnyRef,
								   controlsGuiClassname: Option[String], 
								   constants: Option[Serializable]): MacsDi =
				new StatuslessDiImp(driver, driverLock)

			def createStatuslessDi(name: String,
								   driver: com.renvalia.macs.Di.NonPollableDriver,  
								   controlsGuiClassname: Option[String], 
								   constants: Option[Serializable]): MacsDi =
				// With no lock given, the driver object itself serves as the lock.
				createStatuslessDi(name, driver, driver,
								   controlsGuiClassname, constants)

			def createStatuslessDi(name: String, 
				driverClass: Class[_ <: com.renvalia.macs.Di.NonPollableDriver],
								   controlsGuiClassname: Option[String], 
								   constants: Option[Serializable]): MacsDi =
				// Creates the driver reflectively through its no-argument constructor; any
				// exception from newInstance propagates to the caller.
				createStatuslessDi(name, driverClass.newInstance,
								   controlsGuiClassname, constants)

			def createDi(name: String, 
						 driver: com.renvalia.macs.Di.Driver,
						 driverLock: AnyRef,
						 monitorGuiClassname: Option[String],
					 	 controlsGuiClassname: Option[String], 
					 	 constants: Option[Serializable]): MacsDi =
				new DiImp(driver, driverLock)

			def createDi(name: String, 
						 driver: com.renvalia.macs.Di.Driver,
						 monitorGuiClassname: Option[String],
						 controlsGuiClassname: Option[String], 
						 constants: Option[Serializable]): MacsDi =
				createDi(name, driver, driver,
					 	 monitorGuiClassname, controlsGuiClassname, constants)

			def createDi(name: String,
						 driverClass: Class[_ <: com.renvalia.macs.Di.Driver],
						 monitorGuiClassname: Option[String],
						 controlsGuiClassname: Option[String], 
						 constants: Option[Serializable]): MacsDi =
				createDi(name, driverClass.newInstance,
						 monitorGuiClassname, controlsGuiClassname, constants)
		}

		object Factory {
			private def createFileIfNotFound(name: String, contents: String) {
				import java.io.{File,FileWriter}

				val file = new File(name)
				// createNewFile returns false when the file exists, so only a newly created file
				// gets the contents.
				if (file.createNewFile) {
					val writer = new FileWriter(file)
					writer.write(contents)
					writer.close
				}
			}

			// writes the properties and policy files unless they already exist
			def init {
				val name = "macs-di"
				val files = Map[String,String](
					name + ".properties" ->
					"com.renvalia.macs.Di.Factory: com.renvalia.macs.test.dummy$Di$Factory",
					name + ".policy" ->
					"grant { permission java.security.AllPermission; };"
				)

				// Each key is a file name and its value the text to write, for example
				// macs-di.policy receives the grant line.
				files.keys.foreach(key => createFileIfNotFound(key, files(key)))
			}
		}

		/**
		 * DriverImp mixes this in, so DiImp's driver satisfies the local Di trait's Driver type
		 * and can accept notify.
		 */
		trait Driver extends MacsDi.Driver with com.renvalia.macs.util.Timer.Params.Dependent
	}

	object OtherDiDependent {
		class Context extends com.renvalia.macs.OtherDiDependent.Context {

			/**
			 * Every Context query only prints its arguments and returns None; subscriptions are
			 * likewise just logged.
			 */
			def interpretCmdFor(diName: String, cmd: Serializable) = {
				println(s"diName: $diName cmd: $cmd")
				None
			}

			def subscribeTo(diName: String, onOff: Boolean) {
				println(s"subscribeTo($diName, $onOff)")
			}

			def statusFor(diname: String) = {
				println(s"statusFor($diname)")
				None
			}

			def constantsFor(diname: String) = {
				println(s"constantsFor($diname)")
				None
			}

		}
	}
}
