/*
 * Translates a parsed SFL syntax tree into a list of Verilog AST nodes, topped by a header note
 * and ended by a trailing note. Module declarations only record port and instruction signatures in
 * the symbol table. Module and circuit definitions reset the per-module state and then go through
 * transMCBody. That method emits declarations and sub-module instances first, then translates
 * actions. Actions mostly push assign, register, memory, stage and invoke records into the shared
 * Stacks object and two invoke tables, which the make* calls later drain, optionally through CSE,
 * and join in a fixed order. exprWidth reads widths from the symbol table, so ports and elements
 * must be registered before any action is translated.
 */
package sflc.trans

import java.util.Date
import scala.collection.mutable
import sflc.Settings
import sflc.Version
import sflc.settings.MutableSettings1.reflectSettingToBoolean
import sflc.sfl.parser.universe.Trees
import sflc.sfl.parser1.SymbolTables._
import sflc.verilog.ASTs
import sflc.verilog.ASTs._

/**
 * Mixes the translator into the parser's tree universe and requires a SymbolTable self-type, so
 * tree patterns such as ModuleDef or MCBody resolve against the same trees the parser built.
 */
trait SFLtoVerilog2 extends Trees { self: sflc.sfl.parser.SymbolTable =>

  /*************************************************************************
   * private class
   *************************************************************************
   */
  private class UnitTranslator(val unit: CompilationUnit) extends SFLtoVerilog

  /**
   * Shared translator instance. Its symbol table, stacks and invoke tables live across calls; only
   * the stacks and invoke tables are reset, by clearStacks, at each module or circuit definition.
   */
  object SFLtoVerilog2 extends SFLtoVerilog

  /*************************************************************************
   * class SFLtoVerilog
   *************************************************************************
   */
  class SFLtoVerilog extends Utils with Reporter {
    val reporterName = "SFLtoVerilog2"
    /**
     * Printed in the generated header note as the translation engine.
     */
    val translationEngineName = "Gen2"

    /**
     * Stays null until the unit-level translate assigns it. optCSE, assignClock and transMCBody
     * all read it, so it must be set before any translation runs.
     */
    var settings: Settings = null
    def optCSE: Boolean = ! settings.noOptCSE
    /**
     * An empty string means no terminal is tied to the master clock; handleCommonActDef and the
     * header note both test for it.
     */
    def assignClock: String = settings.assignClock.value

    /**
     * Elapsed milliseconds of the most recent three-argument translate call; each call overwrites
     * it.
     */
    var translationTime: Long = 0

    def getTranslationTime(): Long = {
      translationTime
    }

    /**
     * Renames SFL identifiers that are Verilog gate keywords by prefixing an underscore, so a
     * terminal named "or" is emitted as "_or".
     */
    private val nameConversionTable: mutable.Map[String, String] =
      mutable.Map("and" -> "_and", "or" -> "_or", "xor" -> "_xor", "nor" -> "_nor")

    /**
     * Names outside the table pass through unchanged: "or" becomes "_or" while "data" stays
     * "data".
     */
    private def nameConv(name: String): String =
      if (nameConversionTable contains name) nameConversionTable(name) else name

    /**
     * Stores the settings first, because optCSE and assignClock read them during translation. It
     * then translates inside withFilename, keeps the Verilog list on the unit, and prints and
     * clears the messages gathered for this unit.
     */
    def translate(unit: CompilationUnit, settings: Settings): Unit = {
      this.settings = settings

      withFilename(unit.source.filename) {

        val sflTree     = unit.body;
        val ofile       = unit.output;
        
        val verilogTree = translate(sflTree, filename, ofile)

        unit.verilogBody = verilogTree

        printMessages
        clearMessages
      }
    }

    //
    // translation [sfl -> verilog]
    //
    def translate(asts: Tree, in: String, out: String): List[AST] = {
      // Timing starts here and is stored into translationTime just before the result is returned.
      val startTime = System.currentTimeMillis
      val date = new Date
      // Header comment lines. The CSE flag is the negation of noOptCSE, and an empty assign-clock
      // setting is shown as "None".
      val noteL =
        NoteL(List(
          "This code is produced by:",
          "  SFL Compiler " + Version.versionString,
          "  " + Version.designedByString,
          "",
          "  " + date,
          "",
          "The source file of this code: '" + in + "'.",
          "",
          "INFO: Translation Engine: " + translationEngineName,
          "Flags:", 
          "  CSE (common subexpression elimination): " + optCSE,
          "Options: ",
          "  assigin clock: " + (if (assignClock == "") "None" else assignClock)
        ))
      val noteTail = Note("End of file (" + out + ")")
      // The header note, then every translated definition in source order, then a note naming the
      // output file.
      val result = noteL :: (trans(asts) ::: List(noteTail))
      translationTime = System.currentTimeMillis - startTime
      result
    }

    /**
     * Translates each tree and joins the resulting lists in input order.
     */
    def trans(asts: List[Tree]): List[AST] = {
      asts flatMap {
        a => trans(a)
      }
    }

    /**
     * One table for the translator's whole lifetime; nothing here clears it. Modules registered by
     * a declaration therefore stay visible when a later definition instantiates them.
     */
    private val symbolTable = new SymbolTable
    private def trans(sflAST: Tree): List[AST] = {
      sflAST match {
        case Top(defs) =>
          trans(defs)

        // Emits no Verilog except a note. It records the module's ports and instruction arguments
        // so that mkModuleInstances and handleInvoke can look them up later, which needs the
        // declaration to come before any instance of it.
        case ModuleDecl(nme, extTermDefs, params) =>
          val name = nameConv(nme.toString)
          val ports = if (extTermDefs == Nil) Nil else makeModulePorts(extTermDefs)
          val instrs = if (params == Nil) Nil else makeInstrs(params)
          val stModule = STModule(name, ports, instrs)
          symbolTable.reg(name, stModule)
          List(Note("declare " + name))

        // clearStacks must run before anything is pushed, so that assigns, invokes and stage data
        // from the previous module do not leak into this one. The pushed name is what
        // getModuleName reports in info messages.
        case ModuleDef(nme, body) =>
          val name = nameConv(nme.toString)
          clearStacks()
          pushModuleName(name)

          // Only an MCBody carries terminal and element definitions. For any other body the port
          // list holds just p_reset and m_clock.
          val extTermElemDefs = body match {
            case MCBody(_, extTermElemDefs, _, _, _, _, _) => Some(extTermElemDefs)
            case _ => None
          }

          val ports = mkPortList(extTermElemDefs)
          val body2 = transMCBody(body)
          val defs = ASTs.ModuleDef(name, Some(ports), None, body2)
          List(defs)

        // Circuit definitions follow exactly the same path as module definitions and produce an
        // ordinary Verilog module.
        case CircuitDef(nme, body) =>
          val name = nameConv(nme.toString)
          clearStacks()
          pushModuleName(name)

          val extTermElemDefs = body match {
            case MCBody(_, extTermElemDefs, _, _, _, _, _) => Some(extTermElemDefs)
            case _ => None
          }

          val ports = mkPortList(extTermElemDefs)
          val body2 = transMCBody(body)
          val defs = ASTs.ModuleDef(name, Some(ports), None, body2)
          List(defs)

        case _ =>
          TODO_msg("*** TODO: trans: " + sflAST + " *** ")
          List(Note(" *** TODO: trans: " + sflAST + " *** "))

      }
    }

    private def pushModuleName(name: String): Unit = stacks.pushModuleName(name)
    private def getModuleName(): String = stacks.getModuleName()

    /**
     * Builds the port signature stored for a declared module, in declaration order.
     * mkModuleInstances later uses each entry's direction and width to declare the instance's
     * connecting nets.
     */
    private def makeModulePorts(extTermDefs: List[Tree]): List[MPort] = {
      def getBitWidth(w: Tree): Int = {
        w match {
          // A width that is not an integer constant is recorded as -1.
          case IntConst(v) => v
          case _ => -1
        }
      }

      def fromInstr(kind: String): String = {
        kind match {
          case "instrin" => "input"
          case "instrout" => "output"
        }
      }

      // Maps terminal kind codes to a direction: 22 and 25 give input, 23 and 26 give output, 24
      // gives inout. Any other code is reported and yields "???".
      def tyToKind(ty: Int): String = {
        ty match {
          case 22 => "input"
          case 23 => "output"
          case 24 => "inout"
          case 25 => "input"
          case 26 => "output"
          case _  =>
            TODO_msg("*** trans.SFLtoVerilog.makeModulePorts tyToKind:  TODO: ty=" + ty + " --> ???")
            "???"
        }
      }

      dbg_msg("*** makeModulePorts: extTermDefs=" + extTermDefs)
      val as = extTermDefs.foldLeft(List[MPort]())((res, d) => {
        d match {
          case ExternalTerminalDecl(ty, terms) =>
            if (ty == 27) {
              TODO_msg("*** makeModulePorts: TODO: " + d)
              res
            } else {
              terms.foldLeft(res)((res, t) => {
                t match {
                  case TerminalDecl(nm, w, _, _) =>
                    val name = nameConv(nm.toString)
                    val kind = tyToKind(ty);
                    MPort(kind, name, getBitWidth(w)) :: res
                  case _ => res
                }
              })
            }
          case _ => res
        }
      })
      val result = as.reverse
      dbg_msg("*** makeModulePort: result=" + result)
      result
    }

    /**
     * Records, for each instruction argument declaration, the terminal name and its parameter
     * names, both passed through nameConv. The prepended list is reversed to keep declaration
     * order, which handleInvoke relies on when it zips parameters with call arguments.
     */
    private def makeInstrs(params: List[Tree]): List[MArgs] = {
      val as = params.foldLeft(List[MArgs]())((res, d) => {
        d match {
          case InstrArg(term, _, Nil) =>
            val name = nameConv(term.toString)
            MArgs(name, Nil) :: res
          case InstrArg(term, _, ps) =>
            val name = nameConv(term.toString)
            val args = ps map { n => nameConv(n.toString) }
            MArgs(name, args) :: res
          case _ =>
            res
        }
      })
      val result = as.reverse
      result
    }

