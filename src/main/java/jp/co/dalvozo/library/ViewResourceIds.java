package jp.co.dalvozo.library;

/**
 * Each value here is a compile-time constant, so Java copies it into every class that reads it
 * when that class is compiled. Editing a value changes nothing in already compiled callers until
 * they are rebuilt too.
 */
public final class ViewResourceIds {

	/**
	 * Each letter has a base entry plus numbered variants. The digit only orders the names. The
	 * values are not consecutive, so no code may compute one from another by adding an offset.
	 */
	public static final int resIdA = 2131296657;
	public static final int resIdA0 = 2131296716;
	public static final int resIdA1 = 2131296777;
	public static final int resIdA2 = 2131296835;

	public static final int resIdB = 2131296658;
	public static final int resIdB0 = 2131296718;
	public static final int resIdB1 = 2131296778;
	public static final int resIdB2 = 2131296836;

	public static final int resIdC = 2131296659;
	public static final int resIdC0 = 2131296719;
	public static final int resIdC1 = 2131296779;
	public static final int resIdC2 = 2131296837;

	public static final int resIdD = 2131296660;
	public static final int resIdD0 = 2131296721;
	public static final int resIdD1 = 2131296781;
	public static final int resIdD2 = 2131296838;

	public static final int resIdE = 2131296661;
	public static final int resIdE0 = 2131296722;
	public static final int resIdE1 = 2131296782;
	public static final int resIdE2 = 2131296839;

	public static final int resIdF = 2131296662;
	public static final int resIdF0 = 2131296723;
	public static final int resIdF1 = 2131296783;
	public static final int resIdF2 = 2131296840;

	public static final int resIdG = 2131296663;
	public static final int resIdG0 = 2131296724;
	public static final int resIdG1 = 2131296784;
	public static final int resIdG2 = 2131296841;

	public static final int resIdH = 2131296664;
	public static final int resIdH0 = 2131296725;
	public static final int resIdH1 = 2131296785;
	public static final int resIdH2 = 2131296842;

	public static final int resIdI = 2131296665;
	public static final int resIdI0 = 2131296726;
	public static final int resIdI1 = 2131296786;
	public static final int resIdI2 = 2131296843;

	public static final int resIdJ = 2131296666;
	public static final int resIdJ0 = 2131296727;
	public static final int resIdJ1 = 2131296787;
	public static final int resIdJ2 = 2131296844;

	public static final int resIdK = 2131296667;
	public static final int resIdK0 = 2131296729;
	public static final int resIdK1 = 2131296788;
	public static final int resIdK2 = 2131296845;

	public static final int resIdL = 2131296668;
	public static final int resIdL0 = 2131296731;
	public static final int resIdL1 = 2131296791;
	public static final int resIdL2 = 2131296846;

	public static final int resIdM = 2131296669;
	public static final int resIdM0 = 2131296732;
	public static final int resIdM1 = 2131296792;
	public static final int resIdM2 = 2131296847;

	public static final int resIdN = 2131296670;
	public static final int resIdN0 = 2131296734;
	public static final int resIdN1 = 2131296793;
	public static final int resIdN2 = 2131296848;

	public static final int resIdO = 2131296671;
	public static final int resIdO0 = 2131296735;
	public static final int resIdO1 = 2131296794;
	public static final int resIdO2 = 2131296849;

	/**
	 * The base values skip two numbers between O and P. Identifiers are not one step apart, so
	 * iterating from resIdA by increments would land on unrelated resources.
	 */
	public static final int resIdP = 2131296674;
	public static final int resIdP0 = 2131296736;
	public static final int resIdP1 = 2131296795;
	public static final int resIdP2 = 2131296850;

	public static final int resIdQ = 2131296675;
	public static final int resIdQ0 = 2131296737;
	public static final int resIdQ1 = 2131296796;
	public static final int resIdQ2 = 2131296851;

