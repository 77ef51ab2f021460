/*
 * Holds one command as a numeric type and up to three integer arguments, built from raw values or
 * copied field by field from another command.
 */
package unnamed;

public final class Command {

  public int type;

  public int arg1;

  public int arg2;

  public int arg3;

  // types 1-3 take two arguments, types 4-6 one
  protected Command(int type, int arg1, int arg2, int arg3) {
     this.type = type;
     switch(type) {
     case 1:
     case 2:
     case 3:
        this.arg1 = arg1;
        this.arg2 = arg2;
     case 4:
     case 5:
     case 6:
        this.arg1 = arg1;
     default:
        this.arg3 = arg3;
     }
  }

  /**
   * Copies all four fields whatever the type.
   */
  Command(Command other) {
     this.type = other.type;
     this.arg1 = other.arg1;
     this.arg2 = other.arg2;
     this.arg3 = other.arg3;
  }
}
