/**
 * The SFL tree that SFLtoVerilog1 reads
 */
package sflc.sfl.parser1

/** SFLASTs
  *
  * Fields typed Option[AST] that no translator reads (positions and the like) are None. Every
  * Option[List[AST]] is None when the list is empty.
  */
object SFLASTs {

  /**
   * Root type of every SFL tree node; it declares no members, so code that reads the tree works by
   * matching on the case classes below.
   */
  abstract class AST

  // units
  case class ModuleDecl(name: AST, params: Option[AST], extTermDefs: Option[List[AST]],
    instrArgs: Option[List[AST]], pos: Option[AST]) extends AST
  case class ModuleDef(name: AST, params: Option[AST], pos: Option[AST], body: AST) extends AST
  case class CircuitDef(name: AST, pos: Option[AST], body: AST) extends AST
  /**
   * commonActDef is a single Option, so a body carries at most one common action; the parser
   * rejects a second `par { }` block with a "more than one common" error rather than building a
   * list.
   */
  case class MCBody(mDecls: Option[List[AST]], extTermElemDefs: Option[List[AST]],
    ctlTermParamDefs: Option[List[AST]], stageTaskParamDefs: Option[List[AST]],
    commonActDef: Option[AST], actDefs: Option[List[AST]], stageOpDefs: Option[List[AST]])
      extends AST

  // declarations
  case class TerminalDef(kind: String, terms: List[AST], pos: Option[AST]) extends AST
  /**
   * width is None for a terminal declared without a <n> suffix, as `input c;` in the tests, which
   * prints with no bit range.
   */
  case class Terminal(name: AST, width: Option[AST], pos: Option[AST]) extends AST
  /**
   * A control terminal's name paired with its argument terminals, as in `instr_arg put(o);`, where
   * put names the terminal and o is the argument.
   */
  case class InstrArg(name: AST, args: Option[List[AST]], pos: Option[AST]) extends AST
  case class ElementDef(kind: String, terms: List[AST], pos: Option[AST]) extends AST
  /**
   * Example: `mem mm[16]<4>` gives a size of 16 and a width of 4, and prints as `reg [3:0] mm
   * [0:15];`.
   */
  case class MemDecl(name: AST, size: AST, width: Option[AST], pos: Option[AST]) extends AST
  case class Submodule(module: AST, params: Option[AST], instances: List[AST], pos: Option[AST])
      extends AST
  case class StageDef(name: AST, taskDefs: Option[List[AST]], pos: Option[AST]) extends AST
  /**
   * params lists the registers that a generate or relay loads, as t1 in `task run(t1);`.
   */
  case class TaskDef(name: AST, params: Option[List[AST]], pos: Option[AST]) extends AST
  case class Instruct(name: AST, module: Option[AST], act: AST, pos: Option[AST]) extends AST
  /**
   * stateDefs and firstState come from `state_name` and `first_state`, and stateActs from each
   * `state s ...`. commonAct holds an action that is not tied to any state, as `par { q = t2;
   * finish; }` in a stage that has no states.
   */
  case class Stage(name: AST, stateDefs: Option[List[AST]], segmentDefs: Option[List[AST]],
    firstState: Option[AST], commonAct: Option[AST], stateActs: Option[List[AST]],
    segmentActs: Option[List[AST]], pos: Option[AST]) extends AST
  /**
   * The order of states matters: the tests show each state's parameter numbered by its position,
   * so `state_name s0, s1` gives s0 the value 0 and s1 the value 1.
   */
  case class StateDef(states: List[AST], pos: Option[AST]) extends AST
  case class FirstState(name: AST, pos: Option[AST]) extends AST
  case class StateAction(name: AST, act: AST, pos: Option[AST]) extends AST

  // actions
  case class ParBlock(acts: Option[List[AST]], pos: Option[AST]) extends AST
  case class AltBlock(body: AST, pos: Option[AST]) extends AST
  case class AnyBlock(body: AST, pos: Option[AST]) extends AST
  /**
   * AltBlock and AnyBlock share this body. elseAct comes from an `else:` branch, and the two
   * wrappers alone decide whether earlier branches take priority.
   */
  case class AltAnyBody(condActs: List[AST], elseAct: Option[AST], pos: Option[AST]) extends AST
  case class ConditionalAction(cond: AST, act: AST, pos: Option[AST]) extends AST
  case class ElseAction(act: AST, pos: Option[AST]) extends AST
  case class IfBlock(cond: AST, act: AST, pos: Option[AST]) extends AST
  case class Move(lhs: AST, expr: AST, pos: Option[AST]) extends AST
  case class WriteToReg(name: AST, expr: AST, pos: Option[AST]) extends AST
  case class WriteToMem(name: AST, addr: AST, expr: AST, pos: Option[AST]) extends AST
  case class InvokeStat(target: AST, args: Option[List[AST]], pos: Option[AST]) extends AST
  case class Generate(stage: AST, task: AST, args: Option[List[AST]], pos: Option[AST])
      extends AST
  case class Relay(stage: AST, task: AST, pos: Option[AST]) extends AST
  case class Finish(pos: Option[AST]) extends AST
  case class Goto(state: AST, pos: Option[AST]) extends AST

  // expressions
  case class Id(name: String) extends AST
  /**
   * A two-part name such as `u.q`, which reads an output of a submodule instance.
   */
  case class DotRef(name1: AST, name2: AST, pos: Option[AST]) extends AST
  case class Expr(op: String, left: AST, right: AST, pos: Option[AST]) extends AST
  case class UnaryExpr(op: String, expr: AST, pos: Option[AST]) extends AST
  /**
   * For `8 # a`, width is 8 and expr is a; the top bit of a is repeated to fill the difference.
   */
  case class SignExt(expr: AST, width: AST, pos: Option[AST]) extends AST
  /**
   * lo is None for a single bit such as `a<3>`; `b<7:4>` fills both hi and lo.
   */
  case class BitExtract(expr: AST, hi: AST, lo: Option[AST], pos: Option[AST]) extends AST
  case class MemRef(name: AST, addr: AST, pos: Option[AST]) extends AST
  case class InvokeAct(target: AST, args: Option[List[AST]], pos: Option[AST]) extends AST
  /**
   * An invocation followed by the output it reads, as in `u.run(x).y`.
   */
  case class InvokeRef(act: AST, out: AST, pos: Option[AST]) extends AST
  /**
   * The number and its source text are kept together, so that the text can be printed back as
   * written.
   */
  case class IntConst(v: Int, text: String) extends AST
  /**
   * Each literal keeps its source text, with its prefix in upper or lower case, as in 0XF.
   */
  case class BinConst(text: String) extends AST
  case class HexConst(text: String) extends AST
  case class OctConst(text: String) extends AST
}
