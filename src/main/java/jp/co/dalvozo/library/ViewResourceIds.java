/*
 * Supplies int values as public static final fields in two forms. Part of the fields are fixed to
 * integer literals, grouped by a letter and a digit suffix. The rest are aliases copied from R.id
 * fields, mostly under the same name. Class initialization reads each R.id field once, and every
 * field is final, so values never change after that. Four aliases read an R.id entry that another
 * alias also reads, which makes those pairs hold equal values.
 */
package jp.co.dalvozo.library;

/**
 * No constructor is declared, so Java supplies a public no-argument one. Since every field is
 * static, an instance would hold nothing, and readers use the class name.
 */
public final class ViewResourceIds {

	/**
	 * A static final int with a literal initializer is a compile-time constant, so javac inlines
	 * it into each class that reads it. Changing a literal here requires rebuilding those readers,
	 * or they keep the old number.
	 */
	public static final int resIdA = 2131296657;
	/**
	 * Inside a group the suffix orders the values: resIdA is below resIdA0, below resIdA1, below
	 * resIdA2. Every letter group in the table rises the same way.
	 */
	public static final int resIdA0 = 2131296716;
	/**
	 * No two literal fields share a value. Sorted by number they form a strictly rising chain from
	 * resIdLowerA, the smallest, to resIdLowerB3, the largest, so each literal maps back to one
	 * name.
	 */
	public static final int resIdA1 = 2131296777;
	public static final int resIdA2 = 2131296835;

	/**
	 * Neighbouring names are not evenly spaced, so read each field by name and never compute one
	 * from another. resIdA to resIdB rises by one, but resIdO to resIdP rises by three.
	 */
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

	/**
	 * resIdK0 is two above resIdJ0 and resIdL0 is two above that, while resIdK1 is only one above
	 * resIdJ1, so the columns of a group drift apart.
	 */
	public static final int resIdK = 2131296667;
	public static final int resIdK0 = 2131296729;
	public static final int resIdK1 = 2131296788;
	public static final int resIdK2 = 2131296845;

	public static final int resIdL = 2131296668;
	public static final int resIdL0 = 2131296731;
	/**
	 * resIdL1 is three above resIdK1, another gap that rules out offset arithmetic between groups.
	 */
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
	 * resIdP jumps three above resIdO, breaking the one-per-letter run that holds from resIdA to
	 * resIdO.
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
	/**
	 * resIdW0 is two above resIdV0, while resIdW and resIdW2 are each one above their V
	 * counterparts.
	 */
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

	/**
	 * resIdZ is the largest bare uppercase value. The next literal above it is resIdLowerA0, so
	 * the uppercase and lowercase sets interleave in numeric order.
	 */
	public static final int resIdZ = 2131296684;
	public static final int resIdZ0 = 2131296748;
	public static final int resIdZ1 = 2131296805;
	public static final int resIdZ2 = 2131296860;

	/**
	 * resIdLowerA and resIdLowerB have five fields each, ending at suffix 3, and they are the only
	 * groups that do. resIdLowerA also sits far below resIdLowerB.
	 */
	public static final int resIdLowerA = 2131296513;
	public static final int resIdLowerA0 = 2131296686;
	public static final int resIdLowerA1 = 2131296749;
	public static final int resIdLowerA2 = 2131296806;
	/**
	 * resIdLowerA3 is the second-largest literal. Only resIdLowerB3, one above it, is higher.
	 */
	public static final int resIdLowerA3 = 2131296861;

	/**
	 * The bare lowercase values from resIdLowerB to resIdLowerZ all lie below resIdA, so in
	 * numeric order they come before the bare uppercase fields declared above them.
	 */
	public static final int resIdLowerB = 2131296631;
	public static final int resIdLowerB0 = 2131296687;
	public static final int resIdLowerB1 = 2131296750;
	public static final int resIdLowerB2 = 2131296807;
	public static final int resIdLowerB3 = 2131296862;

