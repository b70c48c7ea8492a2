/**
 * The SFL parser for SFLtoVerilog1
 */
package sflc.sfl.parser1

import sflc.sfl.parser.SFLGrammar
import sflc.sfl.parser1.SFLASTs._

/** Parser
  *
  * Builds the trees of SFLASTs from the shared grammar; parseUnits gives the list of units.
  */
class Parser extends SFLGrammar {

  /**
   * Binding T to SFLASTs.AST makes the shared grammar build parser1 trees; the trailing None on
   * most nodes is left unset throughout.
   */
  type T = AST

  // every Option[List] is None when the list is empty
  private def optList(xs: List[AST]): Option[List[AST]] = if (xs.isEmpty) None else Some(xs)

  // instrin, instrout and instrself terminals are bare names
  private def terminals(kind: String, terms: List[Term]): List[AST] = terms.map {
    // Instr terminals become bare Ids and any width is dropped: "instrin go;" gives Id(go), while
    // "input a<8>;" gives Terminal(Id(a), Some(8), None).
    case (n, w) => if (kind.startsWith("instr")) Id(n) else Terminal(Id(n), w, None)
  }

  /**
   * A missing else stays None rather than becoming an empty node.
   */
  private def altAnyBody(condActs: List[(AST, AST)], elseAct: Option[AST]): AST =
    AltAnyBody(condActs.map { case (c, a) => ConditionalAction(c, a, None) },
      elseAct.map(ElseAction(_, None)), None)

  protected def declareUnit(name: String, terms: List[AST], instrArgs: List[AST]): AST =
    // Empty terminal or instr_arg lists become None, not Some(Nil), so consumers can match on the
    // Option alone.
    ModuleDecl(Id(name), None, optList(terms), optList(instrArgs), None)
  protected def moduleUnit(name: String, body: AST): AST = ModuleDef(Id(name), None, None, body)
  protected def circuitUnit(name: String, body: AST): AST = CircuitDef(Id(name), None, body)
  protected def mcBody(decls: List[AST], instrArgs: List[AST], stageNames: List[AST],
    commonAct: Option[AST], instructs: List[AST], stages: List[AST]): AST =
    // The first MCBody field is always None, and the common action passes through as an Option.
    MCBody(None, optList(decls), optList(instrArgs), optList(stageNames), commonAct,
      optList(instructs), optList(stages))

  protected def terminalDecl(kind: String, terms: List[Term]): AST =
    // The kind is kept as its keyword string, such as "input", rather than a number.
    TerminalDef(kind, terminals(kind, terms), None)
  protected def elementDecl(kind: String, terms: List[Term]): AST =
    ElementDef(kind, terminals(kind, terms), None)
  protected def memDecl(mems: List[(String, AST, Option[AST])]): AST =
    // All memories on a single mem line share one ElementDef whose kind is "mem".
    ElementDef("mem", mems.map { case (n, size, w) => MemDecl(Id(n), size, w, None) }, None)
  protected def submodule(module: String, instances: List[String]): AST =
    Submodule(Id(module), None, instances.map(Id), None)
  protected def instrArg(name: String, params: List[String]): AST =
    InstrArg(Id(name), optList(params.map(Id)), None)
  protected def stageName(name: String, tasks: List[(String, List[String])]): AST =
    StageDef(Id(name), optList(tasks.map {
      case (t, ps) => TaskDef(Id(t), optList(ps.map(Id)), None)
    }), None)
  protected def instruct(module: Option[String], name: String, act: AST): AST =
    // The name comes first and the module second, the reverse of the source order "u1.go".
    Instruct(Id(name), module.map(Id), act, None)
  protected def stage(name: String, stateDefs: List[AST], firstState: Option[AST],
    commonAct: Option[AST], stateActs: List[AST]): AST =
    // The segment field and the final field are always None, and empty state lists become None.
    Stage(Id(name), optList(stateDefs), None, firstState, commonAct, optList(stateActs), None, None)
  protected def stateDef(states: List[String]): AST = StateDef(states.map(Id), None)
  protected def firstState(name: String): AST = FirstState(Id(name), None)
  protected def stateAction(name: String, act: AST): AST = StateAction(Id(name), act, None)

  /**
   * "par { }" gives ParBlock(None).
   */
  protected def par(acts: List[AST]): AST = ParBlock(optList(acts), None)
  protected def alt(condActs: List[(AST, AST)], elseAct: Option[AST]): AST =
    AltBlock(altAnyBody(condActs, elseAct), None)
  protected def any(condActs: List[(AST, AST)], elseAct: Option[AST]): AST =
    AnyBlock(altAnyBody(condActs, elseAct), None)
  protected def ifBlock(cond: AST, act: AST): AST = IfBlock(cond, act, None)
  protected def move(lhs: AST, expr: AST): AST = Move(lhs, expr, None)
  protected def writeToReg(name: String, expr: AST): AST = WriteToReg(Id(name), expr, None)
  protected def writeToMem(name: String, addr: AST, expr: AST): AST =
    WriteToMem(Id(name), addr, expr, None)
  protected def invokeStat(term: AST, args: List[AST]): AST = InvokeStat(term, optList(args), None)
  protected def generate(stage: String, task: String, args: List[AST]): AST =
    Generate(Id(stage), Id(task), optList(args), None)
  protected def relay(stage: String, task: String, args: List[AST]): AST =
    Relay(Id(stage), Id(task), None)
  protected def finish: AST = Finish(None)
  protected def goto(state: String): AST = Goto(Id(state), None)

  /**
   * The operator stays as its source spelling, such as "||" or "+".
   */
  protected def binary(op: String, left: AST, right: AST): AST = Expr(op, left, right, None)
  /**
   * The builder receives the width first, but SignExt stores the expression first.
   */
  protected def signExt(width: AST, expr: AST): AST = SignExt(expr, width, None)
  protected def unary(op: String, expr: AST): AST = UnaryExpr(op, expr, None)
  /**
   * Unlike the Gen2 parser, a single-bit select keeps lo as None instead of copying hi.
   */
  protected def bitExtract(expr: AST, hi: AST, lo: Option[AST]): AST =
    BitExtract(expr, hi, lo, None)
  protected def memRef(name: String, addr: AST): AST = MemRef(Id(name), addr, None)
  protected def invokeRef(term: AST, args: List[AST], out: String): AST =
    InvokeRef(InvokeAct(term, optList(args), None), Id(out), None)
  protected def dotRef(name1: String, name2: String): AST = DotRef(Id(name1), Id(name2), None)
  /**
   * A plain reference is just an Id, the same node used for names in declarations.
   */
  protected def ref(name: String): AST = Id(name)
  /**
   * Both the value and the original text are kept; a literal beyond Int range makes toInt throw
   * NumberFormatException.
   */
  protected def intConst(text: String): AST = IntConst(text.toInt, text)
  protected def binConst(text: String): AST = BinConst(text)
  protected def hexConst(text: String): AST = HexConst(text)
  protected def octConst(text: String): AST = OctConst(text)
}
