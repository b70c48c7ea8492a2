/**
 * The grammar of SFL, shared by the parsers of both translators
 */
package sflc.sfl.parser

import scala.util.parsing.combinator.RegexParsers

/** SFLGrammar
  *
  * Tokens, keywords, numbers, comments and the rules of SFL. Each parser builds its own trees
  * through the abstract builders below.
  */
abstract class SFLGrammar extends RegexParsers {

  /** the tree type that the builders make */
  type T

  /** a sized name, e.g. `a<8>`, with None for a missing width */
  type Term = (String, Option[T])

  // units
  protected def declareUnit(name: String, terms: List[T], instrArgs: List[T]): T
  /**
   * Each abstract builder receives what its rule parsed and returns a T, so the rules below never
   * see the concrete tree classes.
   */
  protected def moduleUnit(name: String, body: T): T
  protected def circuitUnit(name: String, body: T): T
  protected def mcBody(decls: List[T], instrArgs: List[T], stageNames: List[T],
    commonAct: Option[T], instructs: List[T], stages: List[T]): T

  // declarations
  protected def terminalDecl(kind: String, terms: List[Term]): T
  protected def elementDecl(kind: String, terms: List[Term]): T
  protected def memDecl(mems: List[(String, T, Option[T])]): T
  protected def submodule(module: String, instances: List[String]): T
  protected def instrArg(name: String, params: List[String]): T
  protected def stageName(name: String, tasks: List[(String, List[String])]): T
  protected def instruct(module: Option[String], name: String, act: T): T
  protected def stage(name: String, stateDefs: List[T], firstState: Option[T],
    commonAct: Option[T], stateActs: List[T]): T
  protected def stateDef(states: List[String]): T
  protected def firstState(name: String): T
  protected def stateAction(name: String, act: T): T

  // actions
  protected def par(acts: List[T]): T
  protected def alt(condActs: List[(T, T)], elseAct: Option[T]): T
  protected def any(condActs: List[(T, T)], elseAct: Option[T]): T
  protected def ifBlock(cond: T, act: T): T
  protected def move(lhs: T, expr: T): T
  protected def writeToReg(name: String, expr: T): T
  protected def writeToMem(name: String, addr: T, expr: T): T
  protected def invokeStat(term: T, args: List[T]): T
  protected def generate(stage: String, task: String, args: List[T]): T
  protected def relay(stage: String, task: String, args: List[T]): T
  protected def finish: T
  protected def goto(state: String): T

  // expressions
  protected def binary(op: String, left: T, right: T): T
  protected def signExt(width: T, expr: T): T
  protected def unary(op: String, expr: T): T
  protected def bitExtract(expr: T, hi: T, lo: Option[T]): T
  protected def memRef(name: String, addr: T): T
  protected def invokeRef(term: T, args: List[T], out: String): T
  protected def dotRef(name1: String, name2: String): T
  protected def ref(name: String): T
  protected def intConst(text: String): T
  protected def binConst(text: String): T
  protected def hexConst(text: String): T
  protected def octConst(text: String): T

  /** parses a whole file
    *
    * @return its units, or Left("FILE:LINE:COL: message")
    */
  def parseUnits(filename: String, text: String): Either[String, List[T]] =
    // parseAll requires the units to consume the whole text, so trailing text that no rule accepts
    // is a failure.
    parseAll(units, text) match {
      case Success(result, _) => Right(result)
      case failure: NoSuccess =>
        val in = failure.next
        // Skipping whitespace and comments first makes the reported position point at the
        // offending token rather than at the space before it; line and column start at 1, giving
        // for example "a.sfl:3:5: ...".
        val pos = in.drop(handleWhiteSpace(in.source, in.offset) - in.offset).pos
        Left(filename + ":" + pos.line + ":" + pos.column + ": " + failure.msg)
    }

  //
  // lexical
  //
  override protected val whiteSpace = """(\s|//[^\n]*|/\*(?s:.*?)\*/)+""".r

  /**
   * ident rejects every word in this set, so none of these words can ever be a name.
   */
  val keywords = Set("declare", "module", "circuit", "input", "output", "bidirect", "instrin",
    "instrout", "instrself", "instr_arg", "reg", "reg_wr", "reg_ws", "sel", "sel_v", "mem",
    "stage_name", "task", "state_name", "first_state", "state", "instruct", "par", "alt", "any",
    "else", "if", "generate", "relay", "finish", "goto")

