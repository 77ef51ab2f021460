/*
 * Flattens the child shapes' vertices and face normals into single arrays so per-vertex code can
 * walk a compound like any shape, while the prefix-sum offsets let callers find each child's
 * slice; reach is the largest child reach.
 */
package unnamed;

// A shape made of child shapes. vertices and faceNormals hold all children's in order; child i runs
// from vertexStart[i] (normalStart[i]) to vertexStart[i + 1] (normalStart[i + 1]).
public final class CompoundShape extends Shape {

  public Shape[] children;

  public int[] vertexStart;

  public int[] normalStart;

  CompoundShape(int type, Shape[] children, int radius, int margin, Vec2 offset) {
     super(type, new Vec2[0], radius, margin, offset);
     this.children = children;
     // One extra slot holds the total, so child i's range is always [start[i], start[i + 1]];
     // children with 3 and 4 vertices give {0, 3, 7}.
     this.vertexStart = new int[children.length + 1];
     this.normalStart = new int[children.length + 1];
     for(int i = 0; i < children.length; ++i) {
        this.vertexStart[i + 1] = this.vertexStart[i] + children[i].vertices.length;
        this.normalStart[i + 1] = this.normalStart[i] + children[i].faceNormals.length;
        this.reach = Math.max(this.reach, children[i].reach);
     }

     this.vertices = new Vec2[this.vertexStart[children.length]];
     this.faceNormals = new Vec2[this.normalStart[children.length]];
     for(int i = 0; i < children.length; ++i) {
        // Copies references, so the combined arrays share their Vec2 objects with the children.
        System.arraycopy(children[i].vertices, 0, this.vertices, this.vertexStart[i], children[i].vertices.length);
        System.arraycopy(children[i].faceNormals, 0, this.faceNormals, this.normalStart[i], children[i].faceNormals.length);
     }

  }
}
