/*
 * Defines the tree of an IR0 program: a Program is a flat array of instructions, each an Inst
 * subclass whose public fields hold its operands. Operands are typed as Src (readable) or Dest
 * (assignable): Temp and Id are both, while literals are only Src. Memory access goes through
 * Addr, which is a base plus a constant offset, and jumps name a Label. The operator enums print
 * as their IR0 symbols, so the toString methods that exist render instructions in source form.
 */
package ir0;

/*
 * IR0 - program tree of the IR0 language, built by ir0Parser
 */
public class IR0 {

  // ==========================================================================================
  // Program and instructions

  public static class Program {
    /**
     * The array is stored as given, not copied, and its order is the order of the instructions.
     */
    public Inst[] insts;
    public Program(Inst[] insts) {this.insts = insts;}
  }

  public abstract static class Inst {}

  // dst = src1 op src2
  public static class Binop extends Inst {
    /**
     * op is typed as BOP, so it may be an arithmetic or logical AOP or a relational ROP; b = t4 <
     * x is how a comparison result lands in a variable.
     */
    public BOP op; public Dest dst; public Src src1, src2;
    public Binop(BOP op, Dest dst, Src src1, Src src2) {this.op = op; this.dst = dst; this.src1 = src1; this.src2 = src2;}
    /**
     * Produces text such as t1 = a + true, which is the form that interpreter error messages
     * quote.
     */
    public String toString() {return dst + " = " + src1 + " " + op + " " + src2;}
  }

  // dst = op src
  public static class Unop extends Inst {
    public UOP op; public Dest dst; public Src src;
    public Unop(UOP op, Dest dst, Src src) {this.op = op; this.dst = dst; this.src = src;}
  }

  // dst = src
  public static class Move extends Inst {
    public Dest dst; public Src src;
    public Move(Dest dst, Src src) {this.dst = dst; this.src = src;}
  }

  // rdst = malloc(arg)
  public static class Malloc extends Inst {
    public Dest rdst; public Src arg;
    public Malloc(Dest rdst, Src arg) {this.rdst = rdst; this.arg = arg;}
  }

  // print(arg), arg null for print()
  public static class Print extends Inst {
    /**
     * The interpreter test shows a null arg printing an empty line.
     */
    public Src arg;
    public Print(Src arg) {this.arg = arg;}
  }

  // dst = [addr]
  public static class Load extends Inst {
    public Dest dst; public Addr addr;
    public Load(Dest dst, Addr addr) {this.dst = dst; this.addr = addr;}
  }

  // [addr] = src
  public static class Store extends Inst {
    public Addr addr; public Src src;
    public Store(Addr addr, Src src) {this.addr = addr; this.src = src;}
  }

  // goto lab
  public static class Jump extends Inst {
    public Label lab;
    public Jump(Label lab) {this.lab = lab;}
  }

  // if src1 op src2 goto lab
  public static class CJump extends Inst {
    /**
     * Unlike in Binop, op is typed as ROP, so only a comparison can guard the jump.
     */
    public ROP op; public Src src1, src2; public Label lab;
    public CJump(ROP op, Src src1, Src src2, Label lab) {this.op = op; this.src1 = src1; this.src2 = src2; this.lab = lab;}
    /**
     * Renders, for example, if i <= 10 goto Loop.
     */
    public String toString() {return "if " + src1 + " " + op + " " + src2 + " goto " + lab;}
  }

  // lab:
  public static class LabelDec extends Inst {
    public Label lab;
    public LabelDec(Label lab) {this.lab = lab;}
  }

  // ==========================================================================================
  // Addresses, labels and operands

  // [base + offset]
  public static class Addr {
    /**
     * Only base can vary at run time, because offset is a fixed int; [p + 2] has base p and offset
     * 2.
     */
    public Src base; public int offset;
    public Addr(Src base, int offset) {this.base = base; this.offset = offset;}
  }

  public static class Label {
    public String lab;
    public Label(String lab) {this.lab = lab;}
    public String toString() {return lab;}
  }

  public interface Src {}
  public interface Dest {}

  /**
   * Because the number is kept as an int, t09 and t9 both print as t9, and the interpreter test
   * treats them as the same temporary.
   */
  public static class Temp implements Src, Dest {
    public int num;
    public Temp(int num) {this.num = num;}
    public String toString() {return "t" + num;}
  }

  public static class Id implements Src, Dest {
    public String name;
    public Id(String name) {this.name = name;}
    public String toString() {return name;}
  }

  /**
   * Literals implement only Src, so the types never allow them as a destination.
   */
  public static class IntLit implements Src {
    public int i;
    public IntLit(int i) {this.i = i;}
    public String toString() {return "" + i;}
  }

  public static class BoolLit implements Src {
    public boolean b;
    public BoolLit(boolean b) {this.b = b;}
    public String toString() {return "" + b;}
  }

  // ==========================================================================================
  // Operators, each printed as its IR0 symbol

  public interface BOP {}

  /**
   * AND and OR sit in AOP rather than ROP, so they can form a Binop but cannot guard a CJump.
   */
  public enum AOP implements BOP {
    ADD("+"), SUB("-"), MUL("*"), DIV("/"), AND("&&"), OR("||");
    final String sym;
    AOP(String sym) {this.sym = sym;}
    public String toString() {return sym;}
  }

  public enum ROP implements BOP {
    EQ("=="), NE("!="), LT("<"), LE("<="), GT(">"), GE(">=");
    final String sym;
    ROP(String sym) {this.sym = sym;}
    public String toString() {return sym;}
  }

  /**
   * UOP does not implement BOP, so a unary operator cannot be placed in a Binop.
   */
  public enum UOP {
    NEG("-"), NOT("!");
    final String sym;
    UOP(String sym) {this.sym = sym;}
    public String toString() {return sym;}
  }
}
