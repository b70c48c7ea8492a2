/**
 * The SFL parser for SFLtoVerilog2
 */
package sflc.sfl.parser

/** Parser
  *
  * Builds the trees of the universe `global` (universe.Trees) from the shared grammar.
  */
class Parser[G <: SymbolTable](val global: G) extends SFLGrammar {
  import global._

  /**
   * Binding T to this universe's Tree makes every builder that the grammar calls return trees of
   * global.
   */
  type T = Tree

  /** parses a whole file into Top(units), or Left("FILE:LINE:COL: message") */
  def parse(filename: String, text: String): Either[String, Tree] =
    // The unit list is wrapped in one Top node, so an empty file yields Top(Nil) rather than a
    // failure.
    parseUnits(filename, text).map(Top(_))

  /**
   * These codes are the ExternalTerminalDecl kinds listed in Trees. instrself is in both maps
   * because a declare unit passes it to terminalDecl (27) while a module or circuit body passes it
   * to elementDecl (ET_INSTRSELF).
   */
  private val terminalKinds = Map("input" -> 22, "output" -> 23, "bidirect" -> 24,
    "instrin" -> 25, "instrout" -> 26, "instrself" -> 27)

  private val elementKinds = Map("reg" -> ET_REG, "reg_wr" -> ET_REG_WR, "reg_ws" -> ET_REG_WS,
    "sel" -> ET_SEL, "sel_v" -> ET_SEL_V, "instrself" -> ET_INSTRSELF)

  /**
   * The keys are the operators' SFL spellings taken from Operator.toString, for example "|" gives
   * OP_OR, and they must match the grammar's strings exactly. OP_HASH is left out because signExt
   * builds it directly.
   */
  private val operators = List(OP_CONCAT, OP_OR, OP_EOR, OP_AND, OP_EQEQ, OP_LSHIFT, OP_RSHIFT,
    OP_PLUS, OP_MUL, OP_NOT, OP_SLASHOR, OP_SLASHAND, OP_SLASHEOR).map(op => op.toString -> op).toMap

  // a missing width is 1
  private def width(w: Option[Tree]): Tree = w.getOrElse(IntConst(1))

  /**
   * Init and attr are always EmptyTree here, and a name written without <n> gets IntConst(1) as
   * its width.
   */
  private def terminals(terms: List[Term]): List[Tree] =
    terms.map { case (n, w) => TerminalDecl(Name(n), width(w), EmptyTree, EmptyTree) }

  /**
   * A missing else branch becomes EmptyTree; a given one is wrapped in ElseAction.
   */
  private def altAnyBody(condActs: List[(Tree, Tree)], elseAct: Option[Tree]): Tree =
    AltAnyBody(condActs.map { case (c, a) => CondAction(c, a) }, elseAct.fold[Tree](EmptyTree)(ElseAction))

  protected def declareUnit(name: String, terms: List[Tree], instrArgs: List[Tree]): Tree =
    ModuleDecl(Name(name), terms, instrArgs)
  protected def moduleUnit(name: String, body: Tree): Tree = ModuleDef(Name(name), body)
  protected def circuitUnit(name: String, body: Tree): Tree = CircuitDef(Name(name), body)
  protected def mcBody(decls: List[Tree], instrArgs: List[Tree], stageNames: List[Tree],
    commonAct: Option[Tree], instructs: List[Tree], stages: List[Tree]): Tree =
    // mDecls is always Nil, and a body without a common block gets EmptyTree in its place.
    MCBody(Nil, decls, instrArgs, stageNames, commonAct.getOrElse(EmptyTree), instructs, stages)

