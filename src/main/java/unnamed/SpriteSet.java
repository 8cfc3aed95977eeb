package unnamed;

public final class SpriteSet implements Loadable {
    private WeightedTable[] entries;

    /**
     * The count is read as a short, followed by that many tables in order. The same array ends up
     * on both this instance and the returned one.
     */
    public final Loadable read(DataReader is, int v) {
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

    public final void drawSprite(Painter g, int n, int n2, int n3, int n4, ValueBox t) {
        // The looked-up code packs a resource id in its high 16 bits and a frame within that
        // resource in its low 16 bits.
        int n5 = this.entries[n4].lookup(t);
        SpriteLibrary imgres = SpriteLibrary.getInstance();
        ((TileMap) imgres.getResource((short)(n5 >>> 16))).draw(g, (short)(n5 & 0xFFFF), n, n2, n3);
    }

    public final int spriteCode(ValueBox t) {
        int code = this.entries[t.getZero()].lookup(t);
        return (short)(code >>> 16) << 16 | (short)(code & 0xFFFF);
    }
}
