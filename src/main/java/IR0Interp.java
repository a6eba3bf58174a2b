import ir0.IR0;
import ir0.ir0Parser;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * IR0Interp - Interpreter for the IR0 language
 */
public class IR0Interp {

  // ==========================================================================================
  // Exceptions

  // InterpException - indicates an interpretive error
  @SuppressWarnings("serial")
  static class InterpException extends Exception {
    public InterpException(String msg) {super(msg);}
  }

  // ==========================================================================================
  // Symbol Table

  // static scoped structure for shared symbol table - just a HashMap
  @SuppressWarnings("serial")
  static class Env extends HashMap<String, Val> {
  }

  // ==========================================================================================
  // Interp-specific data

  // Describes the semantic value of an expression in IR0
  abstract static class Val {}

  // Integers
  static class IntVal extends Val {
    int i;
    IntVal(int i) {this.i = i;}
    public String toString() {return "" + i;}
  }

  // Booleans
  static class BoolVal extends Val {
    boolean b;
    BoolVal(boolean b) {this.b = b;}
    public String toString() {return "" + b;}
  }

  // not bound
  static class UndVal extends Val {
    public String toString() {return "UndVal";}
  }

  // ==========================================================================================
  // Constants

  // special next instruction values
  static final int S_NEXT = -1; // execute the next instruction
  static final int S_RETURN = -2; // we're done

  // unbound marker
  static final UndVal UndefinedVal = new UndVal();

  // ==========================================================================================
  // Global variables

  static HashMap<String,Integer> labelMap; // label -> instruction index
  static HashMap<Integer,Val> tempMap; // tempno -> value

  static ArrayList<Val> storage;

  // ==========================================================================================
  // Access

  // parse the input file and interpret it
  public static void main(String[] args) throws Exception {
    if(args.length == 1) {
      FileInputStream stream = new FileInputStream(args[0]);
      // The constructor primes the parser that the static Program() call then reads from.
      new ir0Parser(stream);
      IR0.Program p;
      try {p = ir0Parser.Program();} finally {stream.close();}
      visit(p);
    } else {
      System.out.println("You must provide an input file name.");
    }
  }

  // functions to support Malloc handling
  static int storageAlloc(int size) {
    // Returns the index of the first new cell, and every cell starts as UndefinedVal. For example,
    // with 3 cells in use, storageAlloc(2) returns 3 and adds cells 3 and 4. A size of zero or
    // less adds nothing and returns the current size.
    int loc = storage.size();
    for(int i=0 ; i<size ; i++) {storage.add(UndefinedVal);}
    return loc;
  }

  // entry to a file
  public static void visit(IR0.Program n) throws Exception {
    // establish the "global" values: labelMap, tempMap, storage
    labelMap = new HashMap<String,Integer>();
    // Every program visit starts with fresh labels, temps and storage.
    tempMap = new HashMap<Integer,Val>();
    storage = new ArrayList<Val>();
    // fill the labelMap with locations
    Env env = new Env();
    // Labels are collected before anything runs so that forward jumps resolve. If a label is
    // declared twice, the later index wins.
    for(int i=0 ; i<n.insts.length ; i++) {
      if(n.insts[i] instanceof IR0.LabelDec) {
	labelMap.put(((IR0.LabelDec)n.insts[i]).lab.lab, i);
      }
    }
    // call each instruction in order
    int i = 0;
    while(i<n.insts.length) {
      int next = visit(n.insts[i], env);
      // A non-negative result is a jump target index and a negative one (S_NEXT) falls through, so
      // instruction indexes and the special values never overlap. Execution stops only when the
      // index runs past the last instruction.
      if(next >= 0) {i = next;} else {i = i+1;}
    }
  }

  // dispatch on the instruction kind, returning the next instruction index
  static int visit(IR0.Inst n, Env env) throws Exception {
    if(n instanceof IR0.Binop) { return visit((IR0.Binop) n, env); }
    else if(n instanceof IR0.Unop) { return visit((IR0.Unop) n, env); }
    else if(n instanceof IR0.Move) { return visit((IR0.Move) n, env); }
    else if(n instanceof IR0.Malloc) { return visit((IR0.Malloc) n, env); }
    else if(n instanceof IR0.Print) { return visit((IR0.Print) n, env); }
    else if(n instanceof IR0.Load) { return visit((IR0.Load) n, env); }
    else if(n instanceof IR0.Store) { return visit((IR0.Store) n, env); }
    else if(n instanceof IR0.Jump) { return visit((IR0.Jump) n, env); }
    else if(n instanceof IR0.CJump) { return visit((IR0.CJump) n, env); }
    else if(n instanceof IR0.LabelDec) { return visit((IR0.LabelDec) n, env); }
    else { throw new InterpException("Unknown Inst: " + n); }
  }

