/*
 * Collects facts about stages, tasks, states, registers, memories and continuous assignments while
 * a translation runs, then turns them into Verilog AST nodes. Mutable maps and list stacks receive
 * records through the push* methods, and the make* methods fold them into Always blocks, Assign
 * statements and declarations. Several builders also write into the shared assign, reg-declaration
 * and net-declaration stores, and makeVar records widths in verilogSymbolTable. So
 * makeStageRegUpdates, makeTaskRegUpdates and makeAssigns must run before makeAssigns, makeRegDecl
 * and makeNetDecl read those stores. clearStacks resets the per-module tables between runs.
 */
package sflc.trans

import scala.collection.mutable.{Map => MMap}
import sflc.sfl.parser1.SymbolTables._
import sflc.verilog.ASTs
import sflc.verilog.ASTs._

/**
 * The symbolTable supplies the declared width and register kind for state, register and memory
 * names. error, used throughout, only prints, so a failed lookup returns a placeholder value and
 * translation goes on.
 */
class Stacks(val symbolTable: SymbolTable) extends Utils {

  //////////////////////////////////////////////////////////////////////
  val verilogSymbolTable = MMap[String, Int]()

  /**
   * A later call for the same name overwrites the width stored by an earlier one.
   */
  def regVSymbol(name: String, width: Int): Unit = {
    verilogSymbolTable(name) = width
  }

  /**
   * -1 stands for "not registered", so callers must check for it before using the result as a
   * width.
   */
  def getVSymbol(name: String): Int = {
    if (verilogSymbolTable contains name) {
      verilogSymbolTable(name)
    } else {
      -1
    }
  }

  /** `makeVar`
    *
    * 変数参照 (`Var`)のASTを構築します。
    *
    * 幅指定が無い場合は、verilogSymbolTable から検索し、見つかればその幅を採用します。
    * 見つからない場合は1とします。
    */
  def makeVar(name: String): ASTs.AST = {
    // An unregistered name is registered with width 1 through the two-argument overload. After
    // that, later lookups find 1 and no longer fall through.
    val w = getVSymbol(name)
    // Every Var built here carries a width, either the registered one or 1.
    if (w != -1) makeVar0(name, w) else makeVar(name, 1)
  }

  /** makeVar
    *
    * 指定された変数名、幅でvardecl.に登録し、 Var を生成して返す。
    *
    * @param name 変数名
    * @param width, タイプ、幅
    * @return Var
    */
  def makeVar(name: String, width: Int): ASTs.AST = {
    regVSymbol(name, width)
    makeVar0(name, width)
  }

  /**
   * Builds the Var and sets its width without touching verilogSymbolTable. The other makeVar
   * overloads use it once the width is known.
   */
  def makeVar0(name: String, width: Int): ASTs.AST = {
    val v = Var(name)
    v.setBitWidth(width)
    v
  }

  //////////////////////////////////////////////////////////////////////

  def clearStacks(): Unit = {
    // moduleStack, netSeq and verilogSymbolTable are not reset here, so generated "__net" numbers
    // keep counting and recorded widths stay after this call.
    clearCtlTermParamsTable
    clearStageNameStack
    clearStageTaskTable
    clearStageStateTable
    clearStateRegUpdateTable
    clearStageTransitionTables
    clearStageTaskArgsTable
    clearStageStack
    clearStateStack
    clearInvokeSelfTable
    clearMemUpdateTable
    clearRegUpdateTable
    clearAssignTable
    clearRegDeclStack
    clearParamDeclStack
    clearNetDeclStack
  }

  /**
   * Newest module name is at the head.
   */
  private var moduleStack: List[String] = Nil
  private def clearModuleStack: Unit = { moduleStack = Nil }
  def pushModuleName(name: String): Unit = {moduleStack = name :: moduleStack}
  /**
   * Throws NoSuchElementException (from List.head) if no module name has been pushed.
   */
  def getModuleName(): String = moduleStack.head

  /**
   * Stage names in push order reversed. makeStageRegUpdates emits one block per entry, so a name
   * pushed twice yields two blocks.
   */
  private var stageNameStack: List[String] = Nil
  private def clearStageNameStack: Unit = { stageNameStack = Nil }

  def pushStageName(name: String): Unit = {
    stageNameStack = name :: stageNameStack
  }

  /**
    * 各stageのstage_regを更新するAlwaysブロックを構築します。
    * 併せて、stage_regに対応するAssign、RegDecl、NetDecl を登録します。
    *
    * @return 構築した AST のリスト
    */
  def makeStageRegUpdates(): List[ASTs.AST] = {
    // Besides the returned Always blocks, each iteration pushes a reg declaration, two nets and
    // two assigns. So this must run before makeRegDecl, makeNetDecl and makeAssigns are called.
    val result: List[ASTs.AST] = for (stageName <- stageNameStack) yield {
      // makeVar(name) without a width registers the stage reg as 1 bit if it is not known yet.
      val stageRegName = makeStageRegName(stageName)
      val varReg = makeVar(stageRegName)
      val vMClock = makeVar("m_clock")
      val vPReset = makeVar("p_reset")
      val vZero = BinLit("1'b0")

      // The "_set" and "_reset" nets are the names the task registers in makeTaskRegUpdates read
      // when they clear with their stage.
      val stageRegSet = stageRegName + "_set"
      val stageRegReset = stageRegName + "_reset"
      val vSSet = makeVar(stageRegSet)
      val vSReset = makeVar(stageRegReset)

      // The set condition is every relay and generate condition targeting this stage, combined
      // with makeOrExpr.
      val stageTransition = getStageTransition(stageName)
      val expr1 = makeOrExpr(stageTransition)
      val hasTransition = hasStageTransition(stageName)
      pushRegDecl(stageRegName, 1)
      pushAssign(stageRegSet, expr1)
      // Only stages marked by pushRelay or pushFinish get a reset expression. Every other stage
      // gets a constant 1'b0, so once set it stays set until p_reset.
      val reset_expr =
        if (hasTransition) makeOrExpr(getStageResetCondition(stageName))
        else vZero
      pushAssign(stageRegReset, reset_expr)
      pushNetDecl(stageRegSet, 1)
      pushNetDecl(stageRegReset, 1)
      // When set or reset is high, the reg takes the set value. A cycle with reset=1, set=0 clears
      // it, and a cycle with both high keeps it at 1, so a stage that relays to itself stays
      // active.
      Always(Some(At(BinOp("or", PosEdge(vMClock), PosEdge(vPReset)))),
        Block(None,
          List(IfStat(vPReset,
            NBAssign(varReg, vZero),
            IfStat(BinOp("|", vSSet, vSReset),
              NBAssign(varReg, vSSet),
              ASTNil)))))
    }
    result
  }

