/*
 * Runs the race side of a J2ME game on a 176x220 screen. Key events become a held-key bit mask
 * plus one-shot actions, tick advances the simulation in fixed 20 ms steps, update walks the boot
 * stages and asset swaps, and render draws the 3D scene with a heads-up display. Control rests on
 * three shared static selectors: state picks the top-level screen, mode the race phase (start,
 * waiting banner, racing, finishing, leaving), and subMode the race kind, a full grid or a duel
 * against a recorded ghost. startRace or startDuel builds the cars and camera; each tick then
 * moves the cars, counts segment progress and hands over to checkFinish, which advances mode
 * through setMode. Fixed-point helpers cover sine (368640 units per turn), arctangent (6432 per
 * turn), 1024ths interpolation and segment intersection.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import zm.GameMIDlet;

/**
 * Most fields are static and are read and written by RaceScreen, GameCanvas and GameMIDlet as
 * well, so only one race can run at a time; the instance fields hold per-race counters.
 */
public final class RaceEngine {
	/**
	 * Set to 1500 when mode 5 begins and lowered by 20 each tick; reaching zero moves the race to
	 * mode 2.
	 */
	public static int countdown = 0;
	/**
	 * A car is finished once getLapIndex for it reaches this value.
	 */
	public static int lapCount = 3;
	/**
	 * Indexed by car slot (8 slots). segments holds the car's current index into track.tileIds and
	 * prevSegments the index from the previous tick; progress is the signed count of segment
	 * steps, so driving backwards lowers it.
	 */
	public short[] progress = new short[8], segments = new short[8],
			prevSegments = new short[8];
	/**
	 * Every timer here measures against nowTime, which this class only reads. pendingMillis
	 * collects GameCanvas.elapsedMillis during the state 6 asset swap.
	 */
	public static long nowTime, pendingMillis;
	/**
	 * While recording is set, update keeps raceTime equal to nowTime minus raceStart each frame.
	 */
	public static long startTime = 0L, raceTime = 0L;
	/**
	 * Keeps the race's subMode while the in-race menu reuses subMode.
	 */
	public static int savedSubMode = 0;
	/**
	 * Per-slot race time in ms; tick adds 20 to each unfinished slot only in mode 1. Slot 0 is the
	 * player's time shown on the HUD and compared with the ghost.
	 */
	public static int[] lapTimes = new int[8];
	public static boolean[] finished = new boolean[8];
	public static long raceStart = 0L;
	/**
	 * Accumulates simulated ms only while mode is 1.
	 */
	public static int elapsedMs;
	public long lastUpdate = 0L;
	public int timeLeft;
	public static byte[][] frameRects = { { 0, 8, 46, 41 }, { 0, 49, 51, 44 }, { 0, 0, 19, 8 }, { 12, 0, 20, 8 },
			{ 32, 2, 16, 6 }, { 0, 95, 40, 40 }, { 40, 98, 11, 7 } };
	/**
	 * One optional posture per car slot; render skips null entries.
	 */
	public static Transform[] wheelPostures = new Transform[8];
	/**
	 * Each row holds three floats passed to the Car constructor. startRace uses row 0 for every
	 * car, while startDuel picks the row by RaceScreen.carColor, so that value must stay within 0
	 * to 3.
	 */
	public static float[][] carParams = { { 111.0F, 1700.0F, 500.0F }, { 100.0F, 1500.0F, 1500.0F },
			{ 110.0F, 1000.0F, 1500.0F }, { 95.0F, 1500.0F, 1500.0F } };
	/**
	 * True when the player's latest segment change went backwards; render blinks a warning while
	 * it holds.
	 */
	public boolean wrongWay = false;
	/**
	 * Incremented once per rendered frame and allowed to overflow; render applies positiveMod to
	 * it so a negative byte still yields 0 to 9.
	 */
	public byte blinkCounter;
	/**
	 * Holds ghost samples as triples of x/10, y/10 and heading/100; 1026 entries give room for 342
	 * triples.
	 */
	public static short[] replayData = new short[1026];
	/**
	 * Ticks left until the next ghost sample; reset to 100 after each sample.
	 */
	public int sampleCountdown;
	public int replayCount;
	/**
	 * Spins one step per tick in state 16, subMode 2, wrapping so it stays within 0 to 360.
	 */
	public static int angle = 0;

	public static CameraController camera;
	public static TrackMap track;
	/**
	 * Bit 1 is up ('2'), bit 2 right ('6'), bit 4 down ('8') and bit 8 left ('4'); setKeyState
	 * sets a bit on press and clears it on release.
	 */
	public static byte keyState;
	/**
	 * handleGameKey drops every key until running is set at boot stage 8. steerLocked blocks the
	 * '2' and '8' speed changes, and stopped makes updateInput clear the held-key mask.
	 */
	public static boolean running = false, steerLocked = true, stopped = false;
	/**
	 * state picks the branch taken in update, tick and handleGameKey; state -1 matches none of
	 * their cases, so all three do nothing while it is set. mode is the race phase driven by
	 * setMode, and subMode 1 selects the duel path in render and checkFinish.
	 */
	public static int stage = 0, state = 2, mode, subMode;
	public static Car[] vehicles;
	/**
	 * Entry i holds the model index (i % 3) of the car in slot i + 1.
	 */
	public static byte[] carOrder = new byte[8];
	public static int[] carPoints = new int[8];
	public static byte[] carFlags = new byte[8];
	/**
	 * Assigned from GameMIDlet in the constructor; pollInput reads one key event from it per tick.
	 */
	public static CharMap keyInput;
	/**
	 * How many keys of the sequence 9, 7, 6 have been typed in order.
	 */
	public int codeStep;
	public static Random random = new Random(nowTime);
	/**
	 * Once set, update keeps refreshing raceTime every frame.
	 */
	public static boolean recording = false;

	/**
	 * The first and second three-component points passed to lookAt during the intro fly-in.
	 */
	public int[] xOffsets = new int[3], yOffsets = new int[3];
	/**
	 * introTimer falls from 5000 to 0 during the second intro phase, and shakeAmount grows by 100
	 * per tick after the first phase.
	 */
	public int introTimer = 0, shakeAmount = 0;

	/**
	 * Over the first 1500 ms of the intro, updateIntro moves each coordinate from its start value
	 * to its end value.
	 */
	public static final int[] startOffsetsX = new int[] { -1200, 5000, 2500 },
			endOffsetsX = new int[] { 750, 2000, 3500 };
	public static final int[] startOffsetsY = new int[] { -1000, 1400, 550 },
			endOffsetsY = new int[] { 300, 2200, 550 };

