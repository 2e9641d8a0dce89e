/*
 * Holds two kinds of constant tables: int arrays of attribute ids, and int positions meant to be
 * used as subscripts into those arrays. The class has no methods and records no link between an
 * index and an array, so a reader picks an array, reads one entry with an index constant, and must
 * use each index with the array it was counted against. Every array lists its ids in strictly
 * ascending order with no repeats, and the index values depend on that order, so inserting or
 * removing an id moves every later position. Each array is one shared instance: final fixes the
 * reference but not the elements, so a write into an element through one reader is seen by all
 * others.
 */
package app.resource.ids;

/**
 * Styleable attribute id arrays and the indices of single attributes within them.
 */
public final class ResourceIds {

    /**
     * indexA through indexX rise by one from 3 to 26, giving 24 consecutive positions. Any array
     * read with indexX needs at least 27 entries. attrSetA has 29, so there indexA reads
     * 2130903366 and indexX reads 2130904130, while a 6-entry array such as attrSetE would accept
     * only indexA through indexB (3 and 4) and throw ArrayIndexOutOfBoundsException from indexC
     * on.
     */
    public static final int indexA = 3;
    public static final int indexB = 4;
    public static final int indexC = 5;
    public static final int indexD = 6;
    public static final int indexE = 7;
    public static final int indexF = 8;
    public static final int indexG = 9;
    public static final int indexH = 10;
    public static final int indexI = 11;
    public static final int indexJ = 12;
    public static final int indexK = 13;
    public static final int indexL = 14;
    public static final int indexM = 15;
    public static final int indexN = 16;
    public static final int indexO = 17;
    public static final int indexP = 18;
    public static final int indexQ = 19;
    public static final int indexR = 20;
    public static final int indexS = 21;
    public static final int indexT = 22;
    public static final int indexU = 23;
    public static final int indexV = 24;
    public static final int indexW = 25;
    public static final int indexX = 26;

    /**
     * indexLowerA1 through indexLowerY1 climb from 16 to 41. The run jumps from indexLowerV1 = 37
     * to indexLowerW1 = 39, and other short runs are declared between its members. An array read
     * with indexLowerY1 needs at least 42 entries; attrSetJ0 has exactly 42 and attrSetV has 127.
     */
    public static final int indexLowerA1 = 16;
    public static final int indexLowerB1 = 17;
    public static final int indexLowerC1 = 18;
    public static final int indexLowerD1 = 19;
    public static final int indexLowerE1 = 20;
    public static final int indexLowerF1 = 21;
    public static final int indexLowerG1 = 22;
    public static final int indexLowerH1 = 23;
    public static final int indexLowerI1 = 24;
    public static final int indexLowerJ1 = 25;
    public static final int indexLowerK1 = 26;
    public static final int indexLowerL1 = 27;
    public static final int indexLowerM1 = 28;
    /**
     * indexLowerN, indexLowerO and indexLowerP (0, 1, 2), and likewise indexLowerX, indexLowerY
     * and indexLowerZ further down, are separate three-slot runs woven into the 16 to 41 run
     * above. The interleaving does not affect any value. Position 2 exists in attrSetS2 (three
     * entries) but not in attrSetT2 (two entries), so the same constant can be valid for one short
     * array and throw for another.
     */
    public static final int indexLowerN = 0;
    public static final int indexLowerN1 = 29;
    public static final int indexLowerO = 1;
    public static final int indexLowerO1 = 30;
    public static final int indexLowerP = 2;
    public static final int indexLowerP1 = 31;
    /**
     * indexLowerQ0, indexLowerR0 and indexLowerS0 (11 to 13), with indexLowerW0 = 17 and
     * indexLowerX0 = 18 below, belong to the run that starts at indexLowerF0 = 0 and ends at
     * indexLowerZ0 = 20. That run is declared in three separate places, so renumbering one part
     * means checking the other two.
     */
    public static final int indexLowerQ0 = 11;
    public static final int indexLowerQ1 = 32;
    public static final int indexLowerR0 = 12;
    public static final int indexLowerR1 = 33;
    public static final int indexLowerS0 = 13;
    public static final int indexLowerS1 = 34;
    public static final int indexLowerT1 = 35;
    public static final int indexLowerU1 = 36;
    public static final int indexLowerV1 = 37;
    public static final int indexLowerW0 = 17;
    public static final int indexLowerW1 = 39;
    public static final int indexLowerX = 0;
    public static final int indexLowerX0 = 18;
    public static final int indexLowerX1 = 40;
    public static final int indexLowerY = 1;
    public static final int indexLowerY1 = 41;
    public static final int indexLowerZ = 2;

    /**
     * Names sharing a letter do not share an array or a range: indexA0, indexA1, indexA3 and
     * indexA6 hold 21, 0, 9 and 6. The digit suffix, not the letter, groups most runs, and even
     * the suffix is only a loose guide.
     */
    public static final int indexA0 = 21;
    public static final int indexA1 = 0;
    public static final int indexA3 = 9;
    public static final int indexA6 = 6;

    /**
     * indexA7 = 42 opens a run that continues one letter block at a time down to indexZ7 = 69,
     * jumping from indexT7 = 61 to indexU7 = 64. Read with indexLowerA7 to indexLowerZ7 (16 to 41)
     * and indexLowerA8 to indexLowerD8 (70 to 73), these form one rising sequence whose top value,
     * 73, needs an array of at least 74 entries. attrSetJ6 has exactly 74, and its entry at 73 is
     * 2130904133.
     */
    public static final int indexA7 = 42;

    public static final int indexB0 = 23;
    public static final int indexB1 = 1;
    public static final int indexB3 = 10;
    public static final int indexB6 = 7;

    public static final int indexB7 = 43;

    public static final int indexC1 = 2;
    /**
     * indexC4 and indexC5 both hold 0. Equal numbers choose the same slot but give the same id
     * only when read from the same array: slot 0 of attrSetB is 16842931 while slot 0 of attrSetC
     * is 16843071.
     */
    public static final int indexC4 = 0;
    public static final int indexC5 = 0;
    public static final int indexC6 = 8;
    public static final int indexC7 = 44;

    /**
     * The lowercase suffix-3 constants run from indexLowerA3 = 7 to indexLowerJ3 = 16, then resume
     * at indexLowerK3 = 19 through indexLowerM3 = 21 far below. The suffix-5 run here starts at 3
     * (indexLowerA5) and reaches 15 at indexLowerM5, and the suffix-6 run covers 0 to 9 from
     * indexLowerA6 to indexLowerJ6.
     */
    public static final int indexLowerA3 = 7;
    public static final int indexLowerA4 = 1;
    public static final int indexLowerA5 = 3;
    public static final int indexLowerA6 = 0;
    public static final int indexLowerA7 = 16;
    /**
     * indexLowerA8 = 70 is among the largest positions in the class, yet indexLowerF8,
     * indexLowerG8 and indexLowerH8 further down hold 0, 1 and 2. The same suffix can therefore
     * mark a low run and a high run, so the value has to be read rather than inferred from the
     * name.
     */
    public static final int indexLowerA8 = 70;

    public static final int indexLowerB0 = 0;
    public static final int indexLowerB3 = 8;
    public static final int indexLowerB4 = 2;
    public static final int indexLowerB5 = 4;
    public static final int indexLowerB6 = 1;
    public static final int indexLowerB7 = 17;
    public static final int indexLowerB8 = 71;

