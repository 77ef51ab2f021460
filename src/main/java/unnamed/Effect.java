package unnamed;

// What an emitter makes of its particles; a caller of Emitter.read hands in the template.
public interface Effect {

  /**
   * copy serves Emitter.copy; create makes the effect when Emitter.read is given a template.
   */
  Effect copy();

  Effect create();
}
