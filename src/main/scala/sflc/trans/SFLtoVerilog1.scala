/*
 * Translates a list of parsed SFL syntax trees into a list of Verilog syntax trees, one Verilog
 * module for each SFL module or circuit definition. Module declarations write nothing to the
 * output except a note, but they record their ports and instruction parameter lists in a shared
 * symbol table; later definitions read that table when they instantiate or invoke those modules.
 * For each definition, the per-module state is cleared first. Ports, elements and sub-module
 * instances are then translated directly. Stage, task and control-terminal metadata is recorded
 * next, and the actions are walked after that. Walking the actions pushes assignments, register
 * and memory updates, invocations and declarations into the Stacks object and three local tables.
 * Finally a fixed series of make calls drains those accumulators into Verilog items, so every push
 * must happen before the make call that reads it.
 */
package sflc.trans

import sflc.sfl.parser1.SymbolTables._
import sflc.sfl.parser1.SFLASTs.{AST => SFLAST, ModuleDef => SFLModuleDef, _}
import sflc.verilog.ASTs._

/**
 * A singleton object, so the symbol table, the stacks and the local tables persist from one call
 * of translate or trans to the next; only clearStacks, run at the start of each module or circuit
 * definition, resets the stacks and the local tables.
 */
object SFLtoVerilog1 extends Utils with Reporter {

  val reporterName = "SFLtoVerilog1"

  /**
   * Wall-clock duration in milliseconds of the most recent translate call; it stays 0 until
   * translate has run once, and trans alone does not update it.
   */
  var translationTime = 0L
  def getTranslationTime() = translationTime

  /**
   * Public entry point: returns the translated modules with a block of fixed header lines naming
   * the input file in front, and a trailing note naming the output file; in and out are used only
   * in these notes.
   */
  def translate(
    asts: List[SFLAST],
    in: String,
    out: String
  ): List[AST] = {
    val start_time = java.lang.System.currentTimeMillis
    // The header NoteL is consed onto the translated list, which already has the end-of-file Note
    // appended, so the result is header, modules in input order, then footer.
    val result = (
      NoteL(List(
        "SFL Compiler version 0.4 (2016-02-18)",
        "Designed by Example Author, Example University, 2013, 2014.",
        "",
        s"This code is generated from '$in'."
      ))
    ) :: (
      trans(asts) ::: List(
        Note(s"End of file ($out)")
      )
    )
    // The elapsed time covers the whole translation, because trans is evaluated inside the result
    // expression above.
    translationTime = java.lang.System.currentTimeMillis - start_time
    result
  }

  /**
   * Translates each top-level tree in order and concatenates the results. A ModuleDecl has to come
   * before any definition that instantiates it, because mkModuleInstances and handleInvoke look
   * the module up in symbolTable while the later definition is translated.
   */
  def trans(asts: List[SFLAST]): List[AST] =
    asts.flatMap(a => trans(a))

  // SFL Symbol Table
  private val symbolTable = new SymbolTable

  private def trans(sflAST: SFLAST): List[AST] = sflAST match {
    // A declared external module is stored as an STModule with its ports and instruction argument
    // lists, so that instances and invocations in later definitions can find port widths and
    // parameter names.
    case ModuleDecl(Id(name), _, extTermDefs, params, _) =>
      val ports = extTermDefs match {
        case Some(ed) => makeModulePorts(ed)
        case None => Nil
      }
      val instrs = params match {
        case Some(p) => makeInstrs(p)
        case None => Nil
      }
      val stModule = STModule(name, ports, instrs)
      symbolTable.reg(name, stModule)
      // The note is the only output for a declaration; its real effect is the symbol-table entry
      // registered above.
      List(Note("declare " + name))  // dummy
    // The stacks are cleared before anything is pushed. Otherwise registers, nets and invocations
    // from the previous module would also be emitted into this one.
    case SFLModuleDef(Id(name), _, _, b) =>
      clearStacks
      pushModuleName(name)
      // The port list is built only from an MCBody; for any other body it holds just p_reset and
      // m_clock, and transMCBody then reports fatal.
      val ports = mkPortList(b match {
        case b: MCBody => b.extTermElemDefs
        case _ => None
      })
      val body = transMCBody(b)
      ModuleDef(name, Some(ports), None, body) :: Nil
    // Translated like a module definition, except that no module name is pushed, so getModuleName
    // during this circuit returns whatever the cleared stacks hold.
    case CircuitDef(Id(name), _, b) =>
      clearStacks
      val ports = mkPortList(b match {
        case b: MCBody => b.extTermElemDefs
        case _ => None
      })
      val body = transMCBody(b)
      ModuleDef(name, Some(ports), None, body) :: Nil

    // dummy
    case x =>
      TODO_msg("*** TODO: trans: " + x + " *** ")
      Note(" *** TODO: trans: " + x + " *** ") :: Nil
  }

  // module name
  private def pushModuleName(name: String) = stacks.pushModuleName(name)
  private def getModuleName() = stacks.getModuleName

  // Module Port
  private def makeModulePorts(
    extTermDefs: List[SFLAST]
  ): List[MPort] = {
    dbg_msg("*** makeModulePorts: extTermDefs=" + extTermDefs)
    // A terminal without a width is one bit wide, a constant width gives its value, and any other
    // width expression gives -1.
    def getBitWidth(w_opt: Option[SFLAST]) =
      w_opt match {
        case None => 1
        case Some(IntConst(v, c)) => v
        case Some(_) => -1
      }
    // Matches only instrin and instrout; a bare name under any other kind has no case here and
    // raises a MatchError.
    def fromInstr(kind: String) =
      kind match {
        case "instrin" => "input"
        case "instrout" => "output"
      }
    // The fold prepends each port and the final reverse restores source order; this makes the list
    // of ports and the position of each port match the declaration.
    val result = extTermDefs.foldLeft(List[MPort]()) {
      case (res, d @ TerminalDef("instrself", terms, _)) =>
        TODO_msg("*** makeModulePorts: TODO: "
                   + d)
        res
      case (res, TerminalDef(kind, terms, _)) =>
        terms.foldLeft(res) {
          case (res, Terminal(Id(id), w, _)) =>
            MPort(kind, id, getBitWidth(w)) :: res
          case (res, Id(id)) => // instrin, instrout
            MPort(fromInstr(kind), id, 1) :: res
        // ex. instrin getPINC, getPDEC;
          case (res, _) => res
        }
      case (res, _) => res
    }.reverse
    dbg_msg("*** makeModulePort: result=" + result)
    result
  }

  // Instruction Set
  private def makeInstrs(params: List[SFLAST]): List[MArgs] = {
    val instrs = params.foldLeft(List[MArgs]()) {
      case (res, InstrArg(Id(id), None, _)) =>
        MArgs(id, List()) :: res
      case (res, InstrArg(Id(id), Some(ids), _)) =>
        val args = ids.map {
          case Id(id) => id
          case p =>
            TODO_msg("*** TODO: makeInstrs: p=" + p)
            "???"
        }
        MArgs(id, args) :: res
      case (res, _) => res
    }
    instrs.reverse
  }

  // Machine Configuration
  private def transMCBody(body: SFLAST): List[AST] = body match {
    case MCBody(
      mDecls,
      extTermElemDefs,
      ctlTermParamDefs,
      stageTaskParamDefs,
      commonActDef,
      actDefs,
      stageOpDefs
    ) =>
      transMCBody(mDecls, extTermElemDefs,
                  ctlTermParamDefs,
                  stageTaskParamDefs,
                  commonActDef, actDefs,
                  stageOpDefs)
    case _ =>
      fatal("transMCBody")
      List()
  }

