/**
 * Per-level lookup tables. Row 0 of the first three tables is empty, so the first level is row
 * 1.
 */
public class ActorTables
{
	/**
	 * Row i lists the animation ids that level i loads.
	 */
	public static final short[][] animationIds =  {
												{},
												{59 , 45 }, 
												{59 , 45 }, 
												{59 , 45 },
												{59 , 41 , 35 , 119 , 120 , 200 },
												{59 , 41 },
												{59 , 41 },
												{59 , 41 },
												{59 , 41 , 34 , 35 , 200 },
												{59 , 64 },
												{59 , 64 },
												{59 , 64 },
												{59 , 105 , 104 , 147 , 148 , 200 }
											};
	
	/**
	 * Briefing icons, a top and a bottom entry per screen (-1 shows none); read each row's length.
	 */
	public static final int[][] briefingIcons = 
											{
											{},
											{ 1, -1, 1,  0, 1,  0            },
											{ 1, -1, 1,  0, 1,  0, 1,  0     },
											{ 1, -1, 1,  0, 1,  0            },
											{ 1, -1, 1,  0                   },
											{ 1, -1, 1,  0                   },
											{ 1, -1, 1,  0                   },
											{ 5, -1, 5,  2, 5,  2            },
											{ 2, -1, 2,  5                   },
											{ 1, -1, 1,  0, 1,  0            },
											{ 1, -1, 1,  0                   },
											{ 5, -1, 5,  2, 5,  2            },
											{ 2, -1, 2,  1, 0,  1            }
											};
	
	/**
	 * Briefing text ids, in step with briefingIcons; -1 marks a panel without text.
	 */
	public static int[][] briefingTextIds = 
											{
											{},
											{ 35, -1, -1, 36, 37, -1         },
											{ 40, -1, -1, 41, 42, -1, -1, 43 },
											{ 47, -1, -1, 48, 49, -1         },
											{ 56, -1, -1, 57                 },
											{ 61, -1, -1, 62                 },
											{ 67, -1, -1, 68                 },
											{ 75, -1, -1, 76, 77, -1         },
											{ 82, -1, -1, 83                 },
											{ 88, -1, -1, 89, 90, -1         },
											{ 94, -1, -1, 95                 },
											{100, -1, -1,101,102, -1         },
											{105, -1, -1,106,107, -1         }
											};
	
	/**
	 * Each inner row has eight flags. Groups hold one, two and five rows, so keep the row counts
	 * the same across hitMasksA and hitMasksB.
	 */
	public static final boolean[][][] hitMasksA = 
											{
											{
											{ true , true, true ,  true, false,  false, true, true }
											},
											{
											{ true , true , true , true , true , true, false, true  },
											{ true , false, true , true , true , true, true , true  }
											},
											{
											{ false, true , true , true , true , true, true , true  },
											{ true,  true , true , true , true , true, true , false },											
											{ true,  true , false, true , true,  true, true,  true  },
											{ true , true , true , true , true , true, true, false  },
											{ false, true , true , true , true , true, true , true  }
											}
											};
	
	public static final boolean[][][] hitMasksB = {
											{
											{ true , true, false,  false,  true, true,  true, true   }
											},
											{
											{ true , false, true , true , true , true, true , true  },
											{ true,  true , true , true , true , true, false, true  }
											},
											{
											{ true,  true , true , true , true , true , true , false},
											{ false, true , true , true , true , true , true , true },											
											{ true,  true , true , true, true, false,  true, true  },
											{ false, true , true , true , true , true,  true, true },
											{ true,  true , true , true , true , true,  true, false }
											}
										
											};

	/**
	 * Unlike hitMasksA and hitMasksB, this table has only two groups, of three and five rows.
	 */
	public static final boolean[][][] hitMasksC = {
			{					 
					 { true, true , true, true , true, false,  false, false },
					 {false, false, false,true ,  true, true, true, true   },
					 { true, true,true ,false , true, true,  true, true    }           
          }, 
          {
					 { false, true  , true, true , true,  true, true, true    }, 
					 { true,  true, true, true , true, true, true, false }, 
					 { true , true, false, true,  true,  true, true, true    }, 
					 { true,  true, true, true , true, true, true, false }, 
					 { false, true, true,  true, true,  true, true, true    }, 
          }  
					         };

	/**
	 * The speaker kind (3 or 4) of each story line. Each row matches the row of the same index in
	 * storyTextIds: 3 lines, then 4, then 2.
	 */
	public static final int[][] storySpeakers = {
											{4,3,4},
											{3,4,3,4},
											{4,3},
											{4,3,4},
											{3,4,3,4,3,4},
											{4,3,4},
											{4,3,4,3},
											{4,3,4,3,4,3},
											{3,4,3,4},
											{3,4,3,4},
											{3,4,3},
											{4, 3, 4,3},
											{4, 3 } 
										};
	
	/**
	 * Text ids of the story lines. Row i is the story shown before level i, and row 0 is the
	 * ending.
	 */
	public static int[][] storyTextIds = {
											{28, 29, 30},
											{31, 32, 33, 34},
											{38, 39 },
											{44, 45, 46},
											{50, 51, 52, 53, 54, 55},
											{58, 59, 60},
											{63, 64, 65, 66},
											{69, 70, 71, 72, 73, 74},
											{78, 79, 80, 81},
											{84, 85, 86, 87},
											{91, 92, 93},
											{96, 97, 98, 99},
											{103, 104 }
										};
	
	// Per level, entry 0 unused: finishing in fewer seconds than this adds to the level-end rank
	public static final int parSeconds[] =  { 0, 110, 130, 140, 120, 140, 140,  70,  90, 120, 100, 150, 120 };
	/**
	 * Indexed in step with parSeconds: fewer retries than this add to the rank; entry 0 is unused.
	 */
	public static final int retryLimits[] =    { 0, 2  , 3  , 5  , 7  , 2  , 2  , 10,  7  , 4  , 5  , 7  , 10  };
	/**
	 * The music track that each level plays; level 11 plays track 0.
	 */
	public static final int levelMusic[] = { 0, 5  , 8  , 5  , 1  , 4  , 4  , 2,   1  , 3  , 3  , 0  , 1   };
	
	// General
	public static final int[] zeroOffsets = new int[] { 0, 0, 0 };
	
	
}