    public static final int indexLowerC0 = 1;
    public static final int indexLowerC3 = 9;
    public static final int indexLowerC4 = 3;
    public static final int indexLowerC5 = 5;
    public static final int indexLowerC6 = 2;
    public static final int indexLowerC7 = 18;
    public static final int indexLowerC8 = 72;

    /**
     * indexD3 through indexM3 count 0 to 9, which makes indexM3 and indexA3 equal at 9 even though
     * they come from different runs. indexB3 = 10 sits one past the end of that run.
     */
    public static final int indexD3 = 0;
    public static final int indexD4 = 1;
    public static final int indexD6 = 9;

    public static final int indexD7 = 45;

    public static final int indexE3 = 1;
    public static final int indexE4 = 2;
    public static final int indexE6 = 10;

    public static final int indexE7 = 46;

    public static final int indexF3 = 2;
    public static final int indexF4 = 3;
    public static final int indexF6 = 12;
    public static final int indexF7 = 47;

    public static final int indexG3 = 3;
    public static final int indexG4 = 4;
    public static final int indexG6 = 14;
    /**
     * indexG5 = 0 starts the run indexG5 to indexP5 (0 to 9). It is declared after indexG6 = 14,
     * and declaration order has no effect on any value.
     */
    public static final int indexG5 = 0;
    public static final int indexG7 = 48;

    /**
     * indexH0 = 0 stands alone. indexK0 through indexZ0 form a separate run of 16 slots, 0 to 15,
     * so an array read with indexZ0 needs at least 16 entries.
     */
    public static final int indexH0 = 0;
    public static final int indexH3 = 4;
    public static final int indexH5 = 1;
    public static final int indexH7 = 49;

    public static final int indexI3 = 5;
    public static final int indexI5 = 2;
    public static final int indexI6 = 0;
    public static final int indexI7 = 50;

    public static final int indexJ1 = 0;
    public static final int indexJ3 = 6;
    public static final int indexJ5 = 3;
    public static final int indexJ7 = 51;

    public static final int indexK0 = 0;
    public static final int indexK1 = 1;
    public static final int indexK3 = 7;
    public static final int indexK5 = 4;
    public static final int indexK6 = 0;
    public static final int indexK7 = 52;

    public static final int indexL0 = 1;
    /**
     * indexL2 to indexR2 and indexT2 to indexZ2 are two independent runs, each covering 0 to 6. A
     * pair such as indexL2 and indexT2 (both 0) reads the same slot but only the same id within
     * one array.
     */
    public static final int indexL2 = 0;
    public static final int indexL3 = 8;
    public static final int indexL5 = 5;
    public static final int indexL6 = 1;

    public static final int indexL7 = 53;

    public static final int indexM0 = 2;
    public static final int indexM1 = 0;
    public static final int indexM2 = 1;
    public static final int indexM3 = 9;
    public static final int indexM5 = 6;
    public static final int indexM6 = 2;
    public static final int indexM7 = 54;

    public static final int indexN0 = 3;
    public static final int indexN1 = 1;
    public static final int indexN2 = 2;
    public static final int indexN5 = 7;
    public static final int indexN6 = 3;

    public static final int indexN7 = 55;

    public static final int indexO0 = 4;
    public static final int indexO1 = 2;
    /**
     * indexO3 through indexV3 cover 0 to 7, while indexW3 = 11, indexX3 = 12 and indexZ3 = 0 fall
     * outside that run. indexO3 is declared before indexO2 = 3 with no effect on either value.
     */
    public static final int indexO3 = 0;
    public static final int indexO2 = 3;
    public static final int indexO5 = 8;
    public static final int indexO6 = 4;
    public static final int indexO7 = 56;

    public static final int indexP3 = 1;
    public static final int indexP0 = 5;
    public static final int indexP2 = 4;
    public static final int indexP5 = 9;
    public static final int indexP6 = 5;
    public static final int indexP7 = 57;

    public static final int indexQ0 = 6;
    public static final int indexQ2 = 5;
    public static final int indexQ3 = 2;
    public static final int indexQ6 = 6;
    public static final int indexQ7 = 58;

    public static final int indexR0 = 7;
    public static final int indexR2 = 6;
    public static final int indexR3 = 3;
    /**
     * indexR4 through indexV4 run 0 to 4, indexX4 through indexZ4 run 0 to 2, and indexC4 through
     * indexG4 above run 0 to 4. These are three short runs that reuse the same low numbers.
     */
    public static final int indexR4 = 0;
    public static final int indexR6 = 7;
    public static final int indexR7 = 59;

    public static final int indexS0 = 8;
    public static final int indexS3 = 4;
    public static final int indexS4 = 1;
    public static final int indexS5 = 2;
    public static final int indexS6 = 8;

    public static final int indexS7 = 60;


    public static final int indexT0 = 9;
    public static final int indexT2 = 0;
    public static final int indexT3 = 5;
    public static final int indexT4 = 2;
    public static final int indexT5 = 3;
    public static final int indexT6 = 9;
    public static final int indexT7 = 61;

    public static final int indexU0 = 10;
    public static final int indexU2 = 1;
    public static final int indexU3 = 6;
    public static final int indexU4 = 3;
    public static final int indexU5 = 4;
    public static final int indexU6 = 10;
    /**
     * indexU7 = 64 follows indexT7 = 61. From here the run climbs by one again to indexZ7 = 69.
     */
    public static final int indexU7 = 64;


    public static final int indexV0 = 11;
    public static final int indexV2 = 2;
    public static final int indexV3 = 7;
    public static final int indexV4 = 4;
    public static final int indexV5 = 5;
    public static final int indexV6 = 11;
    public static final int indexV7 = 65;

    public static final int indexW0 = 12;
    public static final int indexW2 = 3;
    public static final int indexW3 = 11;
    public static final int indexW5 = 6;
    public static final int indexW6 = 12;
    public static final int indexW7 = 66;

    public static final int indexX0 = 13;
    public static final int indexX2 = 4;
    public static final int indexX3 = 12;
    public static final int indexX4 = 0;
    public static final int indexX6 = 13;
    public static final int indexX7 = 67;

    public static final int indexY0 = 14;
    public static final int indexY2 = 5;
    public static final int indexY4 = 1;
    public static final int indexY6 = 14;
    public static final int indexY7 = 68;

    public static final int indexZ0 = 15;
    public static final int indexZ2 = 6;
    public static final int indexZ3 = 0;
    public static final int indexZ4 = 2;
    public static final int indexZ6 = 15;
    public static final int indexZ7 = 69;

    /**
     * indexLowerK3 to indexLowerM3 (19 to 21) continue the lowercase suffix-3 run from above.
     * indexLowerM4 = 0 and indexLowerN4 = 1 form their own two-slot run.
     */
    public static final int indexLowerM3 = 21;
    public static final int indexLowerM4 = 0;
    public static final int indexLowerM5 = 15;
    public static final int indexLowerM7 = 28;


    public static final int indexLowerL3 = 20;
    public static final int indexLowerL5 = 14;
    public static final int indexLowerL7 = 27;

    public static final int indexLowerN7 = 29;


    /**
     * indexLowerO3 to indexLowerR3 cover 0 to 3. indexLowerT3 through indexLowerZ3 start over at 1
     * and reach 8 at indexLowerZ3, so the lowercase suffix-3 names hold three different runs.
     */
    public static final int indexLowerO3 = 0;
    public static final int indexLowerO7 = 30;