	/**
	 * Ms since the intro began, advanced by 20 per tick.
	 */
	public int introTime;
	/**
	 * Player rank recomputed by updateRank each tick in a full race; it starts at 7.
	 */
	public int position = 7;
	/**
	 * Interpolated by atanLookup in steps of 128 input units. The result is shifted down 17 bits,
	 * so entries must stay below 2^31 when a 128-step difference is multiplied in.
	 */
	public static int[] atanTable = new int[] { 0, 16690644, 32880479, 48153384, 62229728, 74973930, 86369256, 96479729,
			105414357, 113300430, 120266517, 126433105, 131908340, 136786835, 141150102, 145067754, 148598985,
			151794041, 154695594, 157339936, 159758012, 161976285, 164017462, 165901096, 167644085, 169261088,
			170764865, 172166566, 173475966, 174701664, 175851253, 176931453, 177948234, 178906916, 179812249,
			180668491, 181479465, 182248612, 182979042, 183673564, 184334730, 184964856, 185566051, 186140241,
			186689186, 187214497, 187717654, 188200015, 188662833, 189107261, 189534365, 189945129, 190340468,
			190721226, 191088191, 191442093, 191783613, 192113386, 192432003, 192740018, 193037948, 193326278,
			193605462, 193875925, 194138069, 194392269, 194638879, 194878233, 195110644, 195336410, 195555809,
			195769107, 195976553, 196178384, 196374824, 196566085, 196752369, 196933867, 197110760, 197283221,
			197451414, 197615494, 197775610, 197931905, 198084511, 198233559, 198379171, 198521464, 198660550,
			198796535, 198929523, 199059610, 199186891, 199311455, 199433388, 199552772, 199669686, 199784207,
			199896405, 200006352, 200114114, 200219756, 200323339, 200424923, 200524565, 200622320, 200718241,
			200812379, 200904784, 200995502, 201084580, 201172061, 201257988, 201342401, 201425341, 201506846,
			201586952, 201665695, 201743110, 201819229, 201894086, 201967711, 202040133, 202111384, 202181490,
			202250478, 202318377, 202385210, 202451003, 202515780, 202579564, 202642378, 202704243, 202765182,
			202825215, 202884361, 202942641, 203000072, 203056674, 203112465, 203167461, 203221679, 203275136,
			203327848, 203379830, 203431098, 203481665, 203531546, 203580755, 203629305, 203677210, 203724483,
			203771135, 203817178, 203862626, 203907488, 203951777, 203995504, 204038678, 204081310, 204123411,
			204164990, 204206058, 204246622, 204286693, 204326280, 204365390, 204404033, 204442218, 204479951,
			204517241, 204554097, 204590524, 204626532, 204662126, 204697315, 204732104, 204766501, 204800513,
			204834145, 204867404, 204900297, 204932829, 204965005, 204996833, 205028318, 205059464, 205090278,
			205120765, 205150929, 205180777, 205210313, 205239541, 205268468, 205297096, 205325431, 205353478,
			205381241, 205408723, 205435930, 205462865, 205489533, 205515937, 205542081, 205567969, 205593605,
			205618993, 205644135, 205669037, 205693700, 205718129, 205742326, 205766296, 205790041, 205813564,
			205836869, 205859958, 205882835, 205905502, 205927962, 205950219, 205972274, 205994131, 206015792,
			206037260, 206058537, 206079627, 206100530, 206121251, 206141791, 206162152, 206182338, 206202349,
			206222189, 206241860, 206261363, 206280702, 206299877, 206318891, 206337747, 206356445, 206374989,
			206393379, 206411618, 206429708, 206447651, 206465447, 206483100, 206500610, 206517980, 206535211,
			206552305, 206569264, 206586088, 206602781, 206619342, 206635774, 206652079, 206668257, 206684310,
			206700240, 206716048, 206731735, 206747304, 206762754, 206778088, 206793307, 206808411, 206823404,
			206838285, 206853055, 206867717, 206882271, 206896719, 206911061, 206925299, 206939434, 206953467,
			206967399, 206981231, 206994964, 207008600, 207022139, 207035583, 207048932, 207062188, 207075350,
			207088421, 207101402, 207114293, 207127094, 207139808, 207152435, 207164976, 207177432, 207189803,
			207202090, 207214295, 207226418, 207238460, 207250422, 207262305, 207274108, 207285834, 207297483,
			207309056, 207320553, 207331975, 207343323, 207354597, 207365799, 207376929, 207387987, 207398975,
			207409893, 207420742, 207431522, 207442234, 207452879, 207463457, 207473969, 207484416, 207494798,
			207505115, 207515369, 207525560, 207535688, 207545754, 207555759, 207565704, 207575588, 207585412,
			207595177, 207604884, 207614532, 207624123, 207633657, 207643134, 207652556, 207661921, 207671232,
			207680488, 207689690, 207698838, 207707934, 207716976, 207725966, 207734905, 207743792, 207752628,
			207761414, 207770150, 207778836, 207787473, 207796061, 207804601, 207813092, 207821537, 207829934,
			207838284, 207846588, 207854846, 207863059, 207871226, 207879348, 207887426, 207895460, 207903450,
			207911396, 207919300, 207927161, 207934979, 207942756, 207950491, 207958184, 207965836, 207973448,
			207981019, 207988551, 207996042, 208003495, 208010908, 208018282, 208025618, 208032915, 208040175,
			208047397, 208054582, 208061730, 208068841, 208075916, 208082954, 208089957, 208096923, 208103855,
			208110751, 208117613, 208124440, 208131233, 208137992, 208144717, 208151408, 208158067, 208164692,
			208171284, 208177844, 208184372, 208190867, 208197331, 208203763, 208210163, 208216533, 208222872,
			208229180, 208235457, 208241704, 208247922, 208254109, 208260267, 208266395, 208272495, 208278565,
			208284606, 208290619, 208296604, 208302561, 208308489, 208314390, 208320263, 208326109, 208331928,
			208337719, 208343484, 208349222, 208354934, 208360620, 208366279, 208371913, 208377521, 208383103,
			208388660, 208394192, 208399699, 208405181, 208410638, 208416071, 208421479, 208426863, 208432223,
			208437559, 208442872, 208448161, 208453427, 208458669, 208463888, 208469085, 208474258, 208479409,
			208484538, 208489644, 208494728, 208499789, 208504829, 208509848, 208514844, 208519819, 208524773,
			208529705, 208534617, 208539507, 208544377, 208549226, 208554055, 208558863, 208563651, 208568418,
			208573166, 208577894, 208582602, 208587290, 208591959, 208596608, 208601238, 208605849, 208610441,
			208615014, 208619568, 208624103, 208628620, 208633118, 208637598, 208642060, 208646504, 208650929,
			208655337, 208659727, 208664099, 208668454, 208672791, 208677111, 208681413, 208685699, 208689967,
			208694218, 208698452, 208702670, 208706871, 208711055, 208715223, 208719375, 208723510, 208727629,
			208731732, 208735819, 208739890, 208743946, 208747985, 208752009, 208756018, 208760011, 208763988,
			208767951, 208771898, 208775830, 208779747, 208783649, 208787537, 208791409, 208795267, 208799111,
			208802940, 208806754, 208810554, 208814340, 208818112, 208821869, 208825613, 208829342, 208833058,
			208836760, 208840448, 208844123, 208847784, 208851432, 208855066, 208858687, 208862294, 208865889,
			208869470, 208873038, 208876593, 208880136, 208883665, 208887182, 208890686, 208894178, 208897657,
			208901123, 208904577, 208908019, 208911448, 208914865, 208918270, 208921663, 208925044, 208928413,
			208931770, 208935115, 208938448, 208941770, 208945080, 208948378, 208951665, 208954940, 208958204,
			208961457, 208964698, 208967928, 208971147, 208974355, 208977552, 208980738, 208983913, 208987077,
			208990230, 208993372, 208996504, 208999624, 209002735, 209005835, 209008924, 209012003, 209015071,
			209018129, 209021177, 209024214, 209027242, 209030259, 209033266, 209036263, 209039250, 209042227,
			209045194, 209048152, 209051099, 209054037, 209056965, 209059884, 209062793, 209065692, 209068582,
			209071462, 209074333, 209077195, 209080047, 209082890, 209085724, 209088549, 209091364, 209094171,
			209096968, 209099756, 209102536, 209105306, 209108068, 209110821, 209113564, 209116300, 209119026,
			209121744, 209124453, 209127154, 209129846, 209132529, 209135204, 209137871, 209140529, 209143179,
			209145821, 209148454, 209151079, 209153696, 209156305, 209158906, 209161498, 209164083, 209166660,
			209169228, 209171789, 209174342, 209176887, 209179424, 209181953, 209184475, 209186988, 209189495,
			209191993, 209194484, 209196968, 209199443, 209201912, 209204373, 209206826, 209209272, 209211711,
			209214142, 209216566, 209218983, 209221393, 209223795, 209226190, 209228578, 209230959, 209233333,
			209235700, 209238059, 209240412, 209242758, 209245097, 209247429, 209249754, 209252073, 209254384,
			209256689, 209258987, 209261279, 209263563, 209265841, 209268113, 209270378, 209272636, 209274888,
			209277133, 209279371, 209281604, 209283830, 209286049, 209288262, 209290469, 209292669, 209294864,
			209297051, 209299233, 209301409, 209303578, 209305741, 209307898, 209310049, 209312194, 209314332,
			209316465, 209318592, 209320713, 209322828, 209324936, 209327039, 209329137, 209331228, 209333313,
			209335393, 209337467, 209339535, 209341597, 209343654, 209345705, 209347751, 209349790, 209351824,
			209353853, 209355876, 209357893, 209359905, 209361912, 209363913, 209365908, 209367898, 209369883,
			209371862, 209373836, 209375804, 209377768, 209379726, 209381678, 209383626, 209385568, 209387505,
			209389437, 209391363, 209393285, 209395201, 209397112, 209399018, 209400919, 209402815, 209404706,
			209406592, 209408473, 209410349, 209412220, 209414086, 209415948, 209417804, 209419655, 209421502,
			209423344, 209425181, 209427013, 209428840, 209430663, 209432481, 209434294, 209436102, 209437906,
			209439705, 209441500, 209443290, 209445075, 209446855, 209448631, 209450403, 209452170, 209453932,
			209455690, 209457444, 209459193, 209460937, 209462677, 209464413, 209466144, 209467871, 209469593,
			209471311, 209473025, 209474735, 209476440, 209478141, 209479837, 209481529, 209483218, 209484901,
			209486581, 209488257, 209489928, 209491595, 209493258, 209494917, 209496571, 209498222, 209499869,
			209501511, 209503150, 209504784, 209506414, 209508041, 209509663, 209511281, 209512896, 209514506,
			209516113, 209517715, 209519314, 209520909, 209522500, 209524087, 209525670, 209527249, 209528825,
			209530396, 209531964, 209533528, 209535089, 209536645, 209538198, 209539747, 209541293, 209542835,
			209544373, 209545907, 209547438, 209548965, 209550488, 209552008, 209553524, 209555037, 209556546,
			209558051, 209559553, 209561051, 209562546, 209564037, 209565525, 209567010, 209568490, 209569968,
			209571441, 209572912, 209574379, 209575842, 209577303, 209578759, 209580213, 209581663, 209583109,
			209584552, 209585992, 209587429, 209588862, 209590292, 209591719, 209593142, 209594562, 209595979,
			209597393, 209598803, 209600210, 209601614, 209603015, 209604413, 209605807, 209607198, 209608586,
			209609971, 209611353, 209612731, 209614107, 209615479, 209616848, 209618215, 209619578, 209620938,
			209622295, 209623649, 209624999, 209626347, 209627692, 209629034, 209630373, 209631709, 209633042,
			209634372, 209635699, 209637023, 209638344, 209639662, 209640977, 209642289, 209643599, 209644905,
			209646209, 209647510, 209648808, 209650103, 209651395, 209652685, 209653971, 209655255, 209656536,
			209657814, 209659090, 209660362, 209661632, 209662899, 209664164, 209665426, 209666684, 209667941,
			209669194, 209670445, 209671693, 209672938, 209674181, 209675421, 209676658, 209677893, 209679125,
			209680355, 209681581, 209682806, 209684027, 209685246, 209686463, 209687676, 209688888, 209690096,
			209691302, 209692506, 209693707, 209694906, 209696101, 209697295, 209698486, 209699674, 209700860,
			209702044, 209703224, 209704403, 209705579, 209706752, 209707924, 209709092, 209710258, 209711422,
			209712584, 209713743, 209714899, 209716053, 209717205, 209718354, 209719501, 209720646, 209721788,
			209722928, 209724066, 209725201, 209726334, 209727465, 209728593, 209729719, 209730843, 209731964,
			209733083, 209734200, 209735314, 209736427, 209737537, 209738644, 209739750, 209740853, 209741954,
			209743053, 209744150, 209745244, 209746336, 209747426, 209748514, 209749599, 209750683, 209751764,
			209752843, 209753920 };
	/**
	 * Holds 91 entries, one per 1024 input units across a quarter turn of 92160. Values rise from
	 * 0 to 1024, and sine mirrors them into the other quarters.
	 */
	public static final long[] sineTable = new long[] { 0L, 17L, 35L, 53L, 71L, 89L, 107L, 124L, 142L, 160L, 177L, 195L,
			212L, 230L, 247L, 265L, 282L, 299L, 316L, 333L, 350L, 366L, 383L, 400L, 416L, 432L, 448L, 464L, 480L, 496L,
			511L, 527L, 542L, 557L, 572L, 587L, 601L, 616L, 630L, 644L, 658L, 671L, 685L, 698L, 711L, 724L, 736L, 748L,
			760L, 772L, 784L, 795L, 806L, 817L, 828L, 838L, 848L, 858L, 868L, 877L, 886L, 895L, 904L, 912L, 920L, 928L,
			935L, 942L, 949L, 955L, 962L, 968L, 973L, 979L, 984L, 989L, 993L, 997L, 1001L, 1005L, 1008L, 1011L, 1014L,
			1016L, 1018L, 1020L, 1021L, 1022L, 1023L, 1023L, 1024L };
	/**
	 * Written by segmentsIntersect only when it reports a hit; otherwise they keep the previous
	 * hit.
	 */
	public static int hitX, hitY;
	/**
	 * scrollY is the banner's slide position, waitTimer the ms left in the waiting phase, and
	 * fadeOffset a 0 to 33 value that mode 4 interpolates.
	 */
	public int scrollY = 0, waitTimer = 0, fadeOffset = 0;
	/**
	 * Toggled by updateWait; drawScroll draws the blinking banner only while it is set.
	 */
	public boolean blinkOn = false;
	/**
	 * Left steering steps it up modulo 176, right steering steps it down to no lower than 0.
	 */
	public static int frameIndex = 0;
	/**
	 * Guards initRenderer so Renderer.setSize runs only once.
	 */
	public static boolean backgroundLoaded = false;
	/**
	 * Index into GameMIDlet.langText for the heading of the timed message; restartRound sets 113.
	 */
	public int titleIndex;
	/**
	 * Ms the best-time message stays on screen; tick lowers it by 20.
	 */
	public static int messageTimer = 0;
	/**
	 * Rises by 20 per race tick up to 3000. updateSpin restarts it at 0 when a turn lies ahead and
	 * it had already reached 3000, and sets it to 3000 on straights.
	 */
	public static long turnHintTimer = 0L;
	/**
	 * 1 or 0 depending on which way the upcoming turn bends, as chosen in updateSpin.
	 */
	public static int turnHintFlip = 0;
	/**
	 * Player lap time compared with the ghost time in the timed message.
	 */
	public int bestTime;
	/**
	 * Ms left in mode 4 before setMode(2) runs; set to 4000 on entry.
	 */
	public int retryDelay = 0;

