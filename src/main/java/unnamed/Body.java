package unnamed;

// A rigid body. position and velocity with 12 fraction bits (pixels, pixels per second), angle in
// radians with 24 fraction bits, spin in radians per second with 12 fraction bits.
public final class Body {

  /**
   * Shapes are referenced, not copied, so bodies built from one Shape share its vertices and mass.
   */
  public Shape shape;

  public Vec2 position = new Vec2();

  public Vec2 velocity = new Vec2();

  public int angle;

  public int spin;

  // the body's slot in its world
  public int index;

  // each vertex's motion over one step, parallel to worldVertices(); zero for a body at rest
  public Vec2[] normals;

  // inverse mass and inverse inertia, 24 fraction bits; 0 for a static body
  int invMass;

  int invInertia;

  World world;

  private boolean dynamic;

  private Rotation rotation = new Rotation();

  private Vec2[] worldVertices;

  private Vec2[] worldNormals;

  /**
   * Shared by every body, so toWorld results must be copied before toWorld is called again on any
   * body.
   */
  private static Vec2 scratch = new Vec2();

  Body(Shape shape, boolean dynamic) {
     this.shape = shape;
     this.dynamic = dynamic;
     int n = shape.vertices.length;
     this.normals = new Vec2[n];
     this.worldVertices = new Vec2[n];
     for(int i = 0; i < n; ++i) {
        this.normals[i] = new Vec2();
        this.worldVertices[i] = new Vec2();
     }

     this.worldNormals = new Vec2[shape.faceNormals.length];
     for(int i = 0; i < this.worldNormals.length; ++i) {
        this.worldNormals[i] = new Vec2();
     }

     if(dynamic) {
        // The mass has 12 fraction bits, so 2^36 / mass has 24. A mass of 4096 gives 1 << 24. A
        // dynamic body with mass 0 throws ArithmeticException here.
        this.invMass = (int)((1L << 36) / (long)shape.mass);
        // An inertia of 0 or less leaves invInertia 0, so impulses never turn the body.
        this.invInertia = shape.inertia > 0 ? (int)((1L << 36) / (long)shape.inertia) : 0;
     }

  }

  /**
   * Recomputed from the current position and angle on each call, into the same array, so a held
   * result changes on the next call.
   */
  public final Vec2[] worldVertices() {
     Rotation r = this.getRotation();
     for(int i = 0; i < this.worldVertices.length; ++i) {
        r.apply(this.shape.vertices[i], this.worldVertices[i]);
        this.worldVertices[i].x += this.position.x;
        this.worldVertices[i].y += this.position.y;
     }

     return this.worldVertices;
  }

  public final Vec2[] worldNormals() {
     Rotation r = this.getRotation();
     for(int i = 0; i < this.worldNormals.length; ++i) {
        r.apply(this.shape.faceNormals[i], this.worldNormals[i]);
     }

     return this.worldNormals;
  }

  // The returned vector is shared and overwritten by the next call.
  public final Vec2 toWorld(Vec2 local) {
     this.getRotation().apply(local, scratch);
     scratch.x += this.position.x;
     scratch.y += this.position.y;
     return scratch;
  }

  public final Rotation getRotation() {
     // The rotation is rebuilt from angle on every call, so code may write angle directly.
     this.rotation.setAngle(this.angle);
     return this.rotation;
  }

  // sets normals to each vertex's motion over dt
  final void updateMotion(int dt) {
     Vec2[] v = this.worldVertices();
     for(int i = 0; i < v.length; ++i) {
        int rx = v[i].x - this.position.x;
        int ry = v[i].y - this.position.y;
        // A vertex's velocity is velocity plus spin crossed with its offset. Spin 4096 (1 rad/s)
        // at offset (10 px, 0) adds 10 px/s along y.
        this.normals[i].set(this.velocity.x - (int)((long)this.spin * (long)ry >> 12), this.velocity.y + (int)((long)this.spin * (long)rx >> 12));
        this.normals[i].scaleFixed(dt);
     }

  }

  public final Manifold findManifold(Body other) {
     return this.findManifoldAt(0, other, 0);
  }

  public final Manifold findManifoldAt(int child, Body other, int otherChild) {
     // A body that is not in a world, such as one removed, finds no manifolds.
     return this.world == null ? null : this.world.find(this, child, other, otherChild);
  }

  public final Vec2 getPosition() {
     return this.position;
  }

  public final int getAngle() {
     return this.angle;
  }

  public final Shape getShape() {
     return this.shape;
  }

  public final boolean isDynamic() {
     return this.dynamic;
  }

  public final void setPosition(Vec2 position) {
     // Copies the values, so later changes to the argument do not move the body.
     this.position.set(position);
  }
}