  /**
   * Translates one module body in a fixed order of phases. Declarations of ports, elements and
   * instances come first and also fill the symbol table. Control-terminal and stage/task metadata
   * come next, then the actions, and last the make calls that turn the accumulated pushes into
   * Verilog items.
   */
  private def transMCBody(
    mDecls: Option[List[SFLAST]],
    extTermElemDefs: Option[List[SFLAST]],
    ctlTermParamDefs: Option[List[SFLAST]],
    stageTaskParamDefs: Option[List[SFLAST]],
    commonActDef: Option[SFLAST],
    actDefs: Option[List[SFLAST]],
    stageOpDefs: Option[List[SFLAST]]
  ): List[AST] = {
    // Port
    val portdecls = withNote("port declarations",
                             mkPortDecls(extTermElemDefs))

    // Element Declaration
    val elements = withNote("elements",
                            mkElements(extTermElemDefs))

    // Besides producing the instance items, this registers each instance in the symbol table and
    // seeds invokeTable with an entry for it. Actions translated later depend on both, because
    // they resolve inst.port references through the table.
    val moduleInstances = withNote("sub-modules",
                                   mkModuleInstances(extTermElemDefs))

    // Control Terminal
    handleOpt[List[SFLAST]](
      handleCtlTermParamDefs, ctlTermParamDefs)

    // Stage / Task
    // Stage definitions register STStage entries and fill stageTaskTable here. This must happen
    // before actions and stage operations are translated, so that stage.task references resolve
    // to task registers and makeTaskRegUpdates has records to work from.
    handleOpt[List[SFLAST]](
      handleStageTaskParamDefs, stageTaskParamDefs)

    // The common action runs under a constant-true condition with no stage; handleCommonActDef
    // supplies both.
    val common_act =
      withNote("common action",
               handleOpt[SFLAST](handleCommonActDef,
                                 commonActDef))

    // Actions
    val acts = withNote("actions",
                        transActDefs(actDefs))

    // Stage operations get no section note, unlike the other sections. Their translation pushes
    // state parameters, register declarations, relays and gotos that the later make calls read.
    val stageOps =
      handleOpt[List[SFLAST]](handleStageOpDefs, stageOpDefs)

    // makeInvokes must run after all actions and stage operations, because those are what fill
    // invokeTable; it also pushes assignments for invocation arguments through handleInvoke.
    val invokes =
      withNote("invokes", makeInvokes())

    val selfInvokes =
      withNote("instrself invokes", makeSelfInvokes())

    val instroutInvokes =
      // Reads invokeInstroutTable, which is filled by transAction and transExpr, together with the
      // control-terminal parameters recorded by handleCtlTermParamDefs.
      withNote("instrout invokes", makeInstroutInvokes())

    // regUpdates and memUpdates must be at the end of action implementation
    val regUpdates =
      withNote("regUpdates", makeRegUpdates())

    val memUpdates =
      withNote("memUpdates", makeMemUpdates())

    val stateRegUpdates =
      withNote("stateRegUpdates", makeStateRegUpdates())

    val taskRegUpdates =
      // makeTaskRegUpdates itself pushes a register declaration, an assignment and a net
      // declaration for each task. It therefore has to run before makeAssigns, makeNetDecl and
      // makeRegDecl below, or those items would be missing from the output.
      withNote("taskRegUpdates", makeTaskRegUpdates())

    val stageRegUpdates =
      withNote("stageRegUpdates", makeStageRegUpdates())

    // Collected only after every other producer of assignments has run, so that it includes the
    // nets made for memory addresses, conditions, invocation arguments and task set signals.
    val assigns = withNote("assigns", makeAssigns())

    val netDecls = withNote("net decls", makeNetDecl())
    val regDecls = withNote("reg decls", makeRegDecl())
    // The state numbers pushed by handleStage become parameters; this list gets no section note.
    val paramDecls = makeParamDecl

    // The output order differs from the order of computation. Parameters, ports, elements and
    // register and net declarations are placed first so that the declarations come before the
    // behavior, even though most declarations were only known after the actions had been
    // translated.
    paramDecls :::
    portdecls ::: elements ::: regDecls ::: netDecls :::
    moduleInstances ::: common_act ::: acts :::
      invokes ::: selfInvokes ::: instroutInvokes ::: stageOps ::: assigns :::
      regUpdates ::: memUpdates ::: stageRegUpdates :::
      taskRegUpdates ::: stateRegUpdates
  }

  /**
   * Applies f only to a present section; a missing section adds no items.
   */
  private def handleOpt[T](
    f: T => List[AST],
    arg: Option[T]
  ): List[AST] = {
    arg match {
      case Some(a) => f(a)
      case None => List()
    }
  }

  /**
   * Variant of withNote that takes a function; it calls the function once and then applies the
   * same empty-list rule.
   */
  private def withNote(
    msg: String,
    fun: () => List[AST]
  ): List[AST] = withNote(msg, fun())

  /**
   * A section note is added only in front of a non-empty list, so empty sections leave no heading
   * in the output.
   */
  private def withNote(
    msg: String,
    astList: List[AST]
  ): List[AST] =
    if (astList.isEmpty) astList
    else Note(msg) :: astList

  // stacks
  private val stacks = new Stacks(symbolTable)

  /**
   * Resets everything that is specific to a module before a definition is translated. invokeTable
   * is cleared here and then filled again by mkModuleInstances for the new module's instances.
   */
  private def clearStacks(){
    stacks.clearStacks
    // ** local stacks **
    clearStageTaskTable
    clearInvokeInstroutTable
    clearInvokeTable
  }

  // Stage (pushStageName is used in handleStageDef)
  private def pushStageName(name: String){
    dbg_msg("*** pushStageName: " + name)
    stacks.pushStageName(name)
  }

  private def makeStageRegUpdates(): List[AST] =
    stacks.makeStageRegUpdates

  // Stage / Task (StageTask)
  case class StageTaskRec(
    stage: String,
    task: String,
    params: List[SFLAST]
  )

  /**
   * Keyed by (stage, task). A second definition of the same pair replaces the first record instead
   * of adding another task register.
   */
  private val stageTaskTable = scala.collection.
      mutable.Map[(String, String), StageTaskRec]()

  private def clearStageTaskTable(){
    stageTaskTable.clear
  }

  // pushStageTask is used in handleStageDef
  private def pushStageTask(
    stageName: String,
    taskName: String,
    params: List[SFLAST]
  ){
    dbg_msg("*** pushStageTask: stageName=" + stageName
                     + ", taskName=" + taskName
                     + ", params=" + params)
    val new_rec = StageTaskRec(stageName, taskName, params)
    // Records are held per stage and task, so each task of a stage gets its own task register.
    stageTaskTable((stageName, taskName)) = new_rec
  }

  /**
   * Emits one always block for each recorded (stage, task). On reset the task register is cleared.
   * Otherwise it loads the set net whenever the set net or the stage reset net is high. So set=1
   * gives 1, set=0 with the stage reset at 1 gives 0, and with both at 0 the register holds. The
   * order of the blocks follows the mutable map's iteration order, not the order of definition.
   */
  private def makeTaskRegUpdates(): List[AST] = {
    stageTaskTable.toList.map{case ((name1, _), rec1) =>
      val task_name = rec1.task
      val task_reg_name =
        makeTaskRegName(name1, task_name)
      val v_t = Var(task_reg_name)
      val v_m_clock = Var("m_clock")
      val v_p_reset = Var("p_reset")
      val zero = BinLit("1'b0")
      val task_reg_set = task_reg_name + "_set"
      val stage_reg_reset =
        makeStageRegName(name1) + "_reset"
      val v_t_set = Var(task_reg_set)
      val v_s_reset = Var(stage_reg_reset)
      val stage_transition =
        // The set net is the OR of the recorded stage transitions into this task; makeOrExpr
        // combines them into one expression.
        getStageTransition(name1, task_name)
      // add register update
      val expr = makeOrExpr(stage_transition)
      // Each task register is declared one bit wide, matching exprWidth, which treats any
      // stage.task reference as width 1.
      pushRegDecl(task_reg_name, 1)
      pushAssign(task_reg_set, expr)
      pushNetDecl(task_reg_set, 1)
      val update =
        Always(
          Some(At(
            BinOp("or",
              PosEdge(v_m_clock),
              PosEdge(v_p_reset)))),
          Block(None, List(
            IfStat(v_p_reset,
              NBAssign(v_t, zero),
              IfStat(BinOp("|", v_t_set, v_s_reset),
                NBAssign(v_t, v_t_set),
                ASTNil)))))

      update
    }
  }

  // stateReg
  // (pushStageState is used in handleStage)
  private def pushStageState(
    stageName: String,
    stateName: String
  ){
    dbg_msg("*** pushStageState: stageName=" + stageName
                     + ", stateName=" + stateName)
    stacks.pushStageState(stageName, stateName)
  }

  // (pushStageFirstState is used in handleStage)
  private def pushStageFirstState(
    stageName: String,
    stateName: String
  ){
    dbg_msg("*** pushStageFirstState: stageName=" + stageName
                     + ", stateName=" + stateName)
    stacks.pushStageFirstState(stageName, stateName)
  }

  private def getFirstState(
    stageName: String): String =
    stacks.getFirstState(stageName)

  private def getStates(
    stageName: String): List[String] =
    stacks.getStates(stageName)

  // Sequencing task invocation via control terminals
  // (pushCtlTermParams is used in handleCtlTermParamDefs)
  private def pushCtlTermParams(
    ctlTerm: String,
    params: List[String]){
    dbg_msg("*** pushCtlTermParams: ctlTerm=" + ctlTerm
                     + ", params=" + params)
    stacks.pushCtlTermParams(ctlTerm, params)
  }

  private def getCtlTermParams(
    ctlTerm: String): List[String] =
    stacks.getCtlTermParams(ctlTerm)

