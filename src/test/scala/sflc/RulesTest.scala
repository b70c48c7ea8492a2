/*
 * Checks the rules that both engines follow: alt versus any priority, reset values of each
 * register kind, bidirect release, sign extension, operator precedence and naming. It also checks
 * how the parser and the command line react to bad input. Several tests loop over Nil and `-gen1`
 * so that the default engine and Gen1 are held to the same output. Each case calls Sflc and
 * asserts on the Verilog text, the status or the captured streams.
 */
package sflc

import org.junit.Assert.{assertEquals, assertNull, assertTrue}
import org.junit.Test

/** the rules that translation, parsing and the options follow */
class RulesTest {

  /**
   * In alt, the second branch is guarded by `~(go & __net0)`, so it fires only when the first does
   * not, and else needs neither condition to hold. In any, each branch is just `go` ANDed with its
   * own condition, with the later branch on the outside.
   */
  @Test def altGivesEarlierBranchesPriorityButAnyDoesNot(): Unit = {
    Sflc("""
      module m { input a, b; output x<2>, y<2>; instrin go;
        instruct go par {
          alt { a: x = 0b01; b: x = 0b10; else: x = 0b11; }
          any { a: y = 0b01; b: y = 0b10; }
        } }""", "-noOptCSE").has(
      "assign __net0 = go ? a : 1'bx;", "assign __net1 = go ? b : 1'bx;",
      "assign x = (go & (~(__net0 | __net1))) ? 2'b11 : (((~(go & __net0)) & (go & __net1)) ? " +
        "2'b10 : ((go & __net0) ? 2'b01 : 2'bx));",
      "assign y = (go & __net3) ? 2'b10 : ((go & __net2) ? 2'b01 : 2'bx);")
  }

  /**
   * The plain reg gets no reset, so its write opens the always block. reg_wr resets to 4'b0 and
   * reg_ws to all ones, 4'b1111.
   */
  @Test def registersResetToZeroOrOnesOrNotAtAll(): Unit = {
    Sflc("""
      module m { input a<4>; instrin go; reg r<4>; reg_wr w<4>; reg_ws s<4>;
        instruct go par { r := a; w := a; s := a; } }""").has(
      "if (p_reset) w <= 4'b0;", "if (p_reset) s <= 4'b1111;",
      "always @(posedge m_clock) begin\n    if (go) r <= a;")
  }

  /**
   * A bidirect terminal becomes an inout whose idle value is 4'bZ, while an output idles at 4'bx.
   */
  @Test def bidirectTargetsAreReleasedToHighImpedance(): Unit = {
    Sflc("module m { bidirect d<4>; output o<4>; input x<4>; instrin go; instruct go par { d = x; o = x; } }")
      .has("inout [3:0] d;", "assign d = go ? x : 4'bZ;", "assign o = go ? x : 4'bx;")
  }

  /**
   * Widening a 7-bit b to 8 needs one copy of b[6], so no repeat count appears. Constants fold
   * instead: 0b1 becomes 8 ones, and 0b1010, whose top bit is 1, becomes 8'b11111010. 0b0101,
   * whose top bit is 0, keeps its text.
   */
  @Test def signExtensionRepeatsTheTopBit(): Unit = {
    Sflc("""
      module m { input a<4>, b<7>; output x<8>, y<8>, z<8>, n<8>, p<8>; instrin go;
        instruct go par { x = 8 # a; y = 8 # b; z = 8 # 0b1; n = 8 # 0b1010; p = 8 # 0b0101; } }""").has(
      "x = go ? {{4{a[3]}}, a} : 8'bx;", "y = go ? {b[6], b} : 8'bx;", "z = go ? 8'b11111111 :",
      "n = go ? 8'b11111010 :", "p = go ? 8'b0101 :")
  }

  @Test def instanceThatIsOnlyReadIsStillClockedAndReset(): Unit = {
    val sfl = """declare cnt { output q<4>; }
                 module top { output o<4>; cnt u; par { o = u.q; } }"""
    // Nil runs the default engine and List("-gen1") runs Gen1, so both must emit the same clock
    // and reset wiring.
    for (options <- List(Nil, List("-gen1")))
      Sflc(sfl, options: _*).has("assign _u_p_reset = p_reset;", "assign _u_m_clock = m_clock;")
  }