	/**
	 * Binds the shared key buffer and starts in state 2, the boot sequence that update steps
	 * through stage by stage.
	 */
	public RaceEngine(GameMIDlet midlet) {
		keyInput = GameMIDlet.charMap;

		startTime = 0L;
		state = 2;
	}

	/**
	 * Accepts both digit keys and control codes for each direction. Left and right are honoured
	 * only in state 0; releasing either breaks out of the switch to clear steerForce, while
	 * up/down presses and releases and any other key return early.
	 */
	public static void setKeyState(boolean pressed, char key) {
		switch (key) {
		case 52: /* '4' */
		case '\003':
			if (state != 0) {
				return;
			}
			if (pressed) {
				keyState |= 8;
				return;
			}
			// 0xf7 clears only bit 8 and keeps the other three bits.
			keyState &= 0xf7;
			break;

		case 54: /* '6' */
		case '\004':
			if (state != 0) {
				return;
			}
			if (pressed) {
				keyState |= 2;
				return;
			}
			keyState &= 0xfd;
			break;
		case 56: /* '8' */
		case '\006':
			if (pressed) {
				keyState |= 4;
				return;
			}
			keyState &= 0xfb;
			return;
		case 50: /* '2' */
		case '\005':
			if (pressed) {
				keyState |= 1;
				return;
			}
			keyState &= 0xfe;
			return;
		default:
			return;
		}
		// releasing a steering key drops the accumulated steering force
		vehicles[0].steerForce = 0.0D;
	}

	/**
	 * Handles held keys once per tick, and only one per tick in the priority up, left, down,
	 * right. Each held steering tick adds 0.0005 to steerForce while it is below 0.015, so from 0
	 * it takes about 30 ticks to reach the cap. Up and down repeat only in states 3 and 5 or
	 * subMode 3; in a race, speed changes come from key presses alone.
	 */
	private void updateInput() {
		if (!stopped && mode != 2) {
			if ((keyState & 1) == 1) {
				if (state == 3 || state == 5 || subMode == 3) {
					handleGameKey('\005');
				}
			} else if ((keyState & 8) == 8 && state != 5) {
				if (vehicles[0].steerForce < 0.015F) {
					vehicles[0].steerForce += 0.0005F;
				}
				handleGameKey('\003');
			} else if ((keyState & 4) == 4) {
				if (state == 3 || state == 5 || subMode == 3) {
					handleGameKey('\006');
				}
			} else if ((keyState & 2) == 2 && state != 5) {
				if (vehicles[0].steerForce < 0.015F) {
					vehicles[0].steerForce += 0.0005F;
				}
				handleGameKey('\004');
			}
		} else {
			// Clearing the mask here keeps a key held when the race stopped or entered mode 2 from
			// acting afterwards.
			keyState = 0;
		}
	}

	/**
	 * Once debugMode is on, this returns at once, so the flag stays set. Keys other than 9, 7 and
	 * 6 reset it. Example: 9 then 6 leaves codeStep at 1 when step is 3, so the sequence resets;
	 * 9, 9, 7, 6 also fails, because the second 9 resets codeStep to 0 and the 7 then finds 0
	 * instead of 1.
	 */
	private void checkCodeSequence(char key) {
		if (GameMIDlet.debugMode) {
			return;
		}
		int step;
		switch (key) {
		case 54: // '6'
			step = 3;
			break;
		case 55: // '7'
			step = 2;
			break;
		case 57: // '9'
			step = 1;
			break;
		default:
			GameMIDlet.debugMode = false;
			codeStep = 0;
			return;
		}
		// codeStep must equal step-1: 0 before '9', 1 before '7', 2 before '6'.
		if (codeStep + 1 == step) {
			codeStep = step;
			if (codeStep == 3) {
				GameMIDlet.debugMode = true;
			}
		} else {
			GameMIDlet.debugMode = false;
			codeStep = 0;
		}
	}

	/**
	 * Carries out one-shot key actions by state. Keys are ignored before boot finishes, in race
	 * state while mode is 0 or 3 (before the start), while a redraw is pending, and in mode 4.
	 */
	private void handleGameKey(char key) {
		if (!running
				|| ((mode == 0 || mode == 3) && state == 0)
				|| GameCanvas.needsRedraw
				|| mode == 4) {
			return;
		}
		switch (state) {
		// In state 16, subModes 1 and 2, any key shows the results and reloads the player's model
		// from mi0.mbac with the mi0g.bmp texture.
		case 16:
			switch (subMode) {
			case 1:
			case 2:
				GameMIDlet.gameModel.showRaceResults(GameMIDlet.gameModel.won);

				byte[] data = ResourceLoader.getInstance().loadBytes(
						toBitmapFile("mi0g"));
				TextureHolder[] textures = { new TextureHolder(data, true) };
				RaceScreen.carModels[0] = new ModelInstance(ResourceLoader
						.getInstance().loadBytes(toMeshFile("mi" + 0)), null,
						textures);
				break;
			}
			return;
		case 11:
			return;
		// State 5 is a paged list: left and right pick one of five tabs and reset the scroll, and
		// up and down scroll by 2 lines.
		case 5:
			switch (key) {
			case 53: // '5'
			case '\002':
			case '\001':
			case '\0':
				GameMIDlet.gameModel.showMainMenu();
				state = 1;
				break;
			case 52: // '4'
			case '\003':
				if (ListPanel.tab - 1 >= 0) {
					GameCanvas.lineOffset = 0;
					ListPanel.tab--;
				}
				break;
			case 54: // '6'
			case '\004':
				if (ListPanel.tab + 1 < 5) {
					GameCanvas.lineOffset = 0;
					ListPanel.tab++;
				}
				break;
			case 50: // '2'
			case '\005':
				if (GameCanvas.lineOffset - 2 >= 0) {
					GameCanvas.lineOffset -= 2;
				}
				break;
			case 56: // '8'
			case '\006':
				// The scroll limit is sceneIndex minus 130, so a scene index of 140 allows offsets
				// up to 10.
				if (GameCanvas.lineOffset + 2 <= GameCanvas.sceneIndex - 130) {
					GameCanvas.lineOffset += 2;
				}
				break;
			}
			return;
		// Menu states first feed the key to the code sequence, then pass it to the menu model.
		case 1:
		case 4:
			checkCodeSequence(key);
			GameMIDlet.gameModel.handleKey(key);
			return;
		case 0:
			checkCodeSequence(key);
			switch (key) {
			// Opens menu 8 from inside the race. It saves subMode, starts timing raceTime from
			// now, and hands control to state 4.
			case '\0':
				savedSubMode = subMode;
				GameMIDlet.gameModel.pushMenu(8, 0);
				state = 4;
				subMode = 0;
				raceStart = nowTime;
				recording = true;
				raceTime = 0L;
				return;
			case 57: // '9'
				if (mode == 1) {
					// Cycles the camera through modes 0, 1 and 2; render hides the player's car in
					// mode 2.
					camera.mode = (camera.mode + 1) % 3;
				}
				break;

			case 55: // '7'
				if (GameMIDlet.debugMode) {
					// Debug shortcut: moves trackIndex to the end of the current cup's layouts and
					// ends the race through mode 4.
					RaceScreen.trackIndex = RaceScreen.circuitLayouts[RaceScreen.cupIndex].length;
					lapTimes[0] = 1;
					setMode(4);
				}
				break;
			case 54: // '6'
			case '\004':
				if (vehicles[0].state == 5) {
					return;
				}
				// Right steering lowers heading and angle by damping plus force. On reaching -2π,
				// heading and damping reset to 0 first and the subtraction still applies.
				if (vehicles[0].steerHeading <= -6.2831853071795862D) {
					vehicles[0].steerHeading = 0.0F;
					vehicles[0].steerDamping = 0.0D;
				}
				vehicles[0].steerHeading -= vehicles[0].steerDamping
						+ vehicles[0].steerForce;
				vehicles[0].steerAngle -= vehicles[0].steerDamping
						+ vehicles[0].steerForce;
				if (frameIndex - 1 >= 0) {
					frameIndex--;
				}
				break;
			case 52: // '4'
			case '\003':
				if (vehicles[0].state == 5) {
					return;
				}
				// Left steering at 2π or more only resets heading and damping; otherwise both
				// heading and angle grow by damping plus force.
				if (vehicles[0].steerHeading >= 6.2831853071795862D) {
					vehicles[0].steerHeading = 0.0F;
					vehicles[0].steerDamping = 0.0D;
				} else {
					vehicles[0].steerHeading += vehicles[0].steerDamping + vehicles[0].steerForce;
					vehicles[0].steerAngle += vehicles[0].steerDamping + vehicles[0].steerForce;
				}
				// Wraps so 175 becomes 0.
				frameIndex = (frameIndex + 1) % 176;
				break;
			case 51: // '3'
				if (GameMIDlet.debugMode) {
					GameMIDlet.paused = !GameMIDlet.paused;
				}
				break;
			case 50: // '2'
			case '\005':
				if (steerLocked) {
					return;
				}
				// speedLevel stays within the indices of Car.speedSteps.
				if (vehicles[0].speedLevel + 1 < Car.speedSteps.length) {
					vehicles[0].speedLevel++;
				}
				break;
			case 56: // '8'
			case '\006':
				if (steerLocked) {
					return;
				}
				if (vehicles[0].speedLevel - 1 >= 0) {
					vehicles[0].speedLevel--;
				}
				break;
			case 49: // '1'
				if (GameMIDlet.debugMode) {
					lapTimes[0] = 1;
					setMode(4);
				}
				break;
			default:
				break;
			}
			return;
		}
	}

