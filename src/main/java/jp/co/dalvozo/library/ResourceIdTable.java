/*
 * Supplies int values as public static final fields and runs no logic of its own. Part of the
 * fields are fixed to integer literals, grouped by a letter and an optional digit suffix. The rest
 * are aliases that copy their value from the R.string field of the same name. The only step that
 * ever runs is class initialization, which reads each R.string field once when the class is first
 * used. Every field is final, so readers see the same values for as long as the class is loaded.
 */
package jp.co.dalvozo.library;

/**
 * No constructor is declared, so Java supplies a public no-argument one. An instance would carry
 * nothing, because every field is static, so readers go through the class name.
 */
public final class ResourceIdTable {

	/**
	 * A static final int with a literal initializer is a compile-time constant, so javac copies
	 * the number into each class that reads it. After changing a literal here, rebuild those
	 * readers as well, or they keep the old number.
	 */
	public static final int strIdA = 2131886425;
	/**
	 * Inside a letter group the suffix orders the values: strIdA is below strIdA0, which is below
	 * strIdA1. Every letter group in the table follows the same rising pattern, including the
	 * lowercase groups up to suffix 2.
	 */
	public static final int strIdA0 = 2131886530;
	/**
	 * No two literal fields share a value. Sorted by number they form a strictly rising chain,
	 * from strIdLowerA at the bottom to strIdLowerT2 at the top, so each literal maps back to
	 * exactly one name.
	 */
	public static final int strIdA1 = 2131886598;

	/**
	 * Neighbouring names do not hold evenly spaced numbers, so read each field by name and never
	 * add an offset to another field. For example, strIdA to strIdB rises by one, but strIdF to
	 * strIdG rises by four.
	 */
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
	/**
	 * strIdE0 lies five above strIdD0, not one, so the suffix-0 fields break any arithmetic
	 * between groups as well.
	 */
	public static final int strIdE0 = 2131886538;
	public static final int strIdE1 = 2131886603;

	public static final int strIdF = 2131886430;
	public static final int strIdF0 = 2131886539;
	public static final int strIdF1 = 2131886604;

	/**
	 * strIdG to strIdH rises by one and strIdH to strIdI by five, so even a run of consecutive
	 * letters need not be evenly spaced.
	 */
	public static final int strIdG = 2131886434;
	public static final int strIdG0 = 2131886540;
	public static final int strIdG1 = 2131886605;

	public static final int strIdH = 2131886435;
	public static final int strIdH0 = 2131886542;
	/**
	 * strIdH1 is three above strIdG1 while strIdH is only one above strIdG, so the columns of a
	 * group move by different steps from letter to letter.
	 */
	public static final int strIdH1 = 2131886608;

	/**
	 * From strIdI to strIdZ the bare values climb by exactly one per letter. The suffix-0 fields
	 * in the same stretch still jump, for example strIdI0 to strIdJ0 rises by eight.
	 */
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

	/**
	 * strIdZ is the largest bare uppercase value. The next literal above it is strIdLowerA0, not a
	 * field of the uppercase set, so the two sets interleave in numeric order.
	 */
	public static final int strIdZ = 2131886457;
	public static final int strIdZ0 = 2131886568;
	public static final int strIdZ1 = 2131886629;

	/**
	 * strIdLowerA is the smallest literal in the table and stands far below strIdLowerB. The
	 * lowercase groups from strIdLowerA to strIdLowerT each have four fields, ending at suffix 2.
	 */
	public static final int strIdLowerA = 2131886134;
	public static final int strIdLowerA0 = 2131886458;
	public static final int strIdLowerA1 = 2131886569;
	public static final int strIdLowerA2 = 2131886630;

	/**
	 * The bare lowercase values from strIdLowerB to strIdLowerZ all lie below strIdA. In numeric
	 * order the bare lowercase fields therefore come before the bare uppercase ones, even though
	 * they are declared after them.
	 */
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

	/**
	 * strIdLowerH is three above strIdLowerG, and strIdLowerI0 is seven above strIdLowerH0, so
	 * treat each value as standalone.
	 */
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
	/**
	 * strIdLowerQ2 lies seven above strIdLowerP2, and strIdLowerR2 another seven above that. These
	 * are the widest steps among the suffix-2 fields.
	 */
	public static final int strIdLowerQ2 = 2131886656;

