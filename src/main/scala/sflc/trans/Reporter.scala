/**
 * Module for reporting messages
 */
package sflc.trans

/** Reporter
  *
  */
trait Reporter {

  /** name of this reporter */
  protected def reporterName: String

  /** whether in verbose mode */
  protected var verboseMode: Boolean = false

  /** set verbose mode
    *
    * @param flag flag for verbose mode on/off
    */
  def setVerboseMode(flag: Boolean) {
    verboseMode = flag
  }

  /** default name of input filename */
  private val unknownFilename = "???"

  /** name of input filename */
  protected var filename: String = unknownFilename

  /** run body with filename temporarily set to _filename */
  def withFilename(_filename: String)(body: => Unit) {
    // Saving the old name lets calls nest: an inner call puts the outer name back when its body
    // returns normally.
    val saved_filename = filename
    filename = _filename
    body
    filename = saved_filename
  }

  /** fatal error
    *
    * @param msg fatal-error message
    */
  protected def fatal(msg: String) {
    println("*** FATAL: " + reporterName + ": " + msg)
  }

  /** debug message for verbose mode
    *
    * @param msg message in verbose mode
    */
  protected def dbg_msg(msg: String) {
    // Silent unless setVerboseMode(true) was called; dbg_msg1 prints regardless.
    if (verboseMode) {
      println(msg)
    }
  }

  /** debug message, printed regardless of verbose mode
    *
    * @param msg debug message
    */
  protected def dbg_msg1(msg: String) {
    println(msg)
  }

  /** print out messages */
  def printMessages() {
    // Output is grouped by kind in this fixed order, not in the order messages arrived.
    printErrorMessage()
    printWarningMessage()
    printInfoMessage()
    printTODOMessage()
  }

  /** Clear messages */
  def clearMessages() {
    // Each counter is reset together with its buffer so that it keeps matching the buffer length.
    TODOMessageBuffer = Nil
    infoMessageBuffer = Nil
    nInfos = 0
    errorMessageBuffer = Nil
    nErrors = 0
    warningMessageBuffer = Nil
    nWarnings = 0
  }

  /** buffer for storing TODO messages */
  private var TODOMessageBuffer: List[String] = Nil

  /** store TODO messages
    *
    * @param msg TODO Message
    */
  protected def TODO_msg(msg: String) {
    // Prepending keeps each store constant-time, so every buffer holds the newest message first;
    // the print methods reverse it to show arrival order.
    TODOMessageBuffer = msg :: TODOMessageBuffer
  }

  /** print TODO messages */
  def printTODOMessage() {
    if (!TODOMessageBuffer.isEmpty) {
      println("--- TODO Message ---")
      for (msg <- TODOMessageBuffer.reverse) println(msg)
      println("---")
    }
  }

  /** counter for info messages */
  private var nInfos = 0

  /** buffer for storing info messages */
  private var infoMessageBuffer: List[String] = Nil

  /** store info messages
    *
    * @param msg Info Message
    */
  protected def infoMsg(msg: String) {
    infoMessageBuffer = msg :: infoMessageBuffer
    nInfos = nInfos + 1
  }

  /** print info messages */
  protected def printInfoMessage() {
    if (!infoMessageBuffer.isEmpty) {
      // The file name is read at print time, not at store time, so all info messages appear under
      // whichever name is current when printing.
      println("--- Info Message (" + filename + ") ---")
      for (msg <- infoMessageBuffer.reverse) println("*** Info: " + msg)
      println("---")
    }
  }

  /** counter for error messages */
  private var nErrors = 0

  /** buffer for storing error messages */
  private var errorMessageBuffer: List[String] = Nil

  /** store error messages
    *
    * @param msg Error Message
    */
  protected def errorMsg(msg: String) {
    errorMessageBuffer = msg :: errorMessageBuffer
    nErrors = nErrors + 1
  }

  /** print error messages */
  protected def printErrorMessage() {
    if (!errorMessageBuffer.isEmpty) {
      println("--- Error Message ---")
      for (msg <- errorMessageBuffer.reverse) println(msg)
      println("---")
    }
  }

  /** counter for warning messages */
  private var nWarnings = 0

  /** buffer for storing warning messages */
  private var warningMessageBuffer: List[String] = Nil

  /** store warning messages
    *
    * @param msg Warning Message
    */
  protected def warningMsg(msg: String) {
    warningMessageBuffer = msg :: warningMessageBuffer
    nWarnings = nWarnings + 1
  }

  /** print warning messages */
  protected def printWarningMessage() {
    if (!warningMessageBuffer.isEmpty) {
      println("--- Warning Message ---")
      for (msg <- warningMessageBuffer.reverse) println(msg)
      println("---")
    }
  }
}