    /**
     * A body that is not an MCBody is fatal.
     */
    private def transMCBody(body: Tree): List[AST] = {
      body match {
        case MCBody(mDecls, extTermElemDefs, ctlTermParamDefs, stageTaskParamDefs,
          commonActDef, actDefs, stageOpDefs) =>
          transMCBody(mDecls, extTermElemDefs, ctlTermParamDefs, stageTaskParamDefs,
            commonActDef, actDefs, stageOpDefs)
        case _ =>
          fatal("transMCBody")
          List()
      }
    }

    /**
     * The order of the steps matters. Port and element declarations register names and widths
     * before actions call exprWidth. Parameter definitions are recorded before actions bind task
     * or control-terminal arguments. All actions and stage operations run before makeInvokes and
     * makeInstroutInvokes, since translating them fills the invoke tables. Those two push further
     * assigns, so they run before makeAssigns. Net and register declarations are made last, after
     * every step that can allocate a net.
     */
    private def transMCBody(mDecls: List[Tree], extTermElemDefs: List[Tree],
      ctlTermParamDefs: List[Tree],
      stageTaskParamDefs: List[Tree],
      commonActDef: Tree, actDefs: List[Tree], stageOpDefs: List[Tree]): List[AST] = {
      val portdecls = withNote("port declarations", mkPortDecls(extTermElemDefs))
      val elements = withNote("elements", mkElements(extTermElemDefs))
      val moduleInstances =
        withNote("sub-modules", mkModuleInstances(extTermElemDefs))
      // These return no AST; they only record control-terminal and stage-task parameter names in
      // the stacks.
      handleOpt(handleCtlTermParamDefs, ctlTermParamDefs)
      handleOpt(handleStageTaskParamDefs, stageTaskParamDefs)

      val common_act = withNote("common action",
        handleOpt(handleCommonActDef, commonActDef))

      val acts = withNote("actions",
        transActDefs(actDefs))
      val stageOps1 =
        handleOpt(handleStageOpDefs, stageOpDefs)
      // Invokes and self invokes are collected before the CSE pass so that it can rewrite them
      // together with the stage operations and assigns.
      val invokes1 = makeInvokes
      val selfInvokes1 = makeSelfInvokes

      val instroutInvokes = withNote("instrout invokes",
        makeInstroutInvokes)

      val regUpdates = withNote("regUpdates", makeRegUpdates)
      val memUpdates = withNote("memUpdates", makeMemUpdates)

      val stateRegUpdates = withNote("stateRegUpdates", makeStateRegUpdates)
      val taskRegUpdates = withNote("taskRegUpdates", makeTaskRegUpdates)
      val stageRegUpdates = withNote("stageRegUpdates", makeStageRegUpdates)

      // Passes the CSE flag on, so the assign list is built in the form the CSE pass below
      // expects.
      val assigns1 = makeAssigns(! settings.noOptCSE)

      val (stageOps2, invokes2, selfInvokes2, assigns2, nets2) =
        // Without CSE the lists pass through unchanged and no extra nets are made. With CSE, both
        // tables are filled from the lists before any reform call. The lists are then rewritten
        // against those tables, and buildNewAssigns supplies the net assignments for the shared
        // subexpressions.
        if (settings.noOptCSE) {
          (stageOps1, invokes1, selfInvokes1, assigns1, Nil)
        } else {
          val cse = new CSE(stacks)
          cse.buildNetTable(assigns1)
          cse.buildNetTable(stageOps1)
          cse.buildNetTable(selfInvokes1)
          cse.buildExprCountTable(stageOps1)
          cse.buildExprCountTable(invokes1)
          cse.buildExprCountTable(selfInvokes1)
          cse.buildExprCountTable(assigns1)
          val stageOps3 = cse.reform(stageOps1)
          val invokes3 = cse.reform(invokes1)
          val selfInvokes3 = cse.reform(selfInvokes1)
          val assigns3 = cse.reform(assigns1)
          val nets3 = cse.buildNewAssigns

          (stageOps3, invokes3, selfInvokes3, assigns3, nets3)
        }
      val stageOps = withNote("stage operations", stageOps2)
      val invokes = withNote("invokes", invokes2)
      val selfInvokes = withNote("instrself invokes", selfInvokes2)
      val assigns = withNote("assigns", assigns2)
      val nets = withNote("nets", nets2)

      val netDecls = withNote("net decls", makeNetDecl)
      val regDecls = withNote("reg decls", makeRegDecl)
      val paramDecls = makeParamDecl
      // Final module layout: parameters, ports, elements, registers, nets, instances, then
      // actions, generated nets, invokes, assigns, and the register, memory, stage, task and state
      // updates.
      paramDecls :::
      portdecls ::: elements ::: regDecls ::: netDecls ::: moduleInstances :::
      common_act ::: acts ::: nets ::: invokes ::: selfInvokes ::: instroutInvokes :::
      stageOps ::: assigns ::: regUpdates ::: memUpdates :::
      stageRegUpdates ::: taskRegUpdates :::
      stateRegUpdates
    }

    /**
     * Skips f only when arg equals Nil, such as an empty definition list; for any other value f is
     * called.
     */
    private def handleOpt[T](f: T => List[AST], arg: T): List[AST] =
      if (arg == Nil) Nil else {
        f(arg)
      }

    private def withNote(msg: String, fun: () => List[AST]): List[AST] =
      withNote(msg, fun())

    /**
     * Adds a heading note only when there is something under it, so empty sections leave no stray
     * comments in the output.
     */
    private def withNote(msg: String, astList: List[AST]): List[AST] =
      if (astList.isEmpty) astList else Note(msg) :: astList

    /**
     * Per-module working store built over the symbol table; it holds stage and state nesting,
     * pending assigns, updates, declarations and fresh nets.
     */
    private val stacks = new Stacks(symbolTable)

    private def makeVar(name: String): AST  = stacks.makeVar(name)

    private def makeVar(name: String, width: Int): AST = stacks.makeVar(name, width)

    /**
     * Resets the stacks together with both invoke tables, the full per-module state used by the
     * make* calls.
     */
    private def clearStacks(): Unit = {
      stacks.clearStacks()
      clearInvokeInstroutTable()
      clearInvokeTable()
    }

    private def pushStageName(name: String): Unit = {
      dbg_msg("*** pushStageName: " + name)
      stacks.pushStageName(name)
    }
    private def makeStageRegUpdates(): List[AST] = stacks.makeStageRegUpdates()

    private def pushStageTask(stageName: String, taskName: String, params: List[String]): Unit = {
      dbg_msg("*** pushStageTask: stageName=" + stageName + ", taskName=" + taskName
        + ", params=" + params)
      stacks.pushStageTask(stageName, taskName, params)
    }

    private def getStageTaskParams(stage: String, task: String): List[String] =
      stacks.getStageTaskParams(stage, task)

    private def makeTaskRegUpdates(): List[AST] = stacks.makeTaskRegUpdates()

    private def pushStageState(stageName: String, stateName: String): Unit = {
      dbg_msg("*** pushStageState: stageName=" + stageName + ", stateName=" + stateName)
      stacks.pushStageState(stageName, stateName)
    }

    private def pushStageFirstState(stageName: String, stateName: String): Unit = {
      dbg_msg("*** pushStageFirstState: stageName=" + stageName + ", stateName=" + stateName)
      stacks.pushStageFirstState(stageName, stateName)
    }
    private def getFirstState(stageName: String): String = stacks.getFirstState(stageName)

    private def getStates(stageName: String): List[String] = stacks.getStates(stageName)

    private def pushCtlTermParams(ctlTerm: String, params: List[String]): Unit = {
      dbg_msg("*** pushCtlTermParams: ctlTerm=" + ctlTerm + ", params=" + params)
      stacks.pushCtlTermParams(ctlTerm, params)
    }

    private def getCtlTermParams(ctlTerm: String): List[String] =
      stacks.getCtlTermParams(ctlTerm)

    /**
     * Records each control terminal's parameter names so that makeInstroutInvokes can later pair
     * them with invocation arguments. It always returns Nil.
     */
    private def handleCtlTermParamDefs(ctlTermParamDefs: List[Tree]): List[AST] = {
      dbg_msg("*** handleCtlTermParamDefs: " + ctlTermParamDefs)
      def handleDefs(ctlTermParamDef: Tree): Unit = ctlTermParamDef match {
        case InstrArg(Ref(ctlTerm), _, params) =>
          pushCtlTermParams(ctlTerm.toString, params map { a => a.toString })
        case _ =>
          TODO_msg("*** TODO: handleCtlTermParamDefs: handleDefs: " + ctlTermParamDef)
      }
      ctlTermParamDefs foreach { d => handleDefs(d) }
      Nil
    }

    /**
     * Registers each stage as an STStage, which lets transExpr and exprWidth read stage.task as a
     * one-bit task register. It also records each task's parameter names for
     * transTaskParameterBindings. Only StageDef entries holding TaskDef entries match; anything
     * else fails with a MatchError.
     */
    private def handleStageTaskParamDefs(stageTaskParamDefs: List[Tree]): List[AST] = {
      dbg_msg("*** handleStageTaskParamDefs: " + stageTaskParamDefs)
      def handleStageDef(stageDef: Tree): Unit = {
        stageDef match {
          case StageDef(name0, taskDefs) =>
            val name = nameConv(name0.toString)
            val stStage = STStage(name)
            symbolTable.reg(name, stStage)
            pushStageName(name)
            taskDefs foreach {
              case TaskDef(tname, _, params) =>
                val params2 = params map { p => nameConv(p.toString) }
                pushStageTask(name, tname.toString, params2)
            }
        }
      }
      stageTaskParamDefs foreach { d => handleStageDef(d) }
      Nil
    }