	public static final int strIdLowerR = 2131886409;
	public static final int strIdLowerR0 = 2131886490;
	public static final int strIdLowerR1 = 2131886589;
	public static final int strIdLowerR2 = 2131886663;

	public static final int strIdLowerS = 2131886410;
	/**
	 * strIdLowerS0 is thirty-two above strIdLowerR0, the largest jump between neighbouring
	 * lowercase suffix-0 fields.
	 */
	public static final int strIdLowerS0 = 2131886522;
	public static final int strIdLowerS1 = 2131886590;
	public static final int strIdLowerS2 = 2131886664;

	public static final int strIdLowerT = 2131886411;
	public static final int strIdLowerT0 = 2131886523;
	public static final int strIdLowerT1 = 2131886591;
	public static final int strIdLowerT2 = 2131886665;

	/**
	 * From strIdLowerU to strIdLowerZ each group stops at suffix 1. No suffix-2 field exists for
	 * these letters, so a reference such as strIdLowerU2 fails to compile.
	 */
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

	/**
	 * strIdLowerZ1 tops the lowercase suffix-1 fields and sits one below strIdA1, the same
	 * one-step meeting point seen between strIdLowerZ and strIdA.
	 */
	public static final int strIdLowerZ = 2131886424;
	public static final int strIdLowerZ0 = 2131886529;
	public static final int strIdLowerZ1 = 2131886597;