  private val word = """[A-Za-z_][A-Za-z0-9_]*""".r

  // a word that ok accepts; a failure is placed at the start of the word
  private def wordWhere(ok: String => Boolean, message: String => String): Parser[String] =
    // A word that the test rejects becomes a Failure at the input position, and a Failure lets an
    // enclosing | go on to try its next alternative.
    Parser { in =>
      word(in) match {
        case Success(w, _) if !ok(w) => Failure(message(w), in)
        case result                  => result
      }
    }

  private def kw(k: String): Parser[String] =
    wordWhere(_ == k, w => "'" + k + "' expected but '" + w + "' found")

  /**
   * Each keyword is matched as a whole word, so "regx" does not match "reg". reduce needs at least
   * one keyword, and every call passes two or more.
   */
  private def oneOf(ks: String*): Parser[String] = ks.map(kw).reduce(_ | _)

  lazy val ident: Parser[String] =
    wordWhere(!keywords(_), w => "identifier expected but keyword '" + w + "' found")

  lazy val intLit: Parser[T] = """\d+""".r ^^ intConst

  /**
   * The prefixed forms come first because intLit would match the "0" of "0x1F" and succeed,
   * leaving "x1F" behind.
   */
  lazy val number: Parser[T] =
    """0[bB][01]+""".r ^^ binConst |
    """0[xX][0-9a-fA-F]+""".r ^^ hexConst |
    """0[oO][0-7]+""".r ^^ octConst |
    intLit

  //
  // units
  //
  lazy val units: Parser[List[T]] = rep(declare | module | circuit)

  /**
   * Inside a declare, instrself lines go through terminalDecl and are tagged "term" together with
   * the external terminals.
   */
  lazy val declare: Parser[T] =
    kw("declare") ~> ident ~ tagged(
      (externalTerminal | instrself ^^ { case k ~ ts => terminalDecl(k, ts) }) ^^ (("term", _)) |
      instrArgDecl ^^ (("arg", _))) ^^ {
      case name ~ items => declareUnit(name, all(items, "term"), all(items, "arg"))
    }

  lazy val module: Parser[T] =
    kw("module") ~> ident ~ body ^^ { case name ~ b => moduleUnit(name, b) }

  lazy val circuit: Parser[T] =
    kw("circuit") ~> ident ~ body ^^ { case name ~ b => circuitUnit(name, b) }

  /** items of a body or stage, each tagged with its place in the tree */
  private def tagged(item: Parser[(String, T)], once: String*): Parser[List[(String, T)]] =
    "{" ~> rep(item) <~ "}" ^? ({
      // Each tag named in once may appear at most once, or the rule fails with, for example, "more
      // than one common"; other tags may repeat.
      case items if once.forall(tag => items.count(_._1 == tag) <= 1) => items
    }, _ => "more than one " + once.mkString(" or "))

  /**
   * The backquoted tag matches by value, and items are returned in the order they appear in the
   * source.
   */
  private def all(items: List[(String, T)], tag: String): List[T] =
    items.collect { case (`tag`, t) => t }

  lazy val body: Parser[T] =
    tagged(
      (externalTerminal | element | memory | submoduleDecl) ^^ (("decl", _)) |
      instrArgDecl ^^ (("arg", _)) |
      stageNameDecl ^^ (("stage_name", _)) |
      block ^^ (("common", _)) |
      instructDef ^^ (("instruct", _)) |
      stageDef ^^ (("stage", _)),
      "common") ^^ { items =>
      // tagged has already ensured at most one "common" item, so headOption loses nothing.
      mcBody(all(items, "decl"), all(items, "arg"), all(items, "stage_name"),
        all(items, "common").headOption, all(items, "instruct"), all(items, "stage"))
    }

  //
  // declarations
  //
  private lazy val width: Parser[T] = "<" ~> intLit <~ ">"

  /**
   * "a<8>, b" gives ("a", Some(8)) and ("b", None).
   */
  private lazy val sizedNames: Parser[List[Term]] =
    rep1sep(ident ~ opt(width) ^^ { case n ~ w => (n, w) }, ",")

