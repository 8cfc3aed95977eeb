/*
 * Holds a singleton index of resources spread across numbered package files that share one offset
 * space, and loads them into memory. loadPackages reads the header with package sizes and resource
 * offsets. Callers flag resources with markRequested. reloadPackages then either loads every
 * requested resource at once or, when loadedAll is set, rewinds so that repeated loadPending calls
 * load them within a time budget per call. The accessors cast entries to TileMap for values and
 * drawing, and retainScene keeps resource 0 as a SpriteSet for drawSprite.
 */
package unnamed;

public final class SpriteLibrary {
    public int loadedCount;
    public int requestCount;
    /**
     * Requests made while busy count here and other requests count in requestCount. loadPending
     * finishes once loadedCount reaches their sum.
     */
    public int loadingRequestCount;
    public ValueBox[] tileSet;
    public long[] crcTable;
    public boolean loadedAll;
    public int stepTimeBudget;
    /**
     * The index of the next resource that loadPending examines.
     */
    private int loadStep;
    public Loadable[] loaders;
    private int packageCount;
    private int[] packageSizes;
    private int totalSize;
    private int resourceCount;
    /**
     * Offsets run across all packages as if they were one file. A resource's length is the next
     * offset minus its own.
     */
    private int[] resourceOffsets;
    private boolean[] resourceRequested;
    public Loadable[] resources;
    private static SpriteLibrary instance;
    public DataReader reader;
    private int currentPackage;
    private int packageStart;
    private String currentPath;
    public boolean busy;
    private SpriteSet cachedScene;
    public boolean retainScene;

    public static SpriteLibrary getInstance() {
        if (SpriteLibrary.instance == null) {
            SpriteLibrary.instance = new SpriteLibrary();
        }
        return SpriteLibrary.instance;
    }

    public SpriteLibrary() {
        this.reader = null;
        this.currentPackage = 0;
        this.packageStart = 0;
        // stepTimeBudget is the time budget for one loadPending step. It is compared against
        // differences of BattleCanvas.timeStamp values.
        this.stepTimeBudget = 200;
        this.requestCount = 0;
        this.loadingRequestCount = 0;
    }

    public final void loadDefaultPackage() {
        this.loadPackages("/d");
    }

    public final void loadPackages(final String s) {
        final String fileName = s + ".bin";
        final DataReader reader;
        final int fileLength;
        // The built strings are discarded, so only the reads count, in this order: file length,
        // package count, package sizes, resource count, then offsets.
        new StringBuffer().append("fileLen:").append(fileLength = (reader = new DataReader(fileName)).readInt()).toString();
        new StringBuffer().append("nPackage:").append(this.packageCount = reader.readInt()).toString();
        if (this.packageSizes != null) {
            this.packageSizes = null;
        }
        this.packageSizes = new int[this.packageCount];
        this.totalSize = 0;
        for (int i = 0; i < this.packageCount; ++i) {
            this.packageSizes[i] = reader.readInt();
            this.totalSize += this.packageSizes[i];
        }
        new StringBuffer().append("nRes:").append(this.resourceCount = reader.readInt()).toString();
        if (this.resourceOffsets != null) {
            this.resourceOffsets = null;
        }
        this.resourceOffsets = new int[this.resourceCount];
        if (this.resourceRequested != null) {
            this.resourceRequested = null;
        }
        this.resourceRequested = new boolean[this.resourceCount];
        if (this.resources != null) {
            this.resources = null;
        }
        // Replacing the array drops previously loaded resources without calling reset on them.
        this.resources = new Loadable[this.resourceCount];
        for (int j = 0; j < this.resourceCount; ++j) {
            this.resourceOffsets[j] = reader.readInt();
        }
        reader.close();
    }

    public final void markRequested(final int n) {
        // Repeat requests are ignored, so each resource is counted once.
        if (this.resourceRequested[n]) {
            return;
        }
        this.resourceRequested[n] = true;
        if (this.busy) {
            ++this.loadingRequestCount;
        }
        else {
            ++this.requestCount;
        }
    }

    public final void releaseResource(final int n) {
        // The request counters are not decremented here.
        this.resourceRequested[n] = false;
        if (this.resources[n] != null) {
            this.resources[n].reset();
        }
        this.resources[n] = null;
    }

