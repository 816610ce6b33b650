/**
 * Whoever an action (Building) acts for: the player or a creature. getDamage is the damage the
 * caster adds to an action, getPower its accuracy, getEffect the status phase its hits cause, and
 * hitsCreatures tells whether its actions hit creatures (the player's) or the player (a
 * creature's).
 */
public interface ActionContext
{
  short getX();

  short getY();

  short getPower();

  byte getEffect();

  short getDamage();

  boolean hitsCreatures();
}