  private lazy val bareNames: Parser[List[Term]] = rep1sep(ident, ",") ^^ (_.map(n => (n, None)))

  private def decl(kinds: Parser[String], names: Parser[List[Term]]) = kinds ~ names <~ ";"

  /**
   * This rule is shared by declare and element; the caller's builder chooses the tree.
   */
  private lazy val instrself = decl(kw("instrself"), bareNames)

  lazy val externalTerminal: Parser[T] =
    (decl(oneOf("input", "output", "bidirect"), sizedNames) |
      decl(oneOf("instrin", "instrout"), bareNames)) ^^ { case k ~ ts => terminalDecl(k, ts) }

  /**
   * instrself is tried after the sized kinds; an instrself line takes no widths.
   */
  lazy val element: Parser[T] =
    (decl(oneOf("reg", "reg_wr", "reg_ws", "sel", "sel_v"), sizedNames) | instrself) ^^ {
      case k ~ ts => elementDecl(k, ts)
    }

  /**
   * "mem m[256]<8>;" gives ("m", 256, Some(8)).
   */
  lazy val memory: Parser[T] =
    kw("mem") ~> rep1sep(ident ~ ("[" ~> intLit <~ "]") ~ opt(width) ^^ {
      case n ~ size ~ w => (n, size, w)
    }, ",") <~ ";" ^^ memDecl

  /**
   * Both parts are idents, which exclude keywords, so a line like "reg a;" is never taken as a
   * submodule, and that line is already matched by element, which body tries earlier.
   */
  lazy val submoduleDecl: Parser[T] =
    ident ~ rep1sep(ident, ",") <~ ";" ^^ { case m ~ is => submodule(m, is) }

  /**
   * The list may be empty: "()" gives Nil.
   */
  private lazy val params: Parser[List[String]] = "(" ~> repsep(ident, ",") <~ ")"

  lazy val instrArgDecl: Parser[T] =
    kw("instr_arg") ~> ident ~ params <~ ";" ^^ { case n ~ ps => instrArg(n, ps) }

  lazy val stageNameDecl: Parser[T] =
    kw("stage_name") ~> ident ~ ("{" ~> rep(kw("task") ~> ident ~ params <~ ";" ^^ {
      case n ~ ps => (n, ps)
    }) <~ "}") ^^ { case n ~ tasks => stageName(n, tasks) }

  /**
   * When there is a dot, the first ident is the module and the second the name: "instruct u1.go a
   * := b;" calls instruct(Some("u1"), "go", ...).
   */
  lazy val instructDef: Parser[T] =
    kw("instruct") ~> ident ~ opt("." ~> ident) ~ action ^^ {
      case n ~ None ~ a      => instruct(None, n, a)
      case m ~ Some(n) ~ a   => instruct(Some(m), n, a)
    }

  /**
   * first_state and the common block may each appear at most once; state_name lines and state
   * actions may repeat.
   */
  lazy val stageDef: Parser[T] =
    kw("stage") ~> ident ~ tagged(
      kw("state_name") ~> rep1sep(ident, ",") <~ ";" ^^ (ns => ("states", stateDef(ns))) |
      kw("first_state") ~> ident <~ ";" ^^ (n => ("first", firstState(n))) |
      block ^^ (("common", _)) |
      kw("state") ~> ident ~ action ^^ { case n ~ a => ("state", stateAction(n, a)) },
      "first", "common") ^^ {
      case name ~ items =>
        stage(name, all(items, "states"), all(items, "first").headOption,
          all(items, "common").headOption, all(items, "state"))
    }

