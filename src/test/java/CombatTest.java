import static org.junit.Assert.*;

import org.junit.Test;

public class CombatTest {
    /**
     * Quick play; an enemy warrior, weakened, is placed next to the player's warrior. The player selects his
     * warrior, fires on the enemy, picks the attack in the popup and declares war in the dialog that follows
     * (the civs start at peace): the enemy loses by the damage rule and leaves the map, the attacker is hurt
     * by the counter-blow, has spent its moves and gained experience.
     */
    @Test
    public void anAttackOnAWeakenedEnemyKillsItByTheRules() throws Exception {
        GameDriver.quickPlay();
        ObjectList units = (ObjectList) GameDriver.field("allUnits");
        MapUnit mine = GameDriver.warrior(true), other = GameDriver.warrior(false);
        Tile free = GameDriver.freeCellNextTo(mine);
        MapUnit foe = GameScreen.createUnit(1, 4, 2, true);
        GameScreen.placeUnit(foe, other.getOwner(), free.row, free.col);
        // Health (stat 8) of 3, so estimateDamage can be checked against it before attacking.
        foe.setStat(8, 3);
        int expected = (Integer) GameDriver.call("estimateDamage", new Class[] {MapUnit.class, MapUnit.class}, mine, foe);
        // Checked before the attack, so a failure here points to the damage rule, not to the
        // attack steps.
        assertTrue("the rule's damage kills it", expected >= 3);
        GameDriver.frames(5);

        GameDriver.attack(mine, free, true);

        assertTrue("enemy dead", foe.getStat(8) <= 0);
        // The same list object, read after the attack.
        assertFalse("off the map", units.contains(foe));
        assertTrue("the winner took a counter-blow or none, never more than it had", mine.getStat(8) > 0 && mine.getStat(8) <= mine.getStat(9));
        assertEquals("moves spent", 0, mine.movePoints);
        assertTrue("experience", mine.getStat(38) > 0);
    }
}