	/**
	 * keyAction 0 is a press, which sets the mask and triggers the one-shot action; 1 is a
	 * release, which only clears the mask. Any other value returns without consuming the key.
	 */
	private void pollInput() {
		char key = keyInput.nextKey();

		switch (keyInput.keyAction) {
		default:
			return;

		case 1:
			setKeyState(false, key);
			break;

		case 0:
			setKeyState(true, key);
			handleGameKey(key);
			break;
		}
		// Marks the event consumed so the next tick does not act on it again.
		keyInput.keyAction = -100;
	}

	/**
	 * Returns a value from 0 to max inclusive; for max 1250 the remainder is taken modulo 1251.
	 */
	private static int randomInt(int max) {
		int i;
		if ((i = random.nextInt()) < 0) {
			i = -1 * i;
		}
		return i % (max + 1);
	}

	/**
	 * Stamping the time here makes each boot stage's delay count from the moment it began.
	 */
	private static void advanceStage() {
		GameCanvas.timestamp = nowTime;
		stage++;
	}

	/**
	 * Runs once per 20 ms tick in three timed phases. Up to 1500 ms the lookAt points move from
	 * start to end: at 750 ms p is 512, so the first x goes from -1200 to -1200 + 1950*512/1024 =
	 * -225. From 1500 to 3500 ms the view shakes and introTimer falls, between 3500 and 4500 it
	 * only shakes, and from 4500 on it shows results and reloads the player model without calling
	 * lookAt.
	 */
	private void updateIntro() {
		introTime += 20;
		if (introTime <= 1500) {
			int p = (introTime << 10) / 1500;
			for (int i = 0; i < 3; i++) {
				xOffsets[i] = lerp(startOffsetsX[i], endOffsetsX[i], p);
				yOffsets[i] = lerp(startOffsetsY[i], endOffsetsY[i], p);
			}
		} else if (introTime < 3500) {
			// p runs 0 to 1024 across 2000 ms; at 2500 ms p is 512 and introTimer is 5000 -
			// 5000*512/1024 = 2500.
			int p = (introTime - 1500 << 10) / 2000;
			shakeAmount += 100;
			introTimer = lerp(5000, 0, p);
		} else if (introTime >= 4500) {
			GameMIDlet.gameModel.showRaceResults(GameMIDlet.gameModel.won);

			byte[] data = ResourceLoader.getInstance().loadBytes(
					toBitmapFile("mi0g"));
			TextureHolder[] textures = { new TextureHolder(data, true) };
			RaceScreen.carModels[0] = new ModelInstance(ResourceLoader
					.getInstance().loadBytes(toMeshFile("mi" + 0)), null,
					textures);
			return;
		} else {
			shakeAmount += 100;
		}
		GameMIDlet.gameModel.world.transform.lookAt(xOffsets[0], xOffsets[1], xOffsets[2], yOffsets[0],
				yOffsets[1], yOffsets[2], 0, 4096, 0);
	}

	/**
	 * Called per frame alongside tick. State 2 steps through timed boot stages, state 1 replays
	 * menu music, and state 6 swaps assets around a save. raceTime is refreshed afterwards
	 * whichever state ran.
	 */
	public final void update() {
		switch (state) {
		case 2:
			switch (stage) {
			case 0:
				GameMIDlet.gameCanvas.loadMenuAssets();
				advanceStage();
				break;
			case 1:
				if (nowTime - GameCanvas.timestamp > 1000L) {
					advanceStage();
				}
				break;
			case 2:
				GameCanvas.lineOffset += 3;
				// The logo slides 3 pixels per frame until it passes both logoX and logoY.
				if (GameCanvas.lineOffset > GameCanvas.logoX
						&& GameCanvas.lineOffset > GameCanvas.logoY) {
					advanceStage();
					GameCanvas.lineOffset = 0;
				}
				break;
			case 3:
				// The offset climbs by one roughly every 100 ms up to 8, and one more 100 ms pause
				// then ends the stage.
				if (nowTime - GameCanvas.timestamp > 100L
						&& GameCanvas.lineOffset < 8) {
					GameCanvas.lineOffset++;
					GameCanvas.timestamp = nowTime;
				}
				if (GameCanvas.lineOffset >= 8
						&& nowTime - GameCanvas.timestamp > 100L) {
					advanceStage();
				}
				break;
			case 4:
				if (nowTime - GameCanvas.timestamp > 200L) {
					advanceStage();
				}
				break;
			case 5:
				if (nowTime - GameCanvas.timestamp > 100L) {
					advanceStage();
				}
				break;
			case 6:
				if (nowTime - GameCanvas.timestamp > 100L) {
					advanceStage();
				}
				break;
			case 7:
				if (nowTime - GameCanvas.timestamp > 1500L) {
					advanceStage();
				}
				break;
			// Swaps the menu assets for game assets and builds the RaceScreen model. A userLevel
			// of -1 selects level 5 and returns before refreshMetrics runs.
			case 8:
				running = true;
				GameCanvas.releaseImages();
				GameMIDlet.gameCanvas.loadGameAssets();
				GameMIDlet.gameModel = new RaceScreen(GameMIDlet.instance);

				if (GameMIDlet.userLevel == -1) {
					GameMIDlet.userLevel = 5;
					GameMIDlet.loadLanguageData(GameMIDlet.userLevel);
					GameMIDlet.gameModel.pushMenu(2, 2);
					state = 1;
					return;
				}
				GameMIDlet.loadLanguageData(GameMIDlet.userLevel);
				GameMIDlet.gameModel.pushMenu(2, 2);
				state = 1;
				GameMIDlet.gameModel.refreshMetrics();

				if (GameMIDlet.accountKey != null) {
					GameMIDlet.gameModel.pushMenu(2, 2);
					state = 1;
				}
				break;
			}
			break;
		case 1:
			// Restarts the menu sound every 21100 ms, except while menu 2 is showing.
			if (nowTime - lastUpdate >= 21100L
					&& GameMIDlet.gameModel.menuId != 2) {
				lastUpdate = nowTime;
				if (GameMIDlet.soundEnabled) {
					SoundManager.getInstance().stopAll();
					SoundManager.getInstance().play(GameMIDlet.menuSoundId,
							false);
				}
			}
			break;
		// Saves, shows the langText[26] panel, clears the dL record store and saves again, then
		// loads race assets and ends in state 15. state is -1 during each asset swap, so update,
		// tick and handleGameKey skip their work meanwhile.
		case 6:
			state = -1;
			GameMIDlet.gameCanvas.unloadRaceAssets();
			GameMIDlet.gameCanvas.loadGameAssets();

			GameMIDlet.stateFlag = true;
			GameMIDlet.saveGameState();

			state = 1;
			ListPanel.run(GameMIDlet.langText[26], null, RaceScreen.font, 0, 0,
					GameMIDlet.gameCanvas, 2);
			GameMIDlet.clearRecordStore("dL");
			GameMIDlet.stateFlag = true;
			GameMIDlet.saveGameState();
			state = -1;
			GameMIDlet.gameCanvas.unloadGameAssets();

			GameMIDlet.gameCanvas.loadRaceAssets();
			state = 15;
			state = 15;

			pendingMillis += GameCanvas.elapsedMillis();
			stopped = false;
			break;
		}
		if (recording) {
			raceTime = nowTime - raceStart;
		}
	}