  /**
   * A singly linked chain per stage: next points at the previously pushed record, and null ends
   * the chain.
   */
  case class StageTaskRec(
      stage:  String,
      task:   String,
      params: List[String],
      next:   StageTaskRec)
  // Map from stage name to the chain of its task records
  private val stageTaskTable: MMap[String, StageTaskRec] = MMap()

  /** clearStageTaskTable
    *
    * stageTaskTable をクリアします。
    */
  def clearStageTaskTable(): Unit = { stageTaskTable.clear }

  /**
   * Prepends the new record, so the table entry for a stage always points at its most recently
   * pushed task.
   */
  def pushStageTask(
      stageName: String,
      taskName:  String,
      params:    List[String]): Unit = {
    // The table never stores null from this class, so the null branch only reports and starts a
    // new chain.
    val rec = if (stageTaskTable contains stageName) {
      val rec = stageTaskTable(stageName)
      if (rec != null) {
        StageTaskRec(stageName, taskName, params, rec)
      } else {
        error("pushStageTask: stageName=" + stageName +
          ", taskName=" + taskName + ", params=" + params)
        StageTaskRec(stageName, taskName, params, null)
      }
    } else {
      StageTaskRec(stageName, taskName, params, null)
    }
    // Replacing the entry with the new head keeps earlier records reachable through next.
    stageTaskTable(stageName) = rec
  }

  /**
    * stage に対する task のパラメータ名のリストを返す．
    *
    * @param stage stage名
    * @param task task名
    * @return パラメータ名(String)のリスト
    */
  def getStageTaskParams(stage: String, task: String): List[String] = {
    // Walks the rest of the chain, returning the first match, which is the most recently pushed
    // record with that task name.
    def find2(rec: StageTaskRec): Option[List[String]] = {
      if (rec != null && rec.task == task) Some(rec.params)
      else if (rec == null) {
        println("*** getStageTaskParams: find: " + stage + "." + task + ": not found")
        None
      } else find2(rec.next)
    }

    // Checks the head record first and hands the tail to find2. Both paths print a message and
    // yield None when nothing matches.
    def find(stage: String): Option[List[String]] = {
      // Map apply throws NoSuchElementException for a stage with no pushed task, so callers must
      // only ask about stages that have one.
      val rec = stageTaskTable(stage)
      if (rec != null && rec.task == task) Some(rec.params)
      else if (rec != null) find2(rec.next)
      else {
        println("*** getStageTaskParams: find: " + stage + "." + task + ": not found")
        None
      }
    }

    // A missing task is reported as an empty parameter list rather than an error.
    find(stage) match {
      case Some(ss) => ss
      case _        => Nil
    }
  }

  /**
   *  各stage, taskに対するtask_regの更新式からなる AST を構築します。
   *  この時点で StageTaskRec に対応する、Reset®, Assign(conditional), RegDecl, NetDecl
   *  も同時に構築されます。
   *
   * @return 構築した AST のリスト
   */
  def makeTaskRegUpdates(): List[ASTs.AST] = {
    // Turns one chain into (stage, task) pairs, newest first. A chain with two records A then B
    // gives List((s,B),(s,A)).
    def makeStageTaskList2(rec: StageTaskRec): List[(String, String)] = {
      if (rec != null && rec.next == null) List((rec.stage, rec.task))
      else if (rec != null) {
        (rec.stage, rec.task) :: makeStageTaskList2(rec.next)
      } else {
        error("makeTaskRegUpdate.makeStageTaskList2: rec=" + rec)
        Nil
      }
    }

    def makeStageTaskList1: List[(String, String)] = {
      var result: List[(String, String)] = Nil
      // Iteration follows the map's order, so the order of stages in the result is not fixed by
      // push order.
      for ((stage_name, rec) <- stageTaskTable.toList) {
        val st_list = makeStageTaskList2(rec)
        result = result ::: st_list
      }
      result
    }

    val stage_task_list = makeStageTaskList1
    // One Always block per (stage, task) pair. Like the stage version, it also pushes a reg
    // declaration, a "_set" net and its assign.
    for ((name, taskName) <- stage_task_list) yield {
      val taskRegName = makeTaskRegName(name, taskName)
      val varReg = makeVar(taskRegName)
      val vMClock = makeVar("m_clock")
      val vPReset = makeVar("p_reset")
      val vZero = BinLit("1'b0")

      val taskRegSet = taskRegName + "_set"
      // The task reg clears on its stage's reset net, which is declared and assigned by
      // makeStageRegUpdates rather than here.
      val stageRegReset = makeStageRegName(name) + "_reset"
      val vTSet = makeVar(taskRegSet)
      val vSReset = makeVar(stageRegReset)

      // The set condition for a task reg comes from the "stage$task" key filled by pushGenerate
      // and pushRelay.
      val stageTransition = getStageTransition(name, taskName)

      val expr1 = makeOrExpr(stageTransition)
      pushRegDecl(taskRegName, 1)
      pushAssign(taskRegSet, expr1) // Reset®, Assign(conditional) へ
      pushNetDecl(taskRegSet, 1)
      // Same update shape as the stage reg: p_reset clears it, set wins, and a stage reset with no
      // set clears it.
      Always(Some(At(BinOp("or", PosEdge(vMClock), PosEdge(vPReset)))),
        Block(None,
          List(IfStat(vPReset,
            NBAssign(varReg, vZero),
            IfStat(BinOp("|", vTSet, vSReset),
              NBAssign(varReg, vTSet),
              ASTNil)))))
    }
  }

  // Map from stages to states
  case class StageStateRec(
      stage:      String, // Stage name
      firstState: String, // 1st state name
      states:     List[String])
  /**
   * One record per stage. firstState stays null until pushStageFirstState is called for the stage.
   */
  private val stageStateTable: MMap[String, StageStateRec] = MMap()