  //
  // actions
  //
  lazy val action: Parser[T] =
    // The order matters because the last four alternatives all begin with an ident. "m[a] := e" is
    // tried before "r := e", then "t = e", then a call "t(args);". A keyword such as "if" fails
    // ident, so it never reaches the later alternatives as a name.
    block |
    kw("if") ~> ("(" ~> expr <~ ")") ~ action ^^ { case c ~ a => ifBlock(c, a) } |
    kw("generate") ~> taskCall ^^ { case s ~ t ~ as => generate(s, t, as) } |
    kw("relay") ~> taskCall ^^ { case s ~ t ~ as => relay(s, t, as) } |
    kw("finish") ~ ";" ^^^ finish |
    kw("goto") ~> ident <~ ";" ^^ goto |
    ident ~ ("[" ~> expr <~ "]") ~ (":=" ~> expr <~ ";") ^^ {
      case m ~ a ~ e => writeToMem(m, a, e) } |
    ident ~ (":=" ~> expr <~ ";") ^^ { case r ~ e => writeToReg(r, e) } |
    term ~ ("=" ~> expr <~ ";") ^^ { case t ~ e => move(t, e) } |
    term ~ args <~ ";" ^^ { case t ~ as => invokeStat(t, as) }

  /**
   * "par { }" yields an empty action list.
   */
  lazy val block: Parser[T] =
    kw("par") ~> "{" ~> rep(action) <~ "}" ^^ par |
    kw("alt") ~> altAnyBody ^^ { case cas ~ e => alt(cas, e) } |
    kw("any") ~> altAnyBody ^^ { case cas ~ e => any(cas, e) }

  /**
   * For example "alt { c1: a1 c2: a2 else: a3 }" gives [(c1, a1), (c2, a2)] and Some(a3).
   */
  private lazy val altAnyBody =
    "{" ~> rep(expr ~ (":" ~> action) ^^ { case c ~ a => (c, a) }) ~
      opt(kw("else") ~> ":" ~> action) <~ "}"

  /**
   * "s.t(x, y);" gives stage s, task t and the argument list.
   */
  private lazy val taskCall = ident ~ ("." ~> ident) ~ args <~ ";"

  private lazy val args: Parser[List[T]] = "(" ~> repsep(expr, ",") <~ ")"

  /** `x` or `u1.x` */
  private lazy val term: Parser[T] =
    // "x" gives ref(x), and "u1.x" gives dotRef(u1, x).
    ident ~ opt("." ~> ident) ^^ {
      case n ~ None    => ref(n)
      case m ~ Some(n) => dotRef(m, n)
    }

  //
  // expressions, loosest binding first
  //
  private def level(next: Parser[T], ops: Parser[String]): Parser[T] =
    // chainl1 groups to the left: "a+b+c" becomes binary("+", binary("+", a, b), c).
    chainl1(next, ops ^^ (op => (l: T, r: T) => binary(op, l, r)))

  lazy val expr: Parser[T] =
    // foldRight nests the levels so that "||" binds loosest and "*" binds tightest above hash: "a
    // | b & c" parses as a | (b & c). The lookahead stops "|" from matching the first bar of "||".
    Seq[Parser[String]]("||", """\|(?!\|)""".r, "@", "&", "==", "<<" | ">>", "+", "*")
      .foldRight(hash)((ops, next) => level(next, ops))

  lazy val hash: Parser[T] =
    // If no "#" follows the integer, this alternative fails and prefix parses the integer again as
    // a number. The rule recurses to the right: "8#4#x" gives signExt(8, signExt(4, x)).
    intLit ~ ("#" ~> hash) ^^ { case w ~ e => signExt(w, e) } | prefix

  lazy val prefix: Parser[T] =
    ("^" | "/|" | "/&" | "/@") ~ prefix ^^ { case op ~ e => unary(op, e) } | postfix

  lazy val postfix: Parser[T] =
    // The lookahead keeps "a << 2" from being read as a bit select. Selects apply left to right:
    // "a<7:0><3>" gives bitExtract(bitExtract(a, 7, Some(0)), 3, None).
    primary ~ rep("""<(?!<)""".r ~> intLit ~ opt(":" ~> intLit) <~ ">") ^^ {
      case e ~ sels => sels.foldLeft(e) { case (e1, hi ~ lo) => bitExtract(e1, hi, lo) }
    }

  /**
   * The longer forms are tried first, because term alone would match the start of both
   * "u1.f(x).out" and "m[a]".
   */
  lazy val primary: Parser[T] =
    "(" ~> expr <~ ")" |
    number |
    term ~ args ~ ("." ~> ident) ^^ { case t ~ as ~ out => invokeRef(t, as, out) } |
    ident ~ ("[" ~> expr <~ "]") ^^ { case m ~ a => memRef(m, a) } |
    term
}