	/**
	 * One fixed 20 ms step. Key events are read before held keys are applied, so a press and its
	 * repeat happen in the same tick, and rank is updated before the cars move.
	 */
	public final void tick() {
		pollInput();
		updateInput();
		updateRank();
		if (messageTimer > 0) {
			messageTimer -= 20;
		}
		switch (state) {
		case 1:
			if (RaceScreen.shake > 0
					&& nowTime - RaceScreen.shakeTime > RaceScreen.shakeDelay) {
				RaceScreen.shakeTime = nowTime;
				RaceScreen.shake--;
			}
			// Java's remainder keeps the sign, so angle runs 0, -3, ... -357, then -360 gives 0
			// and the cycle repeats within -357 to 0.
			GameMIDlet.gameModel.angle = (GameMIDlet.gameModel.angle - 3) % 360;
			break;
		case 0:
			// Race clocks run only while racing, and stop per car once that car has finished.
			if (mode == 1) {
				for (int i = 0; i < 8; i++) {
					if (!finished[i]) {
						lapTimes[i] += 20;
					}
				}
			}
			if (turnHintTimer < 3000L) {
				turnHintTimer += 20L;
			}
			updateCars(20L);
			break;

		case 16:
			switch (subMode) {
			// Loads the circuit texture and meshes once, then moves to subMode 1 so the intro
			// starts from time 0 on later ticks.
			case 0:
				byte[] data = ResourceLoader.getInstance().loadBytes(
						toBitmapFile("cir"));
				TextureHolder[] textures = { new TextureHolder(data, true) };
				introTime = 0;
				ModelInstance trackMeshes[] = new ModelInstance[22];
				GameMIDlet.gameCanvas.loadTrackMeshes(trackMeshes, textures, "");
				subMode = 1;
				introTimer = 5000;
				break;
			case 2:
				angle++;
				angle %= 361;
				break;
			case 1:
				updateIntro();
				break;
			}
			break;
		}
	}

	/**
	 * Counts the cars ahead of the player, comparing completed laps first, then tileIndex, then
	 * dist. Slot 0 is compared with itself and never counts; while the player is still at the
	 * start (no laps, tile 0, dist 0), that first comparison already sets rank 7 and stops the
	 * loop.
	 */
	private void updateRank() {
		if (state != 0 || mode != 1) {
			return;
		}
		int myProgress = getLapProgress(0);
		int rank = 1;
		for (int i = 0; i < vehicles.length; i++) {
			int rivalProgress = getLapProgress(i);
			if (myProgress < rivalProgress) {
				rank++;
				continue;
			}
			if (myProgress == rivalProgress
					&& vehicles[0].tileIndex < vehicles[i].tileIndex) {
				rank++;
				continue;
			}
			if (myProgress == rivalProgress
					&& vehicles[0].tileIndex == vehicles[i].tileIndex
					&& vehicles[0].dist < vehicles[i].dist) {
				rank++;
				continue;
			}
			if (myProgress == 0 && vehicles[0].dist == 0
					&& vehicles[0].tileIndex == 0) {
				rank = 7;
				break;
			}
		}

		position = rank;
	}

	/**
	 * Reads a signed big-endian 16-bit value from two bytes.
	 */
	public static short readShort(byte data[], int offset) {
		return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
	}