    public static final int indexLowerR7 = 33;
    public static final int indexLowerS7 = 34;

    /**
     * indexD1 through indexG1 (3 to 6) extend indexA1, indexB1 and indexC1 (0 to 2) to seven
     * slots, 0 to 6. indexJ1/indexK1 and indexM1 to indexO1 above are separate short runs starting
     * again at 0.
     */
    public static final int indexD1 = 3;

    public static final int indexLowerD0 = 2;
    public static final int indexLowerD3 = 10;
    public static final int indexLowerD4 = 4;
    public static final int indexLowerD5 = 6;
    public static final int indexLowerD6 = 3;
    public static final int indexLowerD7 = 19;
    public static final int indexLowerD8 = 73;

    public static final int indexE1 = 4;
    public static final int indexLowerE2 = 0;
    public static final int indexLowerE3 = 11;
    public static final int indexLowerE4 = 6;
    public static final int indexLowerE5 = 7;
    public static final int indexLowerE6 = 4;
    public static final int indexLowerE7 = 20;

    public static final int indexF0 = 3;
    public static final int indexF1 = 5;
    /**
     * indexLowerF0 = 0 is the head of the 0 to 20 run that continues through indexLowerP0 = 10
     * here. Its middle (11 to 13, 17, 18) is declared near the top of the class, and its tail (14
     * to 16, 19, 20) is declared further down.
     */
    public static final int indexLowerF0 = 0;
    public static final int indexLowerF2 = 1;
    public static final int indexLowerF3 = 12;
    public static final int indexLowerF4 = 7;
    public static final int indexLowerF5 = 8;
    public static final int indexLowerF6 = 5;
    public static final int indexLowerF7 = 21;
    /**
     * indexLowerF8, indexLowerG8 and indexLowerH8 (0 to 2) form a short run, unlike indexLowerA8
     * to indexLowerD8 (70 to 73).
     */
    public static final int indexLowerF8 = 0;

    public static final int indexG1 = 6;
    public static final int indexLowerG0 = 1;
    public static final int indexLowerG3 = 13;
    public static final int indexLowerG4 = 8;
    public static final int indexLowerG5 = 9;
    public static final int indexLowerG6 = 6;
    public static final int indexLowerG7 = 22;
    public static final int indexLowerG8 = 1;

    public static final int indexLowerH0 = 2;
    public static final int indexLowerH3 = 14;
    public static final int indexLowerH4 = 9;
    public static final int indexLowerH5 = 10;
    public static final int indexLowerH6 = 7;
    public static final int indexLowerH7 = 23;
    public static final int indexLowerH8 = 2;

    public static final int indexLowerI0 = 3;
    public static final int indexLowerI2 = 0;
    public static final int indexLowerI3 = 15;
    public static final int indexLowerI4 = 10;
    public static final int indexLowerI5 = 11;
    public static final int indexLowerI6 = 8;
    public static final int indexLowerI7 = 24;

    public static final int indexLowerJ0 = 4;

    public static final int indexLowerJ3 = 16;
    public static final int indexLowerJ5 = 12;
    public static final int indexLowerJ6 = 9;
    public static final int indexLowerJ7 = 25;

    /**
     * The lowercase suffix-2 names split into short zero-based runs. indexLowerE2/indexLowerF2,
     * indexLowerK2/indexLowerL2 and indexLowerP2 to indexLowerR2 each restart at 0, and
     * indexLowerI2 is 0 on its own.
     */
    public static final int indexLowerK0 = 5;
    public static final int indexLowerK2 = 0;
    public static final int indexLowerK3 = 19;
    public static final int indexLowerK5 = 13;
    public static final int indexLowerK7 = 26;


    public static final int indexLowerL0 = 6;

    public static final int indexLowerL2 = 1;
    public static final int indexLowerM0 = 7;


    public static final int indexLowerN0 = 8;
    public static final int indexLowerN4 = 1;

    public static final int indexLowerO0 = 9;

    /**
     * indexLowerP2 and indexLowerP4 are declared side by side and both hold 0. They differ only in
     * which array their user reads them against.
     */
    public static final int indexLowerP0 = 10;
    public static final int indexLowerP2 = 0;
    public static final int indexLowerP3 = 1;
    public static final int indexLowerP4 = 0;
    public static final int indexLowerP7 = 31;
    public static final int indexLowerQ2 = 1;
    public static final int indexLowerQ3 = 2;
    public static final int indexLowerQ4 = 1;
    public static final int indexLowerQ7 = 32;
    public static final int indexLowerR2 = 2;
    public static final int indexLowerR3 = 3;
    /**
     * indexLowerT0, indexLowerU0, indexLowerV0, indexLowerY0 and indexLowerZ0 (14, 15, 16, 19, 20)
     * finish the 0 to 20 run. Its 17 and 18 are indexLowerW0 and indexLowerX0 near the top of the
     * class.
     */
    public static final int indexLowerT0 = 14;
    public static final int indexLowerT3 = 1;
    public static final int indexLowerT4 = 0;
    public static final int indexLowerT7 = 35;
    public static final int indexLowerU0 = 15;
    public static final int indexLowerU3 = 2;
    public static final int indexLowerU4 = 1;
    /**
     * indexLowerU6 through indexLowerZ6 cover 0 to 5, a six-slot run separate from the 0 to 9
     * lowercase suffix-6 run above.
     */
    public static final int indexLowerU6 = 0;
    public static final int indexLowerU7 = 36;
    public static final int indexLowerV0 = 16;
    public static final int indexLowerV3 = 3;
    public static final int indexLowerV4 = 2;
    public static final int indexLowerV5 = 0;
    public static final int indexLowerV6 = 1;
    public static final int indexLowerV7 = 37;
    public static final int indexLowerW3 = 4;
    public static final int indexLowerW6 = 2;
    public static final int indexLowerW7 = 38;
    public static final int indexLowerX3 = 5;
    public static final int indexLowerX4 = 0;
    public static final int indexLowerX6 = 3;
    public static final int indexLowerX7 = 39;
    public static final int indexLowerY0 = 19;
    public static final int indexLowerY3 = 7;
    public static final int indexLowerY4 = 1;
    public static final int indexLowerY6 = 4;
    public static final int indexLowerY7 = 40;
    public static final int indexLowerZ0 = 20;
    public static final int indexLowerZ3 = 8;
    public static final int indexLowerZ4 = 2;
    public static final int indexLowerZ5 = 0;
    public static final int indexLowerZ6 = 5;
    public static final int indexLowerZ7 = 41;


    /**
     * attrSetA has 29 entries, positions 0 to 28. The id 2130903474 sits here at position 12, in
     * attrSetK at position 3 and in attrSetLowerB2 at position 0, which shows that an id's
     * position belongs to one array and cannot be carried over to another.
     */
    public static final int[] attrSetA = new int[]{2130903118, 2130903125, 2130903126, 2130903366, 2130903367,
            2130903368, 2130903369, 2130903370, 2130903371, 2130903412, 2130903439, 2130903440, 2130903474,
            2130903599, 2130903607, 2130903613, 2130903614, 2130903618, 2130903638, 2130903662, 2130903788,
            2130903920, 2130903975, 2130903994, 2130903995, 2130904126, 2130904130, 2130904271, 2130904285};