  private def clearStageStateTable(): Unit =
    stageStateTable.clear

  /** pushStageState
    *
    * @param stageName stage名
    * @param stateName state名
    */
  def pushStageState(stageName: String, stateName: String): Unit = {
    // States are prepended, so getStates returns them newest first.
    val rec = if (stageStateTable contains stageName) {
      val rec = stageStateTable(stageName)
      if (rec != null) {
        val StageStateRec(stage, first_state, states) = rec
        val new_states = stateName :: states
        StageStateRec(stage, first_state, new_states)
      } else {
        error("pushStageState: stageName=" + stageName + ", stateName=" + stateName)
        StageStateRec(stageName, null, Nil)
      }
    } else {
      // A stage seen first through this method has no first state yet, and getFirstState reports
      // an error until one is set.
      StageStateRec(stageName, null, List(stateName))
    }
    stageStateTable(stageName) = rec
  }

  /** pushStageFirstState
    *
    * stageの1番目のstate名を登録します
    *
    * @param stageName stage名
    * @param stateName 1番目のstate名
    */
  def pushStageFirstState(stageName: String, stateName: String): Unit = {
    // Replaces any earlier first state. It only prints a note when it overwrites one.
    val rec = if (stageStateTable contains stageName) {
      val rec = stageStateTable(stageName)
      if (rec != null) {
        val StageStateRec(stage, first_state, states) = rec
        if (first_state != null) {
          println("*** pushStageFirstState: first_state: "
            + first_state + " -> " + stateName)
        }
        StageStateRec(stage, stateName, states)
      } else {
        error("pushStageFirstState: stageName=" + stageName + ", stateName=" + stateName)
        StageStateRec(stageName, null, Nil)
      }
    } else {
      // The first state is not added to the states list here, so a first state must also be pushed
      // with pushStageState to appear in getStates.
      StageStateRec(stageName, stateName, Nil)
    }
    stageStateTable(stageName) = rec
  }

  /** getFirstState
    *
    * @param stageName stage名
    * @return 指定されたステージの1番目のstate名
    */
  def getFirstState(stageName: String): String = {
    // Every failure path returns the placeholder "???", so callers get a name that matches no
    // pushed state rather than an exception.
    if (stageStateTable contains stageName) {
      val rec = stageStateTable(stageName)
      if (rec != null) {
        val StageStateRec(_, first_state, _) = rec
        if (first_state == null) {
          error("getFirstState: stage: " + stageName + ": first state not found")
          "???"
        } else first_state
      } else {
        error("getFirstState: stage: " + stageName + ": not found (1)")
        "???"
      }
    } else {
      error("getFirstState: stage: " + stageName + ": not found (2)")
      "???"
    }
  }

  /** getStates
    *
    * @param stageName stage名
    * @return 指定されたステージの全state名のリスト
    */
  def getStates(stageName: String): List[String] = {
    // A stage that is missing is silent and gives Nil. A stage that is present but has no states
    // prints an error and still returns the empty list.
    if (stageStateTable contains stageName) {
      val rec = stageStateTable(stageName)
      if (rec != null) {
        val StageStateRec(_, _, states) = rec
        if (states.isEmpty) {
          error("getStates: stage: " + stageName + ": state is empty")
        }
        states
      } else {
        error("getStates: stage: " + stageName + ": not found")
        Nil
      }
    } else Nil
  }

  ////////////////////////////////////////////////////////////////////////
  //  CtlTermParams Table
  //

  // Map from control term name to its parameter names
  private val ctlTermParamsTable: MMap[String, List[String]] = MMap()

  /** clearCtlTermParamsTable
    *
    * CtlTermParamsTable をクリアします
    */
  private def clearCtlTermParamsTable(): Unit =
    ctlTermParamsTable.clear

  /** pushCtlTermParams
    *
    * CtlTermParamsTable に登録します
    */
  def pushCtlTermParams(ctlTerm: String, params: List[String]): Unit =
    // A later call for the same control term replaces the earlier parameter list.
    ctlTermParamsTable(ctlTerm) = params

  /** getCtlTermParams
    *
    * @return CtlTermParamsTable から ctlTerm をキーに取得したパラメータのリスト
    */
  def getCtlTermParams(ctlTerm: String): List[String] = {
    // Unknown terms give Nil, the same as a term with no parameters.
    if (ctlTermParamsTable contains ctlTerm) ctlTermParamsTable(ctlTerm)
    else Nil
  }

  ////////////////////////////////////////////////////////////////////////
  // 状態変数の更新に関する情報の登録と状態変数更新のASTの構築
  //

  /**
   *  状態変数更新に関する情報
   *  cond が真の時、状態が expr に変更されることを示す。
   */
  case class StateRegUpdateRec(
      cond: ASTs.AST, // 条件式
      expr: ASTs.AST) // 更新後の式
  // Map from register names to its updating information
  private val stateRegUpdateTable: MMap[String, List[StateRegUpdateRec]] = MMap()

  /**
   * clearStateRegUpdateTable
   *
   * 状態変数更新テーブルをクリアする。
   */
  private def clearStateRegUpdateTable: Unit = stateRegUpdateTable.clear

  /**
   * 状態変数更新情報を登録する。
   *
   * @param name 状態レジスタ名
   * @param cond 遷移条件
   * @param expr 遷移後の状態名への参照式

   */
  def pushStateRegUpdate(name: String,
    cond: ASTs.AST,
    expr: ASTs.AST): Unit = {
    // Records are prepended, so the list is newest first. makeStateRegUpdates relies on that order
    // for its priority.
    val elem = StateRegUpdateRec(cond, expr)
    if (stateRegUpdateTable contains name) {
      val rest = stateRegUpdateTable(name)
      stateRegUpdateTable(name) = elem :: rest
    } else {
      stateRegUpdateTable(name) = List(elem)
    }
  }

