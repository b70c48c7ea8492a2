/**
 * Base module for translators
 */
package sflc.trans

/** Translator
  *
  */
trait Translator {

}
