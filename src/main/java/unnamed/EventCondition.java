package unnamed;

public final class EventCondition implements LayoutConstants
{
    private GameSession engine   = null;

    public EventCondition()
    {
        engine = GameSession.getInstance();
    }

    public final boolean evaluate(short[] conditionData)
    {
        boolean result = false;

        switch (conditionData[0])
        {
            case 0:
                short xGrid = engine.world.getFrameRow(conditionData[1])[0];
                short yGrid = engine.world.getFrameRow(conditionData[1])[1];
                result = engine.world.cursor.isAt(xGrid, yGrid);
                break;
            case 1:
                result = engine.world.cursor.isAtIndex(conditionData[1]);
                break;
            case 2:
                result = engine.mission.cursor.isActivated(engine.mission.getMappedIndex(conditionData[1]) + 1);
                break;
            case 3:
                result = engine.world.cursor.isActiveAt(conditionData[1]);
                break;
            case 4:
                result = compareValue(engine.getProgress(conditionData[1]), conditionData[2], conditionData[3]);
                break;
            case 5:
                // global flags start at offset 32 in the header
                return engine.header[32 + conditionData[1]] == 1;
            case 6:
                result = engine.rollPercent(conditionData[1]);
                break;
            case 7:
                result = engine.world.cursor.isPending(conditionData[1]);
                break;
            case 8:
                result = engine.world.cursor.isMoved(conditionData[1]);
                break;
            case 9:
                result = compareValue(engine.saver.playerUnit.getExperience(), conditionData[1], conditionData[2]);
                break;
            case 10:
                result = engine.saver.enemyParty == null ? true : engine.saver.enemyParty.getHp() == engine.saver.enemyParty.getBaseHp();
                break;
        }
        return result;
    }

    private static boolean compareValue(int current, int comparison, int expected)
    {
        boolean result = false;

        switch (comparison)
        {
            case '\u0000':
                if (current == expected)
                {
                    result = true;
                }
                break;
            case '\u0001':
                if (current > expected)
                {
                    result = true;
                }
                break;
            case '\u0002':
                if (current < expected)
                {
                    result = true;
                }
                break;
        }
        return result;
    }
}
