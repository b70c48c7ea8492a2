/*
 * Runs SFL modules through Sflc with the default engine and checks the Verilog it writes. The
 * tests cover terminals, registers and memories, stages, submodule instances, the -noOptCSE and
 * -assignClock options, and the reporting of syntax errors. Most checks are substring checks
 * through Result.has. Where a generated __net name cannot be predicted, a regex with a
 * backreference ties its definition to its use.
 */
package sflc

import org.junit.Assert.{assertEquals, assertNull, assertTrue}
import org.junit.Test

/** sflc with the default engine (Gen2): parse, translate, print */
class Gen2Test {

  @Test def moduleWithTerminalsRegistersMemoryAndActions(): Unit = {
    val r = Sflc("""
      module m {
        input a<4>, b<4>, c; output o<4>, p; instrin go;
        reg r<4>; reg_wr w<4>; mem mm[16]<4>;
        instruct go par {
          r := a + b; w := a | b; mm[a] := b;
          alt { c: o = a; else: o = b; }
          any { c: p = /&a; }
          if (c) o = a * b;
        }
      }""")
    assertEquals(0, r.status)
    // A reg_wr write appears in the else branch of the `if (p_reset)` test, while the plain reg r
    // is written directly. The `/&` reduction prints as `(&a)`.
    r.has("module m(p_reset, m_clock, go, a, b, c, o, p);", "input [3:0] a;", "input c;",
      "output [3:0] o;", "reg [3:0] r;", "reg [3:0] mm [0:15];",
      "if (go) r <= a + b;", "else if (go) w <= a | b;", "if (go) mm[a] <= b;",
      "endmodule", "? (&a) :", "a * b")
  }

  @Test def stageWithTasksStatesGenerateRelayAndFinish(): Unit = {
    val r = Sflc("""
      module cnt {
        input x<4>; output q<4>; instrin start;
        reg_wr acc<4>, t1<4>, t2<4>;
        stage_name st1 { task run(t1); }
        stage_name st2 { task fin(t2); }
        instruct start generate st1.run(x + 0x1);
        stage st1 {
          state_name s0, s1;
          first_state s0;
          state s0 par { acc := t1; goto s1; }
          state s1 par { relay st2.fin(acc); goto s0; }
        }
        stage st2 { par { q = t2; finish; } }
      }""")
    assertEquals(0, r.status)
    // finish in st2's common action drives the stage reset from the stage itself, so st2 clears
    // one cycle after it starts. A read of t2 is guarded by __stage_st2.
    r.has("reg __stage_st1;", "reg __task_st1_run;", "reg __stage_st1_state_reg;",
      "parameter __state_st1__s0 = 0;", "parameter __state_st1__s1 = 1;",
      "assign __stage_st1_set = start;", "__stage_st2_set",
      "if (p_reset) __stage_st1_state_reg <= __state_st1__s0;",
      "__stage_st1_state_reg <= __state_st1__s1;",
      "assign __stage_st2_reset = __stage_st2;",
      "assign q = __stage_st2 ? t2 : 4'bx;")
    // the argument of generate is computed into a net that loads the task's parameter register
    assertTrue(r.verilog, "(?s).*assign (__net\\d+) = start \\? \\(x \\+ 4'h1\\).*t1 <= \\1;.*".r
      .pattern.matcher(r.verilog).matches)
  }

  /**
   * Every instance port becomes a `_u_`-prefixed wire. The control terminal is the OR of both
   * invokers, and the argument wire chains one conditional per invoker, with 8'bx when none is
   * active.
   */
  @Test def declaredSubmoduleInvokedWithArgumentsAndRead(): Unit = {
    Sflc("""
      declare inc { input a<8>; output y<8>; instrin run; instr_arg run(a); }
      module top {
        input x<8>; output q<8>; instrin go, go2;
        inc u;
        instruct go u.run(x);
        instruct go2 q = u.run(x).y;
      }""").has(
      "wire [7:0] _u_a;", "wire [7:0] _u_y;",
      "inc u (.p_reset(_u_p_reset), .m_clock(_u_m_clock), .a(_u_a), .y(_u_y), .run(_u_run));",
      "assign _u_run = go | go2;", "assign _u_a = go ? x : (go2 ? x : 8'bx);",
      "assign q = go2 ? _u_y : 8'bx;")
  }

  /**
   * The same `a + b` appears twice so that common-subexpression elimination has something to
   * share.
   */
  private val repeated = """
    module m { input a<4>, b<4>; output x<4>, y<4>; instrin go;
      instruct go par { x = a + b; y = a + b; } }"""

  /**
   * With CSE on, `a + b` is computed once into __net0, and the guarded result gets a net of its
   * own as well.
   */
  @Test def commonSubexpressionsGetNetsUnlessNoOptCSE(): Unit = {
    // the net keeps the width of the expression it stands for
    Sflc(repeated).has("CSE (common subexpression elimination): true", "wire [3:0] __net0;",
      "assign __net0 = a + b;", "assign __net1 = go ? __net0 : 4'bx;", "wire [3:0] __net1;",
      "assign x = __net1;")
    // With -noOptCSE the sum is written inline, and the text must hold no __net name at all.
    Sflc(repeated, "-noOptCSE").has("CSE (common subexpression elimination): false",
      "assign x = go ? (a + b) : 4'bx;").hasNot("__net")
  }

  @Test def assignClockDrivesTheTerminalFromTheMasterClock(): Unit = {
    val sfl = "module m { input a; output clk, o; instrin go; instruct go o = a; }"
    // The tool's own message text is matched as printed, "assigin clock:", followed by the option
    // value or None.
    Sflc(sfl, "-assignClock", "clk").has("assigin clock: clk", "assign clk = m_clock;")
    Sflc(sfl).has("assigin clock: None").hasNot("assign clk")
  }

  @Test def syntaxErrorGivesPositionAndStatusAndNoVerilog(): Unit = {
    val r = Sflc("module m {\n  input a<4>;\n  instruct a x = ;\n}\n")
    assertEquals(1, r.status)
    assertNull(r.verilog)
    // Column 18 is where `;` stands in `  instruct a x = ;`, because the two leading spaces shift
    // every column. A failed parse returns status 1 and writes no t.v, so verilog is null.
    assertTrue(r.err, r.err.matches("(?s).*t\\.sfl:3:18: .*expected but ';' found.*"))
  }
}
