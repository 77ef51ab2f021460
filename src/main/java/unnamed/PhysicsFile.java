package unnamed;

import java.io.DataInputStream;

/**
 * A world file on the class path, read by World.readWorld. Big-endian; lengths and
 * positions with 12 fraction bits, angles in radians with 24.
 * <pre>
 * int   version      above 1792 each emitter ends with an effect block (int length, bytes)
 * short bodies, each:
 *   byte  type       the shape's id
 *   shape record     byte vertex count (1 circle, 2 or more a convex polygon, 0 compound: byte
 *                    child count, then the child records); the vertices (int x, int y, body
 *                    space); int radius; int margin (a circle's radius; a polygon's reach, the
 *                    farthest any of its points lies from the body's position); int x, int y
 *                    offset (centre in body space)
 *   int   mass, inertia (mass * px^2), friction, elasticity, all with 12 fraction bits
 *   int x, int y position; int angle; byte dynamic (0 static)
 * short segments, each: int x, int y start; int x, int y end; byte mode (see Landscape)
 * short joints, each: byte body A; byte body B; int x, int y anchor on A; int x, int y anchor on B
 * short emitters, each as Emitter.read reads it (body index -1: none)
 * </pre>
 */
public final class PhysicsFile extends DataReader {

  public PhysicsFile(String resourcePath) {
     // A relative path resolves against this class's package; a leading "/" starts from the class
     // path root. A missing resource gives a null stream, and the first read then throws
     // NullPointerException.
     this.in = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
  }
}