    private def handleCommonActDef(commonActDef: Tree): List[AST] = {
      dbg_msg("*** handleCommonActDef: commonActDef=" + commonActDef)
      // When an assign-clock terminal is configured, it is driven from m_clock by an unconditional
      // assign.
      if(assignClock != "") {
	// assign master clock m_clock to assignClock terminal
	infoMsg("In module '" + getModuleName + "', assign master clock 'm_clock' to terminal '" + assignClock + "'")
	pushAssign(assignClock, makeVar("m_clock"))
      }
      // The common action runs under the constant-true condition 1'b1 with no stage, so relay or
      // finish used here are reported as errors by transAction.
      transAction(null, BinLit("1'b1"), commonActDef)
    }

    private def handleStageOpDefs(stageOpDefs: List[Tree]): List[AST] = {
      dbg_msg("*** handleStageOpDefs: " + stageOpDefs)
      def handleStageOp(stageOpDef: Tree): List[AST] = {
        stageOpDef match {
          case Stage(name, stateDefs, segmentDefs, firstState, commonAct, stateActs, segmentActs) =>
            handleStage(name, stateDefs, segmentDefs, firstState, commonAct, stateActs, segmentActs)
        }
      }
      // Each stage operation must be a Stage tree; its outputs are joined in source order.
      stageOpDefs flatMap { d => handleStageOp(d) }
    }

    /*
     * handleStage
     */
    private def handleStage(name: Name,
      stateDefs: List[Tree],
      segmentDefs: List[Tree],
      firstState: Tree,
      commonAct: Tree,
      stateActs: List[Tree],
      segmentActs: List[Tree]): List[AST] = {

      // smallest bit-width whose state count covers ns
      def check(ns: Int, width: Int, maxStates: Int): Int =
        // For example, check(5, 1, 2) moves to (5, 2, 4) and then (5, 3, 8), returning 3. Counts
        // of 0, 1 or 2 states all give width 1.
        if (ns > maxStates) {
          check(ns, width + 1, 2 * maxStates)
        } else {
          width
        }

      def stateWidth(nstates: Int): Int = check(nstates, 1, 2)

      val stageName = name.toString
      // The stage register acts as the stage's active condition; the state register holds the
      // current state number.
      val stageReg = makeVar(makeStageRegName(stageName))
      val stateRegName = makeStateRegName(stageName)
      val stateReg = makeVar(stateRegName)

      // The stage is pushed before its states and actions are recorded and popped only after they
      // are translated, so every push in between is filed under this stage.
      pushStage(stageName)
      stateDefs foreach { d => d match {
        case StateDef(states, guard) =>
          states foreach { case s: Name =>
            pushStageState(stageName, nameConv(s.toString))
          }
        }
      }

      // The first state is optional; EmptyTree records none.
      firstState match {
        case FirstStateDef(name) =>
          pushStageFirstState(stageName, name.toString)
        case EmptyTree =>
        case _ =>
          println("*** Error: firstState")
      }

      val states = getStates(stageName)
      val n_states = states.length
      val states_width = stateWidth(n_states)
      // The state register and state parameters are only declared when states exist. Numbering
      // counts down: the first name returned by getStates gets n_states - 1 and the last gets 0,
      // so states a, b, c become 2, 1, 0, held in a 2-bit register.
      if(n_states > 0) {
	pushRegDecl(stateRegName, states_width)
	(states foldLeft (n_states - 1)) { case (v, st) =>
	  pushParamDecl(makeStateName(stageName, st), v)
	  v - 1
	}
      } else {
	infoMsg("In module '" + getModuleName + "', stage: " + stageName + ": no states defined")
      }

      // Common and state actions are translated only when present, while the stage is still on the
      // stack.
      val common_act = if(commonAct != EmptyTree) handleStageCommonAct(stageName, stageReg, stateReg, commonAct) else Nil

      val acts = if(stateActs != Nil) handleStateActs(stageName, stageReg, stateReg, stateActs) else Nil

      popStage(stageName)

      common_act ::: acts
    } /* handleStage */

    /*
     * handleStageCommonAct
     */
    private def handleStageCommonAct(stage: String, stageReg: AST, stateReg: AST, act: Tree): List[AST] = {
      dbg_msg("*** handleStageCommonAct: stage=" + stage + ", stageReg=" + stageReg + ", stateReg=" + stateReg)
      // Relay and finish in a stage's common action are gated by the stage register alone. Relay
      // is recorded through the overload with a null condition, while its parameter bindings use
      // the stage register. Par blocks recurse so that nested relay and finish are handled the
      // same way, and every other action goes to transAction guarded by the stage register.
      act match {
        case Relay(stg0, tsk0, _args) =>
          val stg = stg0.toString
          val tsk = tsk0.toString
	  val cond = stageReg
          val args = transTaskArguments(cond, _args)
          pushRelay(stage, stg, tsk, args)
          transTaskParameterBindings(cond, stg, tsk, args)
          Nil
        case Finish() =>
          pushFinish(stage)
          Nil
        case ParBlock(List()) =>
          Nil
        case ParBlock(body) =>
          body flatMap {
            handleStageCommonAct(stage, stageReg, stateReg, _)
          }
        case _ =>
          transAction(stage, stageReg, act)
      }
    } /* handleStageCommonAct */

    // Each state action gets its own 1-bit net equal to (stateReg == state parameter) & stageReg,
    // and runs under that net. The state parameter is given the state register's width so that
    // both sides of the comparison match. pushState and popState bracket the translation so that
    // records made inside are filed under this state.
    private def handleStateActs(stageName: String, stageReg: AST, stateReg: AST, stateActs: List[Tree]): List[AST] = {
      dbg_msg("*** handleStateActs: stateActs=" + stateActs)
      stateActs flatMap { a => a match {
	case StateActionDef(name0, act) =>
	  val name = nameConv(name0.toString)
          dbg_msg("*** handleStateActs: StateAction: name=" + name + ", act=" + act)
	  pushState(name)
	  val net = newNet(1)
	  val net_name = getVarName(net)
	  val this_state = makeStateName(stageName, name)
	  val v = makeVar(this_state, stateReg.getBitWidth)
	  pushAssign(net_name, BinOp("&", BinOp("==", stateReg, v), stageReg))

	  val r = transAction(stageName, net, act)

	  popState(name)
          r
        case _ =>
          TODO_msg("*** TODO: handleStateActs: " + a)
          Nil
      }}
           
    } /* handleStateActs */

    private def pushStateRegUpdate(name: String, cond: AST, expr: AST): Unit = {
      dbg_msg("*** pushStateRegUpdate: name=" + name + ", cond=" + cond + ", expr=" + expr)
      stacks.pushStateRegUpdate(name, cond, expr)
    }
    private def makeStateRegUpdates(): List[AST] = stacks.makeStateRegUpdates()

    private def pushGenerate(cond: AST, stage: String, task: String, args: List[String]): Unit = {
      dbg_msg("*** pushGenerate: stage=" + stage
        + ", task=" + task
        + ", args=" + args)
      stacks.pushGenerate(cond, stage, task, args)
      
    }

    // Overload used by stage common actions; it records the relay with a null condition.
    private def pushRelay(stage: String, toStage: String, task: String, args: List[String]): Unit =
      pushRelay(null, stage, toStage, task, args)
    private def pushRelay(cond: AST, stage: String, toStage: String, task: String, args: List[String]): Unit = {
      dbg_msg("*** pushRelay: cond=" + cond
        + ", stage=" + stage
        + ", toStage=" + toStage
        + ", task=" + task
        + ", args=" + args)
      stacks.pushRelay(cond, stage, toStage, task, args)
    }

    // Records the finish with a null condition, mirroring the relay overload.
    private def pushFinish(stage: String): Unit =
      stacks.pushFinish(null, stage)

    private def pushFinish(cond: AST, stage: String): Unit = {
      dbg_msg("*** pushFinish: cond=" + cond
        + ", stage=" + stage)
      stacks.pushFinish(cond, stage)
    }

    private def getStageTransition(stage: String): List[AST] =
      stacks.getStageTransition(stage)

    private def hasStageTransition(stage: String): Boolean =
      stacks.hasStageTransition(stage)

    private def getStageTransition(stage: String, task: String): List[AST] =
      stacks.getStageTransition(stage, task)

    private def pushStage(name: String): Unit = {
      dbg_msg("*** pushStage: name=" + name)
      stacks.pushStage(name)
    }

    private def topStage(): String = stacks.topStage

    private def popStage(name: String): Unit = {
      dbg_msg("*** popStage: name=" + name)
      stacks.popStage(name)
    }

    private def pushState(name: String): Unit = {
      dbg_msg("*** pushState: name=" + name)
      stacks.pushState(name)
    }

    private def topState(): String = stacks.topState

    private def popState(name: String): Unit = {
      dbg_msg("*** popState: name=" + name)
      stacks.popState(name)
    }

    private def pushGoto(cond: AST, name: String): Unit = {
      dbg_msg("*** pushGoto: name=" + name + ", cond=" + cond)
      stacks.pushGoto(cond, name)
    }
    
    // Builds the module header's port list: p_reset and m_clock first, then kind-25 terminals,
    // then all other terminals in declaration order. Kind-25 names are kept apart and reversed so
    // that they stay in source order too.
    private def mkPortList(extTermElemDefs: Option[List[Tree]]): List[AST] = {
      var instrin: List[AST] = Nil
      val pl1: List[AST] = extTermElemDefs match {
        case None => Nil
        case Some(defs) => defs.foldLeft(List[AST]())((res, x) => {
          x match {
            case ExternalTerminalDecl(kind, terms) =>
              val v = terms.foldLeft(List[AST]())((res, t) => {
                t match {
                  case TerminalDecl(nm, w, _, _) =>
                    val name = nameConv(nm.toString)
                    val av = makeVar(name)
                    if (kind == 25) {
                      instrin = av :: instrin
                      res
                    } else {
                      av :: res
                    }
                  case _ =>
                    res
                }
              })
              v ::: res
            case _ => res
          }
        })
      }
      val v1 = makeVar("p_reset")
      val v2 = makeVar("m_clock")
      List(v1, v2) ::: instrin.reverse ::: pl1.reverse
    }