    // Names the code reads, each an alias of its generated resource id.
    public static final int buttonClose = R.string.buttonClose;
    /**
     * Each alias reads its R.string field once, when the class initializes. R is named without an
     * import, so it is the R class of this package, and an alias whose R.string entry is removed
     * or renamed stops the build. Unlike the literals above, whether an alias is a compile-time
     * constant, and so whether it can be a switch case label, is decided by how R declares the
     * field, not here.
     */
    public static final int buttonNo = R.string.buttonNo;
    public static final int buttonYes = R.string.buttonYes;
    /**
     * cancel and cancelLabel read two separate R.string fields, and nothing here makes them equal.
     * Use the one a screen already uses rather than swapping them.
     */
    public static final int cancel = R.string.cancel;
    public static final int cancelLabel = R.string.cancelLabel;
    public static final int changeWhileBusyMessage = R.string.changeWhileBusyMessage;
    /**
     * choiceLabel0 to choiceLabel2 are three separate fields with no array behind them. Code that
     * needs them by index must list them itself.
     */
    public static final int choiceLabel0 = R.string.choiceLabel0;
    public static final int choiceLabel1 = R.string.choiceLabel1;
    public static final int choiceLabel2 = R.string.choiceLabel2;
    /**
     * colorModeCustom, colorModeDefault and colorModeInverted also appear in ViewResourceIds as
     * R.id aliases. Statically importing both classes makes these simple names ambiguous, so
     * qualify them with the class name.
     */
    public static final int colorModeCustom = R.string.colorModeCustom;
    public static final int colorModeDefault = R.string.colorModeDefault;
    public static final int colorModeInverted = R.string.colorModeInverted;
    public static final int colorWarning = R.string.colorWarning;
    public static final int configTitle = R.string.configTitle;
    public static final int confirmMessage = R.string.confirmMessage;
    public static final int confirmTitle = R.string.confirmTitle;
    /**
     * Aliases ending in Format read R.string like every other alias. Nothing here formats text or
     * checks placeholders, so argument counts are the caller's concern.
     */
    public static final int dataTitleFormat = R.string.dataTitleFormat;
    public static final int dateFormat = R.string.dateFormat;
    public static final int deleteFontsMessage = R.string.deleteFontsMessage;
    public static final int deleteLabel = R.string.deleteLabel;
    public static final int deleteMessage = R.string.deleteMessage;
    public static final int dialogOk = R.string.dialogOk;
    public static final int dialogTitle = R.string.dialogTitle;
    public static final int discardLabel = R.string.discardLabel;
    public static final int discardMessage = R.string.discardMessage;
    public static final int downloadLabel = R.string.downloadLabel;
    public static final int downloadMessage = R.string.downloadMessage;
    public static final int downloadStartedMessage = R.string.downloadStartedMessage;
    public static final int downloadingMessage = R.string.downloadingMessage;
    public static final int editModeTitleFormat = R.string.editModeTitleFormat;
    public static final int editTitle = R.string.editTitle;
    /**
     * emptyMessage and emptyTitle share their names with R.id aliases in ViewResourceIds. The same
     * name therefore yields an R.string value here and an R.id value there, and mixing them up
     * still compiles because both are int.
     */
    public static final int emptyMessage = R.string.emptyMessage;
    public static final int emptyTitle = R.string.emptyTitle;
    public static final int errorMessage = R.string.errorMessage;
    public static final int featureDisabledFormat = R.string.featureDisabledFormat;
    public static final int featureEnabledFormat = R.string.featureEnabledFormat;
    public static final int fetchFailedMessage = R.string.fetchFailedMessage;
    public static final int firstModeName = R.string.firstModeName;
    public static final int fontDownloadLabel = R.string.fontDownloadLabel;
    public static final int fontRemoveLabel = R.string.fontRemoveLabel;
    public static final int fontSettingsLabel = R.string.fontSettingsLabel;
    public static final int fontSettingsTitle = R.string.fontSettingsTitle;
    public static final int fontsDeletedMessage = R.string.fontsDeletedMessage;
    /**
     * The helpTab aliases are independent fields. Nothing here ties them into a list, so code that
     * builds tabs from them chooses the order itself.
     */
    public static final int helpTabBasic = R.string.helpTabBasic;
    public static final int helpTabCrop = R.string.helpTabCrop;
    public static final int helpTabEdit = R.string.helpTabEdit;
    public static final int helpTabTts = R.string.helpTabTts;
    public static final int helpTabTweet = R.string.helpTabTweet;
    public static final int imageCropFailed = R.string.imageCropFailed;
    public static final int imageSaveFailed = R.string.imageSaveFailed;
    public static final int imageShareFailed = R.string.imageShareFailed;
    public static final int infoTitle = R.string.infoTitle;
    public static final int inputErrorMessage = R.string.inputErrorMessage;
    public static final int keepEditingLabel = R.string.keepEditingLabel;
    /**
     * The numbers in the labelMenu names are part of the names only. No labelMenu field is derived
     * from another, so a new label needs its own alias and its own R.string entry.
     */
    public static final int labelMenu101 = R.string.labelMenu101;
    public static final int labelMenu201 = R.string.labelMenu201;
    public static final int labelMenu202 = R.string.labelMenu202;
    public static final int labelMenu203 = R.string.labelMenu203;
    public static final int labelMenu301 = R.string.labelMenu301;
    public static final int labelMenu401 = R.string.labelMenu401;
    public static final int labelMenu501 = R.string.labelMenu501;
    public static final int labelMenu502 = R.string.labelMenu502;
    public static final int labelMenu503 = R.string.labelMenu503;
    public static final int labelMenu504 = R.string.labelMenu504;
    public static final int labelMenu601 = R.string.labelMenu601;
    public static final int labelMenu701 = R.string.labelMenu701;
    public static final int labelMenu702 = R.string.labelMenu702;
    public static final int lineSpacingTitle = R.string.lineSpacingTitle;
    public static final int linkUnavailableToast = R.string.linkUnavailableToast;
    public static final int listTitle601 = R.string.listTitle601;
    public static final int listTitle611 = R.string.listTitle611;
    public static final int listTitle612 = R.string.listTitle612;
    public static final int markerFeatureName = R.string.markerFeatureName;
    /**
     * The signs and numbers in the mediaError names are text only. For example,
     * mediaErrorFormatMinus31 holds whatever R.string.mediaErrorFormatMinus31 holds, and nothing
     * here sets it to -31.
     */
    public static final int mediaErrorDefault = R.string.mediaErrorDefault;
    public static final int mediaErrorFormat10 = R.string.mediaErrorFormat10;
    public static final int mediaErrorFormatMinus1 = R.string.mediaErrorFormatMinus1;
    public static final int mediaErrorFormatMinus31 = R.string.mediaErrorFormatMinus31;
    public static final int mediaErrorFormatMinus32 = R.string.mediaErrorFormatMinus32;
    public static final int mediaErrorFormatMinus99 = R.string.mediaErrorFormatMinus99;
    public static final int mediaErrorMinus100 = R.string.mediaErrorMinus100;
    public static final int mediaErrorToast = R.string.mediaErrorToast;
    public static final int multiPageLabel = R.string.multiPageLabel;
    public static final int negativeLabel = R.string.negativeLabel;
    /**
     * no and yes read different R.string fields from buttonNo and buttonYes, so the two pairs are
     * not interchangeable by value.
     */
    public static final int no = R.string.no;
    public static final int noCommentsMessage = R.string.noCommentsMessage;
    public static final int noCommentsTitle = R.string.noCommentsTitle;
    public static final int noItemsMessage = R.string.noItemsMessage;
    public static final int noOutlineMessage = R.string.noOutlineMessage;
    public static final int noteDialogTitle = R.string.noteDialogTitle;
    public static final int noteLimitMessage = R.string.noteLimitMessage;
    public static final int offlineMessage = R.string.offlineMessage;
    public static final int okLabel = R.string.okLabel;
    public static final int openLinkFailed = R.string.openLinkFailed;
    public static final int pageIdInputTitle = R.string.pageIdInputTitle;
    public static final int positiveButtonText = R.string.positiveButtonText;
    public static final int positiveLabel = R.string.positiveLabel;
    public static final int progressMessage = R.string.progressMessage;
    public static final int ratioValue = R.string.ratioValue;
    public static final int readingSettingsTitle = R.string.readingSettingsTitle;
    public static final int remove = R.string.remove;
    public static final int resetLabel = R.string.resetLabel;
    public static final int resetMessage = R.string.resetMessage;
    public static final int resetTitle = R.string.resetTitle;
    public static final int secondModeName = R.string.secondModeName;
    public static final int sendFailedMessage = R.string.sendFailedMessage;
    public static final int settingsTitle = R.string.settingsTitle;
    public static final int shareImageSubtitle = R.string.shareImageSubtitle;
    public static final int shareImageTitle = R.string.shareImageTitle;
    public static final int shareText = R.string.shareText;
    public static final int signOutMessage = R.string.signOutMessage;
    public static final int singlePageLabel = R.string.singlePageLabel;
    public static final int specificErrorMessage = R.string.specificErrorMessage;
    public static final int speechStart = R.string.speechStart;
    public static final int speechStop = R.string.speechStop;
    public static final int speechUnavailable = R.string.speechUnavailable;
    public static final int storageUnavailable = R.string.storageUnavailable;
    /**
     * The strId-named aliases from here on read R.string, unlike the literal strId fields above.
     * They follow R when resources are regenerated, while the literal fields keep the numbers
     * written in the source.
     */
    public static final int strIdDataRemoved = R.string.strIdDataRemoved;
    public static final int strIdDownloadCanceled = R.string.strIdDownloadCanceled;
    public static final int strIdDownloadFailed = R.string.strIdDownloadFailed;
    /**
     * Each language alias is a separate R.string field. Adding a language needs a new alias line
     * and a matching R.string entry, or the build fails.
     */
    public static final int strIdLanguageChinese = R.string.strIdLanguageChinese;
    public static final int strIdLanguageEnglish = R.string.strIdLanguageEnglish;
    public static final int strIdLanguageIndonesian = R.string.strIdLanguageIndonesian;
    public static final int strIdLanguageJapanese = R.string.strIdLanguageJapanese;
    public static final int strIdLanguageKorean = R.string.strIdLanguageKorean;
    public static final int strIdLanguagePortuguese = R.string.strIdLanguagePortuguese;
    public static final int strIdLanguageSpanish = R.string.strIdLanguageSpanish;
    public static final int strIdLanguageThai = R.string.strIdLanguageThai;
    public static final int strIdLanguageVietnamese = R.string.strIdLanguageVietnamese;
    /**
     * strIdSpeakerFemale and strIdSpeakerMale are two plain aliases. No field here chooses between
     * them.
     */
    public static final int strIdSpeakerFemale = R.string.strIdSpeakerFemale;
    public static final int strIdSpeakerMale = R.string.strIdSpeakerMale;
    public static final int tabDisplayMode = R.string.tabDisplayMode;
    public static final int tabSwitch = R.string.tabSwitch;
    public static final int tabViewSettings = R.string.tabViewSettings;
    public static final int textInputTitle = R.string.textInputTitle;
    public static final int textSizeFormat = R.string.textSizeFormat;
    public static final int textSizeTitle = R.string.textSizeTitle;
    public static final int textTooLongError = R.string.textTooLongError;
    public static final int thirdModeName = R.string.thirdModeName;
    /**
     * Tip strings come as title and description pairs per page: tip1 has four pages, while tip2
     * and tip3 have two each. A new page needs both fields and both R.string entries.
     */
    public static final int tip1Page1Description = R.string.tip1Page1Description;
    public static final int tip1Page1Title = R.string.tip1Page1Title;
    public static final int tip1Page2Description = R.string.tip1Page2Description;
    public static final int tip1Page2Title = R.string.tip1Page2Title;
    public static final int tip1Page3Description = R.string.tip1Page3Description;
    public static final int tip1Page3Title = R.string.tip1Page3Title;
    public static final int tip1Page4Description = R.string.tip1Page4Description;
    public static final int tip1Page4Title = R.string.tip1Page4Title;
    public static final int tip2Page1Description = R.string.tip2Page1Description;
    public static final int tip2Page1Title = R.string.tip2Page1Title;
    public static final int tip2Page2Description = R.string.tip2Page2Description;
    public static final int tip2Page2Title = R.string.tip2Page2Title;
    public static final int tip3Page1Description = R.string.tip3Page1Description;
    public static final int tip3Page1Title = R.string.tip3Page1Title;
    public static final int tip3Page2Description = R.string.tip3Page2Description;
    public static final int tip3Page2Title = R.string.tip3Page2Title;
    public static final int tipFooterButtonLabel = R.string.tipFooterButtonLabel;
    public static final int tipFooterTitle = R.string.tipFooterTitle;
    public static final int titleIndexFormat = R.string.titleIndexFormat;
    /**
     * toolResetMessage and toolResetMessageFormat read two different R.string fields, and neither
     * alias is built from the other.
     */
    public static final int toolResetMessage = R.string.toolResetMessage;
    public static final int toolResetMessageFormat = R.string.toolResetMessageFormat;
    public static final int ttsDataTitle = R.string.ttsDataTitle;
    public static final int ttsDownloadMessage = R.string.ttsDownloadMessage;
    public static final int ttsDownloading = R.string.ttsDownloading;
    public static final int ttsInstallMessage = R.string.ttsInstallMessage;
    public static final int ttsInstallTitle = R.string.ttsInstallTitle;
    public static final int ttsMissingMessage = R.string.ttsMissingMessage;
    public static final int ttsMissingTitle = R.string.ttsMissingTitle;
    public static final int ttsRemoveMessage = R.string.ttsRemoveMessage;
    public static final int ttsUpdateMessage = R.string.ttsUpdateMessage;
    /**
     * The tweet aliases read R.string like the rest. Their values do not depend on any other field
     * in the table.
     */
    public static final int tweetLoginButton = R.string.tweetLoginButton;
    public static final int tweetLoginMessage = R.string.tweetLoginMessage;
    /**
     * voiceDownloadMessage and voiceUpdateMessage are separate from ttsDownloadMessage and
     * ttsUpdateMessage, each reading its own R.string field.
     */
    public static final int voiceDownloadMessage = R.string.voiceDownloadMessage;
    public static final int voiceDownloadTitle = R.string.voiceDownloadTitle;
    public static final int voiceUpdateMessage = R.string.voiceUpdateMessage;
    /**
     * yes is the last alias. A new alias can go anywhere in the class, since initialization order
     * between these independent fields does not change any value.
     */
    public static final int yes = R.string.yes;
}