    public final void releaseUnused() {
        for (int i = 0; i < this.resourceRequested.length; ++i) {
            // Resets and drops every loaded resource whose request flag is clear.
            if (this.resources[i] != null && !this.resourceRequested[i]) {
                this.resources[i].reset();
                this.resources[i] = null;
            }
        }
    }

    public final void reloadDefaults() {
        this.reloadPackages("/r");
    }

    /**
     * This sets busy even when there is no loader table and it returns early. When loadedAll is
     * set, it only resets the counters for loadPending. Otherwise it loads all requested resources
     * right away.
     */
    public final void reloadPackages(final String s) {
        this.busy = true;
        if (this.loaders == null || this.loaders.length == 0) {
            return;
        }
        // Unrequested resources are dropped here without reset, unlike in releaseUnused.
        for (int i = 0; i < this.resourceRequested.length; ++i) {
            if (!this.resourceRequested[i] && this.resources[i] != null) {
                this.resources[i] = null;
            }
        }
        System.gc();
        this.currentPath = s + 0 + ".bin";
        this.reader = new DataReader(this.currentPath);
        this.currentPackage = 0;
        this.packageStart = 0;
        if (this.loadedAll) {
            // The reader is left open at the start of package 0 for loadPending.
            this.loadStep = (this.loadedCount = 0);
        }
        else {
            // This is a sequential walk in which the reader must sit at resource j's offset. Each
            // unrequested or already loaded resource is skipped by its length, which relies on
            // offsets ascending with the index.
            for (int j = 0; j < this.resourceRequested.length; ++j) {
                if (this.resourceRequested[j] && this.resources[j] == null) {
                    if (this.resourceOffsets[j] < this.packageStart) {
                        new StringBuffer().append("Data Error:resource ").append(j).append(" had been skiped").toString();
                    }
                    // Switch to the package file that holds this resource
                    if (this.resourceOffsets[j] >= this.packageStart + this.packageSizes[this.currentPackage]) {
                        if (this.reader != null) {
                            this.reader.close();
                            this.reader = null;
                        }
                        this.currentPackage = this.findPackage(this.resourceOffsets[j]);
                        this.packageStart = this.getPackageStart(this.currentPackage);
                        this.currentPath = s + this.currentPackage + ".bin";
                        this.reader = new DataReader(this.currentPath);
                        // Moves from the start of the new package file to the resource's position
                        // inside it.
                        this.reader.skip(this.resourceOffsets[j] - this.packageStart);
                    }
                    final int resourceLength = this.getResourceLength(j);
                    // The first byte selects the loader, and the remaining length - 1 bytes belong
                    // to that loader.
                    final byte type = this.reader.readByte();
                    this.resources[j] = this.loaders[type].read(this.reader, resourceLength - 1);
                }
                else {
                    final int resourceLength = this.getResourceLength(j);
                    this.reader.skip(resourceLength);
                }
            }
        }
        if (!this.loadedAll) {
            if (this.retainScene) {
                this.cachedScene = (SpriteSet)this.getResource(0);
            }
            if (this.reader != null) {
                this.reader.close();
                this.reader = null;
                System.gc();
            }
        }
    }

