/**
 * Version of the compiler
 */
package sflc

/** Version
  *
  */
object Version {
  val versionString = "version 0.4 (2016-02-18)"
  val designedByString = "Designed by Example Author, Example University, 2013, 2014."
}
