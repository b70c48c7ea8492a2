/**
 * Settings that the command line sets
 */
package sflc.settings

import scala.language.implicitConversions

/** MutableSettings1
  *
  */
object MutableSettings1 {

  /** a setting named by its command-line option */
  abstract class Setting(val name: String) {
    /** whether the option takes an argument */
    def takesArgument: Boolean
    def set(arg: String): Unit
  }

  /** an option without argument: false until it is given */
  class BooleanSetting(name: String) extends Setting(name) {
    var value: Boolean = false
    def takesArgument: Boolean = false
    def set(arg: String): Unit = { value = true }
  }

  /** an option with one argument: "" until it is given */
  class StringSetting(name: String) extends Setting(name) {
    var value: String = ""
    def takesArgument: Boolean = true
    def set(arg: String): Unit = { value = arg }
  }

  implicit def reflectSettingToBoolean(s: BooleanSetting): Boolean = s.value
}
