package unnamed;

// Pins two bodies together at an anchor on each; both still turn freely about it.
final class Joint {

  Body bodyA;

  Body bodyB;

  /**
   * Anchors are in each body's own space; toWorld turns them into world points.
   */
  Vec2 anchorA;

  Vec2 anchorB;
}