    /**
     * attrSetB has one entry, so only position 0 is valid. Any index constant above 0 read against
     * it throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrSetB = new int[]{16842931};

    public static final int[] attrSetC = new int[]{16843071};

    /**
     * attrSetD has length 0. Any subscript throws, while a loop over it or a length check sees no
     * entries.
     */
    public static final int[] attrSetD = new int[0];

    /**
     * attrSetE has 6 entries. It shares its first two ids with attrSetA, and its last two
     * (2130904130 and 2130904285, at positions 4 and 5) are attrSetA's entries at 26 and 28.
     */
    public static final int[] attrSetE = new int[]{2130903118, 2130903125, 2130903281, 2130903599, 2130904130,
            2130904285};

    public static final int[] attrSetF = new int[]{2130903505, 2130903644};

    /**
     * Because of the ascending order, the eight-digit ids come before the ten-digit ones. Every
     * array here that mixes both lengths, such as attrSetG with its single eight-digit id at
     * position 0, opens with its eight-digit entries.
     */
    public static final int[] attrSetG = new int[]{16842994, 2130903193, 2130903196, 2130903777, 2130903778,
            2130903916, 2130904065, 2130904073};

    /**
     * attrSetH holds the same six ids in the same order as attrSetM6. They are two separate
     * instances, so a position reads the same id from both, but a write into one element leaves
     * the other unchanged.
     */
    public static final int[] attrSetH = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    /**
     * The id 16843161 is at position 1 in attrSetI, at position 0 in attrSetJ, and is the only
     * entry of attrSetN6.
     */
    public static final int[] attrSetI = new int[]{16842960, 16843161};

    public static final int[] attrSetJ = new int[]{16843161, 16843849, 16843850, 16843851};

    /**
     * attrSetK has 9 entries, positions 0 to 8. Its first three ids are eight-digit and the next
     * six are ten-digit.
     */
    public static final int[] attrSetK = new int[]{16842964, 16843919, 16844096, 2130903474, 2130903506,
            2130903766, 2130903767, 2130903768, 2130904116};

    public static final int[] attrSetL = new int[]{2130904107, 2130904108, 2130904112, 2130904113};

    public static final int[] attrSetM = new int[]{2130903762, 2130903763, 2130903764};

    /**
     * attrSetQ is a second length-0 array, a separate instance from attrSetD with the same
     * behaviour on any subscript.
     */
    public static final int[] attrSetQ = new int[0];

    public static final int[] attrSetR = new int[]{16843033, 2130904096, 2130904268, 2130904269};

    public static final int[] attrSetS = new int[]{16843074, 2130904262, 2130904263, 2130904264};