    // Emits a port declaration and a matching wire for each terminal. Kind 25 and 26 terminals
    // become one-bit input and output ports and are not registered in the symbol table here. Other
    // kinds take their width from mkWidth and are registered as STNet with their direction, so
    // exprWidth and getDir can find them.
    private def mkPortDecls(extTermElemDefs: List[Tree]): List[AST] = {
      def toDir(kind: Int): String = {
        kind match {
          case 22 => "input"
          case 23 => "output"
          case 24 => "inout"
          case _ =>
            TODO_msg("*** trans.SFLtoVerilog.mkPortDecls toDir: TODO: kind=" + kind + " --> ???")
              "???"
        }
      }

      var instrin: List[AST] = Nil
      var instrout: List[AST] = Nil
      val pl1: List[AST] =
        if (extTermElemDefs == Nil) Nil
        else extTermElemDefs.foldLeft(List[AST]())((res, x) => {
          x match {
            case ExternalTerminalDecl(kind, terms) =>
              val v =
                terms.foldLeft(List[AST]())((res, t) => {
                  t match {
                    case TerminalDecl(nm, width, _, _) =>
                      val name = nameConv(nm.toString)
                      kind match {
                        case 25 =>
                          instrin =
                            instrin ::: List(PortDecl("input", List(name), None, None),
                              NetDecl(List(name), None))
                          res
                        case 26 =>
                          instrout =
                            instrout ::: List(PortDecl("output", List(name), None, None),
                              NetDecl(List(name), None))
                          res
                        case _ =>
                          val dir = toDir(kind)
                          val width2 = mkWidth(width)
                          val portdecl = PortDecl(dir, List(name), width2, None)
                          val netdecl = NetDecl(List(name), width2)
                          val stNetDir = buildSTNetDir(dir)
                          val stNet = STNet(name, getWidth(width), stNetDir)
                          symbolTable.reg(name, stNet)
                          // The declaration pair is prepended as net then port, so the final
                          // reverse emits the port before its net.
                          netdecl :: portdecl :: res
                      }
                    case _ => res
                  }
                })
              v ::: res
            case _ => res
          }
        })
      val p_reset_decl = List(PortDecl("input", List("p_reset"), None, None),
        NetDecl(List("p_reset"), None))
      val m_clock_decl = List(PortDecl("input", List("m_clock"), None, None),
        NetDecl(List("m_clock"), None))
      // Output order: reset, clock, kind-25 ports, kind-26 ports, then the remaining ports in
      // source order.
      p_reset_decl ::: m_clock_decl ::: instrin ::: instrout ::: pl1.reverse
    }

    // Turns an element count into a zero-based range: size 256 becomes [0:255]. A size that is not
    // constant is reported and yields a "???" range.
    private def mkArrayRange(size: Tree): ArrayRange = {
      size match {
        case c: IntConst =>
          val lo = 0
          val hi = c.value - 1
          ArrayRange(IConst(lo, lo.toString), IConst(hi, hi.toString))
        case _ =>
          println("*** Error: mkArrayRange: size=" + size)
          ArrayRange(IConst(-1, "???"), IConst(-1, "???"))
      }
    }

    // Width 1 gives no range, so the name is declared as a scalar; width 8 gives [7:0]. A width
    // that is not constant yields a "???" range.
    private def mkWidth(width: Tree): Option[Width] = {
      width match {
        case c: IntConst if c.value == 1 => None
        case c: IntConst =>
          val msb = c.value - 1
          Some(Width(IConst(msb, msb.toString), IConst(0, "0")))
        case _ =>
          Some(Width(IConst(-1, "???"), IConst(-1, "???")))
      }
    }

    // A size that is not constant is reported and counts as 0.
    private def getMemSize(size: Tree): Int = {
      size match {
        case c: IntConst => c.value
        case _ =>
          println("*** Error: getMemSize: size=" + size)
          0
      }
    }

    // A width that is not constant counts as 0; unlike mkWidth, it reports nothing.
    private def getWidth(width: Tree): Int =
      width match {
        case c: IntConst => c.value
        case _ => 0
      }

    // Declares internal elements and registers each one in the symbol table. An instrself element
    // becomes a 1-bit net. The three register kinds become reg declarations with the matching
    // STReg type. The select kinds become nets. A memory declaration is accepted only under
    // ET_MEM, where it becomes a register array; under any other kind it is reported and left as a
    // note.
    private def mkElements(extTermElemDefs: List[Tree]): List[AST] = {

      val pl1 =
        if (extTermElemDefs == Nil) Nil
        else extTermElemDefs.foldLeft(List[AST]())((res, x) => {
          x match {
            case ElementDef(kind, elems) =>
              val v =
                elems.foldLeft(List[AST]())((res, x) => {
                  x match {
                    case TerminalDecl(nm, width, _, _) =>
                      val name = nameConv(nm.toString)
                      val width2 = mkWidth(width)
                      val a =
                        kind match {
                          case ET_SEL_V | ET_SEL | ET_REG | ET_REG_WR | ET_REG_WS | ET_INSTRSELF =>
                            if (kind == ET_INSTRSELF) {
                              symbolTable.reg(name, STNet(name, 1, STNetDirNoIO))
                              NetDecl(List(name), None): AST
                            } else if (kind == ET_REG | kind == ET_REG_WR | kind == ET_REG_WS) {
                              val i = getWidth(width)
                              val ty = if (kind == ET_REG) STReg
                                       else if(kind == ET_REG_WR) STRegWR
                                       else if(kind == ET_REG_WS) STRegWS
                                       else STReg
                              val stReg = STReg(name, i, ty)
                              symbolTable.reg(name, stReg)
                              RegDecl(List(name), width2)
                            } else {
                              val i = getWidth(width)
                              symbolTable.reg(name, STNet(name, i, STNetDirNoIO))
                              NetDecl(List(name), width2)
                            }
                          case _ =>
                            TODO_msg("*** TODO: mkElements: " + kind + ": " + name)
                            Note(" *** mkElements: " + x)
                        }
                      a :: res
                    case md: MemDecl =>
                      val name = nameConv(md.name.toString)
                      val a: AST =
                        if (kind == ET_MEM) {
                          val width2 = mkWidth(md.width)
                          val range = mkArrayRange(md.size)
                          val stMem = STMem(name, getWidth(md.width), getMemSize(md.size))
                          symbolTable.reg(name, stMem)
                          RegArrayDecl(name, range, width2)
                        } else {
                          println("*** Error: kind=" + kind + ", not 'mem'")
                          Note(" *** mkElements: " + x)
                        }
                      a :: res
                    case _ => res
                  }
                })
              v ::: res
            case _ => res
          }
        })
      pl1.reverse
    }

    // Instantiates each declared sub-module once per listed instance name and registers each name
    // as an STInstance. Every module port gets a wire named _<instance>_<port> with the port's
    // width, and reset and clock are connected ahead of the module ports. If the module was never
    // declared, the instance connects only reset and clock.
    private def mkModuleInstances(extTermElemDefs: List[Tree]): List[AST] = {
      var nets: List[AST] = Nil
      val pl1 =
        if (extTermElemDefs == Nil) Nil
        else extTermElemDefs.foldLeft(List[AST]())((res, x) => {
          x match {
            case ModuleElementDef(name0, elements) =>
              val name1 = name0.toString
              val (mPorts, mInstrs) =
                symbolTable.lookup(name1) match {
                  case Some(STModule(_, ports, instrs)) => (ports, instrs)
                  case _                                => (Nil, Nil)
                }

              val stModule = symbolTable.getSTModule(name1)
                  
              val v = elements.foldLeft(List[AST]())((res, nm) => {
                val name2 = nm.toString
                symbolTable.reg(name2, STInstance(name2, stModule))
                val vPrefix = "_" + name2 + "_"
                // makeInvokes drives the clock and reset of every instance in invokeTable
                invokeTable.getOrElseUpdate(name2, Nil)

                val ports0: List[Port] = mPorts map { mp =>
                  mp match {
                    case MPort(dir, name, w) =>
                      val vName = vPrefix + name
                      val width: Option[Width] =
                        if (w == 1) {
                          None
                        } else {
                          val msb = w - 1
                          Some(Width(IConst(msb, msb.toString), IConst(0, "0")))
                        }
                      nets = NetDecl(List(vName), width) :: nets
                      val av = makeVar(vName)
                      Port(name, av)
                    case _ =>
                      TODO_msg("*** trans.SFLtoVerilog.mkModuleInstances: TODO: Port(\"???\", Var(\"???\")")
                      Port("???", Var("???"))
                  }
                }
                nets = NetDecl(List(vPrefix + "m_clock"), None) ::
                  NetDecl(List(vPrefix + "p_reset"), None) :: nets

                val v1 = makeVar(vPrefix + "p_reset")
                val v2 = makeVar(vPrefix + "m_clock")

                val ports = Port("p_reset", v1) :: Port("m_clock", v2) :: ports0
                // The instance's module name is used as written, without nameConv.
                ModuleInstance(name1, None, name2, ports) :: res
              })
              v ::: res
            case _ => res
          }
        })
      // Every instance wire is declared before the first instance, and both lists keep source
      // order after reversal.
      nets.reverse ::: pl1.reverse
    }