	/**
	 * Reads a big-endian 32-bit value from four bytes.
	 */
	public static int readInt(byte data[], int offset) {
		return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
				| (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
	}

	/**
	 * For a positive modulus the result lies in 0 to modulus-1; for example -3 mod 10 gives 7.
	 */
	public static int positiveMod(int value, int modulus) {
		if (value % modulus >= 0) {
			return value % modulus;
		} else {
			return value % modulus + modulus;
		}
	}

	/**
	 * t is in 1024ths, so 512 gives the midpoint. (to - from) * t must fit in an int, which bounds
	 * the span for t up to 1024.
	 */
	public static int lerp(int from, int to, int t) {
		return from + (to - from) * t / 1024;
	}

	/**
	 * Expanded form of (x2-x1)² + (y2-y1)², computed in long.
	 */
	public static long distanceSquared(long x1, long y1, long x2, long y2) {
		return (x2 * x2 + x1 * x1) - 2L * x1 * x2
				+ (y2 * y2 + y1 * y1 - 2L * y2 * y1);
	}

	public static int min(int a, int b) {
		if (a >= b) {
			return b;
		} else {
			return a;
		}
	}

	/**
	 * Looks up atanTable at slope/128 and interpolates the remainder linearly. Indices at or past
	 * the last entry clamp to it. The sign follows slope, and the result is scaled down by 2^17.
	 */
	private static int atanLookup(int slope) {
		int idx = slope >> 7;
		int tableVal;
		if (absInt(idx) < atanTable.length - 1) {
			// frac is the slope's distance past the table index. Slope 200 gives idx 1 and frac
			// 72, so the value is t[1] + (t[2]-t[1])*72/128 = 25797426, and shifting down 17 bits
			// gives 196.
			int frac = absInt(slope - (idx << 7));
			tableVal = atanTable[absInt(idx)]
					+ (atanTable[absInt(idx + 1)] - atanTable[absInt(idx)])
							* frac / 128;
		} else {
			tableVal = atanTable[atanTable.length - 1];
		}
		int ret = tableVal;
		if (slope < 0) {
			ret = -ret;
		}
		// The shift comes after the sign flip, so negative results round toward negative infinity.
		return ret >> 17;
	}

	/**
	 * Angle unit: 368640 is a full turn, 92160 a quarter. The input folds into the first quarter,
	 * and the sign is negative for the second half turn. Example: 276480 folds to 92160 with sign -1,
	 * giving index 90 and -1024.
	 */
	public static long sine(int i) {
		int sign = 1;
		int folded = RaceEngine.positiveMod(i, 368640);
		if (folded > 92160 && folded <= 184320) {
			folded = 184320 - folded;
			sign = 1;
		} else if (folded > 184320 && folded <= 276480) {
			folded -= 184320;
			sign = -1;
		} else if (folded > 276480 && folded <= 368640) {
			folded = 368640 - folded;
			sign = -1;
		}
		// For folded 46080 the index is 45 with no remainder, so the result is sineTable[45] =
		// 724.
		int baseIdx = folded >> 10;
		// At folded 92160 the index is 90, the last entry; positiveMod wraps its neighbour to 0,
		// but the remainder is 0, so the neighbour adds nothing.
		return sign * (sineTable[baseIdx] + ((sineTable[RaceEngine
				.positiveMod(baseIdx + 1, sineTable.length)] - sineTable[baseIdx])
				* (folded - (baseIdx << 10)) >> 10));
	}

	/**
	 * Zero and negative inputs both go through negation, so 0 returns 0.
	 */
	public static int absInt(int c) {
		if (c > 0) {
			return c;
		} else {
			return -c;
		}
	}

	private static long absLong(long c) {
		if (c > 0L) {
			return c;
		} else {
			return -c;
		}
	}

	/**
	 * Shifting by a quarter turn, 92160, turns sine into cosine.
	 */
	public static long cosine(int i) {
		return RaceEngine.sine(i + 92160);
	}

	/**
	 * Moves a toward b by step c and snaps to b once within c. For a=1, b=1.5, c=0.2 the result is
	 * 1.2.
	 */
	public static double approach(float a, float b, double c) {
		if (Math.abs(b - a) < c) {
			return b;
		} else if (a > b) {
			return a - c;
		} else {
			return a + c;
		}
	}

	/**
	 * Scales an angle from atan2Deg's unit, 6432 per turn, to sine's 368640 per turn; 1608 becomes
	 * 92160.
	 */
	public static int toFixedAngle(
			int degrees) {
		return (int) (368640L * degrees / 6432L);
	}

	/**
	 * Returns an angle where 1608 is a quarter turn. The slope |y|*1024/|x| goes through
	 * atanLookup for the first quadrant, then folds by quadrant, so results lie from -1600 to
	 * 4824. For y equal to x the slope is 1024, table entry 8 gives 804, half of 1608. Axis
	 * directions come out as 0, 1608, 3216 and 4824.
	 */
	public static int atan2Deg(long y, long x) {
		if (x == 0L) {
			if (y >= 0L) {
				return 1608;
			} else {
				return 4824;
			}
		}
		int result = RaceEngine.atanLookup((int) (absLong(y << 10) / absLong(x)));
		if (x < 0L && y >= 0L) {
			result = 3216 - result;
		} else if (x < 0L && y < 0L) {
			result = 3216 + result;
		} else if (x >= 0L && y < 0L) {
			result = -result;
		}
		return result;
	}

	/**
	 * Both ends are normalised first, and then to moves by a full turn when the gap exceeds half a
	 * turn, so the shorter way is taken. From 10000 to 360000, to becomes -8640 and t=512 gives
	 * 680. The result is not normalised and may fall below 0.
	 */
	public static int lerpAngle(int from, int to, int t) {
		from = RaceEngine.positiveMod(from, 368640);
		to = RaceEngine.positiveMod(to, 368640);
		if (to - from >= 0) {
			if (to - from >= 184320) {
				to -= 368640;
			}
		} else if (to - from < -184320) {
			to += 368640;
		}
		return RaceEngine.lerp(from, to, t);
	}

	/**
	 * Parametric test in 12-bit fixed point, where 4096 is the end of each segment. Parallel
	 * segments never hit. Example: (0,0)-(10,0) against (5,-5)-(5,5) gives t = 50*4096/100 = 2048
	 * and u = 2048, so it hits and stores (5, 0).
	 */
	public static boolean segmentsIntersect(long x1, long y1, long x2,
			long y2, long x3, long y3, long x4, long y4) {
		long dx1 = x2 - x1;
		long dy1 = y2 - y1;
		long dx2 = x4 - x3;
		long dy2 = y4 - y3;
		boolean hit;
		long t;
		long denom = dy2 * (x2 - x1) + -dx2 * (y2 - y1);
		if (denom == 0L) {
			if ((x1 - x3) * dy2 + (y1 - y3) * -dx2 == 0L) {
				System.out.println("WARNING!! COINCIDENT SEGMENTS");
			}
			hit = false;
			t = -1L;
		} else {
			try {
				// parameters along both segments in 12-bit fixed point
				t = (dy2 * (x3 - x1) + -dx2 * (y3 - y1) << 12) / denom;
				long u = (dy1 * (x1 - x3) + -dx1 * (y1 - y3) << 12)
						/ (dy1 * (x4 - x3) + -dx1 * (y4 - y3));
				hit = t >= 0L && t <= 4096L && u >= 0L && u <= 4096L;
			} catch (ArithmeticException ex) {
				t = 0L;
				hit = false;
			}
		}
		if (hit) {
			// The hit point is taken at parameter t along the first segment.
			hitX = (int) ((x1 << 12) + dx1 * t >> 12);
			hitY = (int) ((y1 << 12) + dy1 * t >> 12);
		}
		return hit;
	}

	/**
	 * Appends the mesh file extension to a resource name.
	 */
	public static String toMeshFile(String name) {
		return (new StringBuffer()).append(name).append(".mbac").toString();
	}

	/**
	 * Appends the bitmap file extension to a resource name.
	 */
	public static String toBitmapFile(String name) {
		return (new StringBuffer()).append(name).append(".bmp").toString();
	}

	/**
	 * Draws the start banner as a grid of 2 rows by 5 tiles, each 34x31, starting at x=3. While
	 * scrollY is 0 or more, the tiles slide up by scrollY. While waitTimer is above 1000, rows
	 * switch one by one to another part of goImage: at 2500 none have switched, at 2000 one, at
	 * 1500 both. After that only a 97x36 area blinks.
	 */
	private void drawScroll(Graphics g) {
		int goX = 3;
		int goY = 0;
		g.setClip(0, 0, 176, 220);
		if (scrollY >= 0) {
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 5; j++) {
					g.setClip(goX, goY - scrollY, 34, 31);
					g.drawImage(GameCanvas.goImage, goX - 33, (goY - 36)
							- scrollY, 0);
					goX += 34;
				}
				goY += 31;
				goX = 3;
			}
		} else if (waitTimer > 1000) {
			int rowsDrawn = (1500 - (waitTimer - 1000)) / 500;
			goX = 3;
			goY = 0;
			int i;
			for (i = 0; i < rowsDrawn; i++) {
				for (int j = 0; j < 5; j++) {
					g.setClip(goX, goY, 34, 31);
					g.drawImage(GameCanvas.goImage, goX - 0, goY - 36, 0);
					goX += 34;
				}
				goY += 31;
				goX = 3;
			}
			for (; i < 2; i++) {
				for (int j = 0; j < 5; j++) {
					g.setClip(goX, goY, 34, 31);
					g.drawImage(GameCanvas.goImage, goX - 33, goY - 36, 0);
					goX += 34;
				}
				goY += 31;
				goX = 3;
			}
		} else if (blinkOn) {
			g.setClip(40, 22, 97, 36);
			g.drawImage(GameCanvas.goImage, 40, 22, 0);
		}
	}

	/**
	 * Runs each tick in mode 3. scrollY falls from 62 by 2, reaching exactly 0 after 31 ticks,
	 * which plays the flag sound. Only then does waitTimer start falling by 20, so 2500 ms takes
	 * 125 more ticks before setMode(1) starts racing.
	 */
	private void updateWait() {
		if (scrollY <= 0) {
			waitTimer -= 20;
		}
		scrollY -= 2;
		// With 20 ms steps, 5 of every 10 ticks toggle the blink.
		if (waitTimer % 200 < 100) {
			blinkOn = !blinkOn;
		}
		if (waitTimer <= 0) {
			setMode(1);
		}
		if (scrollY == 0 && GameMIDlet.soundEnabled) {
			SoundManager.getInstance().stopAll();
			SoundManager.getInstance().play(GameMIDlet.flagSoundId, false);
		}
	}

	/**
	 * Draws the first opponentCount opponents, the player's car unless camera mode is 2, and then
	 * the HUD for mode 1.
	 */
	private void render(Graphics g, int opponentCount) {
		g.setColor(-12101608);
		g.fillRect(0, 0, 176, 220);
		g.setClip(0, 0, 176, 220);

		// begin and end bracket the 3D pass; end sits outside the try so a failure while drawing a
		// car still closes the frame.
		Renderer.begin(g);
		try {
			Renderer.setLit(true);
			track.drawNearby();
			for (int i = 0; i < opponentCount; i++) {
				vehicles[i + 1].render(g);
			}
			if (camera.mode != 2) {
				vehicles[0].render(g);
			}
			for (int i = 0; i < opponentCount + 1; i++) {
				if (wheelPostures[i] != null) {
					// One wheel mesh is shared, so each car's posture is copied into it and
					// applied in turn.
					GameCanvas.wheelMesh.posture.copyFrom(wheelPostures[i]);
					GameCanvas.wheelMesh.update();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Renderer.end(g);
		if (mode == 3) {
			drawScroll(g);
		}
		int speedFrame = 0;
		// Maps speed onto the gauge frames, with 750 as full scale, and clamps to the last frame.
		// With 10 frames, speed 375 gives frame 5 and 750 or more gives frame 9.
		if ((speedFrame = vehicles[0].speed * GameCanvas.sizes[0] / 750) >= GameCanvas.sizes[0]) {
			speedFrame = GameCanvas.sizes[0] - 1;
		}
		if (mode == 1) {
			g.setClip(0, 0, 176, 220);
			GameCanvas.smallSprites[0].draw(g, speedFrame, 176, 220, (byte) 0);
			g.setClip(0, 0, 176, 220);
			RaceScreen.font.drawText(g,
					String.valueOf(vehicles[0].speedLevel + 1).toCharArray(),
					165, 201, 0);
			g.setClip(0, 0, 176, 220);
			// Spacing is narrowed only for the lap counter and restored below; the two changes
			// must stay paired.
			GameCanvas.largeFont.spacing--;
			if (subMode == 0) {
				g.setClip(147, 6, 25, 9);
				g.drawImage(GameCanvas.lptImage, 147, 6, 0);
				g.setClip(0, 0, 176, 220);
				GameCanvas.largeFont.drawTextBox(g,
						(new StringBuffer())
								.append(getLapIndex(0) + 1).append("/")
								.append(lapCount).toString().toCharArray(), 131,
						19, 45, 20, Graphics.TOP | Graphics.RIGHT);
			}
			GameCanvas.largeFont.spacing++;
			// Shows the wrong-way text in 5 of every 10 frames.
			if (wrongWay && positiveMod(blinkCounter, 10) < 5) {
				g.setClip(0, 0, 176, 220);
				RaceScreen.font.drawTextBox(g, GameMIDlet.langText[121], 0, 73,
						176, 220, Graphics.HCENTER);
			}
			blinkCounter++;
			if (subMode == 0) {
				g.setClip(2, 6, 25, 9);
				g.drawImage(GameCanvas.lptImage, 2, -3, 0);
				g.setClip(0, 0, 176, 220);
				GameCanvas.largeFont.drawTextBox(g,
						String.valueOf(position).toCharArray(), 2, 19, 45,
						20, Graphics.TOP | Graphics.LEFT);
			}
			// lapTimes are in ms. The third field is hundredths of a second.
			int timeMinutes = (lapTimes[0] / 1000) / 60;
			int timeSeconds = (lapTimes[0] / 1000) % 60;
			int timeMilli = lapTimes[0] % 1000 / 10;
			String printMinutesString = twoDigits(timeMinutes);
			String printSecondsString = twoDigits(timeSeconds);
			String printMilliString = twoDigits(timeMilli);
			// In a confirmed duel the HUD shows the player's time over the ghost's name and time;
			// otherwise only the player's time in the digit font.
			if (subMode == 1 && GameMIDlet.gameModel.confirmed) {
				String time = (new StringBuffer())
						.append(printMinutesString)
						.append(":")
						.append(printSecondsString)
						.append(":")
						.append(printMilliString)
						.toString();
				int minutes = (int) ((GameMIDlet.gameCanvas.ghostTime / 1000L) / 60L);
				int seconds = (int) ((GameMIDlet.gameCanvas.ghostTime / 1000L) % 60L);
				int milli = (int) (GameMIDlet.gameCanvas.ghostTime % 1000L / 10L);
				String printMinutesString2 = twoDigits(minutes);
				String printSecondsString2 = twoDigits(seconds);
				String printMilliString2 = twoDigits(milli);
				time = (new StringBuffer())
						.append(time)
						.append("\n\n")
						.append(GameMIDlet.gameCanvas.ghostName)
						.append("\n")
						.append(printMinutesString2)
						.append(":")
						.append(printSecondsString2)
						.append(":")
						.append(printMilliString2).toString();
				RaceScreen.font.drawTextBox(g, time.toCharArray(), 0, 2, 176, 220,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				String time = (new StringBuffer())
						.append(printMinutesString)
						.append(":")
						.append(printSecondsString)
						.append(":")
						.append(printMilliString)
						.toString();
				GameCanvas.digitFont.drawTextBox(g, time.toCharArray(), 0, 2, 176,
						220, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Pads 0 to 9 with a leading zero; values of 100 or more keep all their digits, so 125 minutes
	 * prints as 125.
	 */
	public static String twoDigits(int i) {
		String s;
		if (i <= 9) {
			s = (new StringBuffer()).append("0").append(String.valueOf(i))
					.toString();
		} else {
			s = String.valueOf(i);
		}
		return s;
	}

	/**
	 * A duel draws one opponent and a full race seven. While messageTimer runs, it overlays
	 * bestTime and its gap to the ghost, marked + when the ghost was faster. With bestTime 65430
	 * and ghost 64000 this shows 01:05:43 and +00:01:43.
	 */
	public final void render(Graphics g) {
		switch (subMode) {
		case 1:
			render(g, 1);
			break;
		default:
			render(g, 7);
			break;
		}
		if (messageTimer > 0) {
			int totalSeconds = bestTime / 1000;
			int timeMinutes = totalSeconds / 60;
			int timeSeconds = totalSeconds % 60;
			int timeMilli = bestTime % 1000 / 10;
			String printMinutesString = twoDigits(timeMinutes);
			String printSecondsString = twoDigits(timeSeconds);
			String printMilliString = twoDigits(timeMilli);
			String timeString = (new StringBuffer())
					.append(printMinutesString)
					.append(":")
					.append(printSecondsString)
					.append(":")
					.append(printMilliString)
					.append("\n")
					.append("\n").toString();
			int diff = 0;
			long milliSecs = 0L;
			if (GameMIDlet.gameCanvas.ghostTime < bestTime) {
				milliSecs = bestTime - GameMIDlet.gameCanvas.ghostTime;
			} else {
				milliSecs = GameMIDlet.gameCanvas.ghostTime - bestTime;
			}
			diff = (int) milliSecs;
			int diffMinutes = (diff / 1000) / 60;
			int diffSeconds = (diff / 1000) % 60;
			int diffMilli = diff % 1000 / 10;
			String diffMinutesString = twoDigits(diffMinutes);
			String diffSecondsString = twoDigits(diffSeconds);
			String diffMilliString = twoDigits(diffMilli);
			timeString = timeString
					+ (GameMIDlet.gameCanvas.ghostTime < bestTime ? "+" : "-")
					+ diffMinutesString + ":"
					+ diffSecondsString + ":"
					+ diffMilliString;
			String message = (new StringBuffer())
					.append(String.valueOf(GameMIDlet.langText[titleIndex]))
					.append("\n")
					.append(timeString).toString();
			RaceScreen.font.drawTextBox(g, message.toCharArray(), 0, 0, 176, 220,
					Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/**
	 * Lap number from 0. With 20 tile ids, progress 20 still gives lap 0 and progress 21 gives lap
	 * 1; progress 0 also gives 0, because Java division truncates toward zero.
	 */
	private int getLapIndex(int index) {
		return (progress[index] - 1) / track.tileIdCount();
	}

	/**
	 * Whole laps completed, from progress divided by the number of tile ids.
	 */
	private int getLapProgress(int i) {
		return progress[i] / track.tileIdCount();
	}

	public static void initRenderer() {
		if (!backgroundLoaded) {
			Renderer.setSize(176, 220);
			backgroundLoaded = true;
		}
	}

	/**
	 * Builds the full grid: the player in slot 0 plus seven opponents using three models in
	 * rotation, each with a random colour in the range set by RaceScreen.carTier. track must be
	 * set first, since setupStart reads it.
	 */
	public final void startRace() {

		vehicles = new Car[8];

		vehicles[0] = new Car(GameCanvas.playerCar, GameCanvas.altMesh, 0,
				null, carParams[0], 0, 100);
		for (int i = 0; i < 7; i++) {
			vehicles[i + 1] = new Car(GameCanvas.coches[i % 3],
					GameCanvas.altMesh, 1, null,
					carParams[0], i + 1, randomInt(
							Car.paletteIndices[RaceScreen.carTier])
							+ Car.colorCodes[RaceScreen.carTier]);
			carOrder[i] = (byte) (i % 3);
		}

		camera = new CameraController(vehicles[0].instance, 10, 4096, 512, 512);
		camera.target = vehicles[0];
		Renderer.setCamera(camera);
		setupStart();

	}

	/**
	 * Duel against a ghost car fed from ghostSamples. Menu items 87 and 88 load ghost slots 1 and
	 * 2; any other item loads slot 0.
	 */
	public final void startDuel() {

		vehicles = new Car[2];

		if (GameMIDlet.gameModel.items[GameMIDlet.gameModel.selected] == 87) {
			GameMIDlet.gameCanvas
					.loadGhost(1);
		} else if (GameMIDlet.gameModel.items[GameMIDlet.gameModel.selected] == 88) {
			GameMIDlet.gameCanvas
					.loadGhost(2);
		} else {
			GameMIDlet.gameCanvas
					.loadGhost(0);
		}
		vehicles[0] = new Car(GameCanvas.playerCar, GameCanvas.altMesh, 0,
				null, carParams[RaceScreen.carColor], 0, 100);

		byte[] data = ResourceLoader.getInstance().loadBytes(
				toBitmapFile("mi0s"));
		TextureHolder[] textures = { new TextureHolder(data, true) };
		GameCanvas.spareCar = new ModelInstance(ResourceLoader.getInstance()
				.loadBytes(toMeshFile("coche01")), null, textures);
		// The ghost car gets its own model and the loaded ghost samples, and uses the same
		// parameter row as the player.
		vehicles[1] = new Car(GameCanvas.spareCar, GameCanvas.altMesh, 2,
				GameMIDlet.gameCanvas.ghostSamples,
				carParams[RaceScreen.carColor], 1, 100);

		camera = new CameraController(vehicles[0].instance, 10, 4096, 512, 512);
		camera.target = vehicles[0];
		Renderer.setCamera(camera);
		// Unlike startRace, which calls setupStart, a duel places both cars through resetRace.
		resetRace();
	}

	/**
	 * Clears every one of the 8 slots whatever the number of cars, and restarts finish ordering.
	 */
	private void resetProgress() {
		for (int i = 0; i < progress.length; i++) {
			progress[i] = 0;
			segments[i] = 0;
			finished[i] = false;
		}
		RaceScreen.finishCount = 0;
	}

	/**
	 * setSegmentPosition leaves its result in TrackMap.cursorX/Y, so each call must come right
	 * before that cursor is read. The player starts at cell (0,2). Opponents fill (0,4), (0,6) and
	 * (0,8), then jump to column 1 and fill (1,2) through (1,8).
	 */
	private void setupStart() {
		vehicles[0].reset();
		vehicles[0].kind = 0;
		vehicles[0].state = 0;

		short tile = track.tileIds[0];
		int posX = 0;
		int posY = 2;
		track.setSegmentPosition(tile, posX, posY);

		int[] start = { tile, -1, posX, posY, TrackMap.cursorX,
				TrackMap.cursorY };
		vehicles[0].setPosition(start[4], start[5]);
		posY += 2;
		// opponents line up in a grid of two columns behind the player
		for (int i = 0; i < 7; i++) {
			tile = track.tileIds[0];
			track.setSegmentPosition(tile, posX, posY);

			int[] route = { tile, 1, posX, posY, TrackMap.cursorX,
					TrackMap.cursorY };
			vehicles[i + 1].routeData = route;
			vehicles[i + 1].heading = 276480;
			vehicles[i + 1].setPosition(vehicles[i + 1].routeData[4],
					vehicles[i + 1].routeData[5]);
			vehicles[i + 1].setHeading(184320);
			vehicles[i + 1].headingInit = false;

			posY += 2;
			if (posY > 8) {
				posX = 1;
				posY = 2;
			}
		}
		// The start phase is mode 0 with camera mode 6; checkFinish leaves it once
		// camera.fallTimer runs out.
		camera.paused = 0;
		camera.target = vehicles[0];
		camera.update();
		camera.mode = 6;
		mode = 0;
		segments[0] = 0;
		resetProgress();
		sampleCountdown = 0;
		replayCount = 0;
		elapsedMs = 0;
		timeLeft = 0;
		wrongWay = false;
	}

	/**
	 * Both duel cars are placed on the same cell (0,0) of the first tile.
	 */
	private static void resetCar(int p) {
		vehicles[p].reset();
		vehicles[p].state = 0;
		track.setSegmentPosition(track.tileIds[0], 0, 0);
		int[] start = { track.tileIds[0], -1, 0, 0, TrackMap.cursorX,
				TrackMap.cursorY };
		vehicles[p].setPosition(start[4], start[5]);
	}

	/**
	 * Starts a new duel round and shows langText[113] with bestTime for 2000 ms, then clears the
	 * player's flashing and speed.
	 */
	private void restartRound() {
		messageTimer = 2000;

		titleIndex = 113;
		resetRace();
		resetCar(1);
		segments[0] = 0;
		resetProgress();
		sampleCountdown = 0;
		replayCount = 0;
		elapsedMs = 0;
		timeLeft = 0;
		wrongWay = false;
		vehicles[0].flashing = false;
		vehicles[0].speed = 0;
	}

	/**
	 * Resets only slots 0 and 1 and their clocks, which suits the two-car duel.
	 */
	private void resetRace() {
		for (int p = 0; p < 2; p++) {
			resetCar(p);
		}
		camera.paused = 0;
		camera.target = vehicles[0];
		camera.update();
		camera.mode = 6;
		mode = 0;
		lapTimes[0] = 0;
		lapTimes[1] = 0;

		segments[0] = 0;
		resetProgress();
		sampleCountdown = 0;
		replayCount = 0;
		elapsedMs = 0;
		timeLeft = 0;
		wrongWay = false;
	}

	/**
	 * Cars and camera move first, so the segment lookup sees the new positions. Finished cars are
	 * skipped, and checkFinish runs last on the updated counts.
	 */
	private void updateCars(long ms) {
		if (mode == 1) {
			elapsedMs = (int) (elapsedMs + ms);
		}
		for (int i = 0; i < vehicles.length; i++) {
			vehicles[i].update(ms);
		}
		updateSpin();
		camera.step(ms);
		for (int i = 0; i < vehicles.length; i++) {
			if (finished[i]) {
				continue;
			}

			prevSegments[i] = segments[i];
			segments[i] = (short) track.indexOfTileId(track.tileIndexAt(vehicles[i].x,
					vehicles[i].y));
			if (segments[i] == -1) { // on no track tile: the last one still counts
				segments[i] = prevSegments[i];
			}
			if (prevSegments[i] == segments[i]) {
				continue;
			}
			// a jump of more than one segment means the track index wrapped around
			int diff = segments[i] - prevSegments[i];
			// Treats any jump of more than one segment as a wrap. With 20 segments, moving from 19
			// to 0 gives -19, counted as +1 forward; moving from 0 to 19 counts as -1.
			if (diff > 1) {
				diff = -1;
			}
			if (diff < -1) {
				diff = 1;
			}
			progress[i] += diff;
			// Updated only on a segment change, so the warning stays until the next change.
			if (i == 0) {
				wrongWay = diff == -1;
			}
			// Finish order is appended to RaceScreen.rankOrder as each car crosses, and the
			// player's time is copied into GameCanvas.spareCount.
			if (getLapIndex(i) >= lapCount) {
				finished[i] = true;
				if (i == 0) {
					GameCanvas.spareCount = lapTimes[0];
				}
				RaceScreen.rankOrder[RaceScreen.finishCount] = (byte) i;
				RaceScreen.lastFinishIndex = RaceScreen.finishCount;
				RaceScreen.finishCount++;
			}
		}
		timeLeft = (int) (timeLeft - ms);

		checkFinish();
	}

	// Looks at the next two track segments to tell which way the upcoming turn goes.
	private void updateSpin() {
		// Looks up the screen cursor of the current tile and the next two. Each step's direction
		// is reduced to atan2Deg's axis values 0, 1608, 3216 or 4824; a change of +1608 or -4824
		// (wrapping from 4824 to 0) turns one way, and -1608 or +4824 the other. A running hint is
		// not restarted until it reaches 3000 ms.
		short current = track.tileIds[segments[0] % track.tileIds.length];
		short next = track.tileIds[(segments[0] + 1)
				% track.tileIds.length];
		short afterNext = track.tileIds[(segments[0] + 2)
				% track.tileIds.length];
		track.setCursorToTile(current);
		int currentX = TrackMap.cursorX;
		int currentY = TrackMap.cursorY;
		track.setCursorToTile(next);
		int nextX = TrackMap.cursorX;
		int nextY = TrackMap.cursorY;
		track.setCursorToTile(afterNext);
		int afterX = TrackMap.cursorX;
		int afterY = TrackMap.cursorY;
		int dx1 = nextX - currentX;
		int dy1 = nextY - currentY;
		int dx2 = afterX - nextX;
		int dy2 = afterY - nextY;
		int firstAngle = RaceEngine.atan2Deg(dy1, dx1);
		int secondAngle = RaceEngine.atan2Deg(dy2, dx2);
		switch (secondAngle - firstAngle) {
		case 1608:
		case -4824:
			if (turnHintTimer >= 3000L) {
				turnHintTimer = 0L;
			}
			turnHintFlip = 1;
			break;
		case -1608:
		case 4824:
			if (turnHintTimer >= 3000L) {
				turnHintTimer = 0L;
			}
			turnHintFlip = 0;
			break;

		default:
			turnHintTimer = 3000L;
			break;
		}
	}

	/**
	 * Gives every unfinished car a made-up time in slot order, adding 5000, then 10000, and so on,
	 * plus 0 to 1250 ms of jitter. If slots 3 and 5 are unfinished, slot 3 gets +5000 and slot 5
	 * +10000, each with its own jitter. Any exception is printed and the loop stops.
	 */
	private static void autoFinish() {
		try {

			int gap = 5000;
			for (int car = 0; car < 8; car++) {
				if (finished[car]) {
					continue;
				}
				int jitter = randomInt(1250);
				lapTimes[car] = lapTimes[car] + gap + jitter;
				gap += 5000;
				finished[car] = true;
				RaceScreen.rankOrder[RaceScreen.finishCount] = (byte) car;
				RaceScreen.finishCount++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Handles the end of the race, then mode-specific steps. A duel beating the ghost, or run with no
	 * ghost loaded, stores a final sample and saves; otherwise the round restarts.
	 */
	private void checkFinish() {
		if (subMode == 1 && mode == 1 && getLapIndex(0) == lapCount
				&& (GameMIDlet.gameCanvas.ghostSamples == null || GameMIDlet.gameCanvas.ghostTime > lapTimes[0])) {
			// Records the final position as one more sample before saving.
			replayData[replayCount++] = (short) (vehicles[0].x / 10);
			replayData[replayCount++] = (short) (vehicles[0].y / 10);
			replayData[replayCount++] = (short) (RaceEngine.positiveMod(
					vehicles[0].heading, 368640) / 100);
			if (GameMIDlet.gameModel.confirmed) {
				RaceScreen.unlocked[5] = true;
				GameMIDlet.stateFlag = false;
				GameMIDlet.saveGameState();
			}

			// Reports the race time, then resets it for the next run.
			NetRequest.send(GameCanvas.raceTime, 0, 0, 0);
			GameCanvas.raceTime = 0L;
			if (GameMIDlet.gameCanvas.ghostSamples != null && lapTimes[0] > GameMIDlet.gameCanvas.ghostTime) {
				bestTime = lapTimes[0];
				restartRound();
			} else {
				setMode(5);
			}
		} else if (subMode == 1 && mode == 1 && getLapIndex(0) == lapCount) {
			bestTime = lapTimes[0];
			restartRound();
		} else if (getLapIndex(0) == lapCount && subMode == 0) {
			autoFinish();
			setMode(4);
		}
		switch (mode) {
		case 0:
			// The start phase lasts until the camera's fall timer runs out, then the waiting
			// banner begins.
			if (camera.fallTimer <= 0) {
				setMode(3);
				camera.mode = 0;
				return;
			}
			break;
		case 1:
		case 5:
			switch (subMode) {
			case 1:
				// One sample every 100 ticks, about 2 seconds, leaving room for the final sample.
				if (mode == 1 && replayCount < replayData.length - 3) {
					sampleCountdown--;
					if (sampleCountdown <= 0) {
						sampleCountdown = 100;
						replayData[replayCount++] = (short) (vehicles[0].x / 10);
						replayData[replayCount++] = (short) (vehicles[0].y / 10);
						replayData[replayCount++] = (short) (RaceEngine
								.positiveMod(vehicles[0].heading, 368640) / 100);
					}
				}
				break;
			}
			// Mode 5 waits 1500 ms before leaving through mode 2, unlocking entry 6 and saving.
			if (mode == 5) {
				countdown -= 20;
				if (countdown <= 0) {
					setMode(2);
					RaceScreen.unlocked[6] = true;
					GameMIDlet.stateFlag = true;
					GameMIDlet.saveGameState();
					return;
				}
			}
			break;
		case 2:
			switch (subMode) {
			// Leaving a full race returns to the menus in state 1 with subMode 1.
			case 0:
				state = -1;
				GameMIDlet.gameCanvas.unloadRaceAssets();
				GameMIDlet.gameCanvas.loadGameAssets();

				state = 1;
				subMode = 1;
				return;
			case 1:
				// Copies only the samples actually recorded, so the saved ghost is exactly
				// replayCount long.
				short records[] = new short[replayCount];

				System.arraycopy(replayData, 0, records, 0, replayCount);

				if (vehicles[0].kind == 0) {
					GameMIDlet.gameCanvas.saveGhost(0, records);
				}
				state = -1;
				GameMIDlet.gameCanvas.unloadRaceAssets();
				GameMIDlet.gameCanvas.loadGameAssets();
				state = 3;
				subMode = 0;
				// The upload question is asked only when sessionFlagA is set, and the ghost is
				// sent only on answer 1.
				if (GameMIDlet.sessionFlagA
						&& GameCanvas.showQuestion(GameMIDlet.langText[99]) == 1) {
					GameMIDlet.gameCanvas.sendGhost(records);
				}

				RaceScreen.unlocked[3] = true;
				GameMIDlet.stateFlag = true;
				GameMIDlet.saveGameState();
				GameMIDlet.gameModel.showMainMenu();
				GameMIDlet.gameModel.onMenuAction(28);
				GameMIDlet.gameModel.scrollTop = 0;
				return;
			default:
				return;
			}
		case 3:
			updateWait();
			return;
		case 4:
			// Counts down 4000 ms. fadeOffset follows the elapsed share: at retryDelay 2000 it is
			// 33*512/1024 = 16, and at 0 it is 33.
			retryDelay -= 20;
			if (retryDelay <= 0) {
				setMode(2);
			}
			fadeOffset = lerp(0, 33, (4000 - retryDelay) * 1024 / 4000);
			return;
		}
	}

	/**
	 * The effect depends on the current mode. From 0 any mode is taken and the waiting banner is
	 * armed (waitTimer 2500, scrollY 62). From 3 every car gets state 1. From 1 only 4 or 5 is
	 * accepted. From 5 any mode is taken, and from 4 only 2. From 2, and for requests not listed,
	 * nothing changes.
	 */
	private void setMode(int newMode) {
		switch (mode) {
		case 0:
			wrongWay = false;
			waitTimer = 2500;
			scrollY = 62;
			mode = newMode;
			return;
		case 3:
			for (int i = 0; i < vehicles.length; i++) {
				vehicles[i].state = 1;
			}
			mode = newMode;
			return;
		case 1:
			if (newMode == 4) {
				mode = 4;
				retryDelay = 4000;
				camera.paused = 1;
				camera.mode = 10;
				fadeOffset = 33;
			}
			if (newMode == 5) {
				mode = 5;
				countdown = 1500;
				return;
			}
			break;
		case 5:
			mode = newMode;
			return;
		case 4:
			if (newMode == 2) {
				mode = 2;
				for (int i = 0; i < vehicles.length; i++) {
					vehicles[i].state = 2;
				}
				camera.paused = 1;
			}
			break;
		}
	}

	/**
	 * Opens the store without creating it and closes it at once; any exception, including a store
	 * that does not exist, returns false.
	 */
	public static boolean recordStoreExists(String fileName) {
		try {
			RecordStore.openRecordStore(fileName, false).closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
