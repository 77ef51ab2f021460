package unnamed;

// A body's shape: one vertex and a radius is a circle, two or more vertices a convex polygon.
public class Shape {

  // local vertices, in body space
  public Vec2[] vertices;

  public int radius;

  // how far Collider looks for the corner nearest a circle: the radius for a circle, the reach
  // (below) for a polygon
  public int margin;

  // the shape's centre in body space
  public Vec2 offset;

  public int mass;

  public int inertia;

  public int friction;

  public int elasticity;

  // unit face normals in body space, one per polygon edge
  Vec2[] faceNormals;

  // the farthest any point of the shape lies from the body's position
  int reach;

  private int type;

  /**
   * All bits are set, so by default a shape collides with every other.
   */
  private int flags = -1;

  Shape(int type, Vec2[] vertices, int radius, int margin, Vec2 offset) {
     this.type = type;
     this.vertices = vertices;
     this.radius = radius;
     this.margin = margin;
     this.offset = offset;
     int n = vertices.length;
     // A circle (one vertex) or a shape with no vertices gets no face normals.
     this.faceNormals = new Vec2[n > 1 ? n : 0];
     for(int i = 0; i < n; ++i) {
        if(n > 1) {
           Vec2 normal = new Vec2();
           // Edge i runs from vertex i to vertex i + 1, and the last edge wraps to vertex 0.
           // faceNormals[i] belongs to edge i.
           normal.setDifference(vertices[(i + 1) % n], vertices[i]);
           normal.normalize();
           normal.perpendicular();
           this.faceNormals[i] = normal;
        }

        // A circle with its vertex at (0, 0) and radius 8 px reaches 8 px.
        this.reach = Math.max(this.reach, vertices[i].length() + radius);
     }

  }

  public final int getType() {
     return this.type;
  }

  // collision groups: two shapes collide only when their flags share a bit
  public final void setFlags(int flags) {
     this.flags = flags;
  }

  final boolean collidesWith(Shape other) {
     return (this.flags & other.flags) != 0;
  }

  // A shape record: byte vertex count (0: compound, then byte child count and the child records),
  // the vertices, int radius, int margin, Vec2 offset.
  static Shape read(DataReader reader, int type) {
     // Counts are signed bytes; counts above 127 read as negative.
     int n = reader.readByte();
     Shape[] children = null;
     Vec2[] vertices = null;
     if(n == 0) {
        children = new Shape[reader.readByte()];
        for(int i = 0; i < children.length; ++i) {
           // Children take the parent's type, and a child may itself be compound.
           children[i] = read(reader, type);
        }
     } else {
        vertices = new Vec2[n];
        for(int i = 0; i < n; ++i) {
           vertices[i] = reader.readVec2();
        }
     }

     int radius = reader.readInt();
     int margin = reader.readInt();
     Vec2 offset = reader.readVec2();
     // A compound's own radius, margin and offset follow its children's records.
     return children == null ? new Shape(type, vertices, radius, margin, offset) : new CompoundShape(type, children, radius, margin, offset);
  }
}