  /**
   * An output named after a gate primitive is declared and driven as _or, and the text must never
   * contain `assign or`.
   */
  @Test def gatePrimitiveNamesAreRenamedWhereTheyAreDriven(): Unit = {
    Sflc("module m { input a; output or; instrin go; instruct go or = a; }")
      .has("output _or;", "assign _or = go ? a : 1'bx;").hasNot("assign or")
  }

  /**
   * The SFL operators map as follows: `/@` prints as `^a`, `/|` as `|a`, and plain `^` as bitwise
   * `~a`.
   */
  @Test def reductionsBecomeVerilogUnaryOperators(): Unit = {
    val sfl = """module m { input a<4>; output p, q, n<4>; instrin go;
                   instruct go par { p = /@a; q = /|a; n = ^a; } }"""
    for (options <- List(Nil, List("-gen1")))
      Sflc(sfl, options: _*).has("p = go ? (^a) :", "q = go ? (|a) :", "n = go ? (~a) :")
  }

  /**
   * From tightest to loosest: `*` binds before `+`, `+` before `@`, `&` before `|`, and `||`
   * concatenation loosest of all. That is why `a || b | c & a` yields `{a, b | (c & a)}`.
   */
  @Test def operatorsBindAsTheLanguageSays(): Unit = {
    Sflc("""module m { input a<4>, b<4>, c<4>; output x<8>, y<4>; instrin go;
              instruct go par { x = a || b | c & a; y = a @ b + c * a<3:0>; } }""").has(
      "x = go ? {a, b | (c & a)} : 8'bx;", "y = go ? (a ^ (b + (c * a[3:0]))) : 4'bx;")
  }

  /**
   * An undeclared name has width 0, which shows up as the `0'bx` idle value and in the
   * "rhs-expression width: zero" warning.
   */
  @Test def undeclaredNameHasWidthZeroAndIsWarned(): Unit = {
    val r = Sflc("module m { output o; instrin go; instruct go o = nowhere; }")
    r.has("assign o = go ? nowhere : 0'bx;")
    assertTrue(r.out, r.out.contains("rhs-expression width: zero"))
  }

  @Test def parserRejectsKeywordsAsNamesAndTwoCommonActions(): Unit = {
    val keyword = Sflc("module m { input state; }")
    assertEquals(1, keyword.status)
    // Column 18 is where `state` begins in the source line, and the error names it as a keyword.
    assertTrue(keyword.err, keyword.err.contains("t.sfl:1:18: identifier expected but keyword 'state'"))
    val twice = Sflc("module m { output o; par { o = 0b1; } par { o = 0b0; } }")
    assertEquals(1, twice.status)
    assertTrue(twice.err, twice.err.contains("more than one common"))
  }

  /**
   * -verbose is put in front of the engine options. The trace markers `***` and the timing line
   * must appear with it and must be absent without it.
   */
  @Test def verbosePrintsTheTraceAndTranslationTimeOfEitherEngine(): Unit = {
    val sfl = "module m { input a; output o; instrin go; instruct go o = a; }"
    for (options <- List(Nil, List("-gen1"))) {
      val verbose = Sflc(sfl, "-verbose" :: options: _*)
      assertTrue(verbose.out, verbose.out.contains("*** transAction") && verbose.out.contains("translation time:"))
      val quiet = Sflc(sfl, options: _*)
      assertTrue(quiet.out, !quiet.out.contains("***") && !quiet.out.contains("translation time"))
    }
  }

  @Test def unknownOptionOrNoFileGivesUsageAndStatusOne(): Unit = {
    val unknown = Sflc("module m { }", "-fast")
    assertEquals(1, unknown.status)
    assertNull(unknown.verilog)
    assertTrue(unknown.err, unknown.err.startsWith("unknown option: -fast; usage: sflc"))
    // An option given without any file also returns status 1 directly from Main.run.
    assertEquals(1, Main.run(List("-assignClock")))
  }
}
