/**
 * Verilog text of the Verilog tree
 */
package sflc.verilog

import sflc.verilog.ASTs._

/** Printer
  *
  * Prints Verilog-2001. Notes become comments; a node that has no Verilog form (a TODO note of a
  * translator in place of an expression) is printed as a comment where it stands.
  */
object Printer {

  /**
   * One nesting level. Module items sit one step deep and statements inside an always block two
   * steps deep, as in `always @(posedge m_clock) begin\n    if (go) r <= a;`.
   */
  private val step = "  "

  /** text of a list of top-level nodes */
  def print(asts: List[AST]): String = asts.map(item(_, "")).mkString

  /**
   * Returns an empty string for None. Otherwise it returns " [msb:lsb]" with a leading space, so
   * callers can append it directly after a keyword.
   */
  private def range(width: Option[Width]): String =
    width.fold("")(w => " [" + w.msb.text + ":" + w.lsb.text + "]")

  private def decl(ind: String, kind: String, width: Option[Width], names: List[String]): String =
    ind + kind + range(width) + " " + names.mkString(", ") + ";\n"

  /** a module item, with its indentation and a final newline */
  private def item(ast: AST, ind: String): String = ast match {
    case Note(text)   => ind + "// " + text + "\n"
    case NoteL(texts) => texts.map(t => ind + "// " + t + "\n").mkString
    // params is ignored. Ports go through expr, so they print as plain names, and body items go
    // one step deeper with endmodule aligned to the module line.
    case ModuleDef(name, ports, _, body) =>
      ind + "module " + name + ports.fold("")(ps => "(" + ps.map(expr).mkString(", ") + ")") +
        ";\n" + body.map(item(_, ind + step)).mkString + ind + "endmodule\n"
    case PortDecl(dir, names, width, kind) => decl(ind, dir + kind.fold("")(" " + _), width, names)
    case NetDecl(names, width)             => decl(ind, "wire", width, names)
    case RegDecl(names, width)             => decl(ind, "reg", width, names)
    case RegArrayDecl(name, ArrayRange(lo, hi), width) =>
      ind + "reg" + range(width) + " " + name + " [" + lo.text + ":" + hi.text + "];\n"
    case ParamDecl(name, value) => ind + "parameter " + name + " = " + value.text + ";\n"
    // The instance's params are not printed; only the named port connections are written, as
    // `.name(expr)`.
    case ModuleInstance(module, _, instance, ports) =>
      ind + module + " " + instance + " (" +
        ports.map(p => "." + p.name + "(" + expr(p.expr) + ")").mkString(", ") + ");\n"
    case Assign(lhs, rhs) => ind + "assign " + expr(lhs) + " = " + expr(rhs) + ";\n"
    case Always(at, s) =>
      // The statement begins on the same line after `always @(...) `. stat receives the current
      // indentation so that a Block can align its `end` with the always line.
      ind + "always" + at.fold("")(a => " @(" + expr(a.expr) + ")") + " " + stat(s, ind)
    // A node with no item form prints its case-class text as a line comment instead of failing.
    case _ => ind + "// " + ast + "\n"
  }

  /** a statement, from where it starts to its final newline */
  private def stat(ast: AST, ind: String): String = ast match {
    // stat never indents its own first line. Block therefore indents each child itself and passes
    // the deeper level on, so nested blocks and their `end` lines line up.
    case Block(name, stats) =>
      "begin" + name.fold("")(" : " + _) + "\n" +
        stats.map(s => ind + step + stat(s, ind + step)).mkString + ind + "end\n"
    // `else` is written at the current indentation and followed directly by stat of the else
    // branch. A nested IfStat there therefore prints as `else if (...)`, which gives the chains
    // the tests expect, such as `else if (go) w <= a | b;`.
    case IfStat(cond, s1, s2) =>
      "if (" + expr(cond) + ") " + stat(s1, ind) +
        (if (s2 == ASTNil) "" else ind + "else " + stat(s2, ind))
    case NBAssign(lhs, rhs) => expr(lhs) + " <= " + expr(rhs) + ";\n"
    case ASTNil             => ";\n"
    // A node that is not a statement becomes a block comment followed by an empty statement, so
    // the Verilog keeps its shape.
    case _                  => "/* " + ast + " */ ;\n"
  }

  /** an expression; compound operands are parenthesized */
  private def expr(ast: AST): String = ast match {
    case Var(name)                  => name
    case BinLit(text)               => text
    case HexLit(text)               => text
    case OctLit(text)               => text
    case IConst(_, text)            => text
    // Only the operands are passed through operand. The outermost expression of an assign stays
    // bare, as in `assign __net0 = a + b;`, while nested ones are wrapped, as in `a ^ (b + (c *
    // a[3:0]))`.
    case BinOp(op, left, right)     => operand(left) + " " + op + " " + operand(right)
    case UnaryOp(op, e)             => op + operand(e)
    case CondExpr(cond, e1, e2)     => operand(cond) + " ? " + operand(e1) + " : " + operand(e2)
    case ConcatExpr(exprs)          => "{" + exprs.map(expr).mkString(", ") + "}"
    case ConcatExpr2(count, e)      => "{" + expr(count) + "{" + expr(e) + "}}"
    case Bit(e, index)              => operand(e) + "[" + expr(index) + "]"
    case Bits(e, msb, lsb)          => operand(e) + "[" + expr(msb) + ":" + expr(lsb) + "]"
    case ARef(name, addr)           => name + "[" + expr(addr) + "]"
    case PosEdge(e)                 => "posedge " + expr(e)
    // Inside an expression a Note becomes a block comment, because a line comment would swallow
    // the rest of the line.
    case Note(text)                 => "/* " + text + " */"
    case _                          => "/* " + ast + " */"
  }

  /**
   * Wraps compound operands in parentheses, so the printed text never relies on Verilog operator
   * precedence. Names, literals, bit selects and concatenations stay bare.
   */
  private def operand(ast: AST): String = ast match {
    case _: BinOp | _: UnaryOp | _: CondExpr => "(" + expr(ast) + ")"
    case _                                    => expr(ast)
  }
}