    /**
     * attrSetT has 7 entries. Its first id, 16842804, also opens attrSetU, attrSetJ0, attrSetW4,
     * attrSetD5, attrSetE5, attrSetE8 and attrSetJ8.
     */
    public static final int[] attrSetT = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666,
            16843667};

    /**
     * attrSetU has 22 entries. It contains 2130903576, 2130903585, 2130904180 and 2130904235 at
     * positions 16, 17, 20 and 21, while attrSetT6 holds the same four ids at positions 12 to 15.
     */
    public static final int[] attrSetU = new int[]{16842804, 2130903111, 2130903112, 2130903113, 2130903114,
            2130903115, 2130903452, 2130903453, 2130903454, 2130903455, 2130903457, 2130903458, 2130903459,
            2130903460, 2130903478, 2130903540, 2130903576, 2130903585, 2130903691, 2130903770, 2130904180,
            2130904235};

    /**
     * attrSetV has 127 entries, positions 0 to 126. Every index constant in the class, the largest
     * being 73, is in range for it; for example position 73 reads 2130903773.
     */
    public static final int[] attrSetV = new int[]{16842839, 16842926, 2130903042, 2130903043, 2130903044,
            2130903045, 2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052,
            2130903053, 2130903054, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061,
            2130903062, 2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069,
            2130903070, 2130903071, 2130903072, 2130903073, 2130903074, 2130903080, 2130903084, 2130903085,
            2130903086, 2130903087, 2130903109, 2130903166, 2130903185, 2130903186, 2130903187, 2130903188,
            2130903189, 2130903198, 2130903199, 2130903227, 2130903238, 2130903294, 2130903295, 2130903296,
            2130903298, 2130903299, 2130903300, 2130903301, 2130903326, 2130903328, 2130903350, 2130903381,
            2130903430, 2130903435, 2130903436, 2130903442, 2130903447, 2130903465, 2130903466, 2130903470,
            2130903471, 2130903473, 2130903613, 2130903632, 2130903773, 2130903774, 2130903775, 2130903776,
            2130903779, 2130903780, 2130903781, 2130903782, 2130903783, 2130903784, 2130903785, 2130903786,
            2130903787, 2130903950, 2130903951, 2130903952, 2130903974, 2130903976, 2130904002, 2130904004,
            2130904005, 2130904006, 2130904031, 2130904036, 2130904038, 2130904039, 2130904084, 2130904085,
            2130904143, 2130904203, 2130904205, 2130904206, 2130904207, 2130904209, 2130904210, 2130904211,
            2130904212, 2130904223, 2130904224, 2130904288, 2130904289, 2130904291, 2130904292, 2130904330,
            2130904345, 2130904346, 2130904347, 2130904348, 2130904349, 2130904350, 2130904351, 2130904352,
            2130904353, 2130904354};

    /**
     * attrSetW has 27 entries, positions 0 to 26.
     */
    public static final int[] attrSetW = new int[]{2130903107, 2130903119, 2130903129, 2130903130, 2130903131,
            2130903132, 2130903133, 2130903135, 2130903136, 2130903137, 2130903138, 2130903139, 2130903140,
            2130903141, 2130903142, 2130903143, 2130903144, 2130903145, 2130903615, 2130903616, 2130903690,
            2130903846, 2130903850, 2130903927, 2130903929, 2130904328, 2130904329};

    public static final int[] attrSetY = new int[]{16843065, 2130903604, 2130903639, 2130903860, 2130904057,
            2130904059, 2130904300, 2130904303, 2130904308};

    /**
     * attrSetZ has 17 entries. 2130903942, 2130903944 and 2130903945 are at positions 13 to 15
     * here, but at 3 to 5 in attrSetX2.
     */
    public static final int[] attrSetZ = new int[]{2130903082, 2130903127, 2130903474, 2130903524, 2130903525,
            2130903526, 2130903527, 2130903528, 2130903529, 2130903530, 2130903608, 2130903855, 2130903919,
            2130903942, 2130903944, 2130903945, 2130904016};

    /**
     * attrSetLowerA0 has 5 entries. Its last two, 2130904043 and 2130904051, are the whole of
     * attrSetO4, and that pair also closes or nearly closes many other arrays below at different
     * positions.
     */
    public static final int[] attrSetLowerA0 = new int[]{16843072, 2130903356, 2130903656, 2130904043, 2130904051};

    /**
     * attrSetE0 has 24 entries. Its first five ids match the first five of attrSetR5Upper, and the
     * two part at position 5: 2130903153 here, 2130903383 there.
     */
    public static final int[] attrSetE0 = new int[]{16843039, 16843040, 16843840, 2130903127, 2130903152,
            2130903153, 2130903154, 2130903155, 2130903156, 2130903158, 2130903159, 2130903160, 2130903161,
            2130903593, 2130903793, 2130903794, 2130903795, 2130903942, 2130903944, 2130903945, 2130903949,
            2130904043, 2130904051, 2130904056};

    public static final int[] attrSetC0 = new int[]{2130903091};

    public static final int[] attrSetD0 = new int[]{2130904001, 2130904054};

    /**
     * attrSetE0Upper has 13 entries. Its position 0 holds 16843071, the single entry of attrSetC.
     */
    public static final int[] attrSetE0Upper = new int[]{16843071, 16843072, 2130903202, 2130903203, 2130903204,
            2130903206, 2130903207, 2130903208, 2130903372, 2130903373, 2130903375, 2130903376, 2130903378};

    /**
     * attrSetG0 lists 11 consecutive ids, so for position p the id is 2130903210 + p, ending at
     * 2130903220 at position 10.
     */
    public static final int[] attrSetG0 = new int[]{2130903210, 2130903211, 2130903212, 2130903213, 2130903214,
            2130903215, 2130903216, 2130903217, 2130903218, 2130903219, 2130903220};

    public static final int[] attrSetI0 = new int[]{16843016, 2130903224, 2130903225, 2130903226};

    /**
     * attrSetJ0 has exactly 42 entries, positions 0 to 41. A 42-slot run such as indexLowerA1 to
     * indexLowerY1 (16 to 41) fits it with no slot to spare, and position 41 reads 2130904240.
     */
    public static final int[] attrSetJ0 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087,
            16843237, 2130903230, 2130903231, 2130903235, 2130903236, 2130903239, 2130903240, 2130903241,
            2130903243, 2130903244, 2130903245, 2130903246, 2130903247, 2130903248, 2130903249, 2130903254,
            2130903255, 2130903256, 2130903258, 2130903274, 2130903275, 2130903276, 2130903277, 2130903278,
            2130903279, 2130903280, 2130903492, 2130903605, 2130903619, 2130903624, 2130904018, 2130904043,
            2130904051, 2130904061, 2130904225, 2130904240};

    /**
     * attrSetZ1 has 7 entries. 2130904040 and 2130904076, at positions 4 and 6 here, are at
     * positions 2 and 3 of attrSetN3.
     */
    public static final int[] attrSetZ1 = new int[]{2130903229, 2130903250, 2130903251, 2130903252, 2130904040,
            2130904074, 2130904076};

    public static final int[] attrSetH1 = new int[]{2130903640, 2130903642, 2130903643};

    public static final int[] attrSetI1 = new int[]{2130903270, 2130903273};

    public static final int[] attrSetL1 = new int[]{2130903271, 2130903824, 2130904041};

    /**
     * attrSetP1 has 24 entries, positions 0 to 23.
     */
    public static final int[] attrSetP1 = new int[]{2130903285, 2130903286, 2130903287, 2130903379, 2130903508,
            2130903509, 2130903510, 2130903511, 2130903512, 2130903513, 2130903514, 2130903515, 2130903523,
            2130903587, 2130903849, 2130904025, 2130904027, 2130904117, 2130904271, 2130904273, 2130904274,
            2130904281, 2130904284, 2130904287};

    public static final int[] attrSetQ1 = new int[]{2130903700, 2130903701};

    public static final int[] attrSetR1 = new int[]{16843173, 16843551, 16844359, 2130903092, 2130903686};

    public static final int[] attrSetS1 = new int[]{16843015, 2130903190, 2130903200, 2130903201};

    /**
     * attrSetT1, attrSetU1, attrSetW1 and attrSetD2 share a long block of ids from 2130903702 up,
     * but not all of the same ones. attrSetT1 includes 2130903720 and 2130903743, which attrSetW1
     * omits, so from the first omission on, the same id sits at a different position in each.
     */
    public static final int[] attrSetT1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999,
            16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553,
            16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770,
            16843840, 2130903096, 2130903099, 2130903147, 2130903148, 2130903149, 2130903222, 2130903361,
            2130903362, 2130903451, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561,
            2130903562, 2130903563, 2130903564, 2130903565, 2130903566, 2130903567, 2130903568, 2130903570,
            2130903571, 2130903572, 2130903573, 2130903574, 2130903595, 2130903702, 2130903703, 2130903704,
            2130903705, 2130903706, 2130903707, 2130903708, 2130903709, 2130903710, 2130903711, 2130903712,
            2130903713, 2130903714, 2130903715, 2130903716, 2130903717, 2130903718, 2130903719, 2130903720,
            2130903721, 2130903722, 2130903723, 2130903724, 2130903725, 2130903726, 2130903727, 2130903728,
            2130903729, 2130903730, 2130903731, 2130903732, 2130903733, 2130903734, 2130903735, 2130903736,
            2130903737, 2130903738, 2130903739, 2130903740, 2130903741, 2130903742, 2130903743, 2130903744,
            2130903745, 2130903746, 2130903747, 2130903749, 2130903750, 2130903751, 2130903752, 2130903753,
            2130903754, 2130903755, 2130903756, 2130903757, 2130903760, 2130903765, 2130903910, 2130903911,
            2130903958, 2130903966, 2130903972, 2130903996, 2130903997, 2130903998, 2130904311, 2130904313,
            2130904315, 2130904335};

    /**
     * attrSetU1 lists 2130903761 between 2130903760 and 2130903765, where attrSetT1 goes straight
     * from 2130903760 to 2130903765. The positions of everything after that point differ by one
     * between the two.
     */
    public static final int[] attrSetU1 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969,
            16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040,
            16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130903147,
            2130903148, 2130903149, 2130903222, 2130903262, 2130903263, 2130903264, 2130903265, 2130903266,
            2130903358, 2130903361, 2130903362, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560,
            2130903561, 2130903562, 2130903563, 2130903564, 2130903565, 2130903566, 2130903567, 2130903568,
            2130903570, 2130903571, 2130903572, 2130903573, 2130903574, 2130903595, 2130903694, 2130903702,
            2130903703, 2130903704, 2130903705, 2130903706, 2130903707, 2130903708, 2130903709, 2130903710,
            2130903711, 2130903712, 2130903713, 2130903714, 2130903715, 2130903716, 2130903717, 2130903718,
            2130903719, 2130903720, 2130903721, 2130903722, 2130903723, 2130903724, 2130903725, 2130903726,
            2130903727, 2130903728, 2130903729, 2130903730, 2130903731, 2130903732, 2130903733, 2130903734,
            2130903735, 2130903736, 2130903737, 2130903738, 2130903739, 2130903740, 2130903741, 2130903742,
            2130903743, 2130903744, 2130903745, 2130903746, 2130903747, 2130903749, 2130903750, 2130903751,
            2130903752, 2130903753, 2130903754, 2130903755, 2130903756, 2130903757, 2130903760, 2130903761,
            2130903765};

    public static final int[] attrSetV1 = new int[]{2130903364, 2130903971};

    /**
     * attrSetW1 adds 16843189 and 16843190, which attrSetT1 lacks, and drops 2130903720 and
     * 2130903743. The offsets between the two arrays therefore change at more than one point.
     */
    public static final int[] attrSetW1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999,
            16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551,
            16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701,
            16843702, 16843770, 16843840, 2130903096, 2130903099, 2130903147, 2130903148, 2130903149, 2130903222,
            2130903357, 2130903361, 2130903362, 2130903429, 2130903451, 2130903556, 2130903557, 2130903558,
            2130903559, 2130903560, 2130903561, 2130903562, 2130903563, 2130903564, 2130903565, 2130903566,
            2130903567, 2130903568, 2130903570, 2130903571, 2130903572, 2130903573, 2130903574, 2130903595,
            2130903702, 2130903703, 2130903704, 2130903705, 2130903706, 2130903707, 2130903708, 2130903709,
            2130903710, 2130903711, 2130903712, 2130903713, 2130903714, 2130903715, 2130903716, 2130903717,
            2130903718, 2130903719, 2130903721, 2130903722, 2130903723, 2130903724, 2130903725, 2130903726,
            2130903727, 2130903728, 2130903729, 2130903730, 2130903731, 2130903732, 2130903733, 2130903734,
            2130903735, 2130903736, 2130903737, 2130903738, 2130903739, 2130903740, 2130903741, 2130903742,
            2130903744, 2130903745, 2130903746, 2130903747, 2130903749, 2130903750, 2130903751, 2130903752,
            2130903753, 2130903754, 2130903755, 2130903756, 2130903757, 2130903760, 2130903765, 2130903910,
            2130903911, 2130903958, 2130903966, 2130903972, 2130903998, 2130904313, 2130904315};

    public static final int[] attrSetX1 = new int[]{2130903685, 2130904115};

    /**
     * attrSetY1 has 7 entries. Its position 0, 16842931, is also the single entry of attrSetB and
     * position 0 of attrSetF2 and attrSetO5.
     */
    public static final int[] attrSetY1 = new int[]{16842931, 2130903697, 2130903698, 2130903699, 2130903748,
            2130903758, 2130903759};

    public static final int[] attrSetZ1Upper = new int[]{2130903106, 2130903406, 2130903407, 2130903408,
            2130903409, 2130903410, 2130903411, 2130903413, 2130903414, 2130903415, 2130903857};

    public static final int[] attrSetLowerA2 = new int[]{2130903104, 2130903105, 2130903146, 2130903293,
            2130903456, 2130903592, 2130904083, 2130904246};

    public static final int[] attrSetLowerB2 = new int[]{2130903474};

    public static final int[] attrSetLowerC2 = new int[]{2130903284, 2130903474, 2130903516, 2130903517,
            2130903605, 2130904061, 2130904066};

    public static final int[] attrSetLowerD2 = new int[]{2130903150, 2130903151};

    /**
     * attrSetG2 has 17 entries. Its first id, 16842766, also opens attrSetN3, attrSetH4,
     * attrSetX5Upper and attrSetJ6, and is at position 1 of attrSetI4.
     */
    public static final int[] attrSetG2 = new int[]{16842766, 2130903127, 2130903128, 2130903165, 2130903474,
            2130903492, 2130903531, 2130903532, 2130903605, 2130903617, 2130903848, 2130903992, 2130904018,
            2130904043, 2130904051, 2130904061, 2130904323};

    /**
     * attrSetLowerH2 holds only 2130903150, which is position 0 of the two-entry attrSetLowerD2.
     */
    public static final int[] attrSetLowerH2 = new int[]{2130903150};

    public static final int[] attrSetJ2 = new int[]{2130903673, 2130903771};

    public static final int[] attrSetM2 = new int[]{2130903577, 2130903578, 2130903579, 2130903580, 2130903581,
            2130903582, 2130903583};

    public static final int[] attrSetN2 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903575,
            2130903584, 2130903585, 2130903586, 2130904320};

    public static final int[] attrSetO2 = new int[]{16843017, 16843264, 2130903589};

    /**
     * attrSetS2 and attrSetT2 differ only by 16842960. Position 1 reads 16842960 from attrSetS2
     * but 16842961 from attrSetT2, and position 2 exists only in attrSetS2.
     */
    public static final int[] attrSetS2 = new int[]{16842755, 16842960, 16842961};

    public static final int[] attrSetT2 = new int[]{16842755, 16842961};

    public static final int[] attrSetU2 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
            16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

    public static final int[] attrSetV2 = new int[]{16843173, 16844052};

    public static final int[] attrSetW2 = new int[]{2130903094, 2130903162, 2130903184, 2130903380, 2130903401,
            2130903633, 2130903634, 2130903635, 2130903636, 2130903940, 2130904020, 2130904021, 2130904022,
            2130904337};

    public static final int[] attrSetX2 = new int[]{2130903793, 2130903794, 2130903795, 2130903942, 2130903944,
            2130903945, 2130903947, 2130903949};

    /**
     * attrSetY2 has 19 entries. attrSetK8 equals attrSetY2 shifted by one for its first 11 entries
     * (attrSetK8 at p matches attrSetY2 at p + 1 for p from 0 to 10); after that they diverge.
     */
    public static final int[] attrSetY2 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130903405, 2130903591, 2130903910,
            2130903912, 2130904311, 2130904313, 2130904315};

    /**
     * attrSetZ2 and attrSetB2 each have 21 entries and agree on positions 0 to 15. At 16 attrSetZ2
     * reads 2130904339 while attrSetB2 reads 2130904338, and attrSetB2 reaches 2130904339 only at
     * 17. attrSetY2 parts from both at position 1.
     */
    public static final int[] attrSetZ2 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558,
            16843559, 16843560, 16843770, 16843840, 2130903405, 2130903591, 2130903910, 2130903912, 2130904313,
            2130904315, 2130904339, 2130904340, 2130904341, 2130904342, 2130904343};

    public static final int[] attrSetA2 = new int[]{2130903405, 2130903451, 2130903591, 2130903683, 2130903912,
            2130903958, 2130903960, 2130903961, 2130903962, 2130903963, 2130904077, 2130904313};

    public static final int[] attrSetB2 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558,
            16843559, 16843560, 16843770, 16843840, 2130903405, 2130903591, 2130903910, 2130903912, 2130904313,
            2130904315, 2130904338, 2130904339, 2130904340, 2130904341, 2130904342};

    public static final int[] attrSetC2 = new int[]{2130903591, 2130903912, 2130903913, 2130903914, 2130903930,
            2130903932, 2130903933, 2130904317, 2130904318, 2130904319, 2130904332, 2130904333, 2130904334};

    /**
     * attrSetD2 goes from 2130903735 to 2130903737, omitting 2130903736, which attrSetT1 lists, so
     * ids after that point sit one slot earlier here than there.
     */
    public static final int[] attrSetD2 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001,
            16843002, 16843701, 16843702, 2130903147, 2130903148, 2130903149, 2130903222, 2130903361, 2130903362,
            2130903595, 2130903702, 2130903703, 2130903704, 2130903705, 2130903706, 2130903707, 2130903708,
            2130903709, 2130903710, 2130903711, 2130903712, 2130903713, 2130903714, 2130903715, 2130903716,
            2130903717, 2130903718, 2130903719, 2130903720, 2130903721, 2130903722, 2130903723, 2130903724,
            2130903725, 2130903726, 2130903727, 2130903728, 2130903729, 2130903730, 2130903731, 2130903732,
            2130903733, 2130903734, 2130903735, 2130903737, 2130903738, 2130903739, 2130903740, 2130903741,
            2130903742, 2130903743, 2130903744, 2130903745, 2130903746, 2130903747, 2130903749, 2130903750,
            2130903751, 2130903752, 2130903753, 2130903754, 2130903755, 2130903756, 2130903757, 2130903760,
            2130903765, 2130903847, 2130903852, 2130903859, 2130903863};

    public static final int[] attrSetE2 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130903440,
            2130903445, 2130903853, 2130904060};

    public static final int[] attrSetF2 = new int[]{16842931, 16842996, 16842997, 16843137};

    public static final int[] attrSetG2Upper = new int[]{2130903637, 2130903641};

    public static final int[] attrSetH2Upper = new int[]{16843436, 16843437};

    public static final int[] attrSetI2 = new int[]{2130903120, 2130903121, 2130903122, 2130903123, 2130903127};

    public static final int[] attrSetJ2Upper = new int[]{2130903796, 2130903797, 2130903798, 2130903799,
            2130903800, 2130903801};

    public static final int[] attrSetK2 = new int[]{16843296, 16843916, 2130903464, 2130904069, 2130904070,
            2130904071, 2130904072};

    /**
     * attrSetS2Upper has 22 entries. It contains 16842964, 2130903127 and 2130903128 at positions
     * 0, 6 and 7, the same three ids that make up the whole of attrSetO8.
     */
    public static final int[] attrSetS2Upper = new int[]{16842964, 16843191, 16843192, 16843193, 16843194,
            16843237, 2130903127, 2130903128, 2130903389, 2130903474, 2130903618, 2130903620, 2130903621,
            2130903622, 2130903625, 2130903626, 2130904018, 2130904043, 2130904051, 2130904118, 2130904119,
            2130904286};

    public static final int[] attrSetN3 = new int[]{16842766, 2130903228, 2130904040, 2130904076};

    public static final int[] attrSetS3 = new int[]{16843277, 2130903127, 2130903416, 2130903417, 2130903418,
            2130903419, 2130903926, 2130904003, 2130904355, 2130904356, 2130904357};

    public static final int[] attrSetC3 = new int[]{16843191, 16843192, 16843193, 16843194, 2130903654,
            2130903666, 2130903667, 2130903674, 2130903675, 2130903680};

    public static final int[] attrSetN3Upper = new int[]{16843237, 2130903205, 2130903230, 2130903232, 2130903233,
            2130903234, 2130903235, 2130904018, 2130904043, 2130904051, 2130904109, 2130904118, 2130904119};

    /**
     * attrSetY3 has 11 entries. attrSetL4 is exactly its positions 5 and 10 (2130903200 and
     * 2130904325), and attrSetQ6 holds only the latter, so id 2130904325 is at position 10, 1 or 0
     * depending on the array.
     */
    public static final int[] attrSetY3 = new int[]{16843015, 2130903190, 2130903192, 2130903194, 2130903195,
            2130903200, 2130903221, 2130903237, 2130903495, 2130903502, 2130904325};

    public static final int[] attrSetLowerJ4 = new int[]{2130904110, 2130904111};

    public static final int[] attrSetK4 = new int[]{2130903441, 2130903443, 2130903444, 2130903446, 2130903692};

    public static final int[] attrSetL4 = new int[]{2130903200, 2130904325};

    public static final int[] attrSetO4 = new int[]{2130904043, 2130904051};

    public static final int[] attrSetR4 = new int[]{2130904249, 2130904250, 2130904251, 2130904252, 2130904304,
            2130904305, 2130904306};

    /**
     * attrSetS4 and attrSetW4 differ only at position 0: 16843958 here, 16842804 in attrSetW4.
     */
    public static final int[] attrSetS4 = new int[]{16843958, 16844159, 2130903770};

    public static final int[] attrSetW4 = new int[]{16842804, 16844159, 2130903770};

    public static final int[] attrSetA4 = new int[]{2130903127, 2130903272, 2130903684};

    public static final int[] attrSetB4 = new int[]{2130903789, 2130903791, 2130903919, 2130904127, 2130904272};

    public static final int[] attrSetH4 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

    /**
     * attrSetI4 has 23 entries. It holds five of the six ids of attrSetH4 but not 16843232,
     * jumping from 16843231 to 16843233.
     */
    public static final int[] attrSetI4 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230,
            16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130903055, 2130903075,
            2130903077, 2130903093, 2130903365, 2130903625, 2130903626, 2130903928, 2130904058, 2130904294};

    public static final int[] attrSetJ4 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056,
            16843057, 2130903991, 2130904120};

    public static final int[] attrSetK4Upper = new int[]{2130903864, 2130903865, 2130903866, 2130903867,
            2130903868, 2130903869};

    public static final int[] attrSetL4Upper = new int[]{2130903096, 2130903099, 2130903451, 2130903909,
            2130903911, 2130903958, 2130903996, 2130903997, 2130903998, 2130904313};

    public static final int[] attrSetM4 = new int[]{2130903931, 2130903934};

    public static final int[] attrSetN4 = new int[]{2130903102, 2130903402, 2130903694, 2130903870, 2130903910,
            2130904062};

    public static final int[] attrSetO4Upper = new int[]{2130903420, 2130903695};

    public static final int[] attrSetP4 = new int[]{2130904177, 2130904178, 2130904179};

    public static final int[] attrSetQ4 = new int[]{16843093, 16843097, 16843173, 2130903792, 2130904043};

    public static final int[] attrSetW4Upper = new int[]{2130903078, 2130903127, 2130903474, 2130903652,
            2130903653, 2130903658, 2130903659, 2130903663, 2130903664, 2130903665, 2130903677, 2130903678,
            2130903679, 2130903680, 2130903689, 2130903854};

    public static final int[] attrSetN5 = new int[]{2130903598, 2130903661, 2130903856, 2130903942, 2130903947,
            2130903949, 2130904043, 2130904051};

    /**
     * attrSetO5 has 36 entries, positions 0 to 35.
     */
    public static final int[] attrSetO5 = new int[]{16842931, 16842964, 16842973, 16843039, 2130903168,
            2130903443, 2130903444, 2130903462, 2130903474, 2130903598, 2130903653, 2130903655, 2130903657,
            2130903658, 2130903659, 2130903660, 2130903665, 2130903666, 2130903667, 2130903668, 2130903669,
            2130903670, 2130903671, 2130903672, 2130903676, 2130903678, 2130903680, 2130903681, 2130903854,
            2130904043, 2130904051, 2130904121, 2130904122, 2130904123, 2130904124, 2130904295};

    public static final int[] attrSetP5 = new int[]{2130903269, 2130904176};

    public static final int[] attrSetQ5 = new int[]{2130903108, 2130903448, 2130903449, 2130903450, 2130903769,
            2130903843, 2130903851, 2130903915, 2130903924, 2130903936, 2130904019, 2130904091, 2130904092,
            2130904093, 2130904094, 2130904095, 2130904296, 2130904297, 2130904298};

    public static final int[] attrSetR5 = new int[]{16843126, 16843465, 2130903939};

    public static final int[] attrSetS5 = new int[]{2130904106};

    public static final int[] attrSetT5 = new int[]{16842972, 16843551, 2130903736, 2130903910, 2130904335};

    public static final int[] attrSetU5 = new int[]{2130903824};

    public static final int[] attrSetW5 = new int[]{2130903861, 2130904327};

    public static final int[] attrSetX5 = new int[]{2130903941, 2130903948};

    public static final int[] attrSetY5 = new int[]{16842948, 16842987, 16842993, 2130903533, 2130903534,
            2130903535, 2130903536, 2130903537, 2130903696, 2130904017, 2130904082, 2130904097};

    public static final int[] attrSetA5 = new int[]{2130903646};

    public static final int[] attrSetB5 = new int[]{2130903157};

    public static final int[] attrSetD5 = new int[]{16842804, 16843087, 16843088, 2130903127, 2130903421,
            2130903423, 2130903474, 2130903588, 2130903606, 2130903919, 2130904118, 2130904119, 2130904270};

    /**
     * attrSetE5 has 29 entries, positions 0 to 28.
     */
    public static final int[] attrSetE5 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296,
            16843364, 2130903097, 2130903098, 2130903110, 2130903117, 2130903127, 2130903274, 2130903355,
            2130903422, 2130903594, 2130903598, 2130903606, 2130903627, 2130903693, 2130903999, 2130904000,
            2130904028, 2130904029, 2130904030, 2130904125, 2130904134, 2130904324, 2130904336};

    public static final int[] attrSetF5 = new int[]{2130903384, 2130903385, 2130903386, 2130903387, 2130903388,
            2130903390, 2130903391, 2130903392, 2130903393, 2130903394};

    public static final int[] attrSetQ5Upper = new int[]{2130903372, 2130903373, 2130903374, 2130903375,
            2130903376, 2130903377, 2130903378, 2130904043, 2130904051, 2130904118, 2130904119};

    public static final int[] attrSetR5Upper = new int[]{16843039, 16843040, 16843840, 2130903127, 2130903152,
            2130903383, 2130904043, 2130904051};

    public static final int[] attrSetX5Upper = new int[]{16842766, 16842788, 16843078, 16843486, 16843487,
            2130903596, 2130903597, 2130903687, 2130903688, 2130903862, 2130904247, 2130904248, 2130904253,
            2130904254, 2130904255, 2130904259, 2130904260, 2130904261, 2130904265, 2130904266, 2130904267,
            2130904300, 2130904301, 2130904302, 2130904307};

    public static final int[] attrSetY5Upper = new int[]{2130904079, 2130904080, 2130904081};

    public static final int[] attrSetZ5 = new int[]{16843039, 2130903076, 2130903100, 2130903124, 2130903127,
            2130903128, 2130903474, 2130903844, 2130904043, 2130904051};

    public static final int[] attrSetK6 = new int[]{16842930, 16843126, 16843131, 16843362, 2130903975};

    public static final int[] attrSetL6 = new int[]{16842960, 2130903363};

    public static final int[] attrSetM6 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    public static final int[] attrSetN6 = new int[]{16843161};

    public static final int[] attrSetO6 = new int[]{2130903424};

    public static final int[] attrSetP6 = new int[]{16843044, 16843045, 16843074, 2130904064, 2130904090,
            2130904139, 2130904140, 2130904144, 2130904256, 2130904257, 2130904258, 2130904299, 2130904309,
            2130904310};

    public static final int[] attrSetQ6 = new int[]{2130904325};

    public static final int[] attrSetR6 = new int[]{16842754, 16842994, 16843087};

    /**
     * attrSetS6 has 27 entries. Up to position 21 the id is 2130904147 + p, for example 2130904168
     * at 21; 2130904169 and 2130904172 are not listed, so from position 22 that formula no longer
     * holds.
     */
    public static final int[] attrSetS6 = new int[]{2130904147, 2130904148, 2130904149, 2130904150, 2130904151,
            2130904152, 2130904153, 2130904154, 2130904155, 2130904156, 2130904157, 2130904158, 2130904159,
            2130904160, 2130904161, 2130904162, 2130904163, 2130904164, 2130904165, 2130904166, 2130904167,
            2130904168, 2130904170, 2130904171, 2130904173, 2130904174, 2130904175};

    public static final int[] attrSetT6 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907,
            16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130903576, 2130903585, 2130904180,
            2130904235};

    public static final int[] attrSetH6 = new int[]{2130904230};

    /**
     * attrSetJ6 has 74 entries, positions 0 to 73, enough for the largest index value in the
     * class. Position 70 reads 2130904105 and position 73 reads 2130904133.
     */
    public static final int[] attrSetJ6 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095,
            16843098, 2130903173, 2130903174, 2130903175, 2130903176, 2130903177, 2130903178, 2130903179,
            2130903180, 2130903181, 2130903182, 2130903183, 2130903395, 2130903396, 2130903397, 2130903398,
            2130903399, 2130903400, 2130903403, 2130903404, 2130903482, 2130903483, 2130903484, 2130903485,
            2130903486, 2130903487, 2130903488, 2130903489, 2130903496, 2130903497, 2130903498, 2130903499,
            2130903500, 2130903501, 2130903503, 2130903504, 2130903507, 2130903600, 2130903601, 2130903602,
            2130903603, 2130903609, 2130903610, 2130903611, 2130903612, 2130903953, 2130903954, 2130903955,
            2130903956, 2130903957, 2130903968, 2130903969, 2130903970, 2130903988, 2130903989, 2130903990,
            2130904043, 2130904051, 2130904099, 2130904100, 2130904101, 2130904102, 2130904103, 2130904104,
            2130904105, 2130904131, 2130904132, 2130904133};

    public static final int[] attrSetE8 = new int[]{16842804, 2130903490, 2130903491};

    /**
     * attrSetI8 has 30 entries, positions 0 to 29.
     */
    public static final int[] attrSetI8 = new int[]{16842927, 16843072, 2130903191, 2130903282, 2130903283,
            2130903366, 2130903367, 2130903368, 2130903369, 2130903370, 2130903371, 2130903788, 2130903790,
            2130903845, 2130903854, 2130903917, 2130903918, 2130903975, 2130904126, 2130904128, 2130904129,
            2130904271, 2130904275, 2130904276, 2130904277, 2130904278, 2130904279, 2130904280, 2130904282,
            2130904283};

    public static final int[] attrSetJ8 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072,
            16843087, 2130903127};

    /**
     * attrSetK8 has 12 entries. Its last id, 2130904311, is where it parts from attrSetY2, which
     * has 2130903405 at the matching slot.
     */
    public static final int[] attrSetK8 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557,
            16843558, 16843559, 16843560, 16843770, 16843840, 2130904311};

    /**
     * attrSetL8 has 11 entries, positions 0 to 10.
     */
    public static final int[] attrSetL8 = new int[]{16842960, 2130903116, 2130903359, 2130903360, 2130903468,
            2130903695, 2130903907, 2130903958, 2130904098, 2130904312, 2130904314};

    public static final int[] attrSetM8 = new int[]{2130903363, 2130904012, 2130904013, 2130904014, 2130904015};

    public static final int[] attrSetN8 = new int[]{16842752, 16842970, 2130903943, 2130903946, 2130904245};

    public static final int[] attrSetO8 = new int[]{16842964, 2130903127, 2130903128};

    /**
     * attrSetP8 has one entry, so position 0 is its only valid subscript.
     */
    public static final int[] attrSetP8 = new int[]{16842948};

    /**
     * attrSetQ8 has three entries, so positions 0 to 2 are valid. Its first id, 16842960, also
     * appears in attrSetI, attrSetS2, attrSetL6, attrSetL8 and others at various positions.
     */
    public static final int[] attrSetQ8 = new int[]{16842960, 16842994, 16842995};


}
