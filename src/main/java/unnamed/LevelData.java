package unnamed;

/**
 * Static table of short arrays, grouped by row.
 */
public interface LevelData {
    /**
     * Rows 0 to 45 each hold three slots, and the third slot is always null. Only rows 36 to 43
     * carry a first array, and each of those is non-decreasing. Whole rows (4 to 7, 18, 20, 25,
     * 27, 32 to 35, 44) and single slots are null, so every slot must be null-checked before use.
     * Entries may repeat within an array, such as the 159, x, 215 triples, and order is kept as
     * written. All values are small non-negative numbers that fit in a short.
     */
    short[][][] levelData = new short[][][] {
        { null, { 227, 16, 20, 32, 33, 45, 47, 52, 58, 71, 171, 174, 219, 220, 221, 181, 180, 133 }, null },
        { null, { 2, 6, 7, 130, 141, 144, 142, 143, 139, 131, 140, 143, 145 }, null },
        { null, { 17, 19, 164, 132 }, null },
        { null, { 21, 204, 24, 25, 26, 27, 172, 173 }, null },
        { null, null, null },
        { null, null, null },
        { null, null, null },
        { null, null, null },
        { null, { 72 }, null },
        { null, { 159, 186, 215, 159, 186, 215, 159, 186, 215, 149, 100, 100, 101, 100, 193, 157, 214, 158, 134, 150, 120 }, null },
        { null, { 135, 153, 159, 187, 215, 159, 187, 215, 159, 187, 215, 103, 102, 103, 102, 136, 137, 123 }, null },
        { null, { 159, 188, 215, 159, 188, 215, 159, 188, 215, 138, 104, 105, 104 }, null },
        { null, { 11 }, null },
        { null, { 8, 9 }, null },
        { null, { 3, 201, 4, 194 }, null },
        { null, { 18, 51, 159, 186, 215, 159, 186, 215, 159, 186, 215, 159, 186, 215, 107, 146, 106, 107, 165, 216, 166, 159, 190, 215, 168, 217, 168, 217, 168, 217, 168, 217, 167, 151, 152, 121 }, null },
        { null, { 108, 147, 108, 109, 154, 154, 155, 160, 160, 161, 169, 169, 170, 178, 178, 179, 156, 124, 199 }, null },
        { null, { 159, 188, 215, 159, 188, 215, 159, 188, 215, 148, 110, 111 }, null },
        { null, null, null },
        { null, { 41, 206, 42, 162 }, null },
        { null, null, null },
        { null, { 35, 36 }, null },
        { null, { 159, 188, 215, 159, 188, 215, 112, 113 }, null },
        { null, { 46, 198, 218, 175, 184, 222, 185 }, null },
        { null, { 53 }, null },
        { null, null, null },
        { null, { 182, 183 }, null },
        { null, null, null },
        { null, { 159, 186, 215, 115, 114, 115, 176, 159, 191, 215, 177, 122 }, null },
        { null, { 159, 187, 215, 117, 116, 117, 125 }, null },
        { null, { 118, 119 }, null },
        { null, { 73, 225, 91 }, null },
        { null, null, null },
        { null, null, null },
        { null, null, null },
        { null, null, null },
        { new short[] { 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 }, new short[] { 0, 1, 12, 13, 14, 15 }, null },
        { new short[] { 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4 }, new short[] { 22, 23, 205, 28, 29, 30, 31 }, null },
        { new short[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6 }, new short[] { 37, 38, 39, 40, 43, 44, 84, 85 }, null },
        { new short[] { 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 }, new short[] { 207, 48, 49, 50, 54, 55, 56, 57 }, null },
        { new short[] { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10 }, new short[] { 59, 60, 61, 208, 209, 62, 63, 64, 86, 87, 88, 89, 90 }, null },
        { new short[] { 10, 10, 10, 11, 11, 11, 11, 11, 11, 11, 11, 11 }, new short[] { 65, 66, 67, 68, 69, 70 }, null },
        { new short[] { 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 }, new short[] { 74, 75, 76, 77, 226, 78, 79, 80, 81, 82 }, null },
        { new short[] { 13, 13, 13, 13, 13 }, new short[] { 212, 83 }, null },
        { null, null, null },
        { null, { 5, 10, 202, 203, 210, 34, 195, 196, 223, 197, 163 }, null }
    };
}
