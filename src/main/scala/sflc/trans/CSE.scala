package sflc.trans

import sflc.verilog.ASTs._

/**
 * Implement CSE (common sub-expression elimination) transformation
 * on a Verilog module.
 * @param stacks The stacks used to create variables and nets.
 */
class CSE(val stacks: Stacks) extends Utils {
  /**
   * These tables accumulate across calls and are never cleared. buildNetTable must run before
   * buildExprCountTable, because adding to the cache consults netTable. reform and buildNewAssigns
   * read the cache, so they must run last.
   */
  var exprCountTable = List.empty[(AST, Int)]
  var subexprCache = List.empty[(AST, String)]
  var netTable = List.empty[(AST, String)]

  private def makeVar(name: String) = stacks.makeVar(name)
  private def makeVar(name: String, width: Int) = stacks.makeVar(name, width)
  private def newNet(width: Int) = stacks.newNet(width)

  /**
   * The entry point to CSE transformation.
   * The transformation is disabled; no statements are produced.
   * @param trees Combinational assignment statements
   * @return An empty list
   */
  def perform(trees: List[AST]): List[AST] = {
    Nil
  }

  /**
   * Build a mapping from an expression to the temporary net
   * assigned with the expression.
   * @param trees Combinational assignment statements
   */
  def buildNetTable(trees: List[AST]): Unit = {
    trees.foreach(_ match {
      case Assign(lhs, rhs) =>
        getTempNetVarName(lhs) match {
          // Only assignments to names starting with "__net" are recorded. Prepending means the
          // latest assignment wins for a repeated expression.
          case Some(name) => netTable = (rhs, name) :: netTable
          case None => ()
        }
      case _ => ()
    })
  }

  /**
   * Find a mapping from an expression to a temporary net.
   * @param expr Expression
   * @return If found, Some(net assigned with the expression), None otherwise.
   */
  def findNetTable(expr: AST): Option[String] = {
    def scan(list: List[(AST, String)]): Option[String] = list match {
      case Nil => None
      case (rhs, net) :: _ if rhs == expr => Some(net)
      case _ :: rest => scan(rest)
    }
    scan(netTable)
  }

  // Get the name of a temporary net variable.
  private def getTempNetVarName(v: AST): Option[String] = v match {
    case Var(name) if (name.startsWith("__net")) => Some(name)
    case _ => None
  }

  /**
   * Build a table of an expression and its count in the list of statements.
   * @param trees Combinational assignment statements
   */
  def buildExprCountTable(trees: List[AST]): Unit =
    trees.foreach(buildExprCountTable)

  /**
   * Update a table of an expression and its count in a single statement.
   * @param tree Combinational assignment statement
   */
  def buildExprCountTable(tree: AST): Unit = {
    tree match {
      case Assign(_, rhs) =>
        countExpression(rhs)
        buildExprCountTable(rhs)
      case CondExpr(cond, expr1, expr2) =>
        countExpression(cond)
        countExpression(expr1)
        countExpression(expr2)
        buildExprCountTable(cond)
        buildExprCountTable(expr1)
        buildExprCountTable(expr2)
      case ConcatExpr(exprs) =>
        // Direct elements of a concatenation are not counted, only their subexpressions. This
        // matches reform, which does not replace direct elements either.
        buildExprCountTable(exprs)
      case ConcatExpr2(_, expr) =>
        countExpression(expr)
        buildExprCountTable(expr)
      case BinOp(_, expr1, expr2) =>
        countExpression(expr1)
        countExpression(expr2)
        buildExprCountTable(expr1)
        buildExprCountTable(expr2)
      case UnaryOp(_, expr) =>
        countExpression(expr)
        buildExprCountTable(expr)
      case _ => ()
    }
  }

  /**
   * Reform the original assignment statements by replacing common
   * subexpressions with corresponding temporary variables.
   * @param trees Combinational assignment statements
   * @return Reformed combinational assignment statements
   */
  def reform(trees: List[AST]): List[AST] =
    trees.map(reform)

