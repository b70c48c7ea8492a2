/**
 * The sflc command
 */
package sflc

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import scala.util.Try
import sflc.sfl.parser.{Parser, SymbolTable}
import sflc.trans.{SFLtoVerilog1, SFLtoVerilog2}
import sflc.verilog.ASTs.AST
import sflc.verilog.Printer

/** Main
  *
  * sflc [options] FILE.sfl ... : writes FILE.v beside each FILE.sfl.
  */
object Main {

  /**
   * The process exit status is whatever run returns, so it is 0 only when every named file was
   * translated and written.
   */
  def main(args: Array[String]): Unit = sys.exit(run(args.toList))

  /** compiles every file
    *
    * @return 0 when every file was written, 1 otherwise
    */
  def run(args: List[String]): Int = {
    val settings = new Settings
    // processArguments fills the settings as it reads them, so verbose, gen1 and the others are
    // read only after this call has matched.
    settings.processArguments(args) match {
      case Right(files) if files.nonEmpty =>
        // One symbol table, parser and Gen2 translator serve every file of the run; the parser is
        // typed by global.type so the trees it builds are the Tree of this same global.
        val global = new SymbolTable with SFLtoVerilog2
        val parser = new Parser[global.type](global)
        val gen2 = global.SFLtoVerilog2
        gen2.setVerboseMode(settings.verbose)
        // Both translators get the verbose flag, although settings.gen1 decides which one each
        // file goes through.
        SFLtoVerilog1.setVerboseMode(settings.verbose)

        def translate(file: String, text: String, out: String): Either[String, (List[AST], Long)] =
          // With -gen1, parser1 trees go to SFLtoVerilog1, whose messages are printed and then
          // cleared after each file so one file's messages are not printed again with the next.
          if (settings.gen1) {
            new sflc.sfl.parser1.Parser().parseUnits(file, text).map { asts =>
              val verilog = SFLtoVerilog1.translate(asts, file, out)
              SFLtoVerilog1.printMessages()
              SFLtoVerilog1.clearMessages()
              (verilog, SFLtoVerilog1.getTranslationTime())
            }
          } else {
            // On the Gen2 path translate stores its output in unit.verilogBody, and the result is
            // read back from the unit.
            parser.parse(file, text).map { tree =>
              val unit = new global.CompilationUnit(global.SourceFile(file), tree, out)
              gen2.translate(unit, settings)
              (unit.verilogBody, gen2.getTranslationTime())
            }
          }

        // A failure does not stop the loop: every file is tried, and each yields true only when
        // its .v file was written. For example "a.sfl" gives "a.v", and a name without ".sfl" such
        // as "a" also gives "a.v".
        val results = files.map { file =>
          val out = file.stripSuffix(".sfl") + ".v"
          // A read error becomes a Left message just like a parse error, so both are reported the
          // same way below.
          val text = Try(new String(Files.readAllBytes(Paths.get(file)), UTF_8)).toEither
            .left.map(e => file + ": cannot read file (" + e + ")")
          text.flatMap(translate(file, _, out)) match {
            case Left(message) =>
              Console.err.println(message)
              false
            case Right((verilog, time)) =>
              // Files.write with no options creates the file or truncates an existing one.
              Files.write(Paths.get(out), Printer.print(verilog).getBytes(UTF_8))
              if (settings.verbose) println(file + ": translation time: " + time + " ms")
              true
          }
        }
        if (results.forall(identity)) 0 else 1
      case Left(message) =>
        Console.err.println(message + "; " + settings.usage)
        1
      // Right(Nil), meaning options but no file, prints only the usage line.
      case _ =>
        Console.err.println(settings.usage)
        1
    }
  }
}