  private def handleCtlTermParamDefs(
    ctlTermParamDefs: List[SFLAST]
  ): List[AST] = {
    dbg_msg("*** handleCtlTermParamDefs: "
                     + ctlTermParamDefs)
    def handleDefs(
      ctlTermParamDef: SFLAST
    ){
      ctlTermParamDef match {
        case (InstrArg(Id(ctlTerm), Some(args), _)) =>
          pushCtlTermParams(
            ctlTerm,
            args.map{case a =>
              a match {
                case Id(name) => name
                case _ =>
                  TODO_msg("*** TODO: handleCtlTermParamDefs: a=" + a)
                  "???"
              }
            })
      case _ =>
        TODO_msg("*** TODO: handleCtlTermParamDefs: handleDefs: " +
                          ctlTermParamDef)
        ()
      }
    }
    ctlTermParamDefs.foreach{d => handleDefs(d)}
    List()                      // does nothing here
  }

  // Parameter passing
  private def handleStageTaskParamDefs(
    stageTaskParamDefs: List[SFLAST]
  ): List[AST] ={
    dbg_msg("*** handleStageTaskParamDefs: "
      + stageTaskParamDefs)
    def handleStageDef(
      stageDef: SFLAST
    ){
      val (name, task_defs) = stageDef match {
        case StageDef(Id(name), Some(taskDefs), _) =>
          (name, taskDefs)
      }
      val st_stage = STStage(name)
      symbolTable.reg(name, st_stage)
      pushStageName(name)
      // A task without parameters is stored with an empty list, so later code never has to handle
      // None.
      task_defs.foreach{case TaskDef(Id(tname), params, _) =>
        params match {
          case None =>
            pushStageTask(name, tname, List())
          case Some(params) =>
            pushStageTask(name, tname, params)
        }
      }
    }
    stageTaskParamDefs.foreach{d => handleStageDef(d)}
    List()                      // does nothing here
  }

  // Action Definitions
  // Common Action
  private def handleCommonActDef(
    commonActDef: SFLAST
  ): List[AST] = {
    dbg_msg("*** handleCommonActDef: commonActDef="
                     + commonActDef)
    transAction(null, BinLit("1'b1"), commonActDef)
  }

  // Stage Operations
  private def handleStageOpDefs(
    stageOpDefs: List[SFLAST]
  ): List[AST] = {
    dbg_msg("*** handleStageOpDefs: " + stageOpDefs)
    def handleStageOp(
      stageOpDef: SFLAST
    ): List[AST] = {
      val (name, state_defs, segment_defs,
           first_state, common_act,
            state_acts, segment_acts) = stageOpDef match {
        case Stage(nm, sd, sgd, f, ca, sa, sga, _) =>
          (nm, sd, sgd, f, ca, sa, sga)
      }
      handleStage(name, state_defs, segment_defs,
                  first_state, common_act,
                  state_acts, segment_acts)
    }
    stageOpDefs.flatMap{d => handleStageOp(d)}
  }

  /**
   * Pushes the stage context, records its states and first state, and declares the state register
   * and one parameter per state. It then translates the stage's common action under the stage
   * register and each state action under its state condition, and pops the stage again.
   * State-register declarations are made only when at least one state exists; otherwise an info
   * line is printed.
   */
  private def handleStage(
    name:        SFLAST,
    stateDefs:   Option[List[SFLAST]],
    segmentDefs: Option[List[SFLAST]],
    firstState:  Option[SFLAST],
    commonAct:   Option[SFLAST],
    stateActs:   Option[List[SFLAST]],
    segmentActs: Option[List[SFLAST]]
  ): List[AST] = {
    // bit width of the state register for the given number of states
    def state_width(nstates: Int): Int = {
      // The result equals the number of bits needed to number nstates states, and is never less
      // than 1. Traced through: 1 or 2 states give 1, 3 or 4 give 2, 5 to 8 give 3, and 9 gives 1
      // + state_width(5) = 4.
      val n = nstates - 1
      if (n >= 2)
        1 + state_width(n/2 + 1)
      else
        1
    }
    val stage_name = name match {
      case Id(id) => id
      case _ => "???"
    }
    val stage_reg = Var(makeStageRegName(stage_name))
    val state_reg_name = makeStateRegName(stage_name)
    val state_reg = Var(state_reg_name)
    // push stage name
    pushStage(stage_name)
    // push state names
    stateDefs match {
      case Some(defs) =>
        defs.foreach{
          case StateDef(states, _) =>
            states.foreach{case Id(id) =>
              pushStageState(stage_name, id)
            }
        }
      case None => ()
    }
    firstState match {
      case Some(FirstState(Id(name), _)) =>
        pushStageFirstState(stage_name, name)
      case _ => ()
    }
    // state register declaration
    val states = getStates(stage_name)
    val n_states = states.length
    val states_width = state_width(n_states)
    if (n_states > 0) {
      pushRegDecl(state_reg_name, states_width)
      // States are numbered downward from n_states - 1, so for getStates giving [a, b, c] the
      // parameters are a = 2, b = 1 and c = 0.
      states.foldLeft(n_states - 1){case (v, st) =>
        pushParamDecl(
          makeStateName(stage_name, st), v)
        v - 1
      }
    } else {
      println("*** Info: In module '" + getModuleName +
              "', stage: " + stage_name +
              ": no states defined")
    }
    // make common action
    val common_act = commonAct match {
      case Some(act) =>
        handleStageCommonAct(stage_name, stage_reg,
                             state_reg, act)
      case None => List()
    }
    // make state action
    val acts = stateActs match {
      case Some(acts) =>
        handleStateActs(stage_name, stage_reg,
                        state_reg, acts)
      case None => List()
    }
    // The stage is popped before returning, so the stage context does not leak into the next stage
    // operation.
    popStage(stage_name)
    common_act ::: acts
  }

  /**
   * Relay and finish in a stage's common action are pushed without a condition (null), unlike
   * transAction, which passes its term as the condition. Parallel blocks are flattened
   * recursively, and everything else goes to transAction under the stage register.
   */
  private def handleStageCommonAct(
    stage:     String,
    stageReg: AST,
    stateReg: AST,
    act: SFLAST
  ): List[AST] = {
    dbg_msg("*** handleStageCommonAct: stage=" + stage +
                     ", stageReg=" + stageReg +
                     ", stateReg=" + stateReg)
    act match {
    case Relay(Id(stg),  Id(tsk), _) =>
      pushRelay(stage, stg, tsk, List())
      List()
    case Finish(_) =>
      // push finish with no condition
      pushFinish(stage)
      List()
    case ParBlock(None, _) =>
      List()
    case ParBlock(Some(acts), _) =>
      acts.flatMap{
        a => handleStageCommonAct(stage, stageReg,
                                  stateReg, a)}
    case _ =>
      transAction(stage, stageReg, act)
    }
  }

  private def handleStateActs(
    stageName:  String,
    stageReg: AST,
    stateReg: AST,
    stateActs: List[SFLAST]
  ): List[AST] = {
    dbg_msg("*** handleStateActs: stateActs=" + stateActs)
    stateActs.flatMap {
      case StateAction(Id(name), act, _) =>
        dbg_msg("*** handleStateActs: StateAction: name=" + name +
                         ", act=" + act)
        pushState(name)       // set current state
        // assign to reg_set
        val net = newNet(1)
        val net_name = getVarName(net)
        val this_state = makeStateName(stageName, name)
        pushAssign(net_name,
          BinOp("&",
            BinOp("==", stateReg,Var(this_state)),
            stageReg))
        val res = transAction(stageName, net, act)
        popState(name)
        res
      case a =>
        TODO_msg("*** TODO: handleStateActs: " + a)
        List()
    }
  }

  // State Register
  private def pushStateRegUpdate(
    name: String,
    cond: AST,
    expr: AST
  ) {
    dbg_msg("*** pushStateRegUpdate: name=" + name +
                     ", cond=" + cond +
                     ", expr=" + expr)
    stacks.pushStateRegUpdate(name, cond, expr)
  }

  private def makeStateRegUpdates(): List[AST] =
    stacks.makeStateRegUpdates

  // make stacks of actions
  private def pushGenerate(
    cond: AST,
    stage: String,
    task: String)
      {
    dbg_msg("*** pushGenerate: stage=" + stage +
                     ", task=" + task)
    stacks.pushGenerate(cond, stage, task)
  }

  /**
   * Relay without a condition, used for relays in a stage's common action.
   */
  private def pushRelay(
    stage: String,
    toStage: String,
    task: String,
    args: List[String]) {
    pushRelay(null, stage, toStage, task, args)
  }

  private def pushRelay(
    cond: AST,
    stage: String,
    toStage: String,
    task: String,
    args: List[String]) {
    dbg_msg("*** pushRelay: cond=" + cond +
                     ", stage=" + stage +
                     ", toStage=" + toStage +
                     ", task=" + task)
    stacks.pushRelay(cond, stage, toStage, task, args)
  }

  private def pushFinish(stage: String) {
    dbg_msg("*** pushFinish: stage=" + stage)
    stacks.pushFinish(stage)
  }

  private def getStageTransition(
    stage: String
  ) = stacks.getStageTransition(stage)

  private def hasStageTransition(
    stage: String
  ) = stacks.hasStageTransition(stage)

