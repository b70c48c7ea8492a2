package sflc

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import org.junit.Assert.assertTrue

/** runs the sflc command on SFL text, as a user would, and keeps what it wrote */
object Sflc {

  case class Result(status: Int, verilog: String, out: String, err: String) {
    /** asserts that the Verilog holds each piece of text */
    def has(texts: String*): Result = {
      texts.foreach(t => assertTrue("missing '" + t + "' in:\n" + verilog, verilog.contains(t)))
      this
    }

    def hasNot(texts: String*): Result = {
      texts.foreach(t => assertTrue("unexpected '" + t + "' in:\n" + verilog, !verilog.contains(t)))
      this
    }
  }

  def apply(sfl: String, options: String*): Result = {
    val dir = Files.createTempDirectory("sflc")
    val src = dir.resolve("t.sfl")
    Files.write(src, sfl.getBytes(UTF_8))
    val out = new ByteArrayOutputStream
    val err = new ByteArrayOutputStream
    val status = Console.withOut(out) {
      Console.withErr(err) { Main.run(options.toList :+ src.toString) }
    }
    val v = dir.resolve("t.v")
    val verilog = if (Files.exists(v)) new String(Files.readAllBytes(v), UTF_8) else null
    Result(status, verilog, out.toString("UTF-8"), err.toString("UTF-8"))
  }
}