  protected def terminalDecl(kind: String, terms: List[Term]): Tree =
    // The grammar passes only keywords that are keys of terminalKinds, so this lookup gets no
    // other string.
    ExternalTerminalDecl(terminalKinds(kind), terminals(terms))
  protected def elementDecl(kind: String, terms: List[Term]): Tree =
    ElementDef(elementKinds(kind), terminals(terms))
  protected def memDecl(mems: List[(String, Tree, Option[Tree])]): Tree =
    // Every memory of a single mem line goes under one ElementDef of kind ET_MEM, and its size is
    // the bracketed integer.
    ElementDef(ET_MEM, mems.map { case (n, size, w) => MemDecl(Name(n), size, width(w)) })
  protected def submodule(module: String, instances: List[String]): Tree =
    ModuleElementDef(Name(module), instances.map(Name))
  protected def instrArg(name: String, params: List[String]): Tree =
    // The argument's name is stored as a Ref rather than a bare Name, and its params are Names.
    InstrArg(ref(name), EmptyTree, params.map(Name))
  protected def stageName(name: String, tasks: List[(String, List[String])]): Tree =
    StageDef(Name(name), tasks.map { case (t, ps) => TaskDef(Name(t), EmptyTree, ps.map(Name)) })
  protected def instruct(module: Option[String], name: String, act: Tree): Tree =
    // "instruct u1.go ..." gives DotRef(u1, go), while "instruct go ..." gives Ref(go).
    Instruct(module.fold(ref(name))(dotRef(_, name)), act)
  protected def stage(name: String, stateDefs: List[Tree], firstState: Option[Tree],
    commonAct: Option[Tree], stateActs: List[Tree]): Tree =
    // Segment definitions and segment actions are always Nil, and a missing first_state or common
    // block becomes EmptyTree.
    Stage(Name(name), stateDefs, Nil, firstState.getOrElse(EmptyTree),
      commonAct.getOrElse(EmptyTree), stateActs, Nil)
  protected def stateDef(states: List[String]): Tree = StateDef(states.map(Name), EmptyTree)
  protected def firstState(name: String): Tree = FirstStateDef(Name(name))
  protected def stateAction(name: String, act: Tree): Tree = StateActionDef(Name(name), act)

  protected def par(acts: List[Tree]): Tree = ParBlock(acts)
  protected def alt(condActs: List[(Tree, Tree)], elseAct: Option[Tree]): Tree =
    AltBlock(altAnyBody(condActs, elseAct))
  protected def any(condActs: List[(Tree, Tree)], elseAct: Option[Tree]): Tree =
    AnyBlock(altAnyBody(condActs, elseAct))
  protected def ifBlock(cond: Tree, act: Tree): Tree = IfBlock(cond, act)
  /**
   * Move, WriteToReg and WriteToMem all carry EmptyTree as their attr.
   */
  protected def move(lhs: Tree, expr: Tree): Tree = Move(EmptyTree, lhs, expr)
  protected def writeToReg(name: String, expr: Tree): Tree = WriteToReg(EmptyTree, Name(name), expr)
  protected def writeToMem(name: String, addr: Tree, expr: Tree): Tree =
    WriteToMem(EmptyTree, Name(name), addr, expr)
  protected def invokeStat(term: Tree, args: List[Tree]): Tree = InvokeStat(term, args)
  protected def generate(stage: String, task: String, args: List[Tree]): Tree =
    Generate(Name(stage), Name(task), args)
  protected def relay(stage: String, task: String, args: List[Tree]): Tree =
    Relay(Name(stage), Name(task), args)
  protected def finish: Tree = Finish()
  protected def goto(state: String): Tree = Goto(Name(state))

  protected def binary(op: String, left: Tree, right: Tree): Tree =
    BinExpr(operators(op), left, right)
  /**
   * Sign extension reuses BinExpr with the width on the left: "8#e" becomes BinExpr(OP_HASH,
   * IntConst(8), e).
   */
  protected def signExt(width: Tree, expr: Tree): Tree = BinExpr(OP_HASH, width, expr)
  protected def unary(op: String, expr: Tree): Tree = UnaryExpr(operators(op), expr)
  protected def bitExtract(expr: Tree, hi: Tree, lo: Option[Tree]): Tree =
    // A single-bit select such as a<3> stores 3 as both hi and lo.
    BitExtract(expr, hi, lo.getOrElse(hi))
  protected def memRef(name: String, addr: Tree): Tree = MemRef(Name(name), addr)
  protected def invokeRef(term: Tree, args: List[Tree], out: String): Tree =
    InvokeRef(InvokeAct(term, args), Name(out))
  protected def dotRef(name1: String, name2: String): Tree = DotRef(Name(name1), Name(name2))
  protected def ref(name: String): Tree = Ref(Name(name))
  /**
   * The grammar hands over only digit strings, but a literal too large for an Int makes toInt
   * throw NumberFormatException instead of returning a parse failure.
   */
  protected def intConst(text: String): Tree = IntConst(text.toInt)
  protected def binConst(text: String): Tree = BinConst(text)
  protected def hexConst(text: String): Tree = HexConst(text)
  protected def octConst(text: String): Tree = OctConst(text)
}