    // Translates the action bodies of control terminals with no stage. A local terminal becomes a
    // 1-bit condition variable; a terminal of a sub-module instance becomes its
    // _<instance>_<terminal> wire.
    private def transActDefs(actDefs: List[Tree]): List[AST] = {
      def f(ast: Tree): List[AST] = {
        ast match {
          case Instruct(Ref(nme), act) =>
            val name = nameConv(nme.toString)
            g(makeVar(name, 1), act)
          case Instruct(DotRef(mod, nme), act) =>
            val name = nme.toString
            g(makeVar("_" + mod + "_" + name), act)
          case _ =>
            Nil
        }
      }
      def g(term: AST, act: Tree): List[AST] = transAction(term, act)

      dbg_msg("*** transActDefs: actDefs=" + actDefs)
      if (actDefs == Nil) Nil
      else actDefs flatMap { x => f(x) }
    }

    case class InvokeInstroutRec(cond: AST, term: String, args: Option[List[Tree]])
    // Keyed by control terminal; each push puts the newest record at the head of its list.
    private val invokeInstroutTable: mutable.Map[String, List[InvokeInstroutRec]] = mutable.Map()

    private def clearInvokeInstroutTable(): Unit = invokeInstroutTable.clear

    private def pushInvokeInstrout(cond: AST, term: String, args: Option[List[Tree]]): Unit = {
      dbg_msg("*** pushInvokeInstrout: cond=" + cond + ", term=" + term + ", args=" + args)
      val elem = new InvokeInstroutRec(cond, term, args)
      if (invokeInstroutTable contains term) {
        val rest = invokeInstroutTable(term)
        invokeInstroutTable(term) = elem :: rest
      } else
        invokeInstroutTable(term) = List(elem)
    }

    // Gathers the arguments of every invocation of this module's own control terminals, keyed by
    // parameter name. For each record it then pushes a conditional assign, param = cond ? expr :
    // w'bx. zip pairs parameters with arguments positionally, so extra arguments or parameters are
    // dropped.
    private def makeInstroutInvokes(): List[AST] = {
      val exprTable = mutable.Map[String, List[(AST, Tree)]]()

      def makeAssignRHS(param: String, recs: List[(AST, Tree)]): AST = {
        if (recs.isEmpty) {
          null
        } else {
          val (c1, a1) = recs.head
          val expr1 = transExpr(c1, a1)
          val expr = makeAssignRHS(param, recs.tail)
          if (expr == null) {
	    val w = exprWidth(a1)
            buildCondExpr(c1, expr1, BinLit(w + "'bx"))
          } else {
            buildCondExpr(c1, expr1, expr)
          }
        }
      }

      def makeAssign(param: String, recs: List[(AST, Tree)]): AST = {
        val rhs = makeAssignRHS(param, recs)
        pushAssign(param, rhs)
        Note("assing: " + param)
      }

      def pushExpr1(param: String, condAndExpr: (AST, Tree)): Unit = {
        if (exprTable contains param) {
          val rest = exprTable(param)
          exprTable(param) = condAndExpr :: rest
        } else
          exprTable(param) = List(condAndExpr)
      }

      def pushExpr(name: String, recs: List[InvokeInstroutRec]): Unit = {
        recs foreach { rec =>
          val c = rec.cond
          val argsOpt = rec.args
          val params = getCtlTermParams(name)
          argsOpt match {
            case Some(args) =>
              params.zip(args) foreach { x =>
                pushExpr1(x._1, (c, x._2))
              }
            case None =>
          }
        }
      }

      // First pass: fills exprTable from every recorded invocation that carries arguments.
      invokeInstroutTable.toList foreach { kv => pushExpr(kv._1, kv._2) }

      // Returns only notes; the real assignments go into the stacks through pushAssign.
      exprTable.toList map { kv =>
        val param = kv._1
        val recs = kv._2
        recs foreach { rec =>
          val cond = rec._1
          val a = rec._2
          val expr = transExpr(cond, a)
          val w = exprWidth(a)
          pushAssign(param, cond, expr, BinLit(w.toString + "'bx"))
        }
        Note("assign: " + param)
      }
    }

    private def pushInvokeInstrself(cond: AST, term: String): Unit =
      sys.error("*** (tran.SFLtoVerilog2): 'pushInvokeInstrsefl' is called.")

    private def makeSelfInvokes(): List[AST] = stacks.makeSelfInvokes()

    case class InvokeRec(cond: AST, term: String, args: Option[List[Tree]])
    // Keyed by instance name. mkModuleInstances seeds an empty entry for every instance, so
    // makeInvokes reaches even instances that are never invoked.
    private val invokeTable: mutable.Map[String, List[InvokeRec]] = mutable.Map()

    private def clearInvokeTable(): Unit = invokeTable.clear

    private def pushInvoke(name: String, cond: AST, term: String, args: Option[List[Tree]]): Unit = {
      dbg_msg("*** pushInvoke: name=" + name + ", cond=" + cond + ", term=" + term + ", args=" + args)
      val elem = new InvokeRec(cond, term, args)
      if (invokeTable contains name) {
        val rest = invokeTable(name)
        invokeTable(name) = elem :: rest
      } else
        invokeTable(name) = List(elem)
    }

    // For each instance, every invocation of the same control terminal is merged into one OR-ed
    // condition, and one assign drives _<instance>_<terminal> with it. handleInvoke pushes the
    // argument assigns.
    private def makeInvokes(): List[AST] = {

      val ctlTermTable = mutable.Map[String, AST]()

      def pushCtlTerm(cTerm: String, cond: AST): Unit = {
        if (ctlTermTable contains cTerm) {
          val rest = ctlTermTable(cTerm)
          ctlTermTable(cTerm) = buildOrExpr(cond, rest)
        } else
          ctlTermTable(cTerm) = cond
      }

      def makeCtlTermAssigns(name: String): List[AST] = {
        ctlTermTable.toList map {
          kv =>
            Assign(makeVar("_" + name + "_" + kv._1), kv._2)
        }
      }

      @scala.annotation.tailrec
      def makeInvoke1(name: String,
        recs: List[InvokeRec],
        result0: List[AST]): List[AST] = {

        recs match {
          case Nil =>
            // Once every record is consumed, the merged control-terminal assigns are appended.
            result0 ::: makeCtlTermAssigns(name)
          case r :: rs =>
            val cTerm = r.term
            val cond = r.cond

            pushCtlTerm(cTerm, cond)

            val result = handleInvoke(cond, name, cTerm, r.args) ::: result0
            makeInvoke1(name, rs, result)
        }
      }

      def makeInvoke(name: String, recs: List[InvokeRec]): List[AST] = {
        // The control-terminal map is shared by all instances, so it is cleared before each one to
        // stop conditions leaking between instances.
        ctlTermTable.clear
        makeInvoke1(name, recs, Nil)
      }

      invokeTable.toList flatMap { kv =>
        val name = kv._1
        val recs = kv._2
        val cta = makeInvoke(name, recs)
        val vPrefix = "_" + name + "_"

        val vv1 = makeVar(vPrefix + "p_reset")
        val vv2 = makeVar(vPrefix + "m_clock")
        val v1 = makeVar("p_reset")
        val v2 = makeVar("m_clock")
        // Each instance, invoked or not, gets its reset and clock driven from this module's p_reset
        // and m_clock.
        List(Assign(vv1, v1), Assign(vv2, v2)) ::: cta
      }
    }

    private def pushMemUpdate(cond: AST, name: String, addr: AST, expr: AST): Unit = {
      dbg_msg("*** pushMemUpdate: name=" + name + ", cond=" + cond + ", addr=" + addr + ", expr=" + expr)
      stacks.pushMemUpdate(cond, name, addr, expr)
    }

    private def makeMemUpdates(): List[AST] = stacks.makeMemUpdates()

    private def pushRegUpdate(name: String, cond: AST, expr: AST): Unit = {
      dbg_msg("*** pushRegUpdate: name=" + name + ", cond=" + cond + ", expr=" + expr)
      stacks.pushRegUpdate(name, cond, expr)
    }

    private def makeRegUpdates(): List[AST] = stacks.makeRegUpdates()

    // Conditional assign: name gets expr1 while cond holds and expr2 otherwise, such as an x or Z
    // literal.
    private def pushAssign(name: String, cond: AST, expr1: AST, expr2: AST): Unit = {
      dbg_msg("*** pushAssign: name=" + name + ", cond=" + cond + ", expr1=" + expr1 + ", expr2=" + expr2)
      stacks.pushAssign(name, cond, expr1, expr2)
    }

    private def pushAssign(name: String, expr: AST): Unit = {
      dbg_msg("*** pushAssign: name=" + name + ", expr=" + expr)
      stacks.pushAssign(name, expr)
    }

    private def makeAssigns(): List[AST] = stacks.makeAssigns()
    private def makeAssigns(optCSE: Boolean): List[AST] = stacks.makeAssigns(optCSE)