  /**
   *  makeStateRegUpdates
   *
   * 状態更新のためのAlwaysブロックを作る
   *
   * @return 構築した AST
   */
  def makeStateRegUpdates(): List[ASTs.AST] = {
    // Folds the records into nested IfStat, with ASTNil when nothing matches. Because the list is
    // newest first and its head is wrapped first, the oldest record ends up as the outermost if
    // and wins. For gotos pushed as A then B, this gives if (A) … else if (B) ….
    def makeStateUpdateIf(name: String, recs: List[StateRegUpdateRec]): AST = {
      // recs の先頭の要素が最も内側の IfStat になる
      def makeIf1(name: String, recs: List[StateRegUpdateRec], result: AST): AST = {
        if (recs.isEmpty) result
        else {
          val r = recs.head
          val reg = makeVar(makeStateRegName(name))
          // Each step wraps the accumulated result as the else branch of a new IfStat, so the last
          // record processed becomes the outermost one.
          makeIf1(name, recs.tail, IfStat(r.cond, NBAssign(reg, r.expr), result))
        }
      }
      makeIf1(name, recs, ASTNil)
    }

    // Keys are the stage names used by pushGoto, so each stage with gotos gets one state-register
    // block.
    val result = for ((name, rec) <- stateRegUpdateTable.toList) yield {
      // The width comes from the external symbol table under the stage name. The state register
      // and the first-state constant both use this width.
      val regWidth = symbolTable.getWidth(name)
      // Calling makeVar with a width registers it first, so the makeVar(name) calls inside makeIf1
      // pick up the same width.
      val varReg = makeVar(makeStateRegName(name), regWidth)
      val vMClock = makeVar("m_clock")
      val vPReset = makeVar("p_reset")
      // If no first state was set, this yields "???" and the reset assigns a name derived from it.
      val first_state = getFirstState(name)
      val vFirstState = makeVar(makeStateName(name, first_state), regWidth)
      val update_stat = makeStateUpdateIf(name, rec)
      // p_reset loads the first state, and otherwise the nested goto ifs choose the next state.
      Always(Some(At(BinOp("or", PosEdge(vMClock), PosEdge(vPReset)))),
        Block(None,
          List(IfStat(vPReset,
            NBAssign(varReg, vFirstState),
            update_stat))))
    }
    result
  }

  ////////////////////////////////////////////////////////////////////////

  private def clearStageTransitionTables(): Unit = {
    stageTransitionTable.clear
    hasStageTransitionTable.clear
    stageTaskTransitionTable.clear
    stageResetConditionTable.clear
  }

  private def clearStageTaskArgsTable(): Unit =
    stageTaskArgsTable.clear

  /** pushGenerate
    *
    * stageTransitionTable
    */
  def pushGenerate(cond: ASTs.AST, stage: String,
    task: String): Unit =
    // Shorthand that records no task arguments.
    pushGenerate(cond, stage, task, Nil)

  /**
   * Adds cond to the stage's set conditions but does not mark the stage in
   * hasStageTransitionTable, so no reset condition is added. The args of the latest call for a
   * stage and task replace earlier ones.
   */
  def pushGenerate(cond: ASTs.AST, stage: String,
    task: String, args: List[String]): Unit = {
    // register to stage transition
    if (stageTransitionTable contains stage) {
      // Generate does not mark the source stage in hasStageTransitionTable, so the stage issuing
      // it keeps running.
      val rest = stageTransitionTable(stage)
      stageTransitionTable(stage) = cond :: rest
    } else {
      stageTransitionTable(stage) = List(cond)
    }
    // register to stageTaskTransitionTable
    val stage_task = stage + "$" + task
    // Keys join stage and task with "$". getStageTransition(stage, task) and getStageTaskArgs must
    // build the same string.
    if (stageTaskTransitionTable contains stage_task) {
      val rest = stageTaskTransitionTable(stage_task)
      stageTaskTransitionTable(stage_task) = cond :: rest
    } else {
      stageTaskTransitionTable(stage_task) = List(cond)
    }

    // register the task arguments
    stageTaskArgsTable(stage_task) = args
  }

  /** pushRelay
    */
  def pushRelay(stage: String, toStage: String,
    task: String, args: List[String]): Unit =
    // A null condition means unconditional: the relay fires whenever the source stage reg is high.
    pushRelay(null, stage, toStage, task, args)

  def pushRelay(cond: ASTs.AST, stage: String,
    toStage: String, task: String, args: List[String]): Unit = {

    // The condition is gated by the source stage reg. A relay written inside a stage only counts
    // while that stage is active.
    val stageReg = makeVar(makeStageRegName(stage))
    // Example: a relay from s1 with cond c becomes s1_reg & c, where the exact reg name comes from
    // makeStageRegName.
    val c =
      if (cond != null) BinOp("&", stageReg, cond)
      else stageReg

    // The same gated condition sets the target stage.
    if (stageTransitionTable contains toStage) {
      val rest = stageTransitionTable(toStage)
      stageTransitionTable(toStage) = c :: rest
    } else {
      stageTransitionTable(toStage) = List(c)
    }
    // Marks the source stage so makeStageRegUpdates gives it a real reset expression instead of
    // 1'b0.
    hasStageTransitionTable(stage) = true

    // The source stage is also cleared by the same condition, which moves activity from stage to
    // toStage in one cycle.
    if (stageResetConditionTable contains stage) {
      val rest = stageResetConditionTable(stage)
      stageResetConditionTable(stage) = c :: rest
    } else {
      stageResetConditionTable(stage) = List(c)
    }
    // The task key uses the target stage, since the task runs there.
    val stage_task = toStage + "$" + task
    if (stageTaskTransitionTable contains stage_task) {
      val rest = stageTaskTransitionTable(stage_task)
      stageTaskTransitionTable(stage_task) = c :: rest
    } else {
      stageTaskTransitionTable(stage_task) = List(c)
    }

    // As in pushGenerate, a later call for the same stage and task replaces the stored arguments.
    stageTaskArgsTable(stage_task) = args
  }

  /** pushFinish
    */
  def pushFinish(stage: String): Unit = {
    pushFinish(null, stage)
  }

  /**
   * Finish only clears the stage. It adds no set condition anywhere.
   */
  def pushFinish(cond: ASTs.AST, stage: String): Unit = {
    val stageReg = makeVar(makeStageRegName(stage))
    val c =
      if (cond != null) BinOp("&", stageReg, cond)
      else stageReg

    // Without this mark the reset conditions pushed below would be ignored, because
    // makeStageRegUpdates checks the flag first.
    hasStageTransitionTable(stage) = true

    if (stageResetConditionTable contains stage) {
      val rest = stageResetConditionTable(stage)
      stageResetConditionTable(stage) = c :: rest
    } else {
      stageResetConditionTable(stage) = List(c)
    }

  }

