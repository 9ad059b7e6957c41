import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tile collision and sliding on the park's map */
public class MapRules {

	static TileMap park;

	@BeforeClass
	public static void pause() {
		Phone.pausedGame();
		park = GameScreen2.map;
	}

	/** The collision flags of a player-sized sprite at a place */
	static int flagsAt(int x, int y) {
		Sprite probe = new Sprite(Sprite.sprites[0]);
		probe.setPosition(x, y);
		return park.collectFlags(probe, false);
	}

	@Test
	public void wallsWaterAndTheLowerHalfOfBushesBlock() {
		assertEquals("grass", 0, flagsAt(48, 64) & 1);
		assertEquals("path", 0x20, flagsAt(164, 100));
		assertEquals("wall", 1, flagsAt(4, 64) & 1);
		assertEquals("water", 1, flagsAt(60, 220) & 1);
		assertEquals("tree", 1, flagsAt(80, 30) & 1);
		// a bush row starts at y 64: its upper half lets the player through
		assertEquals(0, flagsAt(248, 48) & 1);
		assertEquals(1, flagsAt(248, 52) & 1);
	}

	@Test
	public void slidingFindsAPathTileWithinTwoTiles() {
		// beside the fence of row 2, the path's first column is 20
		assertEquals(164, park.findFlaggedX(150, 20));
		assertEquals(Integer.MAX_VALUE, park.findFlaggedX(120, 20));
		// above the crossing path of rows 18 to 20
		assertEquals(148, park.findFlaggedY(60, 130));
		assertEquals(Integer.MAX_VALUE, park.findFlaggedY(60, 100));
		// outside the map
		assertEquals(Integer.MAX_VALUE, park.findFlaggedX(-40, 20));
		assertEquals(Integer.MAX_VALUE, park.findFlaggedY(60, 400));
	}

	@Test
	public void anAnimationPlaysAllItsRunsEachTimeASpriteStartsIt() {
		Sprite definition = new Sprite();
		// two runs of two frames, one update each
		definition.animTable = new short[][] {{0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1}};
		Sprite first = new Sprite(definition);
		for (Sprite sprite : new Sprite[] {first, first, new Sprite(definition)}) {
			sprite.setAnimation(0, true);
			int updates = 0;
			while (!sprite.done && updates < 10) {
				sprite.update();
				updates++;
			}
			assertEquals(4, updates);
		}
	}
}