  private def getStageTransition(
    stage: String,
    task: String
  ) = stacks.getStageTransition(stage, task)

  // task invoke (StageTask)
  private def pushStage(name: String) {
    dbg_msg("*** pushStage: name=" + name)
    stacks.pushStage(name)
  }

  private def topStage() = stacks.topStage

  private def popStage(name: String) {
    dbg_msg("*** popStage: name=" + name)
    stacks.popStage(name)
  }

  private def pushState(name: String) {
    dbg_msg("*** pushState: name=" + name)
    stacks.pushState(name)
  }

  private def topState() = stacks.topState

  private def popState(name: String) {
    dbg_msg("*** popState: name=" + name)
    stacks.popState(name)
  }

  private def pushGoto(cond: AST, name: String){
    dbg_msg("*** pushGoto: name=" + name +
                     ", cond=" + cond)
    stacks.pushGoto(cond, name)
  }

  /**
   * Returns the module's port names in a fixed order: p_reset, m_clock, then every bare instrin or
   * instrout name, then every sized terminal, each group in source order. For example, "input
   * a<8>; instrin go; output b<4>;" gives p_reset, m_clock, go, a, b.
   */
  private def mkPortList(
    extTermElemDefs: Option[List[SFLAST]]
  ): List[AST] = {
    var instrin = List[AST]()
    val pl1 = extTermElemDefs match {
      case None => List[AST]()
      // Each definition's terminals come out of the inner fold reversed and are prepended to res,
      // so the final reverse restores source order both within and across definitions.
      case Some(d) => d.foldLeft(List[AST]()){case (res, x) =>
        val term = x match {
          case TerminalDef(knd, terms, _) =>
            terms.foldLeft(List[AST]()){case (res, x) =>
              x match {
                case Terminal(Id(id), width, _) =>
                  Var(id) :: res
                case Id(id) => // instrin
                  instrin = Var(id) :: instrin
                  res
                case _ => res
              }
            }
          case _ => List[AST]()
        }
        term ::: res
      }
    }
    List(Var("p_reset"), Var("m_clock")) ::: instrin.reverse ::: pl1.reverse
  }

  /**
   * Builds the port and net declarations in the same group order as mkPortList, declaring p_reset,
   * m_clock, instrin, instrout and then sized terminals. Each sized terminal is also registered as
   * an STNet, so later width lookups see it. The bare names are declared without a width and are
   * not registered here.
   */
  private def mkPortDecls(
    extTermElemDefs: Option[List[SFLAST]]
  ): List[AST] = {
    // Only input and output are passed through; any other kind of sized terminal gets the
    // direction "???".
    def toDir(kind: String) =
      kind match {
        case "input" => "input"
        case "output" => "output"
        case _ => "???"
      }
    var instrin = List[AST]()
    var instrout = List[AST]()
    val pl1 = extTermElemDefs match {
      case None => List[AST]()
      case Some(d) => d.foldLeft(List[AST]()){case (res, x) =>
        val term = x match {
          case TerminalDef(kind, terms, _) =>
            terms.foldLeft(List[AST]()){case (res, x) =>
              x match {
                case Terminal(Id(id), width, _) =>
                  val dir = toDir(kind)
                  val width2 = mkWidth(width)
                  val portdecl = PortDecl(dir, List(id), width2, None)
                  val netdecl = NetDecl(List(id), width2)
                  val st_net_dir = buildSTNetDir(dir)
                  val st_net = STNet(id, getWidth(width), st_net_dir)
                  symbolTable.reg(id, st_net)
                  // The net declaration is consed first, so after the final reverse each sized
                  // terminal appears as its port declaration followed by its net declaration.
                  netdecl ::
                  portdecl :: res
                case Id(id) => // instrin or instrout
                  kind match {
                    case "instrin" =>
                      instrin = instrin :::
                        List(PortDecl(
                          "input", List(id), None, None),
                             NetDecl(List(id), None))
                    case "instrout" =>
                      instrout = instrout :::
                        List(PortDecl(
                          "output", List(id), None, None),
                             NetDecl(List(id), None))
                    case _ =>
                      println(
                        "*** Error: mkPortDecls: unknonw kind: " +
                        kind)
                  }
                  res
                case _ => res
              }
            }
          case _ => List[AST]()
        }
        term ::: res
      }
    }
    val p_reset_decl =
      List(PortDecl("input", List("p_reset"), None, None),
           NetDecl(List("p_reset"), None))
    val m_clock_decl =
      List(PortDecl("input", List("m_clock"), None, None),
           NetDecl(List("m_clock"), None))
    p_reset_decl ::: m_clock_decl :::
    instrin ::: instrout ::: pl1.reverse
  }

  /**
   * A constant size n gives the range [0 : n-1]; for example, 256 gives 0 to 255. A non-constant
   * size prints an error and gives a range of -1 bounds labelled "???".
   */
  private def mkArrayRange(size: SFLAST) = size match {
    case IntConst(v, _) =>
      val hi = v - 1
      ArrayRange(IConst(0, "0"), IConst(hi, hi.toString))
    case x =>
      println("*** Error: mkArrayRange: size=" + size)
      ArrayRange(IConst(-1, "???"), IConst(-1, "???"))
  }

  /**
   * A constant width w gives the range [w-1 : 0], for example 8 gives [7:0]. No width gives None,
   * meaning a one-bit declaration, and a non-constant width gives "???" bounds.
   */
  private def mkWidth(
    width: Option[SFLAST]
  ): Option[Width] = width match {
    case Some(w) => w match {
      case IntConst(v, c) =>
        val msb = v - 1
        Some(Width(IConst(msb, msb.toString),
                   IConst(0, "0")))
      case _ =>
        Some(Width(IConst(-1, "???"),
                   IConst(-1, "???")))
    }
    case None => None
  }

  /**
   * A non-constant memory size prints an error and counts as 0.
   */
  private def getMemSize(size: SFLAST): Int = size match {
    case IntConst(v, _) => v
    case x =>
      println("*** Error: getMemSize: size=" + size)
      0
  }

  /**
   * Unlike getBitWidth in makeModulePorts, a non-constant width gives 0 here, not -1; a missing
   * width still means one bit.
   */
  private def getWidth(width: Option[SFLAST]): Int =
    width match {
      case Some(w) => w match {
      case IntConst(v, c) => v
      case _ => 0
      }
      case None => 1
    }

  // Element Declarations
  private def mkElements(
    extTermElemDefs: Option[List[SFLAST]]
  ): List[AST] = {
    val pl1 = extTermElemDefs match {
      case None => List[AST]()
      case Some(d) => d.foldLeft(List[AST]()){case (res, x) =>
        val term = x match {
          case ElementDef(kind, terms, _) =>
            terms.foldLeft(List[AST]()){case (res, x) =>
              x match {
                case Id(id) =>
                  val r = if (kind == "instrself") {
                  symbolTable.reg(id, STNet(id, 1, STNetDirNoIO))
                  NetDecl(List(id), None)
                } else {
                  TODO_msg("*** mkElements: TODO: " + kind)
                  Note(" *** mkElements: " + kind + " " + id)
                }
                  r :: res
                case Terminal(Id(id), width, _) =>
                  val width2 = mkWidth(width)
                  val r = if (kind == "sel_v" || kind == "sel") {
                    symbolTable.reg(id, STNet(
                      id, getWidth(width), STNetDirNoIO))
                    NetDecl(List(id), width2)
                  } else if (kind == "reg" ||
                             kind == "reg_wr" ||
                             kind == "reg_ws") {
                    val i2 =  getWidth(width)
                    val reg_type =
                      kind match {
                        case "reg"    => STReg
                        case "reg_wr" => STRegWR
                        case "reg_ws" => STRegWS
                      }
                    val st_reg = STReg(id, i2, reg_type)
                    symbolTable.reg(id, st_reg)
                    RegDecl(List(id), width2)
                  } else {
                    TODO_msg("*** TODO: mkElements: " +
                                      kind + ": " + id)
                    Note(" *** mkElements: " + x)
                  }
                  r :: res
                case MemDecl(Id(id), size, width, _) =>
                  val r = if (kind == "mem") {
                    val width2 = mkWidth(width)
                    val range = mkArrayRange(size)
                    val st_mem = STMem(id,
                                   getWidth(width),
                                   getMemSize(size))
                    symbolTable.reg(id, st_mem)
                    RegArrayDecl(
                      id,
                      range,
                      width2)
                  } else {
                    println("*** Error: kind=" +
                      kind + ", not 'mem'")
                    Note(" *** mkElements: " + x)
                  }
                  r :: res
                case _ => res
              }
            }
          case _ => List[AST]()
        }
        term ::: res
      }
    }
    pl1.reverse
  }