  // used for binops, unops, and moves ...
  static void assign(IR0.Dest dst, Val val, Env env) {
    // Temps go to the global tempMap and ids go to env, and each forms a single flat scope. Any
    // other Dest kind is ignored.
    if(dst instanceof IR0.Temp) {
      tempMap.put(((IR0.Temp) dst).num, val);
    } else if(dst instanceof IR0.Id) {
      env.put(((IR0.Id) dst).name, val);
    }
  }
  
  // return the default next instruction
  static int visit(IR0.Binop n, Env env) throws Exception {
    Val lval = visit(n.src1, env);
    Val rval = visit(n.src2, env);
    Val res = null;
    // Both operands must have the same kind, and a mix of int and bool throws.
    if((lval instanceof IntVal) && (rval instanceof IntVal)) {
      int l = ((IntVal) lval).i, r = ((IntVal) rval).i;
      if(n.op instanceof IR0.ROP) {
	switch((IR0.ROP) n.op) {
	case EQ: res = new BoolVal(l == r); break;
	case NE: res = new BoolVal(l != r); break;
	case LT: res = new BoolVal(l < r); break;
	case LE: res = new BoolVal(l <= r); break;
	case GT: res = new BoolVal(l > r); break;
	case GE: res = new BoolVal(l >= r); break;
	default:
	}	
      } else {
	switch((IR0.AOP) n.op) {
	case ADD: res = new IntVal(l + r); break;
	case SUB: res = new IntVal(l - r); break;
	// Java int arithmetic applies, so results wrap on overflow. DIV truncates toward zero and
	// throws ArithmeticException when the divisor is zero.
	case MUL: res = new IntVal(l * r); break;
	case DIV: res = new IntVal(l / r); break;
	default:
	}
      }
    } else if((lval instanceof BoolVal) && (rval instanceof BoolVal)) {
      boolean l = ((BoolVal) lval).b, r = ((BoolVal) rval).b;
      // Boolean operands support only AND and OR.
      switch((IR0.AOP) n.op) {
      case AND: res = new BoolVal(l && r); break;
      case OR: res = new BoolVal(l || r); break;
      default: throw new InterpException("AOP expected in Binop: " + n.op);
      }
    } else {
      throw new InterpException("Bad operands in Binop: " + n);
    }
    assign(n.dst, res, env);
    return S_NEXT;
  }

  // return the default next instruction
  static int visit(IR0.Unop n, Env env) throws Exception {
    Val val = visit(n.src, env);
    Val res;
    if(n.op == IR0.UOP.NEG) {
      // NEG
      assert(val instanceof IntVal);
      // Java negation applies, so Integer.MIN_VALUE stays the same.
      res = new IntVal(-(((IntVal) val).i));
    } else if(n.op == IR0.UOP.NOT) {
      // NOT
      assert(val instanceof BoolVal);
      res = new BoolVal(!(((BoolVal) val).b));
    } else {
      throw new InterpException("Wrong op in Unop inst: " + n.op);
    }
    assign(n.dst, res, env);
    return S_NEXT;
  }

  // return the default next instruction
  static int visit(IR0.Move n, Env env) throws Exception {
    Val val = visit(n.src, env);
    assign(n.dst, val, env);
    return S_NEXT;
  }

  // return the default next instruction
  static int visit(IR0.Malloc n, Env env) throws Exception {
    // The size must evaluate to an IntVal, and the start index of the block is written to the
    // destination.
    IntVal ival = (IntVal) visit(n.arg, env);
    int loc = storageAlloc(ival.i);
    assign(n.rdst, new IntVal(loc), env);
    return S_NEXT;
  }

  // return the default next instruction
  static int visit(IR0.Print n, Env env) throws Exception {
    Val val = null;
    if(n.arg != null) { val = visit(n.arg, env); }
    // Print with no argument outputs an empty line.
    if (val == null) {
      System.out.println("");
    } else {
      System.out.println(val);
    }
    return S_NEXT;
  }