  // Map from stage name to conditional expression
  private val stageTransitionTable: MMap[String, List[ASTs.AST]] = MMap()
  // Map from stage name to whether a relay or finish leaves the stage
  private val hasStageTransitionTable: MMap[String, Boolean] = MMap()
  // Map from stage & task to condition for stageTransition table
  private val stageTaskTransitionTable: MMap[String, List[ASTs.AST]] = MMap()
  // Map from stage name to a condition for stage reset condition
  private val stageResetConditionTable: MMap[String, List[ASTs.AST]] = MMap()
  // Map from stage & task to task arguments
  private val stageTaskArgsTable: MMap[String, List[String]] = MMap()

  /**
   * Absent stages give Nil rather than throwing. makeStageRegUpdates passes that Nil straight to
   * makeOrExpr.
   */
  def getStageTransition(stage: String): List[ASTs.AST] =
    if (stageTransitionTable contains stage)
      stageTransitionTable(stage)
    else Nil

  /**
   * Only pushRelay and pushFinish set this flag, always to true, so a missing key means false.
   */
  def hasStageTransition(stage: String): Boolean =
    if (hasStageTransitionTable contains stage)
      hasStageTransitionTable(stage)
    else false

  def getStageResetCondition(stage: String): List[ASTs.AST] =
    if (stageResetConditionTable contains stage) stageResetConditionTable(stage)
    else Nil

  /**
   * Conditions come back newest first, the order they were prepended.
   */
  def getStageTransition(stage: String, task: String): List[ASTs.AST] = {
    val stage_task = stage + "$" + task
    if (stageTaskTransitionTable contains stage_task)
      stageTaskTransitionTable(stage_task)
    else Nil
  }

  def getStageTaskArgs(stage: String, task: String): List[String] = {
    val stage_task = stage + "$" + task
    if (stageTaskArgsTable contains stage_task)
      stageTaskArgsTable(stage_task)
    else Nil
  }

  /**
   * Both stacks hold the innermost name at the head. topStage, topState and the pop methods throw
   * NoSuchElementException when they are empty.
   */
  private var stageStack: List[String] = Nil
  private var stateStack: List[String] = Nil

  /** clearStageStack
    *
    * stageStack をクリアする。
    */
  private def clearStageStack: Unit = { stageStack = Nil }

  /** pushStage
    *
    * 指定された名前をstageStackにpushする。
    *
    * @param name stage名
    */
  def pushStage(name: String): Unit = {
    stageStack = name :: stageStack
  }

  /** topStage
    *
    * @return stageStack の先頭要素（stage名）
    */
  def topStage(): String = stageStack.head

  /** popStage
    *
    * 指定された名前がstageStackの先頭要素と等しければ、これをpopする
    *
    * @param name stage名
    */
  def popStage(name: String): Unit = {
    // Pops only when the name matches the top. On a mismatch it prints and leaves the stack
    // unchanged, so later pushes and pops stay offset.
    if (stageStack.head == name) {
      stageStack = stageStack.tail
    } else {
      error("pushStage: stack top is " + stageStack.head)
    }
  }

  /** clearStateStack
    *
    * stateStack をクリアする。
    */
  private def clearStateStack(): Unit = { stateStack = Nil }

  /** pushState
    *
    * 指定された名前をstateStackにpushする。
    *
    * @param name state名
    */
  def pushState(name: String): Unit = {
    stateStack = name :: stateStack
  }

  /** topState
    *
    * @return stateStack の先頭要素（state名）
    */
  def topState(): String = stateStack.head

  /** popState
    *
    * 指定された名前がstateStackの先頭要素と等しければ、これをpopする
    *
    * @param name state名
    */
  def popState(name: String): Unit = {
    // Same check as popStage: a mismatched name prints and the stack is not popped.
    if (stateStack.head == name) {
      stateStack = stateStack.tail
    } else {
      error("pushState: stack top is " + stateStack.head)
    }
  }

  /** pushGoto
    *
    * @param cond 遷移条件
    * @param name 遷移後の状態名
    */
  def pushGoto(cond: ASTs.AST, name: String): Unit = {
    // The goto is filed under the current top stage, so it must be called between pushStage and
    // popStage.
    val stage_name = topStage
    val to_state = makeStateName(stage_name, name)
    pushStateRegUpdate(stage_name, cond, makeVar(to_state))
  }

  /**
   *  自ステージ起動に関する情報
   *  cond が真の時、term で指定されたタスクを起動することを示す。
   */
  case class InvokeSelfRec(
      cond: ASTs.AST, // 起動条件
      term: String) // タスク名
  /**
   * Keyed by task name. The same term pushed under several conditions accumulates them in one
   * list, newest first.
   */
  private val invokeSelfTable: MMap[String, List[InvokeSelfRec]] = MMap()

  /**
   * clearInvokeSelfTable
   *
   * invokeSelf テーブルをクリアする。
   */
  private def clearInvokeSelfTable(): Unit = invokeSelfTable.clear

  /**
   * 自ステージ起動情報を登録する。
   *
   * @param cond 起動条件
   * @param term タスク名
   */
  def pushInvokeInstrself(cond: ASTs.AST, term: String): Unit = {
    // Prepending keeps the list newest first, which sets the nesting order of the OR built in
    // makeSelfInvokes.
    val elem = InvokeSelfRec(cond, term)
    if (invokeSelfTable contains term) {
      val rest = invokeSelfTable(term)
      invokeSelfTable(term) = elem :: rest
    } else {
      invokeSelfTable(term) = List(elem)
    }
  }