  /**
   * For each instance of a declared module, declares one net _inst_port per module port, plus
   * _inst_p_reset and _inst_m_clock, and connects the instance to those nets. For example, an
   * instance c1 of a module with "input a<8>" gets the net _c1_a [7:0] and the connection
   * .a(_c1_a). A module not declared earlier yields an instance with only the clock and reset
   * connections.
   */
  private def mkModuleInstances(
    extTermElemDefs: Option[List[SFLAST]]
  ): List[AST] = {
    var nets = List[AST]()
    val pl1 = extTermElemDefs match {
      case None => List()
      case Some(d) => d.foldLeft(List[AST]()){case (res, x) =>
        val term = x match {
          case Submodule(Id(name1), params, elements, _) =>
            // The port list comes from the STModule registered by a ModuleDecl; with no such entry
            // the list is empty.
            val mports1 = symbolTable.lookup(name1) match {
              case Some(STModule(_, mp, _)) => mp
              case _ => List[MPort]()
            }
            val stModule = symbolTable.getSTModule(name1)
            elements.foldLeft(List[AST]()){case (res, x) =>
              x match {
                case Id(name2) =>
                  symbolTable.reg(name2,
                    STInstance(name2, stModule))
                  val v_prefix = "_" + name2 + "_"
                  // makeInvokes drives the clock and reset of every instance in invokeTable
                  invokeTable.getOrElseUpdate(name2, Nil)
                  val ports0 = mports1.map{
                    case mp if mp != null =>
                      val v_name = v_prefix + mp.name
                      val width =
                        // A one-bit port gets a net without a range, and a port of width w gets
                        // [w-1:0].
                        if (mp.width == 1) None
                        else {
                          val msb = mp.width - 1
                          Some(Width(IConst(msb, msb.toString),
                                     IConst(0, "0")))
                        }
                      val decl = NetDecl(List(v_name), width)
                      nets = decl :: nets
                      Port(mp.name, Var(v_name))
                    case _ =>
                      Port("???", Var("???"))
                  }
                  val decl =
                    NetDecl(List(v_prefix + "m_clock"), None)
                  val decl1 =
                    NetDecl(List(v_prefix + "p_reset"), None)
                  nets = decl :: decl1 :: nets
                  val ports =
                    Port("p_reset", Var(v_prefix + "p_reset")) ::
                    Port("m_clock", Var(v_prefix + "m_clock")) ::
                    ports0
                  ModuleInstance(name1, None, name2, ports) :: res
                case _ => res
              }
            }
          case _ => List[AST]()

      }
        term ::: res
      }
    }
    // All the nets are placed before all the instances, so every connected net is declared before
    // the instance that uses it.
    nets.reverse ::: pl1.reverse
  }

  /**
   *  Action
   */
  private def transActDefs(
    actDefs: Option[List[SFLAST]]
  ): List[AST] = {
    dbg_msg("*** transActDefs: actDefs=" + actDefs)
    def g(
      term: AST,
      act: SFLAST
    ): List[AST] = transAction(term, act)
    def f(
      ast: SFLAST
    ): List[AST] = {
      ast match {
        case Instruct(Id(name), None, act, _) =>
          g(Var(name), act)
        case Instruct(Id(name), Some(Id(mname)), act, _) =>
          val v = Var("_" + mname + "_" + name)
          g(v, act)
      case _ =>
        List()
      }
    }
    actDefs match {
      case None => List()
      case Some(d) =>
        d.flatMap{x => f(x)}
    }
  }

  // Sequencing task invocation via control terminals
  case class InvokeInstroutRec(
    cond: AST,
    term: String,
    args: Option[List[SFLAST]]
  )

  /**
   * Keyed by terminal name; new records are prepended, so each list has the most recent call
   * first.
   */
  private val invokeInstroutTable =
    scala.collection.mutable.Map[String, List[InvokeInstroutRec]]()

  private def clearInvokeInstroutTable(){
    invokeInstroutTable.clear
  }

  private def pushInvokeInstrout(
    cond: AST,
    term: String,
    args: Option[List[SFLAST]])
      {
    dbg_msg("*** pushInvokeInstrout: cond=" + cond +
                     ", term=" + term +
                     ", args=" + args)
    val elem = InvokeInstroutRec(cond, term, args)
    if (invokeInstroutTable.contains(term)){
      val rest = invokeInstroutTable(term)
      invokeInstroutTable(term) = elem :: rest
    } else {
      invokeInstroutTable(term) = List(elem)
    }
  }

  /**
   * Drives each control-terminal parameter from every call that passes it an argument. Calls are
   * paired with the terminal's parameter names by position, and arguments beyond the parameters
   * are dropped by zip. Each parameter gets a single assignment built from nested buildCondExpr
   * calls. For records [(c1,e1),(c2,e2)], c1 with e1 is outermost, c2 with e2 is next, and the
   * innermost alternative is an all-x literal as wide as e2.
   */
  private def makeInstroutInvokes(): List[AST] = {
    // { param -> List of (cond, arg) }
    val exprTable =
      scala.collection.mutable.Map[String, List[(AST, SFLAST)]]()
    def makeAssignRHS(
      param: String,
      recs: List[(AST, SFLAST)]
    ): AST = {
      // null is a return value if do not make rhs
      recs match {
        // Null marks the end of the record list, so the caller knows to close the chain with the x
        // literal instead of a further condition.
        case Nil => null
        case (c1, a1) :: rest =>
          val expr1 = transExpr(c1, a1)
          val expr = makeAssignRHS(param, rest)
          if (expr == null) {
            val w = exprWidth(a1)
            buildCondExpr(c1, expr1,
              BinLit(w + "'bx"))
          } else
            buildCondExpr(c1, expr1, expr)
      }
    }
    def makeAssign(
      param: String,
      recs: List[(AST, SFLAST)]
    ): AST = {
      val rhs = makeAssignRHS(param, recs)
      Assign(Var(param), rhs)
    }
    def pushExpr1(param: String, cond_and_expr: (AST, SFLAST)){
      if (exprTable.contains(param)) {
        val rest = exprTable(param)
        exprTable(param) = cond_and_expr :: rest
      } else {
        exprTable(param) = List(cond_and_expr)
      }
    }
    def pushExpr(
      name: String,
      recs: List[InvokeInstroutRec]
    ) {
      recs.foreach{rec =>
        // Every invocation of this terminal adds its (condition, argument) to each parameter.
        val c = rec.cond
        val params = getCtlTermParams(name)
        rec.args match {
          case Some(args) =>
            val pa = params.zip(args)
            pa.foreach{case (p, a) => pushExpr1(p, (c, a))}
          case None =>
            // A call with no argument list is reported here and adds nothing to any parameter.
            println("*** Error: makeInstroutInvokes(): pushExpr: None")
            ()
        }
      }
    }
    invokeInstroutTable.toList.foreach{
      case (name1, recs1) =>
        pushExpr(name1, recs1)
    }
    exprTable.toList.map{case (param, recs) =>
      makeAssign(param, recs)
    }
  }

  private def pushInvokeInstrself(
    cond:AST,
    term: String){
    dbg_msg("*** pushInvokeInstrself: cond=" + cond +
                     ", term=" + term)
    stacks.pushInvokeInstrself(cond, term)
  }

  private def makeSelfInvokes(): List[AST] =
    stacks.makeSelfInvokes

  /**
   * One invocation of a sub-module control terminal: the condition, the terminal name and the
   * call's arguments.
   */
  case class InvokeRec(
    cond: AST,
    term: String,
    args: Option[List[SFLAST]]
  )

  /**
   * Keyed by instance name. mkModuleInstances creates an empty entry for every instance, and
   * pushInvoke prepends records to it.
   */
  private val invokeTable = scala.collection.mutable.Map[
    String, List[InvokeRec]]()

  private def clearInvokeTable(){
    invokeTable.clear
  }

  private def pushInvoke(
    name: String,
    cond: AST,
    term: String,
    args: Option[List[SFLAST]]){
    dbg_msg("*** pushInvoke: name=" + name +
                     ", cond=" + cond +
                     ", term=" + term +
                     ", args=" + args)
    val elem = InvokeRec(cond, term, args)
    if (invokeTable.contains(name)){
      val rest = invokeTable(name)
      invokeTable(name) =  elem :: rest
    } else {
      invokeTable(name) = List(elem)
    }
  }

