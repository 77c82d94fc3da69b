/*
 * Declares 74 named int positions and 99 int arrays of attribute ids, with no methods and no state
 * beyond these constants. The positions run from 0 to 25, and the arrays hold from 0 to 127
 * entries. A position is therefore valid only for an array longer than it, and nothing in the
 * class ties a position to a particular array. The int positions are compile-time constants copied
 * into every class that reads them, while each array is a single object built once when the class
 * initialises and shared by all readers.
 */
package app.res.ids;

/**
 * Styleable attribute id arrays and the indices into them.
 */
public final class StyleableIds {
    /**
     * The first five positions rise by one from 6 to 10. After that, attrIndex6 jumps to 14, while
     * attrIndex9, attrIndex13 and attrIndex15 fill 11, 12 and 13 later on. Taken together, the
     * first fifteen names cover each of 6 through 20 exactly once. Name order does not give
     * position order, so read each value as written.
     */
    public final static int attrIndex1 = 6;
    public final static int attrIndex2 = 7;
    public final static int attrIndex3 = 8;
    public final static int attrIndex4 = 9;
    public final static int attrIndex5 = 10;
    /**
     * A value of 14 needs an array of at least 15 entries. It fits attrIds1, attrIds14 or
     * attrIds15, for example, but not attrIds13, which has only 7 entries.
     */
    public final static int attrIndex6 = 14;
    public final static int attrIndex7 = 15;
    public final static int attrIndex8 = 16;
    public final static int attrIndex9 = 11;
    public final static int attrIndex10 = 17;
    public final static int attrIndex11 = 18;
    public final static int attrIndex12 = 19;
    public final static int attrIndex13 = 12;
    public final static int attrIndex14 = 20;
    public final static int attrIndex15 = 13;
    /**
     * The value 0 recurs in attrIndex16, 19, 26, 30, 38, 58, 60 and 62, so positions are not
     * unique and no name can be recovered from a value. Position 0 is valid for every array here
     * except the empty attrIds4.
     */
    public final static int attrIndex16 = 0;
    public final static int attrIndex17 = 1;
    public final static int attrIndex18 = 2;
    /**
     * The run from attrIndex19 to attrIndex25 reads 0, 2, 3, 4, 5, 6, 7, leaving out 1. Treat each
     * name as its own fixed slot rather than assuming the names count up with no gaps.
     */
    public final static int attrIndex19 = 0;
    public final static int attrIndex20 = 2;
    public final static int attrIndex21 = 3;
    public final static int attrIndex22 = 4;
    public final static int attrIndex23 = 5;
    public final static int attrIndex24 = 6;
    public final static int attrIndex25 = 7;
    /**
     * attrIndex26 to attrIndex29 read 0, 8, 9, 1, so here too the order of the names does not
     * follow the order of the positions.
     */
    public final static int attrIndex26 = 0;
    public final static int attrIndex27 = 8;
    public final static int attrIndex28 = 9;
    public final static int attrIndex29 = 1;
    /**
     * attrIndex30 through attrIndex37 form the unbroken run 0 to 7. That run fits any array of
     * eight or more entries, such as attrIds7, attrIds8 or attrIds35, each of which has exactly
     * eight, making 7 their last slot.
     */
    public final static int attrIndex30 = 0;
    public final static int attrIndex31 = 1;
    public final static int attrIndex32 = 2;
    public final static int attrIndex33 = 3;
    public final static int attrIndex34 = 4;
    public final static int attrIndex35 = 5;
    public final static int attrIndex36 = 6;
    public final static int attrIndex37 = 7;
    /**
     * attrIndex38 to attrIndex41 run 0 to 3, and then the next name, attrIndex42, jumps to 7.
     */
    public final static int attrIndex38 = 0;
    public final static int attrIndex39 = 1;
    public final static int attrIndex40 = 2;
    public final static int attrIndex41 = 3;
    public final static int attrIndex42 = 7;
    public final static int attrIndex43 = 8;
    public final static int attrIndex44 = 9;
    /**
     * These names reach the highest positions in the class. attrIndex45 is 19, so it needs at
     * least 20 entries. attrIndex46 to attrIndex48 are 23, 24 and 25, so they need at least 24, 25
     * and 26 entries.
     */
    public final static int attrIndex45 = 19;
    public final static int attrIndex46 = 23;
    public final static int attrIndex47 = 24;
    /**
     * 25 is the largest position in the class. Only attrIds1, attrIds15, attrIds24, attrIds90,
     * attrIds93 and attrIds95 have 26 or more entries. In attrIds90, which has exactly 26,
     * position 25 would be the last slot.
     */
    public final static int attrIndex48 = 25;
    /**
     * After the peak at 25, the values drop back to 4 and then climb unevenly. For example,
     * attrIndex49 to attrIndex54 read 4, 10, 11, 12, 20, 5. Use each constant by name rather than
     * assuming that neighbouring names point to neighbouring slots.
     */
    public final static int attrIndex49 = 4;
    public final static int attrIndex50 = 10;
    public final static int attrIndex51 = 11;
    public final static int attrIndex52 = 12;
    public final static int attrIndex53 = 20;
    public final static int attrIndex54 = 5;
    public final static int attrIndex55 = 13;
    public final static int attrIndex56 = 14;
    public final static int attrIndex57 = 15;
    public final static int attrIndex58 = 0;
    public final static int attrIndex59 = 21;
    /**
     * attrIndex60 to attrIndex64 read 0, 1, 0, 1, 2, restarting at 0 twice. A position of 1 or 2
     * is therefore shared by several names.
     */
    public final static int attrIndex60 = 0;
    public final static int attrIndex61 = 1;
    public final static int attrIndex62 = 0;
    public final static int attrIndex63 = 1;
    public final static int attrIndex64 = 2;
    public final static int attrIndex65 = 6;
    public final static int attrIndex66 = 16;
    public final static int attrIndex67 = 17;
    public final static int attrIndex68 = 18;
    public final static int attrIndex69 = 1;
    /**
     * A value of 22 needs at least 23 entries. In attrIds67 or attrIds71, each of which has
     * exactly 23 entries, it would be the last slot; in attrIds83, with 22 entries, it would be
     * out of bounds.
     */
    public final static int attrIndex70 = 22;
    /**
     * attrIndex71 to attrIndex74 close the list with the run 2 to 5.
     */
    public final static int attrIndex71 = 2;
    public final static int attrIndex72 = 3;
    public final static int attrIndex73 = 4;
    public final static int attrIndex74 = 5;
    /**
     * Holds 29 ids in ascending order, so its valid positions are 0 to 28. The final modifier
     * fixes only the reference: the array's elements stay writable, and every reader sees the same
     * object.
     */
    public final static int[] attrIds1 = new int[]{
             2130968645,
             2130968652,
             2130968653,
             2130968820,
             2130968821,
             2130968822,
             2130968823,
             2130968824,
             2130968825,
             2130968863,
             2130968888,
             2130968889,
             2130968916,
             2130969010,
             2130969017,
             2130969023,
             2130969024,
             2130969027,
             2130969045,
             2130969065,
             2130969182,
             2130969270,
             2130969322,
             2130969339,
             2130969340,
             2130969442,
             2130969446,
             2130969558,
             2130969570};
    /**
     * A one-entry array, so only position 0 is valid. Indexing it with any constant above 0 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final static int[] attrIds2 = new int[]{
             16842931};
    /**
     * Its single id, 16843071, also opens attrIds23 and sits at position 3 in both attrIds93 and
     * attrIds96.
     */
    public final static int[] attrIds3 = new int[]{
             16843071};
    /**
     * A zero-length array, so no position is valid. Even attrIndex16, which is 0, throws
     * ArrayIndexOutOfBoundsException here, and a loop over its length runs no times.
     */
    public final static int[] attrIds4 = new int[0];
    /**
     * Six ids at positions 0 to 5. The first two match the first two of attrIds1, but position 2
     * already differs (2130968778 here, 2130968653 there), so the same position in two arrays need
     * not hold the same id.
     */
    public final static int[] attrIds5 = new int[]{
             2130968645,
             2130968652,
             2130968778,
             2130969010,
             2130969446,
             2130969570};
    public final static int[] attrIds6 = new int[]{
             2130968940,
             2130969051};
    /**
     * One value below 17000000 is followed by seven above 2130000000. The lower value comes first,
     * which keeps the array in ascending numeric order.
     */
    public final static int[] attrIds7 = new int[]{
             16842994,
             2130968702,
             2130968703,
             2130969171,
             2130969172,
             2130969266,
             2130969400,
             2130969402};
    /**
     * Three lower values are followed by five higher ones. 2130968916 sits at position 3 here, at
     * 12 in attrIds1 and at 1 in attrIds18 and attrIds36, so one id's position differs from array
     * to array.
     */
    public final static int[] attrIds8 = new int[]{
             16842964,
             16843919,
             16844096,
             2130968916,
             2130968941,
             2130969161,
             2130969162,
             2130969436};
    public final static int[] attrIds9 = new int[]{
             2130969430,
             2130969431,
             2130969433,
             2130969434};
    public final static int[] attrIds10 = new int[]{
             2130969158,
             2130969159};
    public final static int[] attrIds11 = new int[]{
             16843033,
             2130969421,
             2130969556,
             2130969557};
    /**
     * Its first id, 16843074, also appears at position 2 of attrIds87.
     */
    public final static int[] attrIds12 = new int[]{
             16843074,
             2130969552,
             2130969553,
             2130969554};
    /**
     * Starts with 16842804, which also opens attrIds14, attrIds24, attrIds63, attrIds94 and
     * attrIds96. The rest of each of those arrays differs, so sharing a first id does not make
     * them interchangeable.
     */
    public final static int[] attrIds13 = new int[]{
             16842804,
             16843117,
             16843118,
             16843119,
             16843120,
             16843666,
             16843667};
    /**
     * 21 entries, positions 0 to 20. Four of its ids (2130968987, 2130968996, 2130969494 and
     * 2130969528) sit at positions 15, 16, 19 and 20 here, but at 12 to 15 in attrIds91.
     */
    public final static int[] attrIds14 = new int[]{
             16842804,
             2130968639,
             2130968640,
             2130968641,
             2130968642,
             2130968643,
             2130968897,
             2130968898,
             2130968899,
             2130968900,
             2130968902,
             2130968903,
             2130968904,
             2130968905,
             2130968965,
             2130968987,
             2130968996,
             2130969088,
             2130969164,
             2130969494,
             2130969528};
    /**
     * The largest array, with 127 entries at positions 0 to 126. That is far beyond the largest
     * named position of 25, so entries past 25 have no index constant in this class.
     */
    public final static int[] attrIds15 = new int[]{
             16842839,
             16842926,
             2130968579,
             2130968580,
             2130968581,
             2130968582,
             2130968583,
             2130968584,
             2130968585,
             2130968586,
             2130968587,
             2130968588,
             2130968589,
             2130968590,
             2130968591,
             2130968593,
             2130968594,
             2130968595,
             2130968596,
             2130968597,
             2130968598,
             2130968599,
             2130968600,
             2130968601,
             2130968602,
             2130968603,
             2130968604,
             2130968605,
             2130968606,
             2130968607,
             2130968608,
             2130968609,
             2130968610,
             2130968611,
             2130968615,
             2130968617,
             2130968618,
             2130968619,
             2130968620,
             2130968638,
             2130968678,
             2130968695,
             2130968696,
             2130968697,
             2130968698,
             2130968699,
             2130968704,
             2130968705,
             2130968728,
             2130968737,
             2130968786,
             2130968787,
             2130968788,
             2130968789,
             2130968790,
             2130968791,
             2130968792,
             2130968799,
             2130968800,
             2130968806,
             2130968835,
             2130968879,
             2130968884,
             2130968885,
             2130968890,
             2130968892,
             2130968908,
             2130968909,
             2130968912,
             2130968913,
             2130968915,
             2130969023,
             2130969039,
             2130969167,
             2130969168,
             2130969169,
             2130969170,
             2130969173,
             2130969174,
             2130969175,
             2130969176,
             2130969177,
             2130969178,
             2130969179,
             2130969180,
             2130969181,
             2130969298,
             2130969299,
             2130969300,
             2130969321,
             2130969323,
             2130969349,
             2130969351,
             2130969352,
             2130969353,
             2130969375,
             2130969378,
             2130969380,
             2130969381,
             2130969413,
             2130969414,
             2130969459,
             2130969505,
             2130969507,
             2130969508,
             2130969509,
             2130969511,
             2130969512,
             2130969513,
             2130969514,
             2130969522,
             2130969523,
             2130969572,
             2130969574,
             2130969576,
             2130969577,
             2130969609,
             2130969624,
             2130969625,
             2130969626,
             2130969627,
             2130969628,
             2130969629,
             2130969630,
             2130969631,
             2130969632,
             2130969633};
    public final static int[] attrIds16 = new int[]{
             2130968646,
             2130968656,
             2130968658,
             2130969025,
             2130969215,
             2130969277,
             2130969608};
    public final static int[] attrIds17 = new int[]{
             16843065,
             2130969015,
             2130969046,
             2130969227,
             2130969392,
             2130969394,
             2130969584,
             2130969587,
             2130969589};
    /**
     * Eleven entries. Its last three ids (2130969291, 2130969293 and 2130969294, at positions 8 to
     * 10) are the first three of attrIds46 and also sit at positions 12 to 14 of attrIds20.
     */
    public final static int[] attrIds18 = new int[]{
             2130968654,
             2130968916,
             2130968953,
             2130968954,
             2130968955,
             2130968956,
             2130968957,
             2130969018,
             2130969291,
             2130969293,
             2130969294};
    public final static int[] attrIds19 = new int[]{
             2130969060};
    /**
     * 18 entries, positions 0 to 17. 2130969385 and 2130969388 sit at 16 and 17 here but at 0 and
     * 1 in attrIds61, so a position meant for one array cannot be reused with another.
     */
    public final static int[] attrIds20 = new int[]{
             16843039,
             16843840,
             2130968654,
             2130968665,
             2130968666,
             2130968667,
             2130968668,
             2130968669,
             2130968671,
             2130968672,
             2130968673,
             2130969003,
             2130969291,
             2130969293,
             2130969294,
             2130969297,
             2130969385,
             2130969388};
    public final static int[] attrIds21 = new int[]{
             2130968624};
    public final static int[] attrIds22 = new int[]{
             2130969348,
             2130969390};
    /**
     * 13 entries. Positions 8 to 12 hold 2130968826, 2130968827, 2130968829, 2130968830 and
     * 2130968832, five of the seven consecutive ids that open attrIds82.
     */
    public final static int[] attrIds23 = new int[]{
             16843071,
             16843072,
             2130968708,
             2130968709,
             2130968710,
             2130968712,
             2130968713,
             2130968714,
             2130968826,
             2130968827,
             2130968829,
             2130968830,
             2130968832};
    /**
     * 42 entries at positions 0 to 41, so every named position from 0 to 25 falls inside it.
     */
    public final static int[] attrIds24 = new int[]{
             16842804,
             16842901,
             16842904,
             16842923,
             16843039,
             16843087,
             16843237,
             2130968731,
             2130968732,
             2130968735,
             2130968736,
             2130968738,
             2130968739,
             2130968740,
             2130968742,
             2130968743,
             2130968744,
             2130968745,
             2130968746,
             2130968747,
             2130968748,
             2130968753,
             2130968754,
             2130968755,
             2130968757,
             2130968771,
             2130968772,
             2130968773,
             2130968774,
             2130968775,
             2130968776,
             2130968777,
             2130968930,
             2130969016,
             2130969028,
             2130969033,
             2130969364,
             2130969385,
             2130969388,
             2130969396,
             2130969524,
             2130969533};
    /**
     * Shares 2130969382 and 2130969405 with attrIds55. They sit at positions 4 and 6 here but at 1
     * and 2 there.
     */
    public final static int[] attrIds25 = new int[]{
             2130968730,
             2130968749,
             2130968750,
             2130968751,
             2130969382,
             2130969403,
             2130969405};
    public final static int[] attrIds26 = new int[]{
             2130969047,
             2130969049,
             2130969050};
    public final static int[] attrIds27 = new int[]{
             2130968767,
             2130968770};
    public final static int[] attrIds28 = new int[]{
             2130968768,
             2130969207,
             2130969383};
    /**
     * 20 entries, positions 0 to 19. attrIndex45 (19) would land on the last slot, and any
     * position from 20 up, such as attrIndex53, would be out of bounds.
     */
    public final static int[] attrIds29 = new int[]{
             2130968782,
             2130968783,
             2130968833,
             2130968943,
             2130968944,
             2130968945,
             2130968946,
             2130968947,
             2130968948,
             2130968949,
             2130968952,
             2130968998,
             2130969218,
             2130969370,
             2130969372,
             2130969437,
             2130969558,
             2130969560,
             2130969561,
             2130969571};
    public final static int[] attrIds30 = new int[]{
             2130969096,
             2130969097};
    /**
     * Its first id, 16843173, is also the first entry of attrIds45, and the two arrays differ
     * after that.
     */
    public final static int[] attrIds31 = new int[]{
             16843173,
             16843551,
             2130968625};
    public final static int[] attrIds32 = new int[]{
             16843015,
             2130968700,
             2130968706,
             2130968707};
    public final static int[] attrIds33 = new int[]{
             2130969084,
             2130969435};
    public final static int[] attrIds34 = new int[]{
             16842931,
             2130969093,
             2130969094,
             2130969095,
             2130969144,
             2130969154,
             2130969155};
    public final static int[] attrIds35 = new int[]{
             2130968634,
             2130968635,
             2130968659,
             2130968785,
             2130968901,
             2130969002,
             2130969412,
             2130969540};
    public final static int[] attrIds36 = new int[]{
             2130968781,
             2130968916,
             2130968950,
             2130969016,
             2130969396,
             2130969401};
    public final static int[] attrIds37 = new int[]{
             2130968663,
             2130968664};
    /**
     * 17 entries. It starts with 16842766, which is also the first id of attrIds66, attrIds83 and
     * attrIds93 and the second id of attrIds67.
     */
    public final static int[] attrIds38 = new int[]{
             16842766,
             2130968654,
             2130968655,
             2130968677,
             2130968916,
             2130968930,
             2130968958,
             2130968959,
             2130969016,
             2130969026,
             2130969217,
             2130969338,
             2130969364,
             2130969385,
             2130969388,
             2130969396,
             2130969604};
    /**
     * A single entry equal to the first id of attrIds37. Position 1 fits attrIds37 but is out of
     * bounds here, so equal contents at one slot do not mean equal lengths.
     */
    public final static int[] attrIds39 = new int[]{
             2130968663};
    public final static int[] attrIds40 = new int[]{
             2130969074,
             2130969165};
    public final static int[] attrIds41 = new int[]{
             2130968988,
             2130968989,
             2130968990,
             2130968991,
             2130968992,
             2130968993,
             2130968994};
    public final static int[] attrIds42 = new int[]{
             16844082,
             16844083,
             16844095,
             16844143,
             16844144,
             2130968986,
             2130968995,
             2130968996,
             2130968997,
             2130969601};
    public final static int[] attrIds43 = new int[]{
             16843017,
             16843264,
             2130968999};
    public final static int[] attrIds44 = new int[]{
             16843165,
             16843166,
             16843169,
             16843170,
             16843171,
             16843172,
             16843265,
             16843275,
             16844048,
             16844049,
             16844050,
             16844051};
    public final static int[] attrIds45 = new int[]{
             16843173,
             16844052};
    /**
     * Its four ids are the same, in the same order, as positions 12 to 15 of attrIds20. Position 0
     * here therefore matches position 12 there.
     */
    public final static int[] attrIds46 = new int[]{
             2130969291,
             2130969293,
             2130969294,
             2130969297};
    public final static int[] attrIds47 = new int[]{
             16842927,
             16842948,
             16843046,
             16843047,
             16843048,
             2130968889,
             2130968891,
             2130969221,
             2130969395};
    public final static int[] attrIds48 = new int[]{
             16842931,
             16842996,
             16842997,
             16843137};
    public final static int[] attrIds49 = new int[]{
             2130969044,
             2130969048};
    public final static int[] attrIds50 = new int[]{
             16843436,
             16843437};
    public final static int[] attrIds51 = new int[]{
             2130968647,
             2130968648,
             2130968649,
             2130968650};
    public final static int[] attrIds52 = new int[]{
             2130969184,
             2130969185,
             2130969186,
             2130969187,
             2130969188};
    public final static int[] attrIds53 = new int[]{
             16843296};
    /**
     * 21 entries at positions 0 to 20. Positions 1 to 4 hold 16843191 to 16843194, the same four
     * ids that open attrIds57 at positions 0 to 3.
     */
    public final static int[] attrIds54 = new int[]{
             16842964,
             16843191,
             16843192,
             16843193,
             16843194,
             16843237,
             2130968654,
             2130968655,
             2130968842,
             2130968916,
             2130969027,
             2130969029,
             2130969030,
             2130969031,
             2130969034,
             2130969035,
             2130969364,
             2130969385,
             2130969388,
             2130969438,
             2130969439};
    public final static int[] attrIds55 = new int[]{
             2130968729,
             2130969382,
             2130969405};
    public final static int[] attrIds56 = new int[]{
             16843277,
             2130968867,
             2130968868,
             2130968869,
             2130968870,
             2130969276,
             2130969350,
             2130969634,
             2130969635,
             2130969636};
    public final static int[] attrIds57 = new int[]{
             16843191,
             16843192,
             16843193,
             16843194,
             2130969058,
             2130969067,
             2130969068,
             2130969075,
             2130969076,
             2130969080};
    public final static int[] attrIds58 = new int[]{
             16843237,
             2130968711,
             2130968731,
             2130968733,
             2130968734,
             2130968735,
             2130969364,
             2130969385,
             2130969388,
             2130969432,
             2130969438,
             2130969439};
    /**
     * Holds the same two ids, in the same order, as attrIds60, but as a separate array object. The
     * two fields are equal by content but not by reference, so == between them is false.
     */
    public final static int[] attrIds59 = new int[]{
             2130968706,
             2130969605};
    /**
     * Its second id, 2130969605, is also the only entry of attrIds88.
     */
    public final static int[] attrIds60 = new int[]{
             2130968706,
             2130969605};
    public final static int[] attrIds61 = new int[]{
             2130969385,
             2130969388};
    /**
     * Shares its last two ids with attrIds63 and differs only in the first: 16843958 here against
     * 16842804 there. Position 0 is the only slot where the two arrays differ.
     */
    public final static int[] attrIds62 = new int[]{
             16843958,
             16844159,
             2130969164};
    public final static int[] attrIds63 = new int[]{
             16842804,
             16844159,
             2130969164};
    public final static int[] attrIds64 = new int[]{
             2130968769,
             2130969083};
    public final static int[] attrIds65 = new int[]{
             2130969269,
             2130969443,
             2130969559};
    /**
     * Six entries. All but 16843232 also appear in attrIds67, at different positions.
     */
    public final static int[] attrIds66 = new int[]{
             16842766,
             16842960,
             16843156,
             16843230,
             16843231,
             16843232};
    /**
     * 23 entries, positions 0 to 22. attrIndex70 (22) would be its last slot.
     */
    public final static int[] attrIds67 = new int[]{
             16842754,
             16842766,
             16842960,
             16843014,
             16843156,
             16843230,
             16843231,
             16843233,
             16843234,
             16843235,
             16843236,
             16843237,
             16843375,
             2130968592,
             2130968612,
             2130968614,
             2130968626,
             2130968819,
             2130969034,
             2130969035,
             2130969278,
             2130969393,
             2130969579};
    public final static int[] attrIds68 = new int[]{
             16842926,
             16843052,
             16843053,
             16843054,
             16843055,
             16843056,
             16843057,
             2130969337,
             2130969440};
    public final static int[] attrIds69 = new int[]{
             2130968654,
             2130968916,
             2130969057,
             2130969062,
             2130969063,
             2130969066,
             2130969078,
             2130969079,
             2130969080,
             2130969087,
             2130969222};
    public final static int[] attrIds70 = new int[]{
             2130969008,
             2130969223};
    /**
     * 23 entries. It ends with 2130969385 and 2130969388 at positions 21 and 22, the same pair
     * that makes up attrIds61.
     */
    public final static int[] attrIds71 = new int[]{
             16842964,
             16842973,
             16843039,
             2130968916,
             2130969008,
             2130969057,
             2130969059,
             2130969061,
             2130969062,
             2130969063,
             2130969064,
             2130969067,
             2130969068,
             2130969069,
             2130969070,
             2130969071,
             2130969072,
             2130969073,
             2130969077,
             2130969080,
             2130969222,
             2130969385,
             2130969388};
    public final static int[] attrIds72 = new int[]{
             16843126,
             16843465,
             2130969288};
    public final static int[] attrIds73 = new int[]{
             2130969429};
    public final static int[] attrIds74 = new int[]{
             2130969207};
    public final static int[] attrIds75 = new int[]{
             2130969228,
             2130969607};
    public final static int[] attrIds76 = new int[]{
             2130969290,
             2130969296};
    public final static int[] attrIds77 = new int[]{
             16842948,
             16842987,
             16842993,
             2130968960,
             2130968961,
             2130968962,
             2130968963,
             2130968964,
             2130969092,
             2130969363,
             2130969411,
             2130969422};
    public final static int[] attrIds78 = new int[]{
             2130969053};
    public final static int[] attrIds79 = new int[]{
             2130968670};
    public final static int[] attrIds80 = new int[]{
             16842970,
             16843039,
             16843296,
             16843364,
             2130968771,
             2130968811,
             2130968872,
             2130969004,
             2130969036,
             2130969089,
             2130969346,
             2130969347,
             2130969373,
             2130969374,
             2130969441,
             2130969450,
             2130969615};
    /**
     * Ten ids in ascending order with one gap: 2130968842 is absent between 2130968841 and
     * 2130968843 and instead appears at position 8 of attrIds54.
     */
    public final static int[] attrIds81 = new int[]{
             2130968837,
             2130968838,
             2130968839,
             2130968840,
             2130968841,
             2130968843,
             2130968844,
             2130968845,
             2130968846,
             2130968847};
    /**
     * Eleven entries. The first seven are the consecutive ids 2130968826 to 2130968832, and four
     * more follow at positions 7 to 10.
     */
    public final static int[] attrIds82 = new int[]{
             2130968826,
             2130968827,
             2130968828,
             2130968829,
             2130968830,
             2130968831,
             2130968832,
             2130969385,
             2130969388,
             2130969438,
             2130969439};
    /**
     * 22 entries, positions 0 to 21. attrIndex70 (22) would fall just past its end.
     */
    public final static int[] attrIds83 = new int[]{
             16842766,
             16842788,
             16843078,
             16843486,
             16843487,
             2130969005,
             2130969006,
             2130969085,
             2130969086,
             2130969541,
             2130969542,
             2130969543,
             2130969544,
             2130969545,
             2130969549,
             2130969550,
             2130969551,
             2130969555,
             2130969584,
             2130969585,
             2130969586,
             2130969588};
    public final static int[] attrIds84 = new int[]{
             2130969408,
             2130969409,
             2130969410};
    public final static int[] attrIds85 = new int[]{
             16843039,
             2130968613,
             2130968630,
             2130968651,
             2130968654,
             2130968655,
             2130968916,
             2130969213};
    public final static int[] attrIds86 = new int[]{
             16842930,
             16843126,
             16843131,
             16843362,
             2130969322};
    public final static int[] attrIds87 = new int[]{
             16843044,
             16843045,
             16843074,
             2130969399,
             2130969415,
             2130969455,
             2130969456,
             2130969460,
             2130969546,
             2130969547,
             2130969548,
             2130969583,
             2130969590,
             2130969591};
    public final static int[] attrIds88 = new int[]{
             2130969605};
    public final static int[] attrIds89 = new int[]{
             16842754,
             16842994,
             16843087};
    /**
     * 26 entries at positions 0 to 25, so attrIndex48 (25) is its last slot. The ids run
     * consecutively from 2130969463, except that 2130969486 is absent, which shifts the last three
     * ids down by one place.
     */
    public final static int[] attrIds90 = new int[]{
             2130969463,
             2130969464,
             2130969465,
             2130969466,
             2130969467,
             2130969468,
             2130969469,
             2130969470,
             2130969471,
             2130969472,
             2130969473,
             2130969474,
             2130969475,
             2130969476,
             2130969477,
             2130969478,
             2130969479,
             2130969480,
             2130969481,
             2130969482,
             2130969483,
             2130969484,
             2130969485,
             2130969487,
             2130969488,
             2130969489};
    public final static int[] attrIds91 = new int[]{
             16842901,
             16842902,
             16842903,
             16842904,
             16842906,
             16842907,
             16843105,
             16843106,
             16843107,
             16843108,
             16843692,
             16844165,
             2130968987,
             2130968996,
             2130969494,
             2130969528};
    public final static int[] attrIds92 = new int[]{
             2130969526};
    /**
     * 65 entries, positions 0 to 64, the second-largest array here after attrIds15. As with that
     * array, entries past position 25 have no named index in this class.
     */
    public final static int[] attrIds93 = new int[]{
             16842766,
             16842906,
             16843039,
             16843071,
             16843088,
             2130968683,
             2130968684,
             2130968685,
             2130968686,
             2130968687,
             2130968688,
             2130968689,
             2130968690,
             2130968691,
             2130968692,
             2130968693,
             2130968848,
             2130968849,
             2130968850,
             2130968851,
             2130968852,
             2130968853,
             2130968922,
             2130968923,
             2130968924,
             2130968925,
             2130968926,
             2130968927,
             2130968933,
             2130968934,
             2130968935,
             2130968936,
             2130968937,
             2130968938,
             2130968939,
             2130968942,
             2130969011,
             2130969012,
             2130969013,
             2130969014,
             2130969019,
             2130969020,
             2130969021,
             2130969022,
             2130969301,
             2130969302,
             2130969303,
             2130969304,
             2130969305,
             2130969315,
             2130969316,
             2130969317,
             2130969334,
             2130969335,
             2130969336,
             2130969385,
             2130969388,
             2130969424,
             2130969425,
             2130969426,
             2130969427,
             2130969428,
             2130969447,
             2130969448,
             2130969449};
    public final static int[] attrIds94 = new int[]{
             16842804,
             2130968928,
             2130968929};
    /**
     * 30 entries. The six consecutive ids 2130968820 to 2130968825 sit at positions 5 to 10 here
     * but at 3 to 8 in attrIds1.
     */
    public final static int[] attrIds95 = new int[]{
             16842927,
             16843072,
             2130968701,
             2130968779,
             2130968780,
             2130968820,
             2130968821,
             2130968822,
             2130968823,
             2130968824,
             2130968825,
             2130969182,
             2130969183,
             2130969214,
             2130969222,
             2130969267,
             2130969268,
             2130969322,
             2130969442,
             2130969444,
             2130969445,
             2130969558,
             2130969562,
             2130969563,
             2130969564,
             2130969565,
             2130969566,
             2130969567,
             2130969568,
             2130969569};
    public final static int[] attrIds96 = new int[]{
             16842804,
             16842965,
             16842998,
             16843071,
             16843072,
             16843087,
             2130968654};
    public final static int[] attrIds97 = new int[]{
             16842752,
             16842970,
             2130969292,
             2130969295,
             2130969538};
    /**
     * Its first id, 16842964, also opens attrIds8, attrIds54 and attrIds71. Here it is followed by
     * 2130968654 and 2130968655 at positions 1 and 2.
     */
    public final static int[] attrIds98 = new int[]{
            16842964,
            2130968654,
            2130968655
    };
    /**
     * The last array in the class: three ids at positions 0 to 2. 16842994, at position 1, is also
     * the first entry of attrIds7 and the second of attrIds89.
     */
    public final static int[] attrIds99 = new int[]{
            16842960,
            16842994,
            16842995
    };
}