    // Overload with no stage; relay and finish under it are reported as errors.
    private def transAction(term: AST, act: Tree): List[AST] =
      transAction(null, term, act)
    // Translates one action under the guard term. Most cases return Nil and only record effects in
    // the stacks or invoke tables. The IfBlock, alt, any and par cases return AST nodes, such as
    // the Assign statements that drive fresh condition nets.
    private def transAction(stage: String, term: AST, act: Tree): List[AST] = {
      dbg_msg("*** transAction: stage=" + stage + ", term=" + term + ", act=" + act)
      act match {
        case Relay(stg0, tsk0, _args) =>
          val stg = stg0.toString
          val tsk = tsk0.toString
          // Relay needs an enclosing stage. With a stage, non-Ref arguments are first moved into
          // nets, then the relay is recorded and the task parameters are bound.
          if (stage == null) {
            val args_str = _args.mkString(", ")
            println("*** Error: 'relay " + stg + "." + tsk + "(" + args_str + ")' must be in stage action")
          } else {
            val args = transTaskArguments(term, _args)
            pushRelay(term, stage, stg, tsk, args)
            transTaskParameterBindings(term, stg, tsk, args)
          }
          Nil
        case Finish() =>
          if (stage == null) {
            println("*** Error: 'finish' must be in stage action")
          } else {
            pushFinish(term, stage)
          }
          Nil
        case ParBlock(List()) =>
          Nil
        case ParBlock(body) =>
          body flatMap { a => transAction(stage, term, a) }
        // A transfer becomes a conditional assign to the target wire. A sub-module reference
        // targets the _<instance>_<terminal> wire.
        case Move(_, lhs, expr) =>
          val name = lhs match {
            case Ref(nm) =>
              nameConv(nm.toString)
            case DotRef(module, nm) =>
              "_" + module + "_" + nm
            case _ =>
              TODO_msg("*** TODO: transAction: " + act)
              "???"
          }
          val width = exprWidth(expr)
	  if(width == 0) {
	    warningMsg("*** Warning: transAction: " + name + ": rhs-expression width: zero, expr: " + expr)
	  }
	  // The value used when the guard is false: width + "'bZ" for an inout net, releasing the
	  // line, and width + "'bx" otherwise, so an 8-bit target gets 8'bx.
	  val binLit = lhs match {
	    case Ref(nm) =>
	      val dir = symbolTable.getDir(name)
	      if(dir == STNetDirInout) BinLit(width + "'bZ") else BinLit(width + "'bx")
	    case _ =>
	      BinLit(width + "'bx")
	  }
          val rhsExpr = transExpr(term, expr)
          pushAssign(name, term, rhsExpr, binLit)
          Nil
        case WriteToReg(_, reg0, rhs) =>
          val regname = nameConv(reg0.toString)
          val r = transExpr(term, rhs)
	  pushRegUpdate(regname, term, r)
          Nil

        // When both address and data are plain names, they are used directly and no nets are made.
        case WriteToMem(_, mem0, adr: Ref, rhs: Ref) =>
          val name = nameConv(mem0.toString)
	  pushMemUpdate(term, name, makeVar(adr.name.toString), makeVar(rhs.name.toString))
          Nil
          
        // A computed address is first placed in a fresh net, assigned under the guard with an x
        // default; that net then indexes the memory write.
        case WriteToMem(_, mem0, addr, rhs: Ref) =>
          val name = nameConv(mem0.toString)

          val addr_expr = transExpr(term, addr)
          val width1 = exprWidth(addr)
          val net1 = newNet(width1)
          val net1_name = getVarName(net1)
          val xLit1 = BinLit(width1 + "'bx")
          pushAssign(net1_name, term, addr_expr, xLit1)

          val v = makeVar(rhs.name.toString)
          pushMemUpdate(term, name, net1, v)

          Nil

        // Both the address and the data go through their own fresh nets before the memory write is
        // recorded.
        case WriteToMem(_, mem0, addr, rhs) =>
          val name = nameConv(mem0.toString)

          val addr_expr = transExpr(term, addr)
          val width1 = exprWidth(addr)
          val net1 = newNet(width1)
          val net1_name = getVarName(net1)
          val xLit1 = BinLit(width1 + "'bx")
          pushAssign(net1_name, term, addr_expr, xLit1)

          val rhs_expr = transExpr(term, rhs)
          val width2 = exprWidth(rhs)
          val net2 = newNet(width2)
          val net2_name = getVarName(net2)
          val xLit2 = BinLit(width2 + "'bx")
          pushAssign(net2_name, term, rhs_expr, xLit2)

          pushMemUpdate(term, name, net1, net2)
          Nil
          
        // Invoking a sub-module's control terminal is only recorded here; makeInvokes later emits
        // the drive and argument assigns. An empty argument list is stored as None.
        case InvokeStat(DotRef(md, ctlT), args) =>
          val mod = md.toString
          val ctlTerm = ctlT.toString
          val as = if (args.isEmpty) None else Some(args)
          pushInvoke(mod, term, ctlTerm, as)
          Nil

        // Invoking this module's own control terminal records the arguments for
        // makeInstroutInvokes and drives the terminal 1 under the guard and 0 otherwise.
        case InvokeStat(Ref(ctlT), args) =>
          val ctlTerm = ctlT.toString
          val as = if (args.isEmpty) None else Some(args)
          pushInvokeInstrout(term, ctlTerm, as)
          pushAssign(ctlTerm, term, BinLit("1'b1"), BinLit("1'b0"))
          Nil

        case AltBlock(body) =>
          transAlt(stage, term, body)
        case AnyBlock(body) =>
          transAny(stage, term, body)
        // Starting a stage task drives the stage and task <reg>_set nets high under the guard and
        // low otherwise, then records the generate. Any arguments are bound to the task's
        // parameters.
        case Generate(stg, tsk, args) =>
          val sname = nameConv(stg.toString)
          val tname = nameConv(tsk.toString)
	  val one  = BinLit("1'b1")
	  val zero = BinLit("1'b0")

	  val net_name  = makeStageRegName(sname) + "_set"
	  val net_name2 = makeTaskRegName (sname, tname) + "_set"
	  pushAssign(net_name,  term, one, zero)
	  pushAssign(net_name2, term, one, zero)

	  if (args == Nil) {
            pushGenerate(term, sname, tname, Nil)
          } else {
            val args2 = transTaskArguments(term, args)
            pushGenerate(term, sname, tname, args2)
            transTaskParameterBindings(term, sname, tname, args2)
          }
          Nil
        case Goto(label0) =>
          val name = nameConv(label0.toString)
          pushGoto(term, name)
          Nil
        // The condition is evaluated into a fresh 1-bit net, and that net's Assign is returned
        // inline. The body runs under guard & net, so nested if blocks build up a chain of
        // conjunctions.
        case IfBlock(cond0, act) =>
          val expr = transExpr(term, cond0)
          val net = newNet(1)
          val net_assign = Assign(net, expr)
          val new_cond = buildAndExpr(term, net)
          net_assign :: transAction(stage, new_cond, act)
        case EmptyStat() =>
          Nil
          
        case EmptyTree =>
          Nil
          
        case _ =>
          TODO_msg("!!! transAction: TODO: " + act)
          List(Note("*** transAction: TODO: " + act))
      }
    } /* transAction */

    // Plain names are passed as they are. Any other expression is evaluated into a fresh net under
    // cond with an x default, and the net's name is used as the argument.
    private def transTaskArguments(cond: AST, arg_list: List[Tree]): List[String] = 
      arg_list map {
        case Ref(id) =>
          nameConv(id.toString)
        case a =>
          val expr = transExpr(cond, a)
          val width = exprWidth(a)
          val net = newNet(width)
          val net_name = getVarName(net)
          val xLit = BinLit(width + "'bx")
          pushAssign(net_name, cond, expr, xLit)
          net_name
      }

    // Each task parameter register is loaded from its matching argument under cond. Pairs are made
    // positionally, so extra parameters or arguments get no update.
    private def transTaskParameterBindings(cond: AST, stage: String, task: String, args: List[String]): Unit = {
      val params = getStageTaskParams(stage, task)
      (params zip args) foreach { pa =>
        pushRegUpdate(pa._1, cond, makeVar(pa._2))
      }
    }

    // Finds the instruction's parameter names in the instance's module and pushes an assign
    // _<instance>_<param> = cond ? arg : w'bx for each argument. It returns Nil, so all of its
    // output goes through the stacks. An unknown instance or a missing argument list pushes
    // nothing.
    private def handleInvoke(term: AST, mod: String, ctlTerm: String, args: Option[List[Tree]]): List[AST] = {
      def find(t: String, l: List[MArgs]): List[String] = l match {
        case MArgs(_t, _l) :: rest =>
          if (_t == t) _l else find(t, rest)
        case _ => Nil
      }

      val mArgs = symbolTable.lookup(mod) match {
        case Some(STInstance(instantiate, module)) if null != module =>
          find(ctlTerm, module.instrs)
        case _ =>
          Nil
      }
      args match {
        case None =>
          Nil
        case Some(args) =>
          mArgs.zip(args) foreach { p =>
            val width = exprWidth(p._2)
            val binLit = BinLit(width + "'bx")
            pushAssign("_" + mod + "_" + p._1,
              term,
              transExpr(term, p._2),
              binLit)

          }
          Nil
      }
    }

    private def transWriteToReg(regname: String, term: AST, rhsVar: String): List[AST] = {
      val varReg = makeVar(regname)
      val vMClock = makeVar("m_clock")
      val vPReset = makeVar("p_reset")
      val regWidth = 4
      val binLit = BinLit(regWidth + "'b0")
      val cond = term

      List(Always(Some(At(BinOp("or",
        PosEdge(vMClock),
        PosEdge(vPReset)))),
        Block(None, List(
          IfStat(vPReset,
            NBAssign(varReg,
              binLit),
            buildIfStat(cond,
              NBAssign(varReg,
                makeVar(rhsVar)),
              ASTNil))))))
    }

    private def pushRegDecl(name: String, width: Int): Unit = {
      dbg_msg("*** pushRegDecl: name=" + name + ", width=" + width)
      stacks.pushRegDecl(name, width)
    }
    private def makeRegDecl(): List[AST] = stacks.makeRegDecl()

    private def pushParamDecl(name: String, value: Int): Unit = {
      dbg_msg("*** pushParamDecl: name=" + name + ", value=" + value)
      stacks.pushParamDecl(name, value)
    }
    private def makeParamDecl(): List[AST] = stacks.makeParamDecl()

    private def pushNetDecl(name: String, width: Int): Unit = {
      dbg_msg("*** pushNetDecl: name=" + name + ", width=" + width)
      stacks.pushNetDecl(name, width)
    }
    private def makeNetDecl(): List[AST] = stacks.makeNetDecl()

    private def newNet(width: Int): AST = stacks.newNet(width)

