/**
 * The Verilog tree that the translators build
 */
package sflc.verilog

/** ASTs
  *
  */
object ASTs {

  /** base of every node; the bit width is kept outside the case-class fields, so that == compares
    * structure only. */
  abstract class AST {
    // 0: not set
    private var bitWidth: Int = 0

    /** the width that setBitWidth gave, else the width that follows from the parts (0 if none) */
    def getBitWidth: Int = if (bitWidth != 0) bitWidth else impliedWidth

    /**
     * Overrides the implied width. Passing 0 brings the implied width back, because getBitWidth
     * treats 0 as not set.
     */
    def setBitWidth(w: Int): Unit = {
      bitWidth = w
    }

    /**
     * Nodes that do not override this, such as Var, IConst and ARef, report width 0 until
     * setBitWidth is called.
     */
    protected def impliedWidth: Int = 0
  }

  /**
   * The largest width among the given nodes; `max` needs at least one node, and the callers below
   * always pass two.
   */
  private def widest(asts: AST*): Int = asts.map(_.getBitWidth).max

  // the size of a sized literal such as 4'b0000
  private def literalWidth(text: String): Int =
    "^\\d+(?=')".r.findFirstIn(text).fold(0)(_.toInt)

  // comments
  case class Note(text: String) extends AST
  /**
   * Printer turns each string in the list into its own `//` comment line.
   */
  case class NoteL(lines: List[String]) extends AST

  // module and declarations
  case class ModuleDef(name: String, ports: Option[List[AST]], params: Option[List[AST]],
    body: List[AST]) extends AST
  /**
   * When kind is present, Printer writes it after dir with a space between them.
   */
  case class PortDecl(dir: String, names: List[String], width: Option[Width],
    kind: Option[String]) extends AST
  case class NetDecl(names: List[String], width: Option[Width]) extends AST
  case class RegDecl(names: List[String], width: Option[Width]) extends AST
  /**
   * Printed as `reg [msb:lsb] name [lo:hi];`; lo comes first, so a 16-word memory shows as [0:15].
   */
  case class RegArrayDecl(name: String, range: ArrayRange, width: Option[Width]) extends AST
  case class ParamDecl(name: String, value: IConst) extends AST
  /**
   * Printer uses the text of each IConst, not its value.
   */
  case class Width(msb: IConst, lsb: IConst) extends AST
  case class ArrayRange(lo: IConst, hi: IConst) extends AST
  /**
   * Printer does not print params.
   */
  case class ModuleInstance(module: String, params: Option[List[AST]], instance: String,
    ports: List[Port]) extends AST
  case class Port(name: String, expr: AST) extends AST

  // statements
  case class Assign(lhs: AST, rhs: AST) extends AST
  case class Always(at: Option[At], stat: AST) extends AST
  case class At(expr: AST) extends AST
  case class PosEdge(expr: AST) extends AST
  case class Block(name: Option[String], stats: List[AST]) extends AST
  /**
   * A stat2 of ASTNil means there is no else branch. Printer then leaves out `else` entirely,
   * instead of printing an empty statement.
   */
  case class IfStat(cond: AST, stat1: AST, stat2: AST) extends AST
  case class NBAssign(lhs: AST, rhs: AST) extends AST
  /**
   * Marks a missing or empty statement. As a statement it prints as a bare `;`.
   */
  case object ASTNil extends AST

  // expressions
  case class Var(name: String) extends AST
  case class BinLit(text: String) extends AST {
    /**
     * Example: "8'b11111010" gives 8. Text with no leading digits before a quote gives 0.
     */
    override protected def impliedWidth: Int = literalWidth(text)
  }
  case class HexLit(text: String) extends AST {
    override protected def impliedWidth: Int = literalWidth(text)
  }
  case class OctLit(text: String) extends AST {
    override protected def impliedWidth: Int = literalWidth(text)
  }
  case class IConst(value: Int, text: String) extends AST
  /**
   * The width rules run by operator. For a 4-bit a and an 8-bit b, `a + b` gives 8, `a == b` gives
   * 1, and `a & b` or any other operator gives the left operand's width, here 4.
   */
  case class BinOp(op: String, left: AST, right: AST) extends AST {
    // as the translators' opResultWidth
    override protected def impliedWidth: Int = op match {
      case "==" => 1
      case "+"  => widest(left, right)
      case _    => left.getBitWidth
    }
  }
  /**
   * Only `~` keeps the operand's width. Every other unary operator is treated as a reduction with
   * a 1-bit result.
   */
  case class UnaryOp(op: String, expr: AST) extends AST {
    // & | ^ are reductions
    override protected def impliedWidth: Int = if (op == "~") expr.getBitWidth else 1
  }
  case class CondExpr(cond: AST, expr1: AST, expr2: AST) extends AST {
    override protected def impliedWidth: Int = widest(expr1, expr2)
  }
  /**
   * The parts' widths add up: `{a, 4'hF}` with a 4-bit a gives 4 + 4 = 8. Any part of width 0 adds
   * nothing.
   */
  case class ConcatExpr(exprs: List[AST]) extends AST {
    override protected def impliedWidth: Int = exprs.map(_.getBitWidth).sum
  }
  /**
   * For `{4{a[3]}}`, the count is IConst 4 and the Bit has width 1, giving 4. A count that is not
   * a constant gives 0.
   */
  case class ConcatExpr2(count: AST, expr: AST) extends AST {
    override protected def impliedWidth: Int = count match {
      case IConst(n, _) => n * expr.getBitWidth
      case _            => 0
    }
  }
  case class Bit(expr: AST, index: AST) extends AST {
    override protected def impliedWidth: Int = 1
  }
  /**
   * For `b[7:4]`, the width is 7 - 4 + 1 = 4. Bounds that are not constants give 0.
   */
  case class Bits(expr: AST, msb: AST, lsb: AST) extends AST {
    override protected def impliedWidth: Int = (msb, lsb) match {
      case (IConst(m, _), IConst(l, _)) => m - l + 1
      case _                            => 0
    }
  }
  /**
   * Has no implied width, so a memory read reports 0 unless setBitWidth is called.
   */
  case class ARef(name: String, addr: AST) extends AST
}