  /**
   * Reform one original assignment statement.
   * @param tree Combinational assignment statement
   * @return Reformed combinational assignment statement
   */
  def reform(tree: AST): AST = tree match {
    case Assign(lhs, rhs) =>
      val e = findSubexprCache(rhs)
      // If the expression was replaced by a variable, reform returns it unchanged. Otherwise
      // reform recurses into it.
      val e1 = reform(e)
      // Avoid assigning a variable to itself.
      Assign(lhs, if (lhs == e1) rhs else e1)
    case CondExpr(cond, expr1, expr2) =>
      val c = findSubexprCache(cond)
      val e1 = findSubexprCache(expr1)
      val e2 = findSubexprCache(expr2)
      CondExpr(reform(c), reform(e1), reform(e2))
    case ConcatExpr(exprs) =>
      ConcatExpr(reform(exprs))
    case ConcatExpr2(n, expr) =>
      val e = findSubexprCache(expr)
      ConcatExpr2(n, reform(e))
    case BinOp(op, expr1, expr2) =>
      val e1 = findSubexprCache(expr1)
      val e2 = findSubexprCache(expr2)
      BinOp(op, reform(e1), reform(e2))
    case UnaryOp(op, expr) =>
      val e = findSubexprCache(expr)
      UnaryOp(op, reform(e))
    case _ => tree
  }

  /**
   * Build new assignment statements to temporary variables from the cache.
   * @return New combinational assignment statements
   */
  def buildNewAssigns(): List[AST] = {
    // The cache is newest-first and each assignment is prepended, so the result lists expressions
    // in the order they first reached a count of 2.
    subexprCache.foldLeft(List.empty[AST])((res, rec) => rec match {
      case (expr, name) =>
        findNetTable(expr) match {
          // That expression already has an assignment in the input, so emitting another would
          // drive the net twice.
          case Some(net) => res
          case None => Assign(makeVar(name), reform(expr)) :: res
        }
    })
  }

  // Count how many times an expression appears in a list of
  // combinational assignment statements
  // If this is 2-time appearing expression, add it to the subexpression cache.
  // @param expr Expression
  // @return Current count
  def countExpression(expr: AST): Option[Int] = {
    // Look for an expression in the table.
    // If found, return the count. Otherwise, return None.
    def scan(list: List[(AST, Int)]): Option[Int] = list match {
      case Nil => None
      case (e, n) :: rest =>
        // The newest entry is at the head, so the first match holds the latest count, and the
        // result is that count plus one.
        if (e == expr) Some(n + 1) else scan(rest)
    }

    // Add a new subexpression to the cache.
    def addSubexprCache(expr: AST) = {
      // If the expression already drives a temporary net, that net is reused rather than
      // allocating a new one.
      val name = findNetTable(expr) match {
        case Some(name) => name
        case None =>
          val width = expr.getBitWidth
          val net = newNet(width)
          // An unresolved width only prints a warning; the net is still created and used.
          if (width <= 0) {
            println("*** CSE: countExpression: expr: " + getVarName(net) +
              ": unresolved bit-width: " + width)
          }
          getVarName(net)
      }
      subexprCache = (expr, name) :: subexprCache
    }

    // Update a table of expressions and their count.
    def update(expr: AST): Option[Int] = {
      val res = scan(exprCountTable)
      res match {
        case Some(n) =>
          // One entry is prepended per sighting, so the table keeps older counts behind the
          // newest. An expression seen three times gets counts 1, 2 and 3, and is cached only when
          // it reaches 2.
          exprCountTable = (expr, n) :: exprCountTable
          // This is second time to see this subexpression
          if (n == 2) addSubexprCache(expr)
        case _ => exprCountTable = (expr, 1) :: exprCountTable
      }
      res
    }

    // Guard for some kind of expressions, then call update().
    expr match {
      // Variables, literals and bit selects are never counted, since replacing them with a net
      // gains nothing.
      case Var(_) | BinLit(_) | HexLit(_) | Bit(_, _) | Bits(_, _, _) =>
        None
      case _ => update(expr)
    }
  }

  // Find a subexpression in the cache.
  // @param expr Expression
  // @return If found, a Var assigned with the expression. Otherwise, just
  // return the expression.
  def findSubexprCache(expr: AST): AST = {
    // Scan the cache to find the expression
    def scan(list: List[(AST, String)]): Option[String] = list match {
      case Nil => None
      case (e, name) :: rest =>
        if (e == expr) Some(name) else scan(rest)
    }

    // Guard for some kind of expressions, then call scan().
    val res = expr match {
      case Var(_) | BinLit(_) | HexLit(_) | Bit(_, _) | Bits(_, _, _) =>
        None
      case _ => scan(subexprCache)
    }

    res match {
      case Some(name) => makeVar(name)
      case None => expr
    }
  }
}