  /**
   * For each instance, combines the conditions of all calls to the same control terminal with
   * buildOrExpr and assigns the result to _inst_terminal. Along the way, handleInvoke pushes the
   * argument assignments. The instance's clock and reset nets are then driven from the parent's,
   * even when no call was recorded.
   */
  private def makeInvokes(): List[AST] = {
    val ctlTermTable = scala.collection.mutable.
        Map[String, AST]()
    def pushCtlTerm(
      cTerm: String,
      cond: AST)
        {
      if (ctlTermTable.contains(cTerm)){
        val rest = ctlTermTable(cTerm)
        ctlTermTable(cTerm) = buildOrExpr(cond, rest)
      } else
        ctlTermTable(cTerm) = cond
    }
    def makeCtlTermAssigns(
      name: String): List[AST] =
    // For each _T, make one assignment
      ctlTermTable.toList.map{case (ct, c) =>
        Assign(Var("_" + name + "_" + ct), c)
      }
    // Walks the records one by one, merging each condition into ctlTermTable, and appends one
    // assignment per control terminal once the list is empty.
    def makeInvoke1(
      name: String,
      recs: List[InvokeRec],
      result: List[AST]
    ): List[AST] = {
      if (recs == Nil)
        result ::: makeCtlTermAssigns(name)
      else {
        val hd = recs.head
        pushCtlTerm(hd.term, hd.cond)
        makeInvoke1(
          name,
          recs.tail,
          handleInvoke(hd.cond, name, hd.term, hd.args) ::: result)
      }
    }
    def makeInvoke(
      name: String,
      recs: List[InvokeRec]
    ): List[AST] = {
      makeInvoke1(name, recs, Nil)
    }
    invokeTable.toList.flatMap{case (name1, recs1) =>
      // control terminals are collected per instance
      ctlTermTable.clear()
      val cta = makeInvoke(name1, recs1)
      val v_prefix = "_" + name1 + "_"
      // mkModuleInstances enters every instance in invokeTable. Their _inst_p_reset and
      // _inst_m_clock nets, declared there, are driven from the parent's reset and clock here.
      List(Assign(Var(v_prefix + "p_reset"), Var("p_reset")),
           Assign(Var(v_prefix + "m_clock"), Var("m_clock"))) ::: cta
    }
  }

  private def pushMemUpdate(
    cond: AST, name: String, addr: AST, expr: AST)
      {
    dbg_msg("*** pushMemUpdate: name=" + name +
                     ", cond=" + cond +
                     ", addr=" + addr +
                     ", expr=" + expr)
    stacks.pushMemUpdate(cond, name, addr, expr)
  }

  private def makeMemUpdates() =
    stacks.makeMemUpdates

  private def pushRegUpdate(
    name: String,
    cond: AST,
    expr: AST)
      {
    dbg_msg("*** pushRegUpdate: name=" + name +
                     ", cond=" + cond +
                     ", expr=" + expr)
    stacks.pushRegUpdate(name, cond, expr)
  }

  private def makeRegUpdates() = 
    stacks.makeRegUpdates

  // assign
  private def pushAssign(
    name: String,
    cond: AST,
    expr1: AST,
    expr2: AST)
      {
    dbg_msg("*** pushAssign: name=" + name +
                     ", cond=" + cond +
                     ", expr1=" + expr1 +
                     ", expr2=" + expr2)
    stacks.pushAssign(name, cond, expr1, expr2)
  }

  /**
   * Two-argument form used to assign a whole expression to a net, for example a task set net, a
   * state-condition net, or an instrout driven by its call condition.
   */
  private def pushAssign(
    name: String,
    expr: AST)
      {
    dbg_msg("*** pushAssign: name=" + name +
                     ", expr=" + expr)
    stacks.pushAssign(name, expr)
  }

  private def makeAssigns() =
    stacks.makeAssigns()

  /**
   * transAction
   */
  private def transAction(
    term: AST,
    act: SFLAST
  ): List[AST] = transAction(null, term, act)

  private def transAction(
    stage: String,
    term:  AST,
    act:   SFLAST
  ): List[AST] = {
    dbg_msg("*** transAction: stage=" + stage +
                     ", term=" + term +
                     ", act=" + act)
    act match {
    // A relay is recorded with term as its condition, and is accepted only inside a stage action.
    case Relay(Id(stg),  Id(tsk), _) =>
      if (stage == null)
        println("*** Error: 'relay " + stg + "." + tsk +
          "()' must be in stage action")
      else
        pushRelay(term, stage, stg, tsk, List[String]())
      List()
    case Finish(_) =>
      if (stage == null)
        println("*** Error: 'finish' must be in stage action")
      else
        stacks.pushFinish(term, stage)
      List()
    case ParBlock(None, _) => List()
    case ParBlock(Some(acts), _) =>
      acts.flatMap{case a => transAction(stage, term, a)}
    // A transfer to a net drives that net with the translated value under term and with an all-x
    // literal of the value's width otherwise. For example, "out = a" with an 8-bit a falls back to
    // 8'bx. A qualified target inst.port becomes the net _inst_port declared by mkModuleInstances.
    case Move(lhs, expr, _) =>
      val name = lhs match {
        case Id(id) => id
        case DotRef(Id(mod), Id(inst), _) =>
          "_" + mod + "_" + inst
        case _ =>
          TODO_msg("*** TODO: transAction: " + act)
          "???"
      }
      // warn on a zero-width rhs
      val width = exprWidth(expr)
      if (width == 0)
        warningMsg(
          "*** Warning: transAction: " + name +
          ": rhs-expression width: zero")
      val expr1 = BinLit(width + "'bx")
      val rhs_expr = transExpr(term, expr)
      pushAssign(name, term, rhs_expr, expr1)
      List()
    case WriteToReg(Id(regname), rhs, _) =>
      val r = transExpr(term, rhs)
      pushRegUpdate(regname, term, r)
      List()
    // A write with a plain address and a plain data net uses both directly; the cases below are
    // tried only when this one does not match.
    case WriteToMem(Id(name), Id(addr), Id(net), _) =>
      pushMemUpdate(term, name, Var(addr), Var(net))
      List()
    // A computed address is first placed in a fresh net of the address's width, driven under term
    // with an x fallback, and the memory update then uses that net.
    case WriteToMem(Id(name), addr, Id(net), _) =>
      val addr_expr = transExpr(term, addr)
      val width1 = exprWidth(addr)
      val net1 = newNet(width1)
      val net1_name = getVarName(net1)
      pushAssign( net1_name, term, addr_expr,
        BinLit(width1 + "'bx"))
      pushMemUpdate(term, name, net1, Var(net))
      List()
    // Both a computed address and a computed data value get their own fresh nets, each with an x
    // fallback of its width.
    case WriteToMem(Id(name), addr, rhs, _) =>
      val addr_expr = transExpr(term, addr)
      val width1 = exprWidth(addr)
      val net1 = newNet(width1)
      val net1_name = getVarName(net1)
      pushAssign( net1_name, term, addr_expr,
        BinLit(width1 + "'bx"))
      val rhs_expr = transExpr(term, rhs)
      val width2 = exprWidth(rhs)
      val net2 = newNet(width2)
      val net2_name = getVarName(net2)
      pushAssign( net2_name, term, rhs_expr,
        BinLit(width2 + "'bx"))
      pushMemUpdate(term, name, net1, net2)
      List()
    // A call of a sub-module control terminal is only recorded here; makeInvokes later builds the
    // terminal's enable and the argument assignments from it.
    case InvokeStat(DotRef(Id(mod), Id(inst), _), args, _) =>
      pushInvoke(mod, term, inst, args)
      List()
    // An instrout call with arguments is recorded for the parameter assignments, and also as a
    // self invocation so that the terminal itself gets driven.
    case InvokeStat(Id(instrout), Some(args), _) =>
      pushInvokeInstrout(term, instrout, Some(args))
      pushInvokeInstrself(term, instrout)
      List()
    case InvokeStat(Id(instrself), None, _) =>
      pushInvokeInstrself(term, instrself)
      List()
    case AltBlock(body, _) =>
      transAlt(stage, term, body)
    case AnyBlock(body, _) =>
      transAny(stage, term, body)
    // Drives the stage set net and the task set net to 1 under term and to 0 otherwise, and
    // records the generate with the stacks.
    case Generate(Id(sname), Id(tname), None, _) =>
      val one =  BinLit("1'b1")
      val zero =  BinLit("1'b0")
      val net_name = makeStageRegName(sname) + "_set"
      val net_name2 = makeTaskRegName(sname, tname) + "_set"
      pushAssign(net_name, term, one, zero)
      pushAssign(net_name2, term, one, zero)
      pushGenerate(term, sname, tname)
      List()
    case Goto(Id(name), _) =>
      pushGoto(term, name)
      List()
    // The if condition is evaluated once into a fresh one-bit net, and the nested action runs
    // under term AND that net; nested ifs therefore AND their conditions together.
    case IfBlock(cond, act, _) =>
      val expr = transExpr(term, cond)
      val net = newNet(1)
      val net_assign = Assign(net, expr)
      val new_cond = buildAndExpr(term, net)
      net_assign :: transAction(stage, new_cond, act)
    case _ =>
      TODO_msg("!!! transAction: TODO: " + act)
      List(Note("*** transAction: TODO: " + act))
    }
  }