    // Priority selection. Each branch's net is guard ? cond : 1'bx, and a branch runs only if no
    // earlier branch's condition holds. With branches A and B, B runs under ~(guard & nA) & (guard
    // & nB). The else branch runs under guard & ~(OR of all branch nets).
    private def transAlt(stage: String, term: AST, body: Tree): List[AST] =
      body match {
        case AltAnyBody(condActs, noCondAct) =>
          var conds: List[AST] = Nil
          var nets: List[AST] = Nil
          (condActs flatMap { ca: Tree =>
            ca match {
              case CondAction(cond, act) =>
                val net = newNet(1)
                val binLit = BinLit("1'bx")
                val assign_net = Assign(net, buildCondExpr(term,
                  transExpr(term, cond),
                  binLit))

                val act_cond = buildAndExpr(term, net)
                val act_cond2 =
                  (conds foldRight (act_cond))((c, res) => BinOp("&", UnaryOp("~", c), res))
                // Conditions are prepended, so later branches are negated against every earlier
                // one.
                conds = act_cond :: conds
                nets = net :: nets
                assign_net :: transAction(stage, act_cond2, act)
            }
          }) :::
            (if (noCondAct == EmptyTree) Nil
            else
              noCondAct match {
                case ElseAction(elseAct) =>
                  val expr = (nets.tail foldRight nets.head) { (n, res) =>
                    buildOrExpr(n, res)
                  }
                  val else_act_cond = BinOp("&", term, UnaryOp("~", expr))
                  transAction(stage, else_act_cond, elseAct)
                case _ =>
                  println("*** Error: transAlt: EleseAction required, but " + noCondAct)
                  Nil
              })
        case _ =>
          TODO_msg("*** TODO: transAlt: " + body)
          List(Note("*** TODO: transAlt: " + body))
      }

    // Unlike transAlt, every branch whose condition holds runs at once, each gated only by guard &
    // its own net. The else branch still runs only when no branch condition holds.
    private def transAny(stage: String, term: AST, body: Tree): List[AST] = {
      body match {
        case AltAnyBody(condActs, noCondAct) =>
          var nets: List[AST] = Nil
          (condActs flatMap { ca: Tree =>
            ca match {
              case CondAction(cond, act) =>
                val net = newNet(1)
                val binLit = BinLit("1'bx")
                val assign_net =
                  Assign(net, buildCondExpr(term,
                    transExpr(term, cond),
                    binLit))

                val act_cond = buildAndExpr(term, net)
                nets = net :: nets
                assign_net :: transAction(stage, act_cond, act)
            }
          }) :::
            (if (noCondAct == EmptyTree) Nil
            else
              noCondAct match {
                case ElseAction(elseAct) =>
                  val expr = (nets.tail foldRight nets.head)((n, res) => buildOrExpr(n, res))
                  val else_act_cond = BinOp("&", term, UnaryOp("~", expr))
                  transAction(stage, else_act_cond, elseAct)
                case _ =>
                  println("*** Error: transAlt: EleseAction required, but " + noCondAct)
                  Nil
              })
        case _ =>
          TODO_msg("*** TODO: transAny: " + body)
          List(Note("*** TODO: transAny: " + body))
      }
    }

    // Returns n copies of c: nStr(3, '1') is "111", and n ≤ 0 gives "".
    private def nStr(n: Int, c: Char): String =
      if (n <= 0) "" else String.valueOf(c) + nStr(n - 1, c)

    // Translates an SFL expression into a Verilog expression. It may push assigns, nets and invoke
    // records as side effects, so cond must be the guard under which the expression is evaluated.
    // The width from exprWidth is set on the result at the end and overrides any width set inside
    // the cases.
    private def transExpr(cond: AST, expr: Tree): AST = {
      val width = exprWidth(expr)
      val newTree: AST = expr match {

        // A dotted name reads either an instance's _<instance>_<port> wire or a stage's task
        // register, which is 1 bit wide.
        case DotRef(nm1, nm2) =>
          val name1 = nm1.toString
          val name2 = nm2.toString
          symbolTable.lookup(name1) match {
            case Some(STInstance(_, _)) =>
              makeVar("_" + name1 + "_" + name2)
            case Some(STStage(_)) =>
	      val t = makeVar(makeTaskRegName(name1, name2))
	      t.setBitWidth(1)
	      t
            case _ =>
              TODO_msg("*** TODO: transExpr: (1) expr=" + expr)
              Note("TODO: " + expr)
          }

        case BinExpr(OP_CONCAT, l0, r0) =>
	  val w1 = exprWidth(l0)
	  val w2 = exprWidth(r0)
          val e1 = transExpr(cond, l0)
          val e2 = transExpr(cond, r0)
	  e1.setBitWidth(w1)
	  e2.setBitWidth(w2)
	  val t = buildConcatExpr(List(e1, e2))
	  t.setBitWidth(w1 + w2)
	  t

        // The narrower operand is zero-extended to the wider width: an 8-bit l plus a 4-bit r
        // becomes l + {4'b0000, r}, with width 8.
        case BinExpr(OP_PLUS, l, r) =>
          val w1 = exprWidth(l); val w2 = exprWidth(r)
          if(w1 == w2) {
            val t = BinOp("+", transExpr(cond, l), transExpr(cond, r))
            t.setBitWidth(w1)
            t
          } else if(w1 > w2) {
            val w3 = w1 - w2
            val t = BinOp("+",
                          transExpr(cond, l),
                          buildConcatExpr(List(BinLit(w3 + "'b" + ("0" * w3)),
                                               transExpr(cond, r))))
            t.setBitWidth(w1)
            t
          } else { // w1 < w2
            val w3 = w2 - w1
            val t = BinOp("+",
                          buildConcatExpr(List(BinLit(w3 + "'b" + ("0" * w3)),
                                               transExpr(cond, l))),
                          transExpr(cond, r))
            t.setBitWidth(w2)
            t
          }

	// Sign-extends the right operand to the constant width on the left.
	case BinExpr(OP_HASH, widthExpr, right) =>
	  val e1 = transExpr(cond, right)
          val w1 = exprWidth(right)

	  val newWidth = widthExpr match {
	    case IntConst(v) => v
	    case _ =>
	      println("*** Error: transExpr: SignExt: width=" + widthExpr + ": left operand of '#' must be constant")
	      w1
	  }
	  val nw1 = newWidth - w1
	  e1 match {
	    case BinLit(cst) =>
              // The top bit is the first digit after 'b, for width prefixes of one to three
              // digits.
              val msb =
		if      (cst.substring(1, 3) == "'b") cst.charAt(3)
		else if (cst.substring(2, 4) == "'b") cst.charAt(4)
		else if (cst.substring(3, 5) == "'b") cst.charAt(5)
		else {
		  println("*** Internal Error: transExpr: '#': BinLit(cst=" + cst + ")")
		  '0'
		}
	      // the constant keeps its digits, and a top bit of 1 fills the new bits with 1s
	      val digits = cst.substring(cst.indexOf("'b") + 2)
	      // For example, 4'b1010 widened to 8 gives 8'b11111010, while 4'b0101 gives 8'b0101 and
	      // relies on Verilog's zero fill.
	      if (msb == '0') BinLit(newWidth + "'b" + digits)
	      else            BinLit(newWidth + "'b" + nStr(nw1, '1') + digits)

	    case _ =>
	      // For other operands, v selects the operand's top bit, either directly or as the leading
	      // bit of a slice or concatenation.
	      val v =
		e1 match {
		  case _: Var =>
		    val loc = w1 -1
		    Bit(e1, IConst(loc, loc.toString))

		  case Bits(v, loc1, loc2) =>
		    Bit(v, loc1)

		  case Bit(v, loc) =>
		    Bit(v, loc)

		  case ConcatExpr(exprs) =>
		    val h = exprs.head
		    h match {
		      case BinLit("1'b0") => BinLit("1'b0")
		      case BinLit("1'b1") => BinLit("1'b1")
		      case Bits(v, loc1, loc2) =>
			Bit(v, loc1)
		      case _: Var =>
			val w2 = h.getBitWidth
			val loc = w2 - 1
			Bit(h, IConst(loc, loc.toString))
		      case _ =>
			TODO_msg("*** TODO: transExpr: '#': ConcatExpr: " + h)
			BinLit("0'b0")
		    }
		  case _ =>
		    TODO_msg("*** TODO: transExpr: '#': " + e1)
		    BinLit("0'b0")
		}
              // One new bit gives {v, e1}; more give {nw1{v}, e1}.
              if (nw1 == 1) {
                ConcatExpr(List(v, e1))
              } else {
                ConcatExpr(List(ConcatExpr2(IConst(nw1, nw1.toString), v), e1))
              }
	  }
              
        case BinExpr(op, left, right) =>
          val vop = transOp(op)
          BinOp(vop, transExpr(cond, left), transExpr(cond, right))

        case UnaryExpr(op, l) =>
	  val vop = transUOp(op)
	  UnaryOp(vop, transExpr(cond, l))

	// Widening a one-bit constant: 0b1 to 4 bits gives 4'b1111, and 0b0 gives n'b0.
	case SignExt(BinConst(c1), IntConst(n)) =>
	  if      ("0b0" == c1) BinLit(n + "'b" + ("0"))
	  else if ("0b1" == c1) BinLit(n + "'b" + ("1" * n))
	  else {
	    TODO_msg("*** TODO: transExpr: SignExt: c1=" + c1)
	    BinLit(n + "'b" + ("???"))
	  }

        // General sign extension: {nw1{e1[w1-1]}, e1}, so an 8-bit value widened to 16 repeats bit
        // 7 eight times.
        case SignExt(expr, width) =>
	  val e1 = transExpr(cond, expr)
          val w1 = exprWidth(expr)

	  val newWidth = width match {
	    case IntConst(v) => v
	    case _ =>
	      println("*** Error: transExpr: SignExt: width=" + width)
	      w1
	  }
	  val nw1 = newWidth - w1
          val exprs =
            List(ConcatExpr2(IConst(nw1, nw1.toString),
              Bit(e1, IConst(w1 - 1, (w1 - 1).toString))),
              e1)
          ConcatExpr(exprs)

        // Equal index trees select a single bit.
        case BitExtract(left, idx, idx2) if idx == idx2 =>
          Bit(transExpr(cond, left), transExpr(cond, idx))
          
        case BitExtract(left, idx1, idx2) =>
          Bits(transExpr(cond, left), transExpr(cond, idx1), transExpr(cond, idx2))

        // A plain-name address indexes the memory directly.
        case MemRef(nm, addr: Ref) =>
          val name = nameConv(nm.toString)
	  ARef(name, makeVar(addr.name.toString))
          
        // A computed address is first placed in a fresh net. A second net, as wide as the memory
        // word, is then assigned mem[net1] under cond and returned as the value.
        case MemRef(nm, addr) =>
          val name = nameConv(nm.toString)

          val addr_expr = transExpr(cond, addr)
          val width1 = exprWidth(addr)
          val net1 = newNet(width1)
          val net1_name = getVarName(net1)
          val xLit1 = BinLit(width1 + "'bx")
          pushAssign(net1_name, cond, addr_expr, xLit1)

          val width2 = symbolTable.getWidth(name)
          val net2 = newNet(width2)
          val net2_name = getVarName(net2)
          val xLit2 = BinLit(width2 + "'bx")
          pushAssign(net2_name, cond, ARef(name, net1), xLit2)
          net2

        // Reading a sub-module instruction's result records the invocation under cond and reads
        // the instance's _<instance>_<output> wire.
        case InvokeRef(InvokeAct(DotRef(md, ctlT), args), ot) =>
          val mod = md.toString
          val ctlTerm = ctlT.toString
          val o_term = ot.toString
          val as = if (args.isEmpty) None else Some(args)
          pushInvoke(mod, cond, ctlTerm, as)
          makeVar("_" + mod + "_" + o_term)

        // For this module's own control terminal, the invocation and its arguments are recorded,
        // an assign is pushed for the terminal, and the named output terminal is read.
        case InvokeRef(InvokeAct(Ref(ctlT), args), ot) =>
          val ctlTerm = ctlT.toString
          val o_term = ot.toString
          val as = if (args.isEmpty) None else Some(args)
          pushInvokeInstrout(cond, ctlTerm, as)
          pushAssign(ctlTerm, cond)
          makeVar(o_term)

        case InvokeRef(_, _) =>
          TODO_msg("*** TODO: transExpr: (3) " + expr)
          Note("*** TODO: transExpr: (3) " + expr)

        case Ref(nm) =>
          makeVar(nameConv(nm.toString))

        // Hex literals take their width from the digit count, so "0xff" becomes 8'hff. Octal
        // literals carry no width prefix. Binary literals count bits, so "0b101" becomes 3'b101.
        case hex @ HexConst(v) =>
          HexLit(exprWidth(expr) + "'h" + hex.s.substring(2))
          
        case oct @ OctConst(v) =>
          OctLit("'o" + oct.s.substring(2))
          
        case bin @ BinConst(v) =>
          BinLit(exprWidth(expr) + "'b" + bin.s.substring(2))
          
        case IntConst(v) =>
	  IConst(v, v.toString)

        case _ =>
          TODO_msg("*** TODO: transExpr: " + expr)
          Note("*** TODO: transExpr: " + expr)
      }
      newTree.setBitWidth(width)
      newTree
    }

