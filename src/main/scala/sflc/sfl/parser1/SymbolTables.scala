/**
 * Symbol table shared by both translators
 */
package sflc.sfl.parser1

import scala.collection.mutable

/** SymbolTables
  *
  */
object SymbolTables {

  /** an entry of the symbol table */
  abstract class STEntry

  /** port of a declared module (dir is "input", "output" or "inout") */
  case class MPort(dir: String, name: String, width: Int)

  /** control terminal of a declared module with the names of its arguments */
  case class MArgs(name: String, args: List[String])

  case class STModule(name: String, ports: List[MPort], instrs: List[MArgs]) extends STEntry
  case class STInstance(name: String, module: STModule) extends STEntry
  case class STStage(name: String) extends STEntry
  case class STNet(name: String, width: Int, dir: STNetDir) extends STEntry
  case class STMem(name: String, width: Int, size: Int) extends STEntry
  case class STReg(name: String, width: Int, regType: STRegType) extends STEntry

  /** kinds of register: plain (STReg), reset to 0 (STRegWR), reset to all ones (STRegWS) */
  abstract class STRegType
  object STReg extends STRegType
  case object STRegWR extends STRegType
  case object STRegWS extends STRegType

  /** direction of a net */
  abstract class STNetDir
  case object STNetDirIn extends STNetDir
  case object STNetDirOut extends STNetDir
  case object STNetDirInout extends STNetDir
  case object STNetDirNoIO extends STNetDir

  /** direction of a Verilog port keyword; anything else is not a port */
  def buildSTNetDir(dir: String): STNetDir = dir match {
    case "input"  => STNetDirIn
    case "output" => STNetDirOut
    case "inout"  => STNetDirInout
    case _        => STNetDirNoIO
  }

  /** SymbolTable
    *
    * Names are registered in order; registering a name again replaces its entry.
    */
  class SymbolTable {
    private val table = mutable.Map[String, STEntry]()

    def reg(name: String, entry: STEntry): Unit = {
      table(name) = entry
    }

    def lookup(name: String): Option[STEntry] = table.get(name)

    /** bit width of a net, register or memory word; 0 when the name holds none */
    def getWidth(name: String): Int = lookup(name) match {
      case Some(STNet(_, width, _)) => width
      case Some(STReg(_, width, _)) => width
      case Some(STMem(_, width, _)) => width
      case _                        => 0
    }

    /** the declared module, null when the name is not one */
    def getSTModule(name: String): STModule = lookup(name) match {
      case Some(m: STModule) => m
      case _                 => null
    }

    /** bit width of a port of a declared module; 0 when either is unknown */
    def getPortWidth(module: String, port: String): Int = {
      val m = getSTModule(module)
      if (m == null) 0
      else m.ports.find(_.name == port).map(_.width).getOrElse(0)
    }

    def getDir(name: String): STNetDir = lookup(name) match {
      case Some(STNet(_, _, dir)) => dir
      case _                      => STNetDirNoIO
    }

    /** the register kind, null when the name is not a register */
    def getRegType(name: String): STRegType = lookup(name) match {
      case Some(STReg(_, _, regType)) => regType
      case _                          => null
    }

    def getMemSize(name: String): Int = lookup(name) match {
      case Some(STMem(_, _, size)) => size
      case _                       => 0
    }
  }
}
