/*
 * Holds login message codes as public Integer constants, one per numeric value, each name ending
 * in its own value. The set has gaps: for example 2, 12, 13 and 16 have no constant, and nothing
 * in the class maps a value back to a name. The fields are final and Integer is immutable, so the
 * values cannot change at run time.
 */
package login;

/**
 * Login message codes.
 * */
@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public class LoginMessageCodes {

    // The fields are boxed Integer, not int, so they are not compile-time constants. They cannot
    // serve as switch case labels, are read at run time rather than inlined into other classes,
    // and should be compared with equals.
    public static final Integer CODE_0 = 0;
    public static final Integer CODE_1 = 1;
    public static final Integer CODE_3 = 3;
    public static final Integer CODE_4 = 4;
    public static final Integer CODE_5 = 5;
    public static final Integer CODE_6 = 6;
    public static final Integer CODE_7 = 7;
    public static final Integer CODE_8 = 8;
    public static final Integer CODE_9 = 9;
    public static final Integer CODE_10 = 10;
    public static final Integer CODE_11 = 11;
    public static final Integer CODE_14 = 14;
    public static final Integer CODE_15 = 15;
    public static final Integer CODE_17 = 17;
    public static final Integer CODE_18 = 18;
    public static final Integer CODE_19 = 19;
    public static final Integer CODE_20 = 20;
    public static final Integer CODE_21 = 21;
    public static final Integer CODE_23 = 23;
    public static final Integer CODE_24 = 24;
    public static final Integer CODE_28 = 28;
    public static final Integer CODE_29 = 29;
    public static final Integer CODE_31 = 31;
    public static final Integer CODE_32 = 32;
    public static final Integer CODE_33 = 33;
    public static final Integer CODE_34 = 34;
    public static final Integer CODE_35 = 35;
    public static final Integer CODE_36 = 36;
    public static final Integer CODE_37 = 37;
    public static final Integer CODE_38 = 38;
    public static final Integer CODE_39 = 39;
    public static final Integer CODE_41 = 41;
    public static final Integer CODE_42 = 42;
    public static final Integer CODE_43 = 43;
    public static final Integer CODE_45 = 45;
    public static final Integer CODE_46 = 46;
    public static final Integer CODE_47 = 47;
    public static final Integer CODE_48 = 48;
    public static final Integer CODE_49 = 49;
    public static final Integer CODE_50 = 50;
    public static final Integer CODE_51 = 51;
    public static final Integer CODE_52 = 52;
    public static final Integer CODE_53 = 53;
    public static final Integer CODE_54 = 54;
    public static final Integer CODE_57 = 57;
    public static final Integer CODE_58 = 58;
    public static final Integer CODE_60 = 60;
    public static final Integer CODE_61 = 61;
    public static final Integer CODE_62 = 62;
    public static final Integer CODE_63 = 63;
    public static final Integer CODE_66 = 66;
    public static final Integer CODE_68 = 68;
    public static final Integer CODE_70 = 70;
    public static final Integer CODE_71 = 71;
    public static final Integer CODE_72 = 72;
    public static final Integer CODE_73 = 73;
    public static final Integer CODE_74 = 74;
    public static final Integer CODE_75 = 75;
    public static final Integer CODE_76 = 76;
    public static final Integer CODE_78 = 78;
    public static final Integer CODE_79 = 79;
    // Declared before CODE_80; declaration order has no effect, since each field is independent.
    public static final Integer CODE_81 = 81;
    public static final Integer CODE_80 = 80;
    public static final Integer CODE_82 = 82;
    // Marked deprecated; the value stays defined, so existing comparisons against it still
    // compile, with a warning.
    @Deprecated public static final Integer CODE_83 = 83;
    public static final Integer CODE_84 = 84;
    public static final Integer CODE_85 = 85;
    public static final Integer CODE_86 = 86;
    public static final Integer CODE_87 = 87;
    public static final Integer CODE_89 = 89;
    public static final Integer CODE_90 = 90;
    public static final Integer CODE_91 = 91;
    public static final Integer CODE_92 = 92;
    public static final Integer CODE_93 = 93;
    public static final Integer CODE_94 = 94;
    public static final Integer CODE_95 = 95;
    public static final Integer CODE_96 = 96;
    public static final Integer CODE_97 = 97;
    public static final Integer CODE_98 = 98;
    public static final Integer CODE_99 = 99;
    public static final Integer CODE_100 = 100;
    public static final Integer CODE_101 = 101;
    public static final Integer CODE_102 = 102;
    public static final Integer CODE_103 = 103;
    public static final Integer CODE_104 = 104;
    // Followed by 109, 111 and 112, with no 108 or 110; the blank lines below group some codes
    // without changing any value.
    public static final Integer CODE_107 = 107;

    public static final Integer CODE_109 = 109;

    public static final Integer CODE_111 = 111;

    public static final Integer CODE_112 = 112;
    public static final Integer CODE_113 = 113;

    public static final Integer CODE_114 = 114;

    public static final Integer CODE_115 = 115;

    public static final Integer CODE_116 = 116;
    public static final Integer CODE_117 = 117;
    public static final Integer CODE_118 = 118;
    public static final Integer CODE_119 = 119;
    public static final Integer CODE_120 = 120;
    public static final Integer CODE_121 = 121;
    public static final Integer CODE_122 = 122;

    public static final Integer CODE_123 = 123;

    public static final Integer CODE_124 = 124;
    public static final Integer CODE_126 = 126;
    public static final Integer CODE_127 = 127;
    // Autoboxing goes through Integer.valueOf, which caches only -128 to 127. So CODE_127 ==
    // Integer.valueOf(127) is true, but from CODE_128 on the same check against a separately boxed
    // value may be false, and == is unreliable.
    public static final Integer CODE_128 = 128;
    public static final Integer CODE_129 = 129;
    public static final Integer CODE_130 = 130;

    public static final Integer CODE_131 = 131;

    public static final Integer CODE_133 = 133;
    public static final Integer CODE_134 = 134;

    public static final Integer CODE_136 = 136;

    public static final Integer CODE_137 = 137;

    public static final Integer CODE_138 = 138;
    public static final Integer CODE_139 = 139;
    public static final Integer CODE_140 = 140;

    public static final Integer CODE_141 = 141;
    public static final Integer CODE_143 = 143;

    public static final Integer CODE_144 = 144;

    public static final Integer CODE_145 = 145;
    public static final Integer CODE_146 = 146;
    public static final Integer CODE_147 = 147;
    public static final Integer CODE_148 = 148;
    public static final Integer CODE_149 = 149;
    public static final Integer CODE_150 = 150;
    public static final Integer CODE_151 = 151;
    public static final Integer CODE_152 = 152;
    public static final Integer CODE_154 = 154;
    public static final Integer CODE_157 = 157;
    public static final Integer CODE_158 = 158;
    public static final Integer CODE_159 = 159;
    public static final Integer CODE_161 = 161;
    public static final Integer CODE_162 = 162;
    public static final Integer CODE_163 = 163;
    public static final Integer CODE_164 = 164;
    // Last and highest defined code; values above 166 have no constant here.
    public static final Integer CODE_166 = 166;
}
