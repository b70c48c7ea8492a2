/**
 * The universe of the Gen2 translator: trees and the compilation units made of them
 */
package sflc.sfl.parser

import sflc.verilog.ASTs.AST

/** SymbolTable
  *
  */
class SymbolTable extends universe.Trees {

  case class SourceFile(filename: String)

  /** one source file: its tree, the name of its Verilog output and, once translated, the Verilog */
  class CompilationUnit(val source: SourceFile, val body: Tree, val output: String) {
    var verilogBody: List[AST] = Nil
  }
}
