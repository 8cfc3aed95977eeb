/*
 * Reads a stage resource in this order: two length-prefixed byte tables, then a count of sections
 * each read as a SpriteTable using those tables, then resource group ids that are marked as
 * requested in the sprite library. read returns a new StageLoader rather than filling this one.
 */
package unnamed;

public final class StageLoader
        implements Loadable {

    public SpriteTable[] sections;

    public StageLoader() {
    }

    public final Loadable read(DataReader dataReader, int type) {
        StageLoader stageLoader = null;
        try {
            // Each table is one unsigned length byte (0 to 255) followed by that many bytes.
            byte[] actionEffects = new byte[dataReader.readUnsignedByte()];
            dataReader.readFully(actionEffects);
            byte[] controlIds = new byte[dataReader.readUnsignedByte()];
            dataReader.readFully(controlIds);

            stageLoader = new StageLoader();
            stageLoader.readSections(dataReader, actionEffects, controlIds);

            SpriteLibrary resources = SpriteLibrary.getInstance();
            int groupCount = dataReader.readUnsignedByte();
            for (int i = 0; i < groupCount; i++) {
                // Group ids are signed 16-bit values passed unchanged to markRequested.
                int groupId = dataReader.readShort();
                resources.markRequested(groupId);
            }

        } catch (Exception e) {
            // A read error is printed. If it happened before the new loader was created, null is
            // returned; after that, the partly read loader is returned.
            e.printStackTrace();
        }
        return stageLoader;
    }

    public final void reset() {
        sections = null;
    }

    private void readSections(DataReader dataReader, byte[] actionEffects, byte[] controlIds) {
        sections = new SpriteTable[dataReader.readUnsignedByte()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new SpriteTable();
            sections[i].read(dataReader, actionEffects, controlIds);
        }
    }
}