  /**
   * makeSelfInvokes
   *
   * 自ステージ起動のためのAST（代入文）を構築する。
   *
   * @return 構築した AST（List型）
   */
  def makeSelfInvokes(): List[AST] = {
    /**
     * 起動条件の論理和をとる。
     */
    def makeAssignRHS(name: String, recs: List[InvokeSelfRec]): ASTs.AST =
      // null marks the end of the list, so a single record gives its bare condition with no OR
      // around it.
      if (recs == Nil) null
      else {
        val rec = recs.head
        val c = rec.cond
        val expr = makeAssignRHS(name, recs.tail)
        // Builds a right-nested OR: conditions [c1, c2, c3] become c1 | (c2 | c3).
        if (expr == null) c else BinOp("|", c, expr)
      }

    /**
     * Assign文を構築する。
     */
    def makeAssign(name: String, recs: List[InvokeSelfRec]): AST = {
      val rhs = makeAssignRHS(name, recs)
      // Emits one continuous assign per task name, driving a net named after the task.
      Assign(makeVar(name), rhs)
    }
    // Output order follows the map iteration order.
    for { (name, recs) <- invokeSelfTable.toList } yield makeAssign(name, recs)
  }

  // $mem への代入に関する情報
  //   cond: 代入条件
  //   addr: アドレス
  //   expr: 右辺値
  case class MemUpdateRec(cond: ASTs.AST, addr: ASTs.AST, expr: ASTs.AST)
  /**
   * Keyed by memory name. Each record is one conditional write of expr to addr.
   */
  private val memUpdateTable: MMap[String, List[MemUpdateRec]] = MMap()

  private def clearMemUpdateTable(): Unit = memUpdateTable.clear

  def pushMemUpdate(cond: ASTs.AST, name: String,
    addr: ASTs.AST, expr: ASTs.AST): Unit = {
    // Prepended records are read newest first, as in the state and register tables.
    val elem = MemUpdateRec(cond, addr, expr)
    if (memUpdateTable contains name) {
      val rest = memUpdateTable(name)
      memUpdateTable(name) = elem :: rest
    } else {
      memUpdateTable(name) = List(elem)
    }
  }

  /**
   * Builds one Always block per memory, clocked on m_clock only with no reset branch. Writes are
   * nested ifs where the oldest pushed write is tested first.
   */
  def makeMemUpdates(): List[ASTs.AST] = {
    def makeMemUpdateIf(name: String, recs: List[MemUpdateRec]): AST = {
      // recs の先頭の要素が最も内側の IfStat になる
      def makeIf1(name: String, recs: List[MemUpdateRec], result: AST): AST = {
        if (recs.isEmpty) result
        else {
          val r = recs.head
          makeIf1(name, recs.tail,
            IfStat(r.cond, NBAssign(ARef(name, r.addr), r.expr), result))
        }
      }
      makeIf1(name, recs, ASTNil)
    }

    // Iteration order over memories follows the map, not push order.
    val result = for ((name, rec) <- memUpdateTable.toList) yield {
      // makeVar(name, memWidth) below registers this width in verilogSymbolTable under the memory
      // name.
      val memWidth = symbolTable.getWidth(name)
      val var_reg = makeVar(name, memWidth)
      val vMClock = makeVar("m_clock")
      val update_stat = makeMemUpdateIf(name, rec)
      // Only the clock edge appears in the sensitivity list, because memories here have no reset
      // value.
      Always(Some(At(PosEdge(vMClock))),
        Block(None, List(update_stat)))
    }
    result
  }

  // $reg への代入に関する情報
  //   cond: 遷移条件
  //   expr: 右辺値
  case class RegUpdateRec(cond: ASTs.AST, expr: ASTs.AST)
  /**
   * Keyed by register name and read by makeRegUpdates. The list is newest first.
   */
  private val regUpdateTable: MMap[String, List[RegUpdateRec]] = MMap()

  private def clearRegUpdateTable(): Unit = regUpdateTable.clear

  def pushRegUpdate(name: String, cond: ASTs.AST,
    expr: ASTs.AST): Unit = {
    // Same prepend rule as the other update tables, so the oldest update becomes the outermost if.
    val elem = RegUpdateRec(cond, expr)
    if (regUpdateTable contains name) {
      val rest = regUpdateTable(name)
      regUpdateTable(name) = elem :: rest
    } else {
      regUpdateTable(name) = List(elem)
    }
  }

  /**
   * One Always block per updated register. Its shape depends on the register kind from the symbol
   * table: with an async p_reset value, or clock-only.
   */
  def makeRegUpdates(): List[ASTs.AST] = {
    def makeRegUpdateIf(name: String, recs: List[RegUpdateRec]): AST = {
      // recs の先頭の要素が最も内側の if 文になる
      def makeIf1(name: String, recs: List[RegUpdateRec], result: AST): AST = {
        // Uses buildIfStat rather than IfStat directly. The innermost else is ASTNil, so when no
        // condition holds the register keeps its value.
        if (recs.isEmpty) result
        else {
          val r = recs.head
          // makeVar(name) here finds the width registered a few lines below, because the nested
          // ifs are built after that registration.
          makeIf1(name, recs.tail,
            buildIfStat(r.cond, NBAssign(makeVar(name), r.expr), result))
        }
      }
      makeIf1(name, recs, ASTNil)
    }

    // The width is registered before the update statements are built, so every Var for this
    // register carries it.
    val result = for ((name, rec) <- regUpdateTable.toList) yield {
      val regType = symbolTable.getRegType(name)
      val regWidth = symbolTable.getWidth(name)
      val var_reg = makeVar(name, regWidth)
      val vMClock = makeVar("m_clock")
      regType match {
        // Both reset kinds add p_reset to the sensitivity list and load a constant when it is
        // high.
        case STRegWR | STRegWS =>
          val vPReset = makeVar("p_reset")
          // With width 8, STRegWR gives the literal 8'b0.
          val initValue =
            // The literal is the register width followed by 'b0, or by a 1 for each bit. Example:
            // width 8 on STRegWS gives 8'b11111111.
            if (regType == STRegWR) "'b0"
            else "'b" + "1" * regWidth
          // The width prefix keeps the literal as wide as the register.
          val binLit = BinLit(regWidth.toString + initValue)
          val update_stat = makeRegUpdateIf(name, rec)
          Always(Some(At(BinOp("or", PosEdge(vMClock), PosEdge(vPReset)))),
            Block(None,
              List(IfStat(vPReset,
                NBAssign(var_reg, binLit),
                update_stat))))
        // A plain register has no reset branch and changes only on the clock edge.
        case STReg =>
          val update_stat = makeRegUpdateIf(name, rec)
          Always(Some(At(PosEdge(vMClock))),
            Block(None, List(update_stat)))
      }
    }
    result
  }

