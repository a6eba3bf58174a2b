/*
 * Runs IR0Interp on small programs and checks its standard output, standard error and exit code as
 * exact or contained text. run writes the given lines to a temporary file, launches IR0Interp with
 * the current JVM's java binary and class path, and collects the three results. assertFails builds
 * on run for error cases. Any change to the interpreter's printed format or messages shows up
 * here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * IR0InterpTest - runs IR0Interp on small programs as a user does, one child JVM a run, since the
 * static parser may be built only once per JVM
 */
public class IR0InterpTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  // stdout, stderr and exit code of IR0Interp on the program's lines, or on no file if none
  String[] run(String... lines) throws Exception {
    // These are the program text plus captured stdout and stderr, all removed by the rule after
    // each test.
    File out = tmp.newFile(), err = tmp.newFile(), prog = tmp.newFile();
    // Lines are joined with newlines and no trailing newline is added.
    Files.write(prog.toPath(), String.join("\n", lines).getBytes());
    String java = System.getProperty("java.home") + "/bin/java", cp = System.getProperty("java.class.path");
    ProcessBuilder pb = new ProcessBuilder(java, "-cp", cp, "IR0Interp");
    // The path is added only when lines were given, so run() with no arguments covers the
    // missing-file-name case.
    if(lines.length > 0) {pb.command().add(prog.getPath());}
    // Redirecting to files rather than pipes means waitFor cannot stall on a full pipe buffer.
    int code = pb.redirectOutput(out).redirectError(err).start().waitFor();
    return new String[] {new String(Files.readAllBytes(out.toPath())), new String(Files.readAllBytes(err.toPath())), "" + code};
  }

  // a non-zero exit whose standard error holds the message
  void assertFails(String message, String... lines) throws Exception {
    String[] r = run(lines);
    assertNotEquals("0", r[2]);
    // stderr doubles as the failure message, so a mismatch shows what was actually printed.
    assertTrue(r[1], r[1].contains(message));
  }

  @Test public void noFileName() throws Exception {
    assertEquals("You must provide an input file name.\n", run()[0]);
  }

  @Test public void computeAndPrint() throws Exception {
    // The expected values trace as follows: x is 7, t9 is 7, 7 / 2 gives 3, 3 * 4 gives 12, 12 - 7
    // gives 5, 5 + 1 gives 6, and 6 < 7 is true. From there, true && false is false, false || true
    // is true, -7 is -7, and !true is false.
    String[] r = run("x = 7  # a move into an id", "t09 = x", "t1 = t9 / 2", "print(t1)",
        "t2 = t1 * 4", "t3 = t2 - x", "t4 = t3 + 1", "print(t4)", "b = t4 < x", "print(b)",
        "c = b && false", "print(c)", "d = c || b", "print(d)", "e = -x", "print(e)", "f = !b", "print(f)", "print()");
    assertEquals("3\n6\ntrue\nfalse\ntrue\n-7\nfalse\n\n", r[0]);
  }

  @Test public void memory() throws Exception {
    String[] r = run("p = malloc(3)", "q = malloc(2)", "print(p)", "print(q)",
        "[p + 2] = 42", "t1 = [p + 2]", "print(t1)", "t2 = [p]", "print(t2)");
    // malloc gives consecutive addresses starting at 0, so p covers 0 to 2 and q starts at 3; [p]
    // was never stored, so reading it prints UndVal.
    assertEquals("0\n3\n42\nUndVal\n", r[0]);
  }

  @Test public void controlFlow() throws Exception {
    String[] r = run("s = 0", "i = 1", "Loop:", "s = s + i", "i = i + 1", "if i <= 10 goto Loop",
        "print(s)", "goto End", "print(0)", "End:");
    // The loop adds 1 through 10, giving 55, and goto End skips print(0).
    assertEquals("55\n", r[0]);
  }

  @Test public void interpErrors() throws Exception {
    assertFails("IR0Interp$InterpException: Src 't3' has no value", "print(t3)");
    assertFails("IR0Interp$InterpException: Bad operands in Binop: t1 = a + true", "a = 1", "t1 = a + true");
    // Using < between booleans is rejected when the CJump runs.
    assertFails("IR0Interp$InterpException: Wrong op in CJump: <", "if true < false goto L", "L:");
  }

  @Test public void syntaxError() throws Exception {
    // Column 5 is the second "=".
    assertFails("ir0.ParseException: Encountered \" \"=\" \"= \"\" at line 1, column 5", "a = = 1");
  }
}
