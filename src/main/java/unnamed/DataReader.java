package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Reads big-endian numbers from a stream; a read past the end or a failed read throws a
// RuntimeException.
public class DataReader {

  protected DataInputStream in;

  private int version;

  public final int readByte() {
     try {
        // Bytes are signed (-128 to 127), so a stored 255 reads as -1.
        return this.in.readByte();
     } catch (IOException e) {
        throw new RuntimeException(e.toString());
     }
  }

  public final int readShort() {
     try {
        return this.in.readShort();
     } catch (IOException e) {
        throw new RuntimeException(e.toString());
     }
  }

  public final int readInt() {
     try {
        return this.in.readInt();
     } catch (IOException e) {
        throw new RuntimeException(e.toString());
     }
  }

  public final Vec2 readVec2() {
     int x = this.readInt();
     // x is read before y.
     return new Vec2(x, this.readInt());
  }

  // reads the version that heads the data
  final void readVersion() {
     this.version = this.readInt();
  }

  public final int getVersion() {
     return this.version;
  }

  // skips a block: an int length, then that many bytes
  public final void skipBlock() {
     // A length of 0 or less skips nothing.
     int length = this.readInt();
     for(int i = 0; i < length; ++i) {
        this.readByte();
     }

  }
}
