/**
 * The SFL tree that SFLtoVerilog2 reads
 */
package sflc.sfl.parser.universe

/** Trees
  *
  * Fields that no translator reads are EmptyTree (or Nil).
  */
trait Trees {

  /**
   * Every node of the Gen2 tree extends Tree; Parser and SymbolTable's CompilationUnit use only
   * this type.
   */
  abstract class Tree

  /**
   * EmptyTree fills every field that the source left out or that the parser never sets.
   */
  case object EmptyTree extends Tree

  /** a name as written in the source */
  case class Name(name: String) extends Tree {
    /**
     * A Name prints as its bare text.
     */
    override def toString: String = name
  }

  /** operator, printed as its SFL spelling */
  final class Operator(spelling: String) {
    /**
     * Operator is not a case class, so two Operators are equal only if they are the same object;
     * code must compare against the vals below, and Parser looks them up by this toString.
     */
    override def toString: String = spelling
  }

  /**
   * The spellings must stay distinct, since Parser's operators map uses them as keys.
   */
  val OP_CONCAT   = new Operator("||")
  val OP_OR       = new Operator("|")
  val OP_EOR      = new Operator("@")
  val OP_AND      = new Operator("&")
  val OP_EQEQ     = new Operator("==")
  val OP_LSHIFT   = new Operator("<<")
  val OP_RSHIFT   = new Operator(">>")
  val OP_PLUS     = new Operator("+")
  val OP_MUL      = new Operator("*")
  /**
   * Parser's signExt places OP_HASH in a BinExpr as the sign-extension operator.
   */
  val OP_HASH     = new Operator("#")
  val OP_NOT      = new Operator("^")
  val OP_SLASHOR  = new Operator("/|")
  val OP_SLASHAND = new Operator("/&")
  val OP_SLASHEOR = new Operator("/@")

  // kinds of ExternalTerminalDecl: 22 input, 23 output, 24 bidirect, 25 instrin, 26 instrout,
  // 27 instrself; kinds of ElementDef:
  val ET_REG       = 40
  val ET_REG_WR    = 41
  val ET_REG_WS    = 42
  val ET_SEL       = 43
  val ET_SEL_V     = 44
  val ET_INSTRSELF = 45
  /**
   * Only Parser.memDecl uses ET_MEM; the other element kinds are reached through its elementKinds
   * map.
   */
  val ET_MEM       = 46

  // units
  case class Top(defs: List[Tree]) extends Tree
  /**
   * extTermDefs holds a declare's terminal lines and params holds its instr_arg lines.
   */
  case class ModuleDecl(name: Name, extTermDefs: List[Tree], params: List[Tree]) extends Tree
  case class ModuleDef(name: Name, body: Tree) extends Tree
  case class CircuitDef(name: Name, body: Tree) extends Tree
  /**
   * Parser.mcBody fills these fields in this order: mDecls Nil, then declarations, instr_args,
   * stage_names, the common action or EmptyTree, instructs and stages.
   */
  case class MCBody(mDecls: List[Tree], extTermElemDefs: List[Tree],
    ctlTermParamDefs: List[Tree], stageTaskParamDefs: List[Tree], commonActDef: Tree,
    actDefs: List[Tree], stageOpDefs: List[Tree]) extends Tree

  // declarations
  case class ExternalTerminalDecl(kind: Int, terms: List[Tree]) extends Tree
  /**
   * width is IntConst(1) when the source gives none.
   */
  case class TerminalDecl(name: Name, width: Tree, init: Tree, attr: Tree) extends Tree
  case class InstrArg(term: Tree, attr: Tree, params: List[Name]) extends Tree
  case class ElementDef(kind: Int, elems: List[Tree]) extends Tree
  case class MemDecl(name: Name, size: Tree, width: Tree) extends Tree
  case class ModuleElementDef(module: Name, instances: List[Name]) extends Tree
  case class StageDef(name: Name, taskDefs: List[Tree]) extends Tree
  case class TaskDef(name: Name, attr: Tree, params: List[Name]) extends Tree
  case class Instruct(term: Tree, act: Tree) extends Tree
  /**
   * Parser always leaves segmentDefs and segmentActs as Nil.
   */
  case class Stage(name: Name, stateDefs: List[Tree], segmentDefs: List[Tree], firstState: Tree,
    commonAct: Tree, stateActs: List[Tree], segmentActs: List[Tree]) extends Tree
  case class StateDef(states: List[Name], guard: Tree) extends Tree
  case class FirstStateDef(name: Name) extends Tree
  case class StateActionDef(name: Name, act: Tree) extends Tree

  // actions
  case class ParBlock(acts: List[Tree]) extends Tree
  case class AltBlock(body: Tree) extends Tree
  case class AnyBlock(body: Tree) extends Tree
  /**
   * elseAct is EmptyTree when the block has no else, and otherwise an ElseAction.
   */
  case class AltAnyBody(condActs: List[Tree], elseAct: Tree) extends Tree
  case class CondAction(cond: Tree, act: Tree) extends Tree
  case class ElseAction(act: Tree) extends Tree
  case class IfBlock(cond: Tree, act: Tree) extends Tree
  case class Move(attr: Tree, lhs: Tree, expr: Tree) extends Tree
  case class WriteToReg(attr: Tree, reg: Name, expr: Tree) extends Tree
  case class WriteToMem(attr: Tree, mem: Name, addr: Tree, expr: Tree) extends Tree
  case class InvokeStat(term: Tree, args: List[Tree]) extends Tree
  case class Generate(stage: Name, task: Name, args: List[Tree]) extends Tree
  case class Relay(stage: Name, task: Name, args: List[Tree]) extends Tree
  case class Finish() extends Tree
  case class Goto(state: Name) extends Tree
  case class EmptyStat() extends Tree

  // expressions
  case class Ref(name: Name) extends Tree {
    /**
     * A Ref prints as its name, the same as a bare Name.
     */
    override def toString: String = name.toString
  }
  case class DotRef(name1: Name, name2: Name) extends Tree
  case class BinExpr(op: Operator, left: Tree, right: Tree) extends Tree
  case class UnaryExpr(op: Operator, expr: Tree) extends Tree
  case class SignExt(expr: Tree, width: Tree) extends Tree
  /**
   * For a single-bit select lo is the same tree as hi.
   */
  case class BitExtract(expr: Tree, hi: Tree, lo: Tree) extends Tree
  case class MemRef(name: Name, addr: Tree) extends Tree
  case class InvokeAct(term: Tree, args: List[Tree]) extends Tree
  /**
   * "u1.f(x).out" becomes InvokeRef(InvokeAct(DotRef(u1, f), [x]), Name(out)).
   */
  case class InvokeRef(act: Tree, out: Name) extends Tree
  case class IntConst(value: Int) extends Tree
  /**
   * BinConst, HexConst and OctConst keep the literal text with its prefix, for example "0b101".
   */
  case class BinConst(s: String) extends Tree
  case class HexConst(s: String) extends Tree
  case class OctConst(s: String) extends Tree
}
