/**
 * The options of the sflc command
 */
package sflc

import sflc.settings.MutableSettings1.{BooleanSetting, Setting, StringSetting}

/** Settings
  *
  */
class Settings {
  val noOptCSE = new BooleanSetting("-noOptCSE")
  val assignClock = new StringSetting("-assignClock")
  val verbose = new BooleanSetting("-verbose")
  val gen1 = new BooleanSetting("-gen1")

  val allSettings: List[Setting] = List(noOptCSE, assignClock, verbose, gen1)

  /** reads the options into the settings
    *
    * @param args command-line arguments
    * @return the remaining (file) arguments, or Left(message) for an unknown or incomplete option
    */
  def processArguments(args: List[String]): Either[String, List[String]] = args match {
    case Nil => Right(Nil)
    case arg :: rest if arg.startsWith("-") =>
      allSettings.find(_.name == arg) match {
        case None => Left("unknown option: " + arg)
        case Some(s) if !s.takesArgument =>
          s.set("")
          processArguments(rest)
        case Some(s) => rest match {
          case value :: rest2 =>
            s.set(value)
            processArguments(rest2)
          case Nil => Left("option " + arg + " needs an argument")
        }
      }
    case file :: rest => processArguments(rest).map(file :: _)
  }

  /** one-line usage */
  def usage: String =
    "usage: sflc " + allSettings.map { s =>
      "[" + s.name + (if (s.takesArgument) " NAME" else "") + "]"
    }.mkString(" ") + " FILE.sfl ..."
}
