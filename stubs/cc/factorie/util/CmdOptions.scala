// Stand-in written from this project's callers: command-line options declared as members of an options object.
package cc.factorie.util

import scala.collection.mutable.ArrayBuffer

trait CmdOptions {
  private val options = new ArrayBuffer[CmdOption[_]]

  /** An option named `--name`; its value's type is that of the default (String, Int, Double, Long or Boolean). */
  class CmdOption[T](val name: String, val defaultValue: T, val valueName: String, val helpString: String) {
    options += this
    private var _value: T = defaultValue
    private var given = false
    def value: T = _value
    /** True when the option was given on the command line. */
    def hasValue: Boolean = given
    def setValue(s: String): Unit = {
      _value = (try defaultValue match {
        case _: Int => s.toInt
        case _: Long => s.toLong
        case _: Double => s.toDouble
        case _: Boolean => s.toBoolean
        case _ => s
      } catch {
        case e: IllegalArgumentException => throw new IllegalArgumentException("Bad value for option --" + name + ": " + s)
      }).asInstanceOf[T]
      given = true
    }
    def isBoolean = defaultValue.isInstanceOf[Boolean]
    override def toString = "--%s=%s".format(name, value)
  }

  /** Accepts `--name=value`, `--name value`, and a bare `--name` for a Boolean option. */
  def parse(args: Seq[String]): Unit = {
    var i = 0
    while (i < args.length) {
      val arg = args(i)
      if (!arg.startsWith("--")) throw new IllegalArgumentException("Unexpected argument: " + arg)
      val (name, inline) = arg.drop(2).split("=", 2) match {
        case Array(n, v) => (n, Some(v))
        case Array(n) => (n, None)
      }
      val opt = options.find(_.name == name).getOrElse(throw new IllegalArgumentException("Unknown option: --" + name))
      inline match {
        case Some(v) => opt.setValue(v)
        case None if opt.isBoolean =>
          if (i + 1 < args.length && (args(i + 1) == "true" || args(i + 1) == "false")) { i += 1; opt.setValue(args(i)) }
          else opt.setValue("true")
        case None =>
          if (i + 1 >= args.length) throw new IllegalArgumentException("Missing value for option: --" + name)
          i += 1
          opt.setValue(args(i))
      }
      i += 1
    }
  }
}

trait DefaultCmdOptions extends CmdOptions
