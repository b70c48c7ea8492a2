/**
 * The Verilog tree that the translators build
 */
package sflc.verilog

/** ASTs
  *
  */
object ASTs {

  /** base of every node; the bit width is kept outside the case-class fields, so that == compares
    * structure only. 0 means that no width was set. */
  abstract class AST {
    private var bitWidth: Int = 0

    def getBitWidth: Int = bitWidth

    def setBitWidth(w: Int): Unit = {
      bitWidth = w
    }
  }

  // comments
  case class Note(text: String) extends AST
  case class NoteL(lines: List[String]) extends AST

  // module and declarations
  case class ModuleDef(name: String, ports: Option[List[AST]], params: Option[List[AST]],
    body: List[AST]) extends AST
  case class PortDecl(dir: String, names: List[String], width: Option[Width],
    kind: Option[String]) extends AST
  case class NetDecl(names: List[String], width: Option[Width]) extends AST
  case class RegDecl(names: List[String], width: Option[Width]) extends AST
  case class RegArrayDecl(name: String, range: ArrayRange, width: Option[Width]) extends AST
  case class ParamDecl(name: String, value: IConst) extends AST
  case class Width(msb: IConst, lsb: IConst) extends AST
  case class ArrayRange(lo: IConst, hi: IConst) extends AST
  case class ModuleInstance(module: String, params: Option[List[AST]], instance: String,
    ports: List[Port]) extends AST
  case class Port(name: String, expr: AST) extends AST

  // statements
  case class Assign(lhs: AST, rhs: AST) extends AST
  case class Always(at: Option[At], stat: AST) extends AST
  case class At(expr: AST) extends AST
  case class PosEdge(expr: AST) extends AST
  case class Block(name: Option[String], stats: List[AST]) extends AST
  case class IfStat(cond: AST, stat1: AST, stat2: AST) extends AST
  case class NBAssign(lhs: AST, rhs: AST) extends AST
  case object ASTNil extends AST

  // expressions
  case class Var(name: String) extends AST
  case class BinLit(text: String) extends AST
  case class HexLit(text: String) extends AST
  case class OctLit(text: String) extends AST
  case class IConst(value: Int, text: String) extends AST
  case class BinOp(op: String, left: AST, right: AST) extends AST
  case class UnaryOp(op: String, expr: AST) extends AST
  case class CondExpr(cond: AST, expr1: AST, expr2: AST) extends AST
  case class ConcatExpr(exprs: List[AST]) extends AST
  case class ConcatExpr2(count: AST, expr: AST) extends AST
  case class Bit(expr: AST, index: AST) extends AST
  case class Bits(expr: AST, msb: AST, lsb: AST) extends AST
  case class ARef(name: String, addr: AST) extends AST
}
