/*
 * Declares the integer command codes used by the protocol package; the class has no behavior of
 * its own. The first group, BMO_LOGIN through BMO_ERROR, occupies 101 to 150, and the second, the
 * BMO_OP_ values, occupies 1 to 34, so no value appears in both. All are compile-time constants,
 * which the compiler inlines into every class that reads them, so changing a value requires
 * recompiling those classes as well.
 */
package com.torretor.bmcore.protocol;

public class Order {

    /**
     * Values rise from 101. No constant in this group uses 142, 143 or 149.
     */
    public static final int BMO_LOGIN = 101;
    public static final int BMO_ENTERROOM = 102;
    public static final int BMO_QUITROOM = 103;
    public static final int BMO_PUBTEXT = 104;
    public static final int BMO_PRITEXT = 105;
    public static final int BMO_USER = 106;
    public static final int BMO_CHANGENICK = 107;
    public static final int BMO_CHANGEUSERDEF = 108;

    public static final int BMO_ROOMLIST = 109;
    public static final int BMO_ROOM = 110;
    public static final int BMO_NEWUSER = 111;
    /**
     * 112 does not overlap any BMO_OP_ value, since those stop at 34.
     */
    public static final int BMO_OP = 112;

    public static final int BMO_GETMIC = 113;
    public static final int BMO_PUTMIC = 114;
    public static final int BMO_VOICE = 115;
    public static final int BMO_ENABLEVPM = 116;
    public static final int BMO_VPM = 117;
    public static final int BMO_QUITVPM = 118;
    public static final int BMO_BROADCAST = 119;
    public static final int BMO_SOP = 120;
    public static final int BMO_CC = 121;
    public static final int BMO_SROOM = 122;
    public static final int BMO_SUSER = 123;

    public static final int BMO_REGUSER = 124;
    public static final int BMO_MODIFYUSER = 125;
    public static final int BMO_SETUP = 126;

    public static final int BMO_PREENTERROOM = 127;
    public static final int BMO_LIVING = 128;
    public static final int BMO_SLOCEKER = 129;
    public static final int BMO_SETP2PINFO = 130;

    public static final int BMO_CHANGEVIDEOSUPPORTED = 131;
    public static final int BMO_GETSHOWMEETING = 132;
    public static final int BMO_PUTSHOWMEETING = 133;
    public static final int BMO_VIDEO = 134;
    public static final int BMO_TESTNET = 135;
    public static final int BMO_INOUTSHOWMEETING = 136;
    public static final int BMO_FINDUSER = 137;
    public static final int BMO_TRANSFERCREDIT = 138;
    public static final int BMO_INOUTSHOWPERSONAL = 139;
    public static final int BMO_CHANGEPVIDEO = 140;
    public static final int BMO_PVIDEOCLOSE = 141;
    /**
     * The sequence jumps from 141 to 144, leaving 142 and 143 without a constant.
     */
    public static final int BMO_CHANGEUSERDEFDATA = 144;

    public static final int BMO_CHANGEVIDEOFORMAT = 145;
    public static final int BMO_PUB_FILE = 146;
    public static final int BMO_PRI_FILE = 147;
    public static final int BMO_CHANGELOCATION = 148;

    /**
     * 150 is the top of the command range and leaves 149 unassigned. It also differs from every
     * ErrorCode value, which fall within -1 to 47, 1027 to 1122, and 10000 and above.
     */
    public static final int BMO_ERROR = 150;

    /**
     * This group starts at 1, so none of its values is 0.
     */
    public static final int BMO_OP_KICK = 1;
    public static final int BMO_OP_GETMIC = 2;
    public static final int BMO_OP_SETNAME = 3;
    public static final int BMO_OP_SETLEVEL = 4;
    public static final int BMO_OP_SETEXTDATA1 = 5;
    public static final int BMO_OP_VPM = 6;
    public static final int BMO_OP_SETTOPIC = 7;
    public static final int BMO_OP_ROOMLOCK = 8;
    public static final int BMO_OP_MICLOCK = 9;
    public static final int BMO_OP_NOVOICE = 10;
    public static final int BMO_OP_NOREQVOICE = 11;
    public static final int BMO_OP_NOTEXT = 12;
    public static final int BMO_OP_NOREQTEXT = 13;
    public static final int BMO_OP_NOVIDEO = 14;
    public static final int BMO_OP_NOREQVIDEO = 15;
    public static final int BMO_OP_CLEARNO = 16;
    public static final int BMO_OP_ROOMBC = 17;
    public static final int BMO_OP_CATEBC = 18;
    public static final int BMO_OP_SITEBC = 19;
    public static final int BMO_OP_SHOWMEETING = 20;
    public static final int BMO_OP_PUTMIC = 21;
    public static final int BMO_OP_GETSHOWMEETING = 22;
    public static final int BMO_OP_PUTSHOWMEETING = 23;
    public static final int BMO_OP_SETROOMNAME = 24;
    public static final int BMO_OP_QUERYINFO = 25;
    public static final int BMO_OP_INTERCEPTTEXT = 26;
    /**
     * The sequence skips from 26 to 29; no constant here uses 27 or 28.
     */
    public static final int BMO_OP_BAN = 29;
    public static final int BMO_OP_SETRESTRICT = 30;
    public static final int BMO_OP_SETEXTDATA2 = 31;
    public static final int BMO_OP_INTERCEPTVPM = 32;
    public static final int BMO_OP_MOVEUSER = 33;
    /**
     * 34 is the highest value in this group.
     */
    public static final int BMO_OP_CATECAST = 34;

}