  // handleInvoke
  private def handleInvoke(
    term: AST,
    mod: String,
    ctlTerm: String,
    args: Option[List[SFLAST]]
  ): List[AST] = {
    val m_args = symbolTable.lookup(mod) match {
      case Some(inst: STInstance) =>
        val module = inst.module
        if (module != null) {
          def find(t: String, l: List[MArgs]): List[String] =
            l match {
              case MArgs(instr, args) :: rest =>
                if (instr == t)
                  args
                else
                  find(t, rest)
              case _ => List[String]()
            }
          find(ctlTerm, module.instrs)
        } else List[String]()
      case _ => List[String]()
    }
    args match {
      case None => List()
      case Some(args) =>
        val p = m_args.zip(args)
        p.foreach{case (p1, p2) =>
          val width = exprWidth(p2)
          pushAssign(
            "_" + mod + "_" + p1,
            term,
            transExpr(term, p2),
            BinLit(width + "'bx"))
        }
        List()
    }
  }

  /**
   * Builds a clocked always block that clears the register on reset and, when cond holds, loads it
   * from the net named rhsVar. The reset literal is built from reg_width, not from the register's
   * declared width.
   */
  private def transWriteToReg(
    regname: String,
    term: AST,
    rhsVar: String
  ): List[AST] = {
    val var_reg = Var(regname)
    val v_m_clock = Var("m_clock")
    val v_p_reset = Var("p_reset")
    val reg_width = 4           // ad hoc
    val zero = BinLit(reg_width + "'b0")
    val cond = term
    List(Always(
      Some(At(BinOp("or",
                    PosEdge(v_m_clock),
                    PosEdge(v_p_reset)))),
      Block(None, List(
        IfStat(v_p_reset,
               NBAssign(var_reg, zero),
               buildIfStat(cond, 
                           NBAssign(var_reg, Var(rhsVar)),
                           ASTNil))))))
  }

  private def pushRegDecl(
    name: String,
    width: Int
  ) {
    dbg_msg("*** pushRegDecl: name=" + name +
                     ", width=" + width)
    stacks.pushRegDecl(name, width)
  }

  private def makeRegDecl() =
    stacks.makeRegDecl

  private def pushParamDecl(
    name: String,
    value: Int
  ){
    dbg_msg("*** pushParamDecl: name=" + name +
                     ", value=" + value)
    stacks.pushParamDecl(name, value)
  }

  private def makeParamDecl() =
    stacks.makeParamDecl

  protected def pushNetDecl(
    name: String,
    width: Int)
      {
    dbg_msg("*** pushNetDecl: name=" + name +
                     ", width=" + width)
    stacks.pushNetDecl(name, width)
  }

  private def makeNetDecl() =
    stacks.makeNetDecl

  /**
   * Returns a new net expression of the given width from the stacks; getVarName recovers its name
   * when an assignment has to target it.
   */
  private def newNet(
    width: Int
  ) = stacks.newNet(width)

  // transAlt
  private def transAlt(
    stage: String,
    term:  AST,
    body:  SFLAST
  ): List[AST] = {
    // Use cond for both RHS and LHS
    // For LHS,
    //   use As = term & cond
    //       Es = term & cross-conds
    // For RHS,
    //   use e_net with
    //       term & e_net
    body match {
      case AltAnyBody(cond_and_actions, else_action, _) =>
        // for else
        var conds = List[AST]()
        var nets = List[AST]()
        val ss = cond_and_actions.flatMap{
          case a => a match {
            case ConditionalAction(cond, act, _) =>
              // create net for this cond
              val net = newNet(1)
              val assign_net = Assign(net,
                buildCondExpr(term,
                  transExpr(term, cond), BinLit("1'bx")))
              // for action
              val act_cond = buildAndExpr(term, net)
              // Folding over every earlier branch condition adds one negated term per earlier
              // branch, which is what gives the branches their priority order.
              val act_cond2 = conds.foldRight(act_cond){
                case (c, res) =>
                  BinOp("&", UnaryOp("~", c), res)
              }
              conds = act_cond :: conds
              nets = net :: nets
              assign_net :: transAction(stage, act_cond2, act)
          }
        }
        // for else action
        val else_acts = else_action match {
          case None => List()
          case Some(ea) => ea match {
            case ElseAction(act, _) =>
              val else_net = newNet(1)
              // net' = nets[0] | nets[1] ...
              val expr = nets.tail.foldRight(nets.head){
                case (n, res) =>
                  buildOrExpr(n, res)
              }
              val else_act_cond = BinOp("&",
                term, UnaryOp("~", expr))
              transAction(stage, else_act_cond, act)
            case _ =>
              println("*** Error: transAlt: EleseAction required, but " + ea)
              List()
          }
        }
        ss ::: else_acts
      case _ =>
        TODO_msg("*** TODO: transAlt: " + body)
        List(Note("*** TODO: transAlt: " + body))
    }
  }

  /**
   * For an any block, the branches are not exclusive: every branch whose condition holds runs at
   * the same time under term & its net. The else branch runs only when none of the conditions
   * hold.
   */
  private def transAny(
    stage: String,
    term:  AST,
    body:  SFLAST
  ): List[AST] = {
    body match {
      case AltAnyBody(cond_and_actions, else_action, _) =>
        // for else
        var nets = List[AST]()
        val ss = cond_and_actions.flatMap{
          case a => a match {
            case ConditionalAction(cond, act, _) =>
              // create net for this cond
              val net = newNet(1)
              val assign_net = Assign(net,
                buildCondExpr(term,
                  transExpr(term, cond), BinLit("1'bx")))
              // for action
              val act_cond = buildAndExpr(term, net)
              nets = net :: nets
              assign_net :: transAction(stage, act_cond, act)
          }
        }
        // for else action
        val else_acts = else_action match {
          case None => List()
          case Some(ea) => ea match {
            case ElseAction(act, _) =>
              val else_net = newNet(1)
              // net' = nets[0] | nets[1] ...
              val expr = nets.tail.foldRight(nets.head){
                case (n, res) =>
                  buildOrExpr(n, res)
              }
              val else_act_cond = BinOp("&",
                term, UnaryOp("~", expr))
              transAction(stage, else_act_cond, act)
            case _ =>
              println(
                "*** Error: transAlt: EleseAction required, but " +
                ea)
              List()
          }
        }
        ss ::: else_acts
      case _ =>
        TODO_msg("*** TODO: transAny: " + body)
        List(Note("*** TODO: transAny: " + body))
    }
  }