	public static final int resIdR = 2131296676;
	public static final int resIdR0 = 2131296738;
	public static final int resIdR1 = 2131296797;
	public static final int resIdR2 = 2131296852;

	public static final int resIdS = 2131296677;
	public static final int resIdS0 = 2131296739;
	public static final int resIdS1 = 2131296798;
	public static final int resIdS2 = 2131296853;

	public static final int resIdT = 2131296678;
	public static final int resIdT0 = 2131296740;
	public static final int resIdT1 = 2131296799;
	public static final int resIdT2 = 2131296854;

	public static final int resIdU = 2131296679;
	public static final int resIdU0 = 2131296741;
	public static final int resIdU1 = 2131296800;
	public static final int resIdU2 = 2131296855;

	public static final int resIdV = 2131296680;
	public static final int resIdV0 = 2131296742;
	public static final int resIdV1 = 2131296801;
	public static final int resIdV2 = 2131296856;

	public static final int resIdW = 2131296681;
	public static final int resIdW0 = 2131296744;
	public static final int resIdW1 = 2131296802;
	public static final int resIdW2 = 2131296857;

	public static final int resIdX = 2131296682;
	public static final int resIdX0 = 2131296745;
	public static final int resIdX1 = 2131296803;
	public static final int resIdX2 = 2131296858;

	public static final int resIdY = 2131296683;
	public static final int resIdY0 = 2131296747;
	public static final int resIdY1 = 2131296804;
	public static final int resIdY2 = 2131296859;

	public static final int resIdZ = 2131296684;
	public static final int resIdZ0 = 2131296748;
	public static final int resIdZ1 = 2131296805;
	public static final int resIdZ2 = 2131296860;

	/**
	 * The lower-case group starts far below the upper-case group. Its base values are not adjacent
	 * to their own digit variants, so ordering by name and ordering by value differ.
	 */
	public static final int resIdLowerA = 2131296513;
	/**
	 * The a and b entries are the only ones with a variant numbered 3. Code that expects three
	 * variants per letter must handle these two separately.
	 */
	public static final int resIdLowerA0 = 2131296686;
	public static final int resIdLowerA1 = 2131296749;
	public static final int resIdLowerA2 = 2131296806;
	public static final int resIdLowerA3 = 2131296861;

	/**
	 * From b onward the lower-case bases run consecutively, except where a number is skipped
	 * before g. Any lookup relying on contiguity must check each value.
	 */
	public static final int resIdLowerB = 2131296631;
	public static final int resIdLowerB0 = 2131296687;
	public static final int resIdLowerB1 = 2131296750;
	public static final int resIdLowerB2 = 2131296807;
	public static final int resIdLowerB3 = 2131296862;

	public static final int resIdLowerC = 2131296632;
	public static final int resIdLowerC0 = 2131296688;
	public static final int resIdLowerC1 = 2131296751;
	public static final int resIdLowerC2 = 2131296808;

	public static final int resIdLowerD = 2131296633;
	public static final int resIdLowerD0 = 2131296689;
	public static final int resIdLowerD1 = 2131296752;
	public static final int resIdLowerD2 = 2131296809;

	public static final int resIdLowerE = 2131296634;
	public static final int resIdLowerE0 = 2131296690;
	public static final int resIdLowerE1 = 2131296753;
	public static final int resIdLowerE2 = 2131296811;

	public static final int resIdLowerF = 2131296635;
	public static final int resIdLowerF0 = 2131296692;
	public static final int resIdLowerF1 = 2131296754;
	public static final int resIdLowerF2 = 2131296812;

	public static final int resIdLowerG = 2131296637;
	public static final int resIdLowerG0 = 2131296693;
	public static final int resIdLowerG1 = 2131296755;
	public static final int resIdLowerG2 = 2131296813;

	public static final int resIdLowerH = 2131296638;
	public static final int resIdLowerH0 = 2131296694;
	public static final int resIdLowerH1 = 2131296756;
	public static final int resIdLowerH2 = 2131296814;

