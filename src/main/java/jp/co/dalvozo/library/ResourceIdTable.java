package jp.co.dalvozo.library;

/**
 * Each value is a compile-time constant, copied into callers when they are compiled. Changing a
 * value here requires rebuilding every class that uses it, or the old number stays in effect.
 */
public final class ResourceIdTable {

	/**
	 * Upper-case letters have a base and two variants, numbered 0 and 1. The gaps between values,
	 * such as after F and after H, mean no identifier can be derived by arithmetic from its
	 * neighbour.
	 */
	public static final int strIdA = 2131886425;
	public static final int strIdA0 = 2131886530;
	public static final int strIdA1 = 2131886598;

	public static final int strIdB = 2131886426;
	public static final int strIdB0 = 2131886531;
	public static final int strIdB1 = 2131886600;

	public static final int strIdC = 2131886427;
	public static final int strIdC0 = 2131886532;
	public static final int strIdC1 = 2131886601;

	public static final int strIdD = 2131886428;
	public static final int strIdD0 = 2131886533;
	public static final int strIdD1 = 2131886602;

	public static final int strIdE = 2131886429;
	public static final int strIdE0 = 2131886538;
	public static final int strIdE1 = 2131886603;

	public static final int strIdF = 2131886430;
	public static final int strIdF0 = 2131886539;
	public static final int strIdF1 = 2131886604;

	public static final int strIdG = 2131886434;
	public static final int strIdG0 = 2131886540;
	public static final int strIdG1 = 2131886605;

	public static final int strIdH = 2131886435;
	public static final int strIdH0 = 2131886542;
	public static final int strIdH1 = 2131886608;

	public static final int strIdI = 2131886440;
	public static final int strIdI0 = 2131886543;
	public static final int strIdI1 = 2131886610;

	public static final int strIdJ = 2131886441;
	public static final int strIdJ0 = 2131886551;
	public static final int strIdJ1 = 2131886613;

	public static final int strIdK = 2131886442;
	public static final int strIdK0 = 2131886552;
	public static final int strIdK1 = 2131886614;

	public static final int strIdL = 2131886443;
	public static final int strIdL0 = 2131886553;
	public static final int strIdL1 = 2131886615;

	public static final int strIdM = 2131886444;
	public static final int strIdM0 = 2131886555;
	public static final int strIdM1 = 2131886616;

	public static final int strIdN = 2131886445;
	public static final int strIdN0 = 2131886556;
	public static final int strIdN1 = 2131886617;

	public static final int strIdO = 2131886446;
	public static final int strIdO0 = 2131886557;
	public static final int strIdO1 = 2131886618;

	public static final int strIdP = 2131886447;
	public static final int strIdP0 = 2131886558;
	public static final int strIdP1 = 2131886619;

	public static final int strIdQ = 2131886448;
	public static final int strIdQ0 = 2131886559;
	public static final int strIdQ1 = 2131886620;

	public static final int strIdR = 2131886449;
	public static final int strIdR0 = 2131886560;
	public static final int strIdR1 = 2131886621;

	public static final int strIdS = 2131886450;
	public static final int strIdS0 = 2131886561;
	public static final int strIdS1 = 2131886622;

	public static final int strIdT = 2131886451;
	public static final int strIdT0 = 2131886562;
	public static final int strIdT1 = 2131886623;

	public static final int strIdU = 2131886452;
	public static final int strIdU0 = 2131886563;
	public static final int strIdU1 = 2131886624;

	public static final int strIdV = 2131886453;
	public static final int strIdV0 = 2131886564;
	public static final int strIdV1 = 2131886625;

	public static final int strIdW = 2131886454;
	public static final int strIdW0 = 2131886565;
	public static final int strIdW1 = 2131886626;

	public static final int strIdX = 2131886455;
	public static final int strIdX0 = 2131886566;
	public static final int strIdX1 = 2131886627;

	public static final int strIdY = 2131886456;
	public static final int strIdY0 = 2131886567;
	public static final int strIdY1 = 2131886628;

	public static final int strIdZ = 2131886457;
	public static final int strIdZ0 = 2131886568;
	public static final int strIdZ1 = 2131886629;

	/**
	 * Lower-case letters a through t carry three variants. From u onward only variants 0 and 1
	 * exist, so callers indexing variant 2 must stop at t.
	 */
	public static final int strIdLowerA = 2131886134;
	public static final int strIdLowerA0 = 2131886458;
	public static final int strIdLowerA1 = 2131886569;
	public static final int strIdLowerA2 = 2131886630;

	public static final int strIdLowerB = 2131886390;
	public static final int strIdLowerB0 = 2131886459;
	public static final int strIdLowerB1 = 2131886571;
	public static final int strIdLowerB2 = 2131886632;

	public static final int strIdLowerC = 2131886391;
	public static final int strIdLowerC0 = 2131886460;
	public static final int strIdLowerC1 = 2131886572;
	public static final int strIdLowerC2 = 2131886633;