  /**  assign テーブルへ登録する名前、条件、式ベースのレコード
    */
  abstract class AssignTableRec
  /** assign テーブルへ登録する名前、式ベースのレコード
    *
    * @param cond 条件式
    * @param expr1 条件が真のときの式
    * @param expr2 条件が偽のときの式
    */
  case class ATCond(cond: ASTs.AST, expr1: ASTs.AST,
    expr2: ASTs.AST) extends AssignTableRec
  /** assign テーブルへ登録する名前、式ベースのレコード
    *
    * @param expr 式
    */
  case class ATAssign(expr: ASTs.AST) extends AssignTableRec
  /** assign テーブル
    */
  private val assignTable: MMap[String, List[AssignTableRec]] = MMap()

  /** assign テーブルをクリアする。
    */
  private def clearAssignTable(): Unit = assignTable.clear

  /** 条件式、式1、式2を指定し、assignテーブルへ登録する。
    *
    * @param name 変数名
    * @param cond AST
    * @param expr1 AST
    * @param expr2 AST
    */
  def pushAssign(name: String, cond: ASTs.AST,
    expr1: ASTs.AST, expr2: ASTs.AST): Unit = {
    // ATCond: ADT for a tuple (cond, expr1, expr2)
    val c = ATCond(cond, expr1, expr2)
    // Records for one name are prepended, so the newest is read first when the assign expression
    // is built.
    if (assignTable contains name) {
      val rest = assignTable(name)
      assignTable(name) = c :: rest
    } else {
      assignTable(name) = List(c)
    }
  }

  /** 式を指定し、assignテーブルへ登録する。
    *
    * @param name 変数名
    * @param expr AST
    */
  def pushAssign(name: String, expr: ASTs.AST): Unit = {
    // ATAssign: ADT for a AST expr
    val c = ATAssign(expr)
    // An ATAssign stops the chain when read: older records for the same name are ignored once it
    // is reached.
    if (assignTable contains name) {
      val rest = assignTable(name)
      assignTable(name) = c :: rest
    } else {
      assignTable(name) = List(c)
    }
  }

  /**
    * assign テーブルからAST（代入文）を構築する。
    */
  def makeAssigns(): List[ASTs.AST] = makeAssigns2

  /**
   * With optCSE, the cached assigns go through CSE. Its new assigns come first, followed by the
   * rewritten originals. Without it, the plain uncached builder is used. The no-argument
   * makeAssigns goes to the cached builder without CSE.
   */
  def makeAssigns(optCSE: Boolean): List[ASTs.AST] = {
    if (optCSE) {
      // CSE is given this object, and it reads the assigns produced on the next line.
      val cse = new CSE(this)
      val as  = makeAssigns2 // with ExprCache
      cse.buildExprCountTable(as)
      val as1 = cse.reform(as)
      val as0 = cse.buildNewAssigns()
      as0 ::: as1
    } else makeAssigns1
  }

  /**
   * Builds one Assign per name by turning its records into nested conditional expressions, with no
   * sharing of repeated expressions.
   */
  private def makeAssigns1(): List[ASTs.AST] = {
    /** assign テーブルからASTを構築する。
      *
      * @param recs assign テーブルのレコードリスト（同一左辺値をもつレコードの集合）
      * @return 構築したAST
      */
    def makeExpr(recs: List[AssignTableRec]): ASTs.AST = {
      // Newest-first records give the newest condition priority. Pushing ATCond(c1,a,x) then
      // ATCond(c2,b,y) yields c2 ? b : (c1 ? a : x), so only the oldest ATCond's false branch is
      // ever used.
      if (recs == Nil) null
      else {
        val rec = recs.head
        // A lone record is the end of the chain, so an ATCond's own expr2 appears only here.
        if (recs.tail == Nil) {
          rec match { // each rec is an ASTCond or ASTAssign
            case ATCond(cond1, expr1, expr2) =>
              buildCondExpr(cond1, expr1, expr2)
            case ATAssign(expr) => expr
          }
        } else {
          rec match {
            case ATCond(cond1, expr1, expr2) =>
              buildCondExpr(cond1, expr1, makeExpr(recs.tail))
            // An ATAssign that is not last ends the expression, and older records for the name are
            // dropped.
            case ATAssign(expr) => expr
          }
        }
      }
    }

    // One Assign per name, in map iteration order.
    for { (name, recs) <- assignTable.toList } yield
      Assign(makeVar(name), makeExpr(recs))
  }

