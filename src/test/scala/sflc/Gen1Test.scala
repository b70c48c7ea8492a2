/*
 * Runs small SFL modules through Sflc with the -gen1 option and checks the Verilog text and
 * console output that come back. Each test either asserts on substrings through Result.has and
 * hasNot, or matches a regex over the whole file. The regexes use (?s) so that `.` spans lines,
 * and use backreferences such as \1 to tie a generated __net name to its later use, since net
 * numbers are not fixed.
 */
package sflc

import org.junit.Assert.assertTrue
import org.junit.Test

/** sflc -gen1: parser1 and SFLtoVerilog1 */
class Gen1Test {

  @Test def moduleWithRegistersInstructAltAndStage(): Unit = {
    val r = Sflc("""
      module g1 {
        input x<4>, c; output q<4>; instrin start;
        reg_wr acc<4>; reg t<4>;
        stage_name st { task run(); }
        instruct start par { t := x; generate st.run(); }
        stage st {
          state_name s0, s1;
          first_state s0;
          state s0 par { alt { c: acc := x; else: acc := 0x0; } goto s1; }
          state s1 par { acc := acc + 0x1; goto s0; }
        }
        par { q = acc; }
      }""", "-gen1")
    // Passing r.err as the message shows the compiler's error output if the status is not 0.
    assertTrue(r.err, r.status == 0)
    // Two states fit a one-bit state register, so it has no range. A reg_wr register resets to
    // zero at its own width, 4'b0. Hex constants take the width of the register they are combined
    // with, so 0x1 becomes 4'h1.
    r.has("SFL Compiler version 0.4 (2016-02-18)", "module g1(p_reset, m_clock, start, x, c, q);",
      "reg [3:0] acc;", "parameter __state_st__s1 = 1;", "reg __stage_st_state_reg;",
      "assign __stage_st_set = start;", "assign q = acc;", "if (start) t <= x;",
      "if (p_reset) acc <= 4'b0;", "acc <= x;\n", "acc <= 4'h0;\n", "acc <= acc + 4'h1;",
      "if (p_reset) __stage_st_state_reg <= __state_st__s0;")
    // The alt's else branch must be guarded by the net for state s0 and by the negation of the
    // branch condition's net; \1 requires both uses to be the same net.
    assertTrue(r.verilog, r.verilog.matches(
      "(?s).*assign (__net\\d+) = \\(__stage_st_state_reg == __state_st__s0\\) & __stage_st;" +
        ".*else if \\(\\1 & \\(~__net\\d+\\)\\) acc <= 4'h0;.*"))
  }

  /**
   * An instrout invoked without arguments and one invoked with arguments are both driven straight
   * from the invoking control terminal. The argument reaches o through a conditional whose idle
   * value is 4'bx.
   */
  @Test def instroutWithOrWithoutArgumentsIsDrivenAsInstrself(): Unit = {
    Sflc("""module m { input a<4>; output o<4>; instrout done, put; instrin go;
              instr_arg put(o);
              instruct go par { done(); put(a); } }""", "-gen1").has(
      "// instrself invokes\n", "assign done = go;", "assign put = go;",
      "// instrout invokes\n  assign o = go ? a : 4'bx;")
  }

  /**
   * With two invokers, the conditionals nest in declaration order: go1 is tested first and go2
   * inside its false branch.
   */
  @Test def instroutCalledFromTwoActionsAssignsEachArgument(): Unit = {
    Sflc("""module m { input a<4>, b<4>; output o<4>; instrout put; instrin go1, go2;
              instr_arg put(o);
              instruct go1 put(a); instruct go2 put(b); }""", "-gen1").has(
      "assign o = go1 ? a : (go2 ? b : 4'bx);")
  }

  /**
   * Five states need 3 bits, since 2 bits only cover four, so the state register is [2:0]. Each
   * task gets its own one-bit register, loaded from its set net or cleared on stage reset.
   */
  @Test def everyTaskGetsARegisterAndFiveStatesTakeThreeBits(): Unit = {
    Sflc("""
      module m {
        input x<4>; instrin go1, go2; reg_wr acc<4>;
        stage_name st { task a(); task b(); }
        instruct go1 generate st.a();
        instruct go2 generate st.b();
        stage st {
          state_name s0, s1, s2, s3, s4;
          first_state s0;
          state s0 goto s1; state s1 goto s2; state s2 goto s3; state s3 goto s4;
          state s4 par { acc := x; goto s0; finish; }
        }
      }""", "-gen1").has("reg __task_st_a;", "reg __task_st_b;", "reg [2:0] __stage_st_state_reg;",
      "if (__task_st_a_set | __stage_st_reset) __task_st_a <= __task_st_a_set;")
  }

  /**
   * Widening a 4-bit a to 8 repeats a[3] four times, and widening the 4-bit `b<7:4>` to 12 repeats
   * b[7] eight times. The upper-case prefix in 0XF is accepted and printed as 4'hF.
   */
  @Test def signExtensionAndUpperCasePrefixedConstants(): Unit = {
    Sflc("""module m { input a<4>, b<8>; output x<8>, y<12>, z<8>; instrin go;
              instruct go par { x = 8 # a; y = 12 # b<7:4>; z = a || 0XF; } }""", "-gen1").has(
      "x = go ? {{4{a[3]}}, a} : 8'bx;", "y = go ? {{8{b[7]}}, b[7:4]} : 12'bx;", "z = go ? {a, 4'hF} :")
  }

  @Test def finishInAStateClearsTheStageOnlyInThatState(): Unit = {
    val r = Sflc("""
      module fsm {
        input x<8>; output y<8>; instrin start; instrout ready; reg_wr acc<8>;
        stage_name run { task go(); }
        instruct start generate run.go();
        stage run {
          state_name a, b;
          first_state a;
          state a par { acc := x; goto b; }
          state b par { y = acc; ready(); goto a; finish; }
        }
      }""", "-gen1")
    // The stage reset must be driven by the net for state b alone, which shows that finish acts
    // only in the state where it appears.
    assertTrue(r.verilog, r.verilog.matches("(?s).*assign __stage_run_reset = __stage_run & (__net\\d+);" +
      ".*assign \\1 = \\(__stage_run_state_reg == __state_run__b\\) & __stage_run;.*"))
  }

  @Test def relayOutsideAStageIsAnErrorAndPushesNothing(): Unit = {
    val r = Sflc("""module m { instrin go; stage_name st { task t(); }
                      instruct go relay st.t(); stage st { par { finish; } } }""", "-gen1")
    // The error appears in the standard-output text. hasNot then checks that no net is driven from
    // go.
    assertTrue(r.out, r.out.contains("*** Error: 'relay st.t()' must be in stage action"))
    r.hasNot("& go", "= go")
  }

  /**
   * An undeclared name triggers the warning header; a module with no such problem prints no
   * "Warning" at all.
   */
  @Test def collectedMessagesArePrintedOncePerFile(): Unit = {
    val warned = Sflc("module m { output o; instrin go; instruct go o = nowhere; }", "-gen1")
    assertTrue(warned.out, warned.out.contains("--- Warning Message ---"))
    val clean = Sflc("module m { input a; output o; instrin go; instruct go o = a; }", "-gen1")
    assertTrue(clean.out, !clean.out.contains("Warning"))
  }
}
