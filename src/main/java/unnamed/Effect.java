package unnamed;

// What an emitter makes of its particles; a caller of Voice.read hands in the template.
public interface Effect {

  Effect copy();

  Effect create();
}