  /**
   * Same expression shape as makeAssigns1, but an expression that occurs more than once across all
   * records is computed once into a new "__net" wire and referenced by name.
   */
  private def makeAssigns2(): List[ASTs.AST] = {
    // Occurrence history: each sighting of an expression prepends (expr, count), so the newest
    // entry for an expression holds its current count.
    var exprCache: List[(ASTs.AST, Int)] = Nil
    // Expressions that have been given a shared net, paired with that net's name.
    var exprCache2: List[(ASTs.AST, String)] = Nil

    def scan1(expr: ASTs.AST,
      cache: List[(ASTs.AST, Int)]): Option[Int] = {
      // Returns the count for the next sighting: the most recent entry's count plus one, found
      // through == on the AST.
      if (cache!=Nil) {
        val (ast, n) = cache.head
        if (ast == expr) Some(n+1)
        else scan1(expr, cache.tail)
      } else None
    }

    // Only whole expressions are compared. A repeated subexpression inside a larger one is not
    // found.
    def findExprCache(expr: ASTs.AST): Unit = {
      expr match {
        // Plain variables and literals are never cached, since naming them would not save
        // anything.
        case Var(_) | BinLit(_) | HexLit(_) => ()
        case _ =>
          // First sighting records count 1. The second sighting yields 2 and allocates a net. A
          // third yields 3 and reuses the existing net, so each expression gets at most one net.
          scan1(expr, exprCache) match {
            case Some(n) =>
              exprCache = (expr, n) :: exprCache
              // newNet also pushes the net declaration, so makeNetDecl must run after this to
              // include these wires.
              if (n==2) { // allocate a new local name
                val width = expr.getBitWidth
                val net =  newNet(width)
                // A width of 0 or less means the expression's width was never set. The net is
                // still created, with only a printed warning.
                if (width <= 0)
                  println("*** findExprCache: expr: "
                      + getVarName(net) + ": unresolved bit-width: " + width)
                exprCache2 = (expr, getVarName(net)) :: exprCache2
              }
            case None =>
              exprCache = (expr, 1) :: exprCache
          }
      }
    }

    // Visits exactly the expressions makeCachedExpr will later emit, so counts match real uses.
    def buildExprCache(recs: List[AssignTableRec]): Unit = recs match {
      case Nil => ()
      case ATCond(cond1, expr1, expr2)::Nil =>
        findExprCache(cond1)
        findExprCache(expr1)
        findExprCache(expr2)
      // The false branch of a non-last ATCond is skipped because the chain replaces it with the
      // next record.
      case ATCond(cond1, expr1, expr2)::rest =>
        findExprCache(cond1)
        findExprCache(expr1)
        buildExprCache(rest)
      // Records after an ATAssign are not visited, since they never reach the output.
      case ATAssign(expr)::rest =>
        findExprCache(expr)
    }

    def scan2(expr: ASTs.AST,
      cache: List[(ASTs.AST, String)]): Option[String] = {

      if (cache!=Nil) {
        val (ast, s) = cache.head
        if (ast == expr) Some(s)
        else scan2(expr, cache.tail)
      } else None
    }

    // Swaps an expression for a reference to its shared net when one was allocated, and otherwise
    // returns it unchanged.
    def findExprCache2(expr: ASTs.AST): ASTs.AST = expr match {
      case Var(_) | BinLit(_) | HexLit(_) => expr
      case _ =>
        scan2(expr, exprCache2) match {
          case Some(name) => makeVar(name)
          case None => expr
        }
    }

    // Mirrors makeAssigns1's nesting and priority, but passes each visited expression through
    // findExprCache2.
    def makeCachedExpr(recs: List[AssignTableRec]): ASTs.AST = {
      if (recs == Nil) null
      else if (recs.tail == Nil) {
        val rec = recs.head
        rec match {
          case ATCond(cond1, expr1, expr2) =>
            val cond2 = findExprCache2(cond1)
            val e1 = findExprCache2(expr1)
            val e2 = findExprCache2(expr2)
            buildCondExpr(cond2, e1, e2)
          case ATAssign(expr) =>
            findExprCache2(expr)
        }
      } else { // recs.tail != Nil
        val rec = recs.head
        rec match {
          case ATCond(cond1, expr1, expr2) =>
            val cond2 = findExprCache2(cond1)
            val e1 = findExprCache2(expr1)
            // The false branch is the rest of the chain, built recursively with the same
            // substitution.
            buildCondExpr(cond2, e1, makeCachedExpr(recs.tail))
          case ATAssign(expr) =>
            findExprCache2(expr)
        }
      }
    }

    // The whole counting pass runs before any output is built, so the first occurrence of an
    // expression is also replaced by its net.
    for { (name, recs) <- assignTable.toList }
      buildExprCache(recs)

    // Each shared net gets an Assign of its original expression, newest allocated first.
    val as0 = for { (expr, name) <- exprCache2 } yield
      Assign(makeVar(name), expr)

    val as =
      for { (name, recs) <- assignTable.toList } yield
        Assign(makeVar(name), makeCachedExpr(recs))

    // Net assigns come before the user assigns in the result.
    as0 ::: as
  }

  //////////////////////////////////////////////////////////////////////
  // Decls and Nets (wire nets)

  private var regDeclStack: List[(String, Int)] = Nil
  /**
   * Parameter and net entries share the reg entries' form (name, number) and are emitted newest
   * first. Duplicates are kept.
   */
  private var paramDeclStack: List[(String, Int)] = Nil
  private var netDeclStack: List[(String, Int)] = Nil
  private def clearRegDeclStack(): Unit = { regDeclStack = Nil }
  private def clearParamDeclStack(): Unit = { paramDeclStack = Nil }
  private def clearNetDeclStack(): Unit = { netDeclStack = Nil }

  /**
   * Stage and task reg builders call this, so their declarations exist only after those builders
   * have run.
   */
  def pushRegDecl(name: String, width: Int): Unit = {
    regDeclStack = (name, width) :: regDeclStack
  }

  /**
   * Width w gives range [w-1:0], for example 8 gives [7:0]. Width 1 gives no range, so the reg is
   * declared as a scalar.
   */
  def makeRegDecl(): List[ASTs.AST] = {
    for ((n, w) <- regDeclStack) yield {
      val msb = w - 1
      val range = if (w == 1) None
      else Some(Width(IConst(msb, msb.toString), IConst(0, "0")))
      RegDecl(List(n), range)
    }
  }

  def pushParamDecl(name: String, value: Int): Unit = {
    paramDeclStack = (name, value) :: paramDeclStack
  }

  /**
   * The Int is the parameter's value, written as a decimal constant.
   */
  def makeParamDecl(): List[ASTs.AST] =
    for ((n, v) <- paramDeclStack) yield
      ParamDecl(n, IConst(v, v.toString))

  def pushNetDecl(name: String, width: Int): Unit = {
    netDeclStack = (name, width) :: netDeclStack
  }

  /**
   * Same range rule as makeRegDecl: width 1 declares a scalar wire, and wider nets get [w-1:0].
   */
  def makeNetDecl(): List[ASTs.AST] =
    for ((n, w) <- netDeclStack) yield {
      val msb = w - 1
      val range = if (w == 1) None
      else Some(Width(IConst(msb, msb.toString), IConst(0, "0")))
      NetDecl(List(n), range)
    }

  // for adding wire nets
  private var netSeq = 0

  /**
   * Allocates a uniquely numbered wire, declares it, and records its width in verilogSymbolTable
   * so later makeVar(name) calls agree.
   */
  def newNet(width: Int): ASTs.AST = {
    // The counter is never reset, so names stay unique for the life of this object.
    val name = "__net" + netSeq
    netSeq += 1
    pushNetDecl(name, width)
    makeVar(name, width)
  }

  //////////////////////////////////////////////////////////////////////
  private def error(msg: String): Unit = {
    // Reports only. It does not throw, and the caller goes on with its fallback value.
    println("*** Error: Stacks: " + msg)
  }
}