  // address -> address
  static int visit(IR0.Addr n, Env env) throws Exception {
    IntVal val = (IntVal) visit(n.base, env);
    // The address is the base value plus a constant offset, so base 3 with offset 1 gives cell 4.
    return val.i + n.offset;
  }
  
  // return the default next instruction
  static int visit(IR0.Load n, Env env) throws Exception {
    int loc = visit(n.addr, env);
    // A cell that was allocated but never stored yields UndefinedVal rather than null, so a later
    // read of the destination does not fail. An index outside storage throws
    // IndexOutOfBoundsException.
    Val val = storage.get(loc);
    assign(n.dst, val, env);
    return S_NEXT;
  }

  // return the default next instruction
  static int visit(IR0.Store n, Env env) throws Exception {
    // The source is evaluated before the address.
    Val val = visit(n.src, env);
    int loc = visit(n.addr, env);
    storage.set(loc, val);
    return S_NEXT;
  }

  // return the instruction mapped to the destination
  static int visit(IR0.Jump n, Env env) throws Exception {
    // The label must be declared somewhere in the program for the lookup to yield an index.
    return labelMap.get(n.lab.lab).intValue();
  }

  // return the instruction mapped to the destination if the condition holds,
  // otherwise the default next instruction
  static int visit(IR0.CJump n, Env env) throws Exception {
    Val lval = visit(n.src1, env);
    Val rval = visit(n.src2, env);
    boolean cond;
    if((lval instanceof IntVal) && (rval instanceof IntVal)) {
      int l = ((IntVal) lval).i, r = ((IntVal) rval).i;
      switch(n.op) {
      case EQ: cond = (l == r); break;
      case NE: cond = (l != r); break;
      case LT: cond = (l < r); break;
      case LE: cond = (l <= r); break;
      case GT: cond = (l > r); break;
      case GE: cond = (l >= r); break;
      default: throw new InterpException("Wrong op in CJump: " + n.op);
      }
    } else if((lval instanceof BoolVal) && (rval instanceof BoolVal)) {
      // Booleans are only comparable for equality.
      boolean l = ((BoolVal) lval).b, r = ((BoolVal) rval).b;
      switch(n.op) {
      case EQ: cond = (l == r); break;
      case NE: cond = (l != r); break;
      default: throw new InterpException("Wrong op in CJump: " + n.op);
      }
    } else {
      throw new InterpException("Error in CJump: " + n);
    }
    if(cond) {
      return labelMap.get(n.lab.lab).intValue();
    } else {
      return S_NEXT;
    }
  }

  // return the default next instruction
  static int visit(IR0.LabelDec n, Env env) throws Exception {
    return S_NEXT;
  }

  // ==========================================================================================
  // src, dst

  // given a symbol table, return the value of a source operand
  static Val visit(IR0.Src n, Env env) throws Exception {
    Val val = null;
    if(n instanceof IR0.Temp) { val = visit((IR0.Temp) n, env); }
    if(n instanceof IR0.Id) { val = visit((IR0.Id) n, env); }
    if(n instanceof IR0.IntLit) { val = visit((IR0.IntLit) n, env); }
    if(n instanceof IR0.BoolLit) { val = visit((IR0.BoolLit) n, env); }
    // A temp or id that was never assigned reads as null and is reported here. This is separate
    // from UndefinedVal, which counts as a value.
    if(val == null) { throw new InterpException("Src '" + n + "' has no value");}
    return val;
  }

  // given a symbol table, return the current value of a destination
  static Val visit(IR0.Dest n, Env env) throws Exception {
    Val val = null;
    if(n instanceof IR0.Temp) { val = visit((IR0.Temp) n, env); }
    if(n instanceof IR0.Id) { val = visit((IR0.Id) n, env); }
    if(val == null) { throw new InterpException("Dest '" + n + "' has no value");}
    return val;
  }

  // value bound to a temp
  static Val visit(IR0.Temp n, Env env) throws Exception {
    return tempMap.get(n.num);
  }

  // value bound to an identifier
  static Val visit(IR0.Id n, Env env) throws Exception {
    return env.get(n.name);
  }

  // integer literal value
  static IntVal visit(IR0.IntLit n, Env env) throws Exception {
    return new IntVal(n.i);
  }

  // boolean literal value
  static BoolVal visit(IR0.BoolLit n, Env env) throws Exception {
    return new BoolVal(n.b);
  }
}