    // SFL's exclusive-or becomes Verilog ^; every other operator keeps its own spelling.
    private def transOp(op: Operator): String =
      op match {
        case OP_EOR => "^"
        case _ => op.toString
      }

    private def transUOp(op: Operator): String =
      op match {
        // The reduction forms /&, /| and /@ map to Verilog's unary &, | and ^.
        case OP_SLASHAND => "&"
        case OP_SLASHOR  => "|"
        case OP_SLASHEOR => "^"
        case OP_NOT      => "~"
        case _ => op.toString
      }

    /*************************************************************************
     * exprWidth(Tree): Int
     *************************************************************************
     * compute bit-width of the Tree
     */
    private def exprWidth(expr: Tree): Int = {
      // Looks up a port's width through the instance's module. An unknown instance is reported and
      // counts as 0.
      def modulePortWidth(mod: String, port: String): Int = {
        symbolTable.lookup(mod) match {
	  case Some(STInstance(instantiate, module)) if null != module =>
	    val name = module.name
	    symbolTable.getPortWidth(name, port)
	  case _ =>
	    errorMsg("module instance: " + mod + ", port: " + port + ": not found (at exprWidth$modulePortWidth())")
	    0
        }
      }

      // Computes an expression's width from the symbol table and the literal text.
      expr match {

        case DotRef(nm1, nm2) =>
          val name1 = nm1.toString
          val name2 = nm2.toString
          symbolTable.lookup(name1) match {
            case Some(STInstance(_, _)) =>
              modulePortWidth(name1, name2)
            case Some(STStage(_)) =>
	      1
            case _ =>
              TODO_msg("*** TODO: exprWidth: (1) exrp=" + expr)
              - 123
          }
        // A concatenation is as wide as both parts together: 4 bits and 8 bits give 12.
        case BinExpr(OP_CONCAT, l0, r0) =>
	  val w1 = exprWidth(l0)
	  val w2 = exprWidth(r0)
	  w1 + w2
        // The width is the constant on the left of '#'. It is reported when it is smaller than the
        // operand.
        case BinExpr(OP_HASH, widthExpr, right) =>
          val w0 = exprWidth(right)
	  widthExpr match {
	    case IntConst(w1) =>
	      if(w1 < w0) {
		println("*** Error: bit-width of sign extenstion result (" + w1 + ") is too narrow, must be greater than " + w0)
	      }
	      w1
	    case _ =>
	      println("*** Error: left side of '#' must be constant")
	      -1
	  }
        case BinExpr(op, l, r) =>
          val w0 = exprWidth(l)
          val w1 = exprWidth(r)
	  // A width mismatch is reported for every binary operator except +, << and >>, which accept
	  // operands of different widths.
	  if (w0 != w1 && op != OP_PLUS && op != OP_RSHIFT && op != OP_LSHIFT) {
	    errorMsg("*** errro: bit-width mismatch: op: '" + op + "', w1=" + w0 + ", w2=" + w1)
	  }
          opResultWidth(op, w0, w1)

        case UnaryExpr(op, l) =>
          val w0 = exprWidth(l)
	  // Reduction operators yield 1 bit; other unary operators keep their operand's width.
	  if(op == OP_SLASHOR || op == OP_SLASHEOR || op == OP_SLASHAND) 1 else w0

        case SignExt(left, widthExpr) =>
          val w0 = exprWidth(left)
          widthExpr match {
            case IntConst(value) =>
	      if(value >= w0) value
	      else {
		println("*** Error: exprWidth: SignExt: width (" + value + ") is too short")
		w0
	      }
            case _ =>
	      println("*** Error: exprWidth: SignExt: 'width' is not IntConst: " + widthExpr)
	      345
          }

        case BitExtract(left, hiPos, loPos) if hiPos == loPos =>
          1

        // A slice's width is hi - lo + 1, so x[7:4] is 4 bits. Positions that are not constant
        // count as 0.
        case BitExtract(left, hiPos, loPos) =>
          val v1 = getIntValue(hiPos)
          val v2 = getIntValue(loPos)
          v1 - v2 + 1

        case MemRef(name, addr) =>
          symbolTable.getWidth(name.toString)

        case InvokeRef(InvokeAct(DotRef(mod, ctlTerm), args), o_term) =>
	  modulePortWidth(mod.toString, o_term.toString)

        case InvokeRef(InvokeAct(Ref(ctlTerm), args), o_term) =>
	  symbolTable.getWidth(o_term.toString)

        case InvokeRef(_, _) =>
          TODO_msg("*** TODO: exprWidth: (2) expr=" + expr)
	  234

        case Ref(id) =>
	  val name = nameConv(id.toString)
	    symbolTable.getWidth(name)

        // Integer constants are counted as 32 bits.
        case IntConst(value) =>
	  32

        case BinConst(str) =>
          val pre = str.take(2)
          // Binary literal width is its digit count after the prefix: "0b1010" is 4.
          if (pre == "0b" || pre == "0B") str.length - 2
          else {
            TODO_msg("*** TODO: exprWidth: (3) expr=" + expr + ", pre=" + pre)
            111
          }

        case HexConst(str) =>
          val pre = str.take(2)
          // Hex literals count 4 bits per digit and octal literals 3, so "0x1f" is 8 and "0o17" is
          // 6.
          if (pre == "0x" || pre == "0X") (str.length - 2) * 4
          else {
            TODO_msg("*** TODO: exprWidth: (4) expr=" + expr)
            111
          }

        case OctConst(str) =>
          val pre = str.take(2)
          if (pre == "0o" || pre == "0O") (str.length - 2) * 3
          else {
            TODO_msg("*** TODO: exprWidth: (5) expr=" + expr)
            111
          }

        case _ =>
          TODO_msg("*** TODO: exprWidth: (6) expr=" + expr)
          123
      }
    }

    // Anything that is not an integer constant gives 0.
    private def getIntValue(ast: Tree): Int =
      ast match {
        case IntConst(v) => v
        case _ => 0
      }

    // == gives 1 bit, shifts keep the left operand's width, and + takes the wider operand, so 8 +
    // 4 gives 8. Every other operator uses the left width.
    private def opResultWidth(op: Operator, w1: Int, w2: Int): Int = {
      if (op == OP_EQEQ) {
        1
      } else if (op == OP_RSHIFT || op == OP_LSHIFT) {
        w1
      } else if (op == OP_PLUS) {
        if (w1 > w2) w1 else w2
      } else {
        w1
      }
    }

  } /* class SFLtoVerilog */
} /* trait SFLtoVerilog2 */
