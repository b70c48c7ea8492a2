/**
 * Utils for term transformations
 */
package sflc.trans

import sflc.verilog.ASTs._

/** Utils
  *
  */
trait Utils {

  /** make stage reg. name
    *
    * @param stageName stage name
    * @return stage variable name
    */
  protected def makeStageRegName(stageName: String): String =
    "__stage_" + stageName

  /** make state reg. name
    *
    * @param stageName stage name
    * @return name of state variable
    */
  protected def makeStateRegName(stageName: String): String =
    "__stage_" + stageName + "_state_reg"

  /** make state name
    *
    * @param stageName stage name
    * @param state name of state
    * @return name of state
    */
  protected def makeStateName(stageName: String, state: String): String =
    "__state_" + stageName + "__" + state

  /** make task reg. name
    *
    * @param stageName stage name
    * @param taskName name of task
    * @return task reg. name
    */
  protected def makeTaskRegName(stageName: String,
    taskName: String): String =
    "__task_" + stageName + "_" + taskName

  /** get name of variable expression (dropping off nontrivial substructures)
    *
    * @param ast IP
    * @return name of variable
    */
  protected def getVarName(ast: AST): String = ast match {
    case Var(name) => name
    case _         => "???"
  }

  /** get name of variable
    *
    * @param v variable
    * @return name of variable
    */
  protected def getVarName(v: Var): String = v.name

  /** make tree of or expressions
    *
    * @param as ASTs for stage expressions
    * @return simplified AST for stage expression
    */
  protected def makeOrExpr(as: List[AST]): AST = {
    // An empty list means constant true, not false.
    if (as.isEmpty)
      BinLit("1'b1")
    else if (as.tail.isEmpty)
      as.head
    else
      // Builds a right-nested tree through buildOrExpr, so any 1'b1 member folds the whole result
      // to 1'b1 and 1'b0 members drop out.
      buildOrExpr(as.head, makeOrExpr(as.tail))
  }

  /** make optimized conditional expression
    *
    * @param cond condition
    * @param expr1 then expression
    * @param expr2 else expression
    * @return optimized conditional expression
    */
  protected def buildCondExpr(cond: AST,
    expr1: AST,
    expr2: AST): AST =
    cond match {
      // The match is on the literal text, so only the exact spelling "1'b1" is folded.
      case BinLit(v) if v == "1'b1" => expr1
      case _                        => CondExpr(cond, expr1, expr2)
    }

  /** make optimized "or" expression
    *
    * @param expr1 lhs expression
    * @param expr2 rhs expression
    * @return optimized or expression
    */
  protected def buildOrExpr(expr1: AST, expr2: AST): AST =
    (expr1, expr2) match {
      case (BinLit(v), _) if v == "1'b0" => expr2
      case (_, BinLit(v)) if v == "1'b0" => expr1
      case (BinLit(v), _) if v == "1'b1" => BinLit("1'b1")
      case (_, BinLit(v)) if v == "1'b1" => BinLit("1'b1")
      case _                             =>
        // x | x collapses to x only when both sides compare equal with ==.
        if (expr1 == expr2)
          expr1
        else
          BinOp("|", expr1, expr2)
    }

  /** make optimized "and" expression
    *
    * @param expr1 lhs expression
    * @param expr2 rhs expression
    * @return optimized and expression
    */
  protected def buildAndExpr(expr1: AST, expr2: AST): AST =
    (expr1, expr2) match {
      case (BinLit(v), _) if v == "1'b1" => expr2
      case (_, BinLit(v)) if v == "1'b1" => expr1
      // A 1'b0 operand is not folded; only 1'b1 is dropped as the identity.
      case _                             => BinOp("&", expr1, expr2)
    }

  /** make optimized concat expression
    *
    * @param exprs list of concatenated expressions
    * @return expression for concatenation
    */
  protected def buildConcatExpr(exprs: List[AST]): AST = {
    // bit width of a binary literal, -1 if none is given
    def width(binStr: String): Int =
      "\\d+".r.findFirstIn(binStr) match {
        case Some(w) => w.toInt
        case _       => -1
      }

    // bits following the 'b' / 'B' marker of a binary literal
    def bitPattern(binStr: String): String = {
      val posB =
        if (binStr contains 'b') binStr.indexOf('b')
        else if (binStr contains 'B') binStr.indexOf('B')
        else -1
      // The marker must come after at least one character; a literal starting with it yields "???"
      // as its bits.
      if (posB > 0) binStr.drop(posB + 1) else "???"
    }

    // merge two adjacent binary literals, null if not mergeable
    def simplify2(expr1: AST, expr2: AST): AST =
      (expr1, expr2) match {
        case (BinLit(b1), BinLit(b2)) =>
          val w1 = width(b1)
          val w2 = width(b2)
          // Widths add and bit strings join in operand order. For example, 2'b10 and 1'b1 give
          // 3'b101.
          BinLit((w1 + w2).toString + "'b" + bitPattern(b1) + bitPattern(b2))
        case _ => null
      }

    // Works from the right: the tail is merged first, then the head is tried against the already
    // merged head of the rest, so a run of literals collapses fully. For example, 1'b1, 2'b01, x
    // gives 3'b101, x.
    def simplify(exprs: List[AST]): List[AST] =
      if (exprs.isEmpty)
        Nil
      else if (exprs.tail.isEmpty)
        List(exprs.head)
      else {
        val e1 = exprs.head
        val es = simplify(exprs.tail)
        val e2 = es.head
        val e = simplify2(e1, e2)
        if (e == null) e1 :: es else e :: es.tail
      }

    val es = simplify(exprs)
    // One remaining element is returned bare rather than wrapped; an empty input gives
    // ConcatExpr(Nil).
    if (es.length == 1) es.head else ConcatExpr(es)
  }

  /** make optimized if statement
    *
    * @param cond condition
    * @param stat1 then statement
    * @param stat2 else statement
    * @return optimized if statement
    */
  protected def buildIfStat(cond: AST,
    stat1: AST,
    stat2: AST): AST =
    cond match {
      case BinLit(v) if v == "1'b1" => stat1
      case BinLit(v) if v == "1'b0" => stat2
      case _                        => IfStat(cond, stat1, stat2)
    }
}