	/**
	 * From resIdLowerC onward each group stops at suffix 2. A reference such as resIdLowerC3 has
	 * no field and fails to compile.
	 */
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
	/**
	 * resIdLowerE2 is two above resIdLowerD2, though resIdLowerE and resIdLowerE0 are each one
	 * above their D counterparts.
	 */
	public static final int resIdLowerE2 = 2131296811;

	public static final int resIdLowerF = 2131296635;
	public static final int resIdLowerF0 = 2131296692;
	public static final int resIdLowerF1 = 2131296754;
	public static final int resIdLowerF2 = 2131296812;

	/**
	 * resIdLowerG skips two above resIdLowerF, one of the few gaps among the bare lowercase
	 * fields.
	 */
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
	/**
	 * resIdLowerL1 is two above resIdLowerK1, so the suffix-1 column is not evenly spaced either.
	 */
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
	/**
	 * resIdLowerP2 lies three above resIdLowerO2, the widest step in the lowercase suffix-2
	 * column.
	 */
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
	/**
	 * resIdLowerZ2 sits one below resIdA2, the same point where the lowercase set hands over to
	 * the uppercase set in the other columns.
	 */
	public static final int resIdLowerZ2 = 2131296834;

    // Names the code reads, each an alias of its generated resource id.
    public static final int aboutAppName = R.id.aboutAppName;
    /**
     * Each alias reads its R.id field once, when the class initializes. R is used without an
     * import, so it is this package's R class, and removing or renaming an R.id entry breaks the
     * build until the alias changes with it. Whether an alias is a compile-time constant depends
     * on R's declaration, not on this class.
     */
    public static final int aboutCopyright = R.id.aboutCopyright;
    public static final int aboutUid = R.id.aboutUid;
    public static final int aboutVersion = R.id.aboutVersion;
    public static final int accountActionButton = R.id.accountActionButton;
    public static final int accountImage = R.id.accountImage;
    public static final int actionFabId = R.id.actionFabId;
    /**
     * alignStyleButton1 to alignStyleButton3 are separate fields with no array behind them. Code
     * that walks them by index must list them itself.
     */
    public static final int alignStyleButton1 = R.id.alignStyleButton1;
    public static final int alignStyleButton2 = R.id.alignStyleButton2;
    public static final int alignStyleButton3 = R.id.alignStyleButton3;
    public static final int avatar = R.id.avatar;
    public static final int backgroundColorPalette = R.id.backgroundColorPalette;
    public static final int badge = R.id.badge;
    public static final int badgeNew = R.id.badgeNew;
    public static final int bodyText = R.id.bodyText;
    public static final int bookmarkIcon = R.id.bookmarkIcon;
    public static final int bottomBar = R.id.bottomBar;
    public static final int bottomBarTouchArea = R.id.bottomBarTouchArea;
    /**
     * Names in snake_case, such as bottom_panel, match their R.id field exactly. Keep the spelling
     * as it stands, because the right-hand side must name an existing R.id field.
     */
    public static final int bottom_panel = R.id.bottom_panel;
    public static final int bubbleArrowBottom = R.id.bubbleArrowBottom;
    public static final int bubbleArrowTop = R.id.bubbleArrowTop;
    public static final int bubbleContent = R.id.bubbleContent;
    public static final int bubbleScroll = R.id.bubbleScroll;
    public static final int buttonBookmark = R.id.buttonBookmark;
    public static final int buttonPlayPause = R.id.buttonPlayPause;
    public static final int buttonStop = R.id.buttonStop;
    public static final int charSizeSeekBar = R.id.charSizeSeekBar;
    public static final int charSpacingSeekBar = R.id.charSpacingSeekBar;
    public static final int charSpacingText = R.id.charSpacingText;
    public static final int checkBox = R.id.checkBox;
    /**
     * choiceButton0 to choiceButton2 are independent fields. The matching digits in the
     * choiceLabel names in ResourceIdTable are a naming match only, and nothing here links the two
     * by value.
     */
    public static final int choiceButton0 = R.id.choiceButton0;
    public static final int choiceButton1 = R.id.choiceButton1;
    public static final int choiceButton2 = R.id.choiceButton2;
    /**
     * closeButton and close_button read two different R.id fields. Merging them would change which
     * entry code reaches.
     */
    public static final int closeButton = R.id.closeButton;
    public static final int close_button = R.id.close_button;
    /**
     * collapseButton reads R.id.secondary_button, so it always equals secondary_button. Any lookup
     * keyed by the int cannot tell the two apart, and the two can never both be case labels in one
     * switch: either they are equal constants, giving a duplicate label, or they are not constants
     * at all.
     */
    public static final int collapseButton = R.id.secondary_button;
    /**
     * colorModeCustom, colorModeDefault and colorModeInverted share their names with R.string
     * aliases in ResourceIdTable. With both classes statically imported the simple names are
     * ambiguous, so qualify them.
     */
    public static final int colorModeCustom = R.id.colorModeCustom;
    public static final int colorModeDefault = R.id.colorModeDefault;
    public static final int colorModeGroup = R.id.colorModeGroup;
    public static final int colorModeInverted = R.id.colorModeInverted;
    public static final int colorTypeButton = R.id.colorTypeButton;
    public static final int colorTypeText = R.id.colorTypeText;
    public static final int compositionDirectionButton = R.id.compositionDirectionButton;
    public static final int compositionDirectionLayout = R.id.compositionDirectionLayout;
    public static final int compositionDirectionText = R.id.compositionDirectionText;
    public static final int container = R.id.container;
    public static final int contentFrame = R.id.contentFrame;
    public static final int coverLeft = R.id.coverLeft;
    public static final int coverPrimary = R.id.coverPrimary;
    public static final int coverRight = R.id.coverRight;
    public static final int coverSingle = R.id.coverSingle;
    public static final int coverSingleAlt = R.id.coverSingleAlt;
    public static final int coverWide = R.id.coverWide;
    public static final int defaultShadeRatioText = R.id.defaultShadeRatioText;
    public static final int dialogSizeValueText = R.id.dialogSizeValueText;
    public static final int dialogSwitch = R.id.dialogSwitch;
    public static final int downloadSectionHeader = R.id.downloadSectionHeader;
    public static final int downloadSwitch = R.id.downloadSwitch;
    public static final int drawerHeaderTitle = R.id.drawerHeaderTitle;
    public static final int drawerItemIcon = R.id.drawerItemIcon;
    public static final int drawerItemLabel = R.id.drawerItemLabel;
    /**
     * drawerLayout and drawerList read distinct R.id fields, as do the drawerItem and drawerHeader
     * aliases. None is derived from another.
     */
    public static final int drawerLayout = R.id.drawerLayout;
    public static final int drawerList = R.id.drawerList;
    public static final int duration_timer = R.id.duration_timer;
    public static final int editContent = R.id.editContent;
    public static final int editText = R.id.editText;
    public static final int elapsed_timer = R.id.elapsed_timer;
    public static final int emptyIcon = R.id.emptyIcon;
    /**
     * emptyMessage and emptyTitle here hold R.id values, while the same names in ResourceIdTable
     * hold R.string values. Both are int, so passing the wrong one still compiles.
     */
    public static final int emptyMessage = R.id.emptyMessage;
    public static final int emptyTitle = R.id.emptyTitle;
    /**
     * expandButton reads R.id.primary_button and so equals primary_button. A change to either
     * name's R.id target must be made on both lines to keep them apart or together on purpose.
     */
    public static final int expandButton = R.id.primary_button;
    public static final int extraIcon = R.id.extraIcon;
    /**
     * extra_button shares its R.id field with itemSelectButton below, so the two hold the same
     * int.
     */
    public static final int extra_button = R.id.extra_button;
    public static final int firstBadge = R.id.firstBadge;
    /**
     * The firstItem, secondItem and thirdItem button and row aliases are six independent fields.
     * Adding a fourth item needs its own aliases and R.id entries.
     */
    public static final int firstItemButton = R.id.firstItemButton;
    public static final int firstItemRow = R.id.firstItemRow;
    public static final int floatContainer = R.id.floatContainer;
    public static final int floatMenuBackground = R.id.floatMenuBackground;
    public static final int floatMenuItemContainer = R.id.floatMenuItemContainer;
    public static final int floatMenuItemIcon = R.id.floatMenuItemIcon;
    public static final int floatMenuItemText = R.id.floatMenuItemText;
    public static final int fontButton = R.id.fontButton;
    public static final int fontCheckBox = R.id.fontCheckBox;
    public static final int fontNameText = R.id.fontNameText;
    public static final int fontSection = R.id.fontSection;
    public static final int fontSettingsDivider = R.id.fontSettingsDivider;
    public static final int fontSettingsRow = R.id.fontSettingsRow;
    public static final int fontSpinner = R.id.fontSpinner;
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int header = R.id.header;
    public static final int helpContainer = R.id.helpContainer;
    public static final int icon = R.id.icon;
    public static final int imageCaptionText = R.id.imageCaptionText;
    public static final int indentLayout = R.id.indentLayout;
    public static final int insetView = R.id.insetView;
    public static final int itemList = R.id.itemList;
    /**
     * itemSelectButton reads R.id.extra_button, the same field as extra_button. Code that treats
     * them as different entries would reach the same one.
     */
    public static final int itemSelectButton = R.id.extra_button;
    public static final int itemTitle = R.id.itemTitle;
    public static final int layoutTypeSpinner = R.id.layoutTypeSpinner;
    public static final int leftPage = R.id.leftPage;
    public static final int leftPageBadge = R.id.leftPageBadge;
    public static final int lineSpacingSeekBar = R.id.lineSpacingSeekBar;
    public static final int lineSpacingText = R.id.lineSpacingText;
    public static final int lineWidthMediumButton = R.id.lineWidthMediumButton;
    public static final int lineWidthThickButton = R.id.lineWidthThickButton;
    public static final int lineWidthThinButton = R.id.lineWidthThinButton;
    public static final int loggedInLayout = R.id.loggedInLayout;
    public static final int loggedOutLayout = R.id.loggedOutLayout;
    public static final int maxSizeLabel = R.id.maxSizeLabel;
    public static final int maximumRatioText = R.id.maximumRatioText;
    public static final int menuBookmark = R.id.menuBookmark;
    /**
     * menuButton and menu_button read different R.id fields. panelToggleButton below shares
     * menu_button's field, not this one.
     */
    public static final int menuButton = R.id.menuButton;
    public static final int menuDrawer = R.id.menuDrawer;
    public static final int menuItems = R.id.menuItems;
    public static final int menuSettings = R.id.menuSettings;
    /**
     * menu_button and panelToggleButton hold the same int, because both read R.id.menu_button.
     */
    public static final int menu_button = R.id.menu_button;
    public static final int message = R.id.message;
    public static final int middleRatioText = R.id.middleRatioText;
    public static final int minSizeLabel = R.id.minSizeLabel;
    public static final int minimumRatioText = R.id.minimumRatioText;
    public static final int modeEnabledFooter = R.id.modeEnabledFooter;
    public static final int modeEnabledHeader = R.id.modeEnabledHeader;
    public static final int modeEnabledHelpRow = R.id.modeEnabledHelpRow;
    public static final int nameText = R.id.nameText;
    public static final int nextButton = R.id.nextButton;
    public static final int noteIcon = R.id.noteIcon;
    public static final int optionalRow = R.id.optionalRow;
    public static final int otherSettingsRow = R.id.otherSettingsRow;
    public static final int overlay = R.id.overlay;
    public static final int overlayContainer = R.id.overlayContainer;
    public static final int overlaySwitch = R.id.overlaySwitch;
    public static final int pageContainer = R.id.pageContainer;
    public static final int pageLabel = R.id.pageLabel;
    public static final int pairContainer = R.id.pairContainer;
    public static final int paletteOverlay = R.id.paletteOverlay;
    /**
     * panelToggleButton reads R.id.menu_button, so it equals menu_button and not menuButton,
     * despite the closer name.
     */
    public static final int panelToggleButton = R.id.menu_button;
    public static final int pinButton = R.id.pinButton;
    public static final int play_pause_button = R.id.play_pause_button;
    public static final int popupContainer = R.id.popupContainer;
    public static final int positionDot = R.id.positionDot;
    public static final int positionMark = R.id.positionMark;
    public static final int positionSeekBar = R.id.positionSeekBar;
    public static final int positionSelector = R.id.positionSelector;
    public static final int previousButton = R.id.previousButton;
    /**
     * primary_button and expandButton hold the same int. Changing this line alone leaves
     * expandButton on the old entry.
     */
    public static final int primary_button = R.id.primary_button;
    public static final int progressBar = R.id.progressBar;
    public static final int progress_seek_bar = R.id.progress_seek_bar;
    public static final int radioGroup = R.id.radioGroup;
    /**
     * radioModeEnabled, radioModeOne and radioModeZero are separate aliases. Nothing here limits
     * which of them code may select.
     */
    public static final int radioModeEnabled = R.id.radioModeEnabled;
    public static final int radioModeOne = R.id.radioModeOne;
    public static final int radioModeZero = R.id.radioModeZero;
    public static final int rate_button = R.id.rate_button;
    public static final int rate_seek_bar = R.id.rate_seek_bar;
    public static final int rate_text = R.id.rate_text;
    public static final int recyclerView = R.id.recyclerView;
    public static final int redoButton = R.id.redoButton;
    public static final int removeTtsData = R.id.removeTtsData;
    public static final int rewind_button = R.id.rewind_button;
    public static final int rightPage = R.id.rightPage;
    public static final int rightPageBadge = R.id.rightPageBadge;
    public static final int rootContainer = R.id.rootContainer;
    public static final int rubyLayout = R.id.rubyLayout;
    public static final int rubySwitch = R.id.rubySwitch;
    public static final int screenNameText = R.id.screenNameText;
    public static final int screenText = R.id.screenText;
    public static final int searchResultText = R.id.searchResultText;
    public static final int searchView = R.id.searchView;
    public static final int secondBadge = R.id.secondBadge;
    public static final int secondItemButton = R.id.secondItemButton;
    public static final int secondItemRow = R.id.secondItemRow;
    /**
     * secondary_button and collapseButton hold the same int. Editing one line without the other
     * splits them.
     */
    public static final int secondary_button = R.id.secondary_button;
    public static final int seekBarPosition = R.id.seekBarPosition;
    public static final int selectedIcon = R.id.selectedIcon;
    public static final int settingsButton = R.id.settingsButton;
    public static final int share = R.id.share;
    public static final int shareButton = R.id.shareButton;
    public static final int sizeSeekBar = R.id.sizeSeekBar;
    public static final int sizeSwitch = R.id.sizeSwitch;
    public static final int sizeSwitchRow = R.id.sizeSwitchRow;
    public static final int sizeValueText = R.id.sizeValueText;
    public static final int skipButton = R.id.skipButton;
    public static final int sound_panel = R.id.sound_panel;
    public static final int speechHighlight = R.id.speechHighlight;
    public static final int speechItemText = R.id.speechItemText;
    public static final int speechList = R.id.speechList;
    public static final int speechNextItem = R.id.speechNextItem;
    public static final int speechNextPage = R.id.speechNextPage;
    public static final int speechPlay = R.id.speechPlay;
    public static final int speechPrevItem = R.id.speechPrevItem;
    public static final int speechPrevPage = R.id.speechPrevPage;
    public static final int speechProgress = R.id.speechProgress;
    public static final int speechSettings = R.id.speechSettings;
    public static final int speechTitle = R.id.speechTitle;
    public static final int spreadLayout = R.id.spreadLayout;
    public static final int stop_button = R.id.stop_button;
    /**
     * styleButton1 to styleButton6 are six independent fields, separate from the alignStyleButton
     * set. Code that needs them in order lists them itself.
     */
    public static final int styleButton1 = R.id.styleButton1;
    public static final int styleButton2 = R.id.styleButton2;
    public static final int styleButton3 = R.id.styleButton3;
    public static final int styleButton4 = R.id.styleButton4;
    public static final int styleButton5 = R.id.styleButton5;
    public static final int styleButton6 = R.id.styleButton6;
    public static final int submitItem = R.id.submitItem;
    public static final int subtitle = R.id.subtitle;
    public static final int swipeRefresh = R.id.swipeRefresh;
    public static final int switchRow = R.id.switchRow;
    public static final int switchView = R.id.switchView;
    public static final int tabLayout = R.id.tabLayout;
    public static final int textColorPalette = R.id.textColorPalette;
    public static final int textElapsedTime = R.id.textElapsedTime;
    public static final int textInputLayout = R.id.textInputLayout;
    public static final int textRemainingTime = R.id.textRemainingTime;
    public static final int textSizeBackButton = R.id.textSizeBackButton;
    public static final int textSizePanelBar = R.id.textSizePanelBar;
    public static final int textSizeResetButton = R.id.textSizeResetButton;
    public static final int textSizeSeekBar = R.id.textSizeSeekBar;
    public static final int textSizeToggleButton = R.id.textSizeToggleButton;
    public static final int textSizeValue = R.id.textSizeValue;
    public static final int thirdItemButton = R.id.thirdItemButton;
    public static final int thirdItemRow = R.id.thirdItemRow;
    public static final int thumbnail = R.id.thumbnail;
    public static final int thumbnailImage = R.id.thumbnailImage;
    public static final int thumbnailMarkerLeft = R.id.thumbnailMarkerLeft;
    public static final int thumbnailMarkerRight = R.id.thumbnailMarkerRight;
    public static final int thumbnailPageLabel = R.id.thumbnailPageLabel;
    /**
     * thumbnailPairImageFirst and thumbnailPairImageSecond, like the paired marker aliases, read
     * distinct R.id fields. No field is computed from its partner.
     */
    public static final int thumbnailPairImageFirst = R.id.thumbnailPairImageFirst;
    public static final int thumbnailPairImageSecond = R.id.thumbnailPairImageSecond;
    public static final int thumbnailPairLayout = R.id.thumbnailPairLayout;
    public static final int thumbnailPairMarkerFirst = R.id.thumbnailPairMarkerFirst;
    public static final int thumbnailPairMarkerSecond = R.id.thumbnailPairMarkerSecond;
    public static final int thumbnailPanel = R.id.thumbnailPanel;
    public static final int thumbnailRecyclerView = R.id.thumbnailRecyclerView;
    public static final int timeText = R.id.timeText;
    public static final int tipDescription = R.id.tipDescription;
    public static final int tipFooterButton = R.id.tipFooterButton;
    public static final int tipImage = R.id.tipImage;
    public static final int tipPager = R.id.tipPager;
    public static final int tipTitle = R.id.tipTitle;
    public static final int title = R.id.title;
    public static final int titleLabel = R.id.titleLabel;
    public static final int tocTitle = R.id.tocTitle;
    /**
     * toggleFabId and actionFabId are separate R.id aliases, and toggle_button is a third,
     * unrelated field.
     */
    public static final int toggleFabId = R.id.toggleFabId;
    public static final int toggle_button = R.id.toggle_button;
    public static final int toolbar = R.id.toolbar;
    public static final int topBar = R.id.topBar;
    public static final int top_panel = R.id.top_panel;
    public static final int tweetDate = R.id.tweetDate;
    public static final int tweetEnabledSwitch = R.id.tweetEnabledSwitch;
    public static final int tweetMessage = R.id.tweetMessage;
    public static final int tweetScreenName = R.id.tweetScreenName;
    public static final int undoButton = R.id.undoButton;
    public static final int viewPager = R.id.viewPager;
    public static final int viewSettingsLayout = R.id.viewSettingsLayout;
    public static final int webView = R.id.webView;
    /**
     * zoomSeekBar is the last alias. Since each alias reads only its own R.id field, the order of
     * these lines does not affect any value.
     */
    public static final int zoomSeekBar = R.id.zoomSeekBar;
}