    // Loads requested resources step by step until the time budget of one step is used up
    public final void loadPending() {
        try {
            // Loading is finished once the loaded count reaches both request counters. The
            // counters are then cleared for the next round, and loadedAll is cleared so that the
            // next GameState.update ends the load (busy = false) and calls onLeave.
            if (this.loadedCount >= this.requestCount + this.loadingRequestCount) {
                this.loadedAll = false;
                this.requestCount = 0;
                this.loadingRequestCount = 0;
                if (this.retainScene) {
                    this.cachedScene = (SpriteSet)this.getResource(0);
                }
                if (this.reader != null) {
                    this.reader.close();
                    this.reader = null;
                }
                return;
            }
            final long timeStamp = BattleCanvas.timeStamp();
            // A request made after the last step starts the walk again at the first package.
            if (this.loadStep == this.resourceRequested.length) {
                this.reader.close();
                this.loadStep = (this.currentPackage = (this.packageStart = 0));
                // The path here is always "/r0.bin", whatever prefix reloadPackages was given.
                this.currentPath = "/r0.bin";
                this.reader = new DataReader(this.currentPath);
            }
            for (int i = this.loadStep; i < this.resourceRequested.length; ++i) {
                if (this.resourceRequested[i] && this.resources[i] == null) {
                    if (this.resourceOffsets[i] < this.packageStart) {
                        new StringBuffer().append("Data Error:resource ").append(i).append(" had been skiped").toString();
                    }
                    if (this.resourceOffsets[i] >= this.packageStart + this.packageSizes[this.currentPackage]) {
                        if (this.reader != null) {
                            this.reader.close();
                            this.reader = null;
                        }
                        this.currentPackage = this.findPackage(this.resourceOffsets[i]);
                        this.packageStart = this.getPackageStart(this.currentPackage);
                        this.currentPath = "/r" + this.currentPackage + ".bin";
                        this.reader = new DataReader(this.currentPath);
                        this.reader.skip(this.resourceOffsets[i] - this.packageStart);
                    }
                    final int resourceLength = this.getResourceLength(i);
                    final byte type = this.reader.readByte();
                    this.resources[i] = this.loaders[type].read(this.reader, resourceLength - 1);
                    ++this.loadedCount;
                    final long timeStamp3 = BattleCanvas.timeStamp();
                    // The budget is checked after each loaded resource, so each call loads at
                    // least one. For example, with a budget of 200 and a start at 1000, a resource
                    // finishing at 1210 ends the step and loading resumes at i + 1.
                    if (timeStamp3 - timeStamp >= this.stepTimeBudget || i == this.resourceRequested.length - 1) {
                        this.loadStep = i + 1;
                        if (i == this.resourceRequested.length - 1) {
                            // Reaching the last index forces loadedCount to the total, so the next
                            // call takes the finishing branch above.
                            this.loadedCount = this.requestCount + this.loadingRequestCount;
                        }
                        return;
                    }
                    continue;
                }
                else {
                    // Skipped resources do not end a step.
                    final int resourceLength = this.getResourceLength(i);
                    this.reader.skip(resourceLength);
                    if (i != this.resourceRequested.length - 1) {
                        continue;
                    }
                    this.loadStep = i + 1;
                    this.loadedCount = this.requestCount + this.loadingRequestCount;
                }
            }
        }
        catch (Exception ex) {}
        return;
    }

    public final Loadable getResource(final int n) {
        return this.resources[n];
    }

    public final int getResourceValue(final int id, final int row) {
        try {
            // A missing or non-TileMap resource is caught, and 0 is returned.
            return ((TileMap)this.getResource(id)).getCellCount(row);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public final int getResourceSize(final int id) {
        try {
            return ((TileMap)this.getResource(id)).getRowCount();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public final int getResourceValueAt(final int id, final int row, final int column, final int kind) {
        int value = 0;
        // The cast sits outside the try, so a wrong type throws to the caller, while a null entry
        // makes getValue fail inside the try and 0 is returned.
        final TileMap tileMap = (TileMap)this.getResource(id);
        try {
            value = tileMap.getValue(row, column, kind);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    public final void drawResource(final Painter painter, final int id, final int row, final int index, final int x, final int y) {
        ((TileMap)this.getResource(id)).draw(painter, row, index, x, y);
    }

    public final void drawSprite(final Painter painter, final int index, final int x, final int y, final ValueBox tile) {
        // cachedScene is set only when retainScene was true while loading finished.
        this.cachedScene.drawSprite(painter, index, x, y, tile.getZero(), tile);
    }

    private int getResourceLength(final int n) {
        // For example, offsets {0, 100, 250} with a total size of 400 give lengths 100, 150 and
        // 150.
        return (n < this.resourceCount - 1) ? (this.resourceOffsets[n + 1] - this.resourceOffsets[n]) : (this.totalSize - this.resourceOffsets[n]);
    }

    private int findPackage(final int n) {
        int n2 = 0;
        int n3 = 0;
        for (int i = 0; i < this.packageCount; ++i) {
            // Returns the first package whose cumulative end lies beyond n. With sizes {300, 500},
            // offset 350 gives package 1, and offsets past the total give 0.
            if (n < (n2 += this.packageSizes[i])) {
                n3 = i;
                break;
            }
        }
        return n3;
    }

    private int getPackageStart(final int n) {
        int n2 = 0;
        // Sums the sizes before package n, so package 1 in that example starts at 300.
        for (int i = 0; i < n; ++i) {
            n2 += this.packageSizes[i];
        }
        return n2;
    }
}