  /**
   *  Expression
   */
  // used also in Invoke
  private def transExpr(
    cond: AST,
    expr: SFLAST
  ): AST = expr match {
    // external terminal or instrument
    case DotRef(Id(name1), Id(name2), _) =>
      symbolTable.lookup(name1) match {
        case Some(STInstance(_, _)) =>
          Var("_" + name1 + "_" + name2)
        case Some(STStage(_)) =>
          Var(makeTaskRegName(name1, name2))
        case _ =>
          TODO_msg("*** TODO: transExpr: expr=" + expr)
          Note("TODO: " + expr)
      }
    // In SFL, "||" is concatenation, so it becomes a Verilog concatenation of both operands.
    case Expr("||", t1, t2, _) =>
      buildConcatExpr(List(transExpr(cond, t1), transExpr(cond, t2)))
    case Expr("*", t1, t2, _) =>
      BinOp("*", transExpr(cond, t1), transExpr(cond, t2))
    // The narrower operand is zero-extended to the wider one's width. For example, an 8-bit a plus
    // a 4-bit b becomes a + {4'b0000, b}, so no implicit extension is left to the Verilog tool.
    case Expr("+", t1, t2, _) =>
      val w1 = exprWidth(t1)
      val w2 = exprWidth(t2)
      if (w1 == w2)
        BinOp("+", transExpr(cond, t1), transExpr(cond, t2))
      else if (w1 > w2) {
        val w3 = w1 - w2
        BinOp("+", transExpr(cond, t1),
          buildConcatExpr(
            List(BinLit(w3 + "'b" + "0" * w3),
                 transExpr(cond, t2))))
      } else {
        // w1 < w2
        val w3 = w2 - w1
        BinOp("+",
          buildConcatExpr(
            List(BinLit(w3 + "'b" + "0" * w3),
                 transExpr(cond, t1))),
          transExpr(cond, t2))
      }
    case Expr(op, t1, t2, _) =>
      BinOp(transOp(op),
            transExpr(cond, t1), transExpr(cond, t2))
    case UnaryExpr(op, expr, _) =>
      UnaryOp(transUOp(op), transExpr(cond, expr))
    // Extending the constant 0b0 to n bits gives n'b0, and 0b1 gives n ones, so for n = 4 the
    // result is 4'b1111. Any other constant gives a "???" literal.
    case SignExt(BinConst(c1), IntConst(n, _), _) =>
      c1 match {
        case "0b0" =>
          BinLit(n + "'b0")
        case "0b1" =>
          BinLit(n + "'b" + "1" * n)
        case _ =>
          TODO_msg("*** TODO: transExpr: SignExt: c1=" + c1)
          BinLit(n + "'b???")
      }
    // The expression's top bit is replicated to fill the new width. An 8-bit e extended to 16
    // becomes {{8{e[7]}}, e}. For a slice the slice's msb is taken, and a single bit is used as it
    // is.
    case SignExt(e1, w, _) =>
      val e2 = transExpr(cond, e1)
      val w1 = exprWidth(e1)
      val new_width = w match {
        case IntConst(v, _) => v
        case _ =>
          println("*** Error: transExpr: SignExt: width=" + w)
          w1
      }
      val nw1 = new_width - w1
      // the top bit of e1 is repeated
      val lit = e2 match {
        case Bits(v, msb, _) => Bit(v, msb)
        case Bit(_, _) => e2
        case _ => Bit(e2, IConst(w1 - 1, (w1 - 1).toString))
      }
      ConcatExpr(
        List(ConcatExpr2(IConst(nw1, nw1.toString), lit), e2))
    case BitExtract(expr, pos1, None, _) =>
      Bit(transExpr(cond, expr), transExpr(cond, pos1))
    case BitExtract(expr, pos1, Some(pos2), _) =>
      Bits(transExpr(cond, expr), transExpr(cond, pos1),
           transExpr(cond, pos2))
    // A plain address indexes the memory directly. A computed address goes through a fresh net,
    // and the word read is placed in a second net of the memory's width, which becomes the value
    // of the expression.
    case MemRef(Id(name), Id(addr), _) =>
      ARef(name, Var(addr))
    case MemRef(Id(name), addr, _) =>
      val addr_expr = transExpr(cond, addr)
      val width1 = exprWidth(addr)
      val net1 = newNet(width1)
      val net1_name = getVarName(net1)
      pushAssign(net1_name, cond, addr_expr,
        BinLit(width1 + "'bx"))
      val width2 = symbolTable.getWidth(name)
      val net2 = newNet(width2)
      val net2_name = getVarName(net2)
      pushAssign(net2_name, cond, ARef(name, net1),
        BinLit(width2 + "'bx"))
      net2
    // Using a sub-module call as a value records the invocation under cond and reads the
    // instance's output net _mod_o_term.
    case InvokeRef(InvokeAct(DotRef(Id(mod), Id(ctlTerm), _),
                             args, _), Id(o_term), _) =>
      pushInvoke(mod, cond, ctlTerm, args)
      Var(s"_${mod}_${o_term}")  // eg._fsm_accept
    // Using an instrout call as a value records it, drives the instrout net with cond, and reads
    // o_term directly.
    case InvokeRef(InvokeAct(Id(instrout),
                             args, _), Id(o_term), _) =>
      pushInvokeInstrout(cond, instrout, args)
      pushAssign(instrout, cond)
      Var(o_term)
    case InvokeRef(t, _, _) =>
      TODO_msg("*** TODO: transExpr: " + expr)
      Note("*** TODO: transExpr: " + expr)
    case Id(id) =>
      Var(id)
    case IntConst(v, c) =>
      IConst(v, v.toString)
    // The width comes from the digit count, so "0x1F" gives 8'h1F; octal literals are given no
    // width.
    case HexConst(c) =>
      val width = exprWidth(expr)
      HexLit(width + "'h" + c.substring(2))
    case OctConst(c) =>
      OctLit("'o" + c.substring(2))
    case BinConst(c) =>
      val width = exprWidth(expr)
      BinLit(width + "'b" + c.substring(2))
    case _ =>
      TODO_msg("*** TODO: transExpr: " + expr)
      Note("*** TODO: transExpr: " + expr)
  }

  // Operators
  private def transOp(op: String) = 
    op match {
      case "@" => "^"           // XOR
      case _ => op
    }

  /**
   * The SFL reduction operators map to the Verilog reduction operators, and SFL "^" becomes the
   * bitwise complement "~".
   */
  private def transUOp(op: String) = 
    op match {
      case "/&" => "&"
      case "/|" => "|"
      case "/@" => "^"
      case "^" => "~"
      case _ => op
    }

  /**
   * Computes the bit width of an SFL expression from the symbol table and the literal text.
   * Comparisons give 1. Shifts give the left operand's width. "+" gives the wider operand, with no
   * carry bit. Concatenation gives the sum of both widths. Reductions give 1. A width mismatch is
   * reported for every binary operator except "+" and the shifts.
   */
  private def exprWidth(expr: SFLAST): Int = {
    def modulePortWidth(
      mod: String,
      port: String
    ) = {
      symbolTable.lookup(mod) match {
        case Some(STInstance(name, module)) =>
          if (module != null)
            // The port width comes from the instance's module as registered by its ModuleDecl; a
            // missing instance or module prints an error and counts as width 0.
            symbolTable.getPortWidth(module.name, port)
          else {
            errorMsg(
              "module instance: " + mod +
              ", port: " + port +
              ": not found (at exprWidth$modulePortWidth())")
            0
          }
        case _ =>
          errorMsg(
            "module instance: " + mod +
            ", port: " + port +
            ": not found (at exprWidth$modulePortWidth())")
          0
      }
    }
    expr match {
    case DotRef(Id(name1), Id(name2), _) =>
      symbolTable.lookup(name1) match {
        case Some(STInstance(name, module)) =>
          modulePortWidth(name1, name2)
        // A stage.task reference reads a task register, which makeTaskRegUpdates declares as one
        // bit wide.
        case Some(STStage(_)) => 1 // task register
        case _ =>
          TODO_msg("*** TODO: exprWidth: exrp=" + expr)
          -123
      }
    case Expr("||", t1, t2, _) =>
      exprWidth(t1) + exprWidth(t2)
    case Expr(op, t1, t2, _) =>
      val w1 = exprWidth(t1)
      val w2 = exprWidth(t2)
      if (w1 != w2 &&
         op != "+" && op != ">>" && op != "<<")
        errorMsg("*** errro: bit-width mismatch: op: '" + op + "', w1=" + w1 + ", w2=" + w2)
      op match {
        case "==" | "!=" | "===" | "!==" |
             "<" | "<=" | ">" | ">=" =>
          1
        case "<<" | ">>" =>
          w1
        case "+" =>
          if (w1 > w2) w1 else w2 // ? carry
        case _ =>
          w1
      }
    case UnaryExpr(op, expr, _) =>
      val w1 = exprWidth(expr)
      op match {
        case "/|" | "/&" | "/@" =>
          1
        case _ =>
          w1
      }
    case SignExt(expr, width, _) =>
      val w1 = exprWidth(expr)
      width match {
        case IntConst(v, _) =>
          // The target width wins unless it is shorter than the operand, in which case an error is
          // printed and the operand's width is kept.
          if (v < w1) {
            println("*** Error: exprWidth: SignExt: width (" +
              v + ") is too short")
            w1
          } else
            v
        case _ =>
          println("*** Error: exprWidth: SignExt: 'width' is not IntConst: " +
            width)
          345
      }
    case BitExtract(expr1, pos1, None, _) =>
      1
    // A constant range [v1:v2] has width v1 - v2 + 1, so [7:4] gives 4. getIntValue counts
    // non-constant positions as 0.
    case BitExtract(expr1, pos1, Some(pos2), _) =>
      val v1 = getIntValue(pos1)
      val v2 = getIntValue(pos2)
      (v1 - v2) + 1
    case MemRef(Id(name), addr, _) =>
      symbolTable.getWidth(name)
    case MemRef(expr1, expr2, _) =>
      TODO_msg("*** TODO: exprWidth: expr=" + expr)
      345                       // dummy
    case InvokeRef(InvokeAct(DotRef(Id(mod), _, _),
                   args, _), Id(o_term), _) =>
      modulePortWidth(mod, o_term) // eg._fsm_accept
    case InvokeRef(InvokeAct(Id(ctlTerm), args, _),
                   Id(o_term), _) =>
      symbolTable.getWidth(o_term)
    case InvokeRef(t1, t2, _) =>
      TODO_msg("*** TODO: exprWidth: expr=" + expr)
      234                       // dummy
    case Id(term) =>
      symbolTable.getWidth(term)
    case IntConst(_, _) =>      // What should we do ?
      32                        // ad hoc
    case BinConst(const) =>
      val pre = const.take(2)
      if (pre != "0b" && pre != "0B"){
        TODO_msg("*** TODO: exprWidth: " + expr)
        111                     // dummy
      } else 
        const.length - 2
    case HexConst(const) =>
      val pre = const.take(2)
      if (pre != "0x" && pre != "0X") {
        TODO_msg("*** TODO: exprWidth: " + expr)
        111                     // dummy
      } else
        (const.length - 2) * 4
    case OctConst(const) =>
      val pre = const.take(2)
      if (pre != "0o" && pre != "0O") {
        TODO_msg("*** TODO: exprWidth: " + expr)
        111                     // dummy
      } else
        (const.length - 2) * 3
    case _ =>
      TODO_msg("*** TODO: exprWidth: " + expr)
      123                       // dummy
    }
  }

  /**
   * Only integer constants have a value here; every other expression gives 0.
   */
  private def getIntValue(ast: SFLAST) = ast match {
    case IntConst(v, c) => v
    case _ => 0
  }

}
