import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** Every test on the one game a JVM can start, in an order that ends with Exit */
@RunWith(Suite.class)
@Suite.SuiteClasses({MenuJobs.class, MapJobs.class, BattleJobs.class, SaveRules.class, ScriptRules.class,
	MapRules.class, BattleRules.class, ShopRules.class, TextRules.class, LevelRules.class, ExitJob.class})
public class GameTest {
}