	public static final int strIdLowerD = 2131886392;
	public static final int strIdLowerD0 = 2131886461;
	public static final int strIdLowerD1 = 2131886573;
	public static final int strIdLowerD2 = 2131886634;

	public static final int strIdLowerE = 2131886393;
	public static final int strIdLowerE0 = 2131886462;
	public static final int strIdLowerE1 = 2131886576;
	public static final int strIdLowerE2 = 2131886635;

	public static final int strIdLowerF = 2131886394;
	public static final int strIdLowerF0 = 2131886463;
	public static final int strIdLowerF1 = 2131886577;
	public static final int strIdLowerF2 = 2131886636;

	public static final int strIdLowerG = 2131886395;
	public static final int strIdLowerG0 = 2131886464;
	public static final int strIdLowerG1 = 2131886578;
	public static final int strIdLowerG2 = 2131886637;

	public static final int strIdLowerH = 2131886398;
	public static final int strIdLowerH0 = 2131886465;
	public static final int strIdLowerH1 = 2131886579;
	public static final int strIdLowerH2 = 2131886638;

	public static final int strIdLowerI = 2131886400;
	public static final int strIdLowerI0 = 2131886472;
	public static final int strIdLowerI1 = 2131886580;
	public static final int strIdLowerI2 = 2131886640;

	public static final int strIdLowerJ = 2131886401;
	public static final int strIdLowerJ0 = 2131886473;
	public static final int strIdLowerJ1 = 2131886581;
	public static final int strIdLowerJ2 = 2131886641;

	public static final int strIdLowerK = 2131886402;
	public static final int strIdLowerK0 = 2131886474;
	public static final int strIdLowerK1 = 2131886582;
	public static final int strIdLowerK2 = 2131886642;

	public static final int strIdLowerL = 2131886403;
	public static final int strIdLowerL0 = 2131886480;
	public static final int strIdLowerL1 = 2131886583;
	public static final int strIdLowerL2 = 2131886645;

	public static final int strIdLowerM = 2131886404;
	public static final int strIdLowerM0 = 2131886485;
	public static final int strIdLowerM1 = 2131886584;
	public static final int strIdLowerM2 = 2131886646;

	public static final int strIdLowerN = 2131886405;
	public static final int strIdLowerN0 = 2131886486;
	public static final int strIdLowerN1 = 2131886585;
	public static final int strIdLowerN2 = 2131886647;

	public static final int strIdLowerO = 2131886406;
	public static final int strIdLowerO0 = 2131886487;
	public static final int strIdLowerO1 = 2131886586;
	public static final int strIdLowerO2 = 2131886648;

	public static final int strIdLowerP = 2131886407;
	public static final int strIdLowerP0 = 2131886488;
	public static final int strIdLowerP1 = 2131886587;
	public static final int strIdLowerP2 = 2131886649;

	public static final int strIdLowerQ = 2131886408;
	public static final int strIdLowerQ0 = 2131886489;
	public static final int strIdLowerQ1 = 2131886588;
	public static final int strIdLowerQ2 = 2131886656;

	public static final int strIdLowerR = 2131886409;
	public static final int strIdLowerR0 = 2131886490;
	public static final int strIdLowerR1 = 2131886589;
	public static final int strIdLowerR2 = 2131886663;

	public static final int strIdLowerS = 2131886410;
	/**
	 * The variant-0 values jump between r and s. Their numeric order is not tied to their letter
	 * position in any fixed step.
	 */
	public static final int strIdLowerS0 = 2131886522;
	public static final int strIdLowerS1 = 2131886590;
	public static final int strIdLowerS2 = 2131886664;

	public static final int strIdLowerT = 2131886411;
	public static final int strIdLowerT0 = 2131886523;
	public static final int strIdLowerT1 = 2131886591;
	public static final int strIdLowerT2 = 2131886665;

	public static final int strIdLowerU = 2131886412;
	public static final int strIdLowerU0 = 2131886524;
	public static final int strIdLowerU1 = 2131886592;

	public static final int strIdLowerV = 2131886416;
	public static final int strIdLowerV0 = 2131886525;
	public static final int strIdLowerV1 = 2131886593;

	public static final int strIdLowerW = 2131886417;
	public static final int strIdLowerW0 = 2131886526;
	public static final int strIdLowerW1 = 2131886594;

	public static final int strIdLowerX = 2131886422;
	public static final int strIdLowerX0 = 2131886527;
	public static final int strIdLowerX1 = 2131886595;

	public static final int strIdLowerY = 2131886423;
	public static final int strIdLowerY0 = 2131886528;
	public static final int strIdLowerY1 = 2131886596;

	public static final int strIdLowerZ = 2131886424;
	public static final int strIdLowerZ0 = 2131886529;
	public static final int strIdLowerZ1 = 2131886597;
}
