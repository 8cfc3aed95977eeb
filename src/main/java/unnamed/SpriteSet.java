package unnamed;

public final class SpriteSet implements Loadable {
    private WeightedTable[] entries;

    /**
     * The count is read as a short, followed by that many tables in order. The same array ends up
     * on both this instance and the returned one.
     */
    public final Loadable read(DataReader is, int length) {
        SpriteSet spriteset = new SpriteSet();
        this.entries = new WeightedTable[is.readShort()];
        for (int n = 0; n < this.entries.length; ++n) {
            WeightedTable an = new WeightedTable();
            an.load(is);
            this.entries[n] = an;
        }
        spriteset.entries = this.entries;
        return spriteset;
    }

    public final void reset() {
        this.entries = null;
    }

    public final void drawSprite(Painter g, int index, int x, int y, int entry, ValueBox t) {
        // The looked-up code packs a resource id in its high 16 bits and a frame within that
        // resource in its low 16 bits.
        int code = this.entries[entry].lookup(t);
        SpriteLibrary imgres = SpriteLibrary.getInstance();
        ((TileMap) imgres.getResource((short)(code >>> 16))).draw(g, (short)(code & 0xFFFF), index, x, y);
    }

    public final int spriteCode(ValueBox t) {
        int code = this.entries[t.getZero()].lookup(t);
        return (short)(code >>> 16) << 16 | (short)(code & 0xFFFF);
    }
}