	public static final int resIdLowerI = 2131296639;
	public static final int resIdLowerI0 = 2131296695;
	public static final int resIdLowerI1 = 2131296757;
	public static final int resIdLowerI2 = 2131296815;

	public static final int resIdLowerJ = 2131296640;
	public static final int resIdLowerJ0 = 2131296696;
	public static final int resIdLowerJ1 = 2131296758;
	public static final int resIdLowerJ2 = 2131296816;

	public static final int resIdLowerK = 2131296641;
	public static final int resIdLowerK0 = 2131296697;
	public static final int resIdLowerK1 = 2131296759;
	public static final int resIdLowerK2 = 2131296817;

	public static final int resIdLowerL = 2131296642;
	public static final int resIdLowerL0 = 2131296698;
	public static final int resIdLowerL1 = 2131296761;
	public static final int resIdLowerL2 = 2131296818;

	public static final int resIdLowerM = 2131296643;
	public static final int resIdLowerM0 = 2131296700;
	public static final int resIdLowerM1 = 2131296762;
	public static final int resIdLowerM2 = 2131296819;

	public static final int resIdLowerN = 2131296644;
	public static final int resIdLowerN0 = 2131296701;
	public static final int resIdLowerN1 = 2131296763;
	public static final int resIdLowerN2 = 2131296820;

	public static final int resIdLowerO = 2131296645;
	public static final int resIdLowerO0 = 2131296702;
	public static final int resIdLowerO1 = 2131296764;
	public static final int resIdLowerO2 = 2131296821;

	public static final int resIdLowerP = 2131296646;
	public static final int resIdLowerP0 = 2131296703;
	public static final int resIdLowerP1 = 2131296765;
	public static final int resIdLowerP2 = 2131296824;

	public static final int resIdLowerQ = 2131296647;
	public static final int resIdLowerQ0 = 2131296704;
	public static final int resIdLowerQ1 = 2131296766;
	public static final int resIdLowerQ2 = 2131296825;

	public static final int resIdLowerR = 2131296648;
	public static final int resIdLowerR0 = 2131296705;
	public static final int resIdLowerR1 = 2131296767;
	public static final int resIdLowerR2 = 2131296826;

	public static final int resIdLowerS = 2131296649;
	public static final int resIdLowerS0 = 2131296706;
	public static final int resIdLowerS1 = 2131296768;
	public static final int resIdLowerS2 = 2131296827;

	public static final int resIdLowerT = 2131296650;
	public static final int resIdLowerT0 = 2131296707;
	public static final int resIdLowerT1 = 2131296769;
	public static final int resIdLowerT2 = 2131296828;

	public static final int resIdLowerU = 2131296651;
	public static final int resIdLowerU0 = 2131296708;
	public static final int resIdLowerU1 = 2131296770;
	public static final int resIdLowerU2 = 2131296829;

	public static final int resIdLowerV = 2131296652;
	public static final int resIdLowerV0 = 2131296709;
	public static final int resIdLowerV1 = 2131296771;
	public static final int resIdLowerV2 = 2131296830;

	public static final int resIdLowerW = 2131296653;
	public static final int resIdLowerW0 = 2131296710;
	public static final int resIdLowerW1 = 2131296772;
	public static final int resIdLowerW2 = 2131296831;

	public static final int resIdLowerX = 2131296654;
	public static final int resIdLowerX0 = 2131296711;
	public static final int resIdLowerX1 = 2131296774;
	public static final int resIdLowerX2 = 2131296832;

	public static final int resIdLowerY = 2131296655;
	public static final int resIdLowerY0 = 2131296712;
	public static final int resIdLowerY1 = 2131296775;
	public static final int resIdLowerY2 = 2131296833;

	public static final int resIdLowerZ = 2131296656;
	public static final int resIdLowerZ0 = 2131296713;
	public static final int resIdLowerZ1 = 2131296776;
	public static final int resIdLowerZ2 = 2131296834;
}
