package app.columnids;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import utils.CommonUtils2;

/**
 * Column ids for market data fields. Each constant's value is the wire id; its name is picked up
 * by reflection in the static block below.
 */
public class MarketField extends IntValue {
    public static final Integer ID_0 = 0;
    public static final Integer ID_1 = 1;
    public static final Integer ID_2 = 2;
    public static final Integer FIELD_3 = 3;
    public static final Integer FIELD_4 = 4;
    public static final Integer FIELD_5 = 5;
    public static final Integer FIELD_6 = 6;
    public static final Integer FIELD_7 = 7;
    public static final Integer FIELD_8 = 8;
    public static final Integer FIELD_9 = 9;
    public static final Integer FIELD_10 = 10;
    public static final Integer FIELD_11 = 11;
    public static final Integer FIELD_12 = 12;
    public static final Integer FIELD_13 = 13;

    /**
     * Static fields initialise in declaration order, so this list holds only ids 0 to 13.
     * Constants declared after it are not in it.
     */
    public static final List<Integer> allIds = new ArrayList<Integer>(
            Arrays.asList(new Integer[]{ID_0, ID_1, ID_2, FIELD_3, FIELD_4, FIELD_5,
                    FIELD_6, FIELD_7, FIELD_8, FIELD_9, FIELD_10, FIELD_11, FIELD_12,
                    FIELD_13
            }));

    public static final Integer FIELD_14 = 14;
    public static final Integer FIELD_15 = 15;
    public static final Integer FIELD_16 = 16;
    public static final Integer FIELD_17 = 17;
    public static final Integer FIELD_18 = 18;
    public static final Integer FIELD_19 = 19;
    public static final Integer FIELD_20 = 20;
    /**
     * Shares the value 0 with ID_0, so namesById has one entry for 0. That entry holds whichever
     * of the two names reflection visits last, and getDeclaredFields gives no fixed order.
     */
    public static final Integer FIELD_0 = ID_0;
    public static final Integer FIELD_23 = 23;
    public static final Integer FIELD_27 = 27;
    public static final Integer FIELD_28 = 28;
    public static final Integer FIELD_29 = 29;
    public static final Integer FIELD_30 = 30;
    public static final Integer FIELD_31 = 31;
    public static final Integer FIELD_32 = 32;
    public static final Integer FIELD_33 = 33;
    public static final Integer FIELD_34 = 34;
    public static final Integer FIELD_35 = 35;
    public static final Integer FIELD_36 = 36;
    public static final Integer FIELD_37 = 37;
    public static final Integer FIELD_38 = 38;
    public static final Integer FIELD_39 = 39;
    public static final Integer FIELD_40 = 40;
    public static final Integer FIELD_41 = 41;
    public static final Integer FIELD_42 = 42;
    public static final Integer FIELD_43 = 43;
    public static final Integer FIELD_44 = 44;
    public static final Integer FIELD_45 = 45;
    public static final Integer FIELD_46 = 46;
    public static final Integer FIELD_47 = 47;
    public static final Integer FIELD_48 = 48;
    public static final Integer FIELD_49 = 49;
    public static final Integer FIELD_50 = 50;
    public static final Integer FIELD_51 = 51;
    public static final Integer FIELD_53 = 53;
    public static final Integer FIELD_54 = 54;
    public static final Integer FIELD_56 = 56;
    public static final Integer FIELD_57 = 57;
    public static final Integer FIELD_58 = 58;
    public static final Integer FIELD_59 = 59;
    public static final Integer FIELD_60 = 60;
    public static final Integer FIELD_64 = 64;
    public static final Integer FIELD_65 = 65;
    public static final Integer FIELD_66 = 66;
    public static final Integer FIELD_67 = 67;
    public static final Integer FIELD_68 = 68;
    public static final Integer FIELD_69 = 69;
    public static final Integer FIELD_70 = 70;
    public static final Integer FIELD_71 = 71;
    public static final Integer FIELD_72 = 72;
    public static final Integer FIELD_73 = 73;
    public static final Integer FIELD_74 = 74;
    public static final Integer FIELD_76 = 76;
    public static final Integer FIELD_77 = 77;
    public static final Integer FIELD_78 = 78;
    public static final Integer FIELD_79 = 79;
    public static final Integer FIELD_80 = 80;
    public static final Integer FIELD_81 = 81;
    public static final Integer FIELD_82 = 82;
    public static final Integer FIELD_83 = 83;
    public static final Integer FIELD_84 = 84;
    public static final Integer FIELD_85 = 85;
    public static final Integer FIELD_86 = 86;
    public static final Integer FIELD_87 = 87;
    public static final Integer FIELD_88 = 88;
    public static final Integer FIELD_89 = 89;
    public static final Integer FIELD_90 = 90;
    public static final Integer FIELD_91 = 91;
    public static final Integer FIELD_92 = 92;
    public static final Integer FIELD_93 = 93;
    public static final Integer FIELD_94 = 94;
    public static final Integer FIELD_95 = 95;
    public static final Integer FIELD_96 = 96;
    public static final Integer FIELD_97 = 97;
    public static final Integer FIELD_98 = 98;
    public static final Integer FIELD_100 = 100;
    public static final Integer FIELD_102 = 102;
    public static final Integer FIELD_103 = 103;
    public static final Integer FIELD_135 = 135;
    public static final Integer FIELD_157 = 157;
    public static final Integer FIELD_158 = 158;
    public static final Integer FIELD_160 = 160;
    public static final Integer FIELD_161 = 161;
    public static final Integer FIELD_163 = 163;
    public static final Integer FIELD_164 = 164;
    public static final Integer FIELD_162 = 162;
    public static final Integer FIELD_165 = 165;
    public static final Integer FIELD_166 = 166;
    public static final Integer FIELD_167 = 167;
    public static final Integer FIELD_168 = 168;
    public static final Integer FIELD_169 = 169;
    public static final Integer FIELD_170 = 170;
    public static final Integer FIELD_171 = 171;
    public static final Integer FIELD_172 = 172;
    public static final Integer FIELD_173 = 173;
    public static final Integer FIELD_175 = 175;
    public static final Integer FIELD_177 = 177;
    public static final Integer FIELD_181 = 181;
    public static final Integer FIELD_182 = 182;
    public static final Integer FIELD_183 = 183;
    public static final Integer FIELD_184 = 184;
    public static final Integer FIELD_185 = 185;
    public static final Integer FIELD_180 = 180;
    public static final Integer FIELD_186 = 186;
    public static final Integer FIELD_224 = 224;
    public static final Integer FIELD_228 = 228;
    public static final Integer FIELD_230 = 230;
    public static final Integer FIELD_231 = 231;
    public static final Integer FIELD_249 = 249;
    public static final Integer FIELD_253 = 253;
    public static final Integer FIELD_280 = 280;
    public static final Integer FIELD_424 = 424;
    public static final Integer FIELD_426 = 426;
    public static final Integer FIELD_432 = 432;
    public static final Integer FIELD_437 = 437;
    public static final Integer FIELD_447 = 447;
    public static final Integer FIELD_448 = 448;
    public static final Integer FIELD_450 = 450;
    public static final Integer FIELD_451 = 451;
    public static final Integer FIELD_453 = 453;
    public static final Integer FIELD_455 = 455;
    public static final Integer FIELD_456 = 456;
    public static final Integer FIELD_465 = 465;
    public static final Integer FIELD_469 = 469;
    public static final Integer FIELD_470 = 470;
    public static final Integer FIELD_471 = 471;
    public static final Integer FIELD_472 = 472;
    public static final Integer FIELD_473 = 473;
    public static final Integer FIELD_474 = 474;
    public static final Integer FIELD_475 = 475;
    public static final Integer FIELD_476 = 476;
    public static final Integer FIELD_477 = 477;
    public static final Integer FIELD_478 = 478;
    public static final Integer FIELD_479 = 479;
    public static final Integer FIELD_480 = 480;
    public static final Integer FIELD_466 = 466;
    public static final Integer FIELD_467 = 467;
    public static final Integer FIELD_468 = 468;
    public static final Integer FIELD_561 = 561;
    public static final Integer FIELD_562 = 562;
    public static final Integer FIELD_563 = 563;
    public static final Integer FIELD_564 = 564;
    public static final Integer FIELD_565 = 565;
    public static final Integer FIELD_566 = 566;
    public static final Integer FIELD_567 = 567;
    public static final Integer FIELD_568 = 568;
    public static final Integer FIELD_569 = 569;
    public static final Integer FIELD_570 = 570;
    public static final Integer FIELD_572 = 572;
    public static final Integer FIELD_573 = 573;
    public static final Integer FIELD_575 = 575;
    public static final Integer FIELD_577 = 577;
    public static final Integer FIELD_579 = 579;
    public static final Integer FIELD_578 = 578;
    public static final Integer FIELD_580 = 580;
    public static final Integer FIELD_586 = 586;
    public static final Integer FIELD_589 = 589;
    public static final Integer FIELD_590 = 590;
    public static final Integer FIELD_591 = 591;
    public static final Integer FIELD_602 = 602;
    public static final Integer FIELD_615 = 615;
    public static final Integer FIELD_616 = 616;

    /**
     * Filled by the constructor. Every MarketField created, including those made by forId, stays
     * reachable from here for the life of the class.
     */
    public static final HashMap<Integer, MarketField> instancesById = new HashMap<>();
    public static final HashMap<Integer, String> namesById = new HashMap<>();
    /**
     * Counts every instance ever constructed. It is never decremented.
     */
    public static int instanceCount = 0;
    /**
     * Instance initialisers run before the constructor body, so each instance takes the next
     * counter value, starting at 0.
     */
    public int ordinal = nextOrdinal();

    // Maps every public static final Integer field value to its field name
    static {
        // Only public static final Integer fields are indexed. The instance field ordinal is an
        // int, and the maps are not Integer, so they are skipped.
        for (Field f : MarketField.class.getDeclaredFields()) {
            if (f.getType().equals(Integer.class)) {
                int modifiers = f.getModifiers();
                if (Modifier.isPublic(modifiers)
                        && Modifier.isStatic(modifiers)
                        && Modifier.isFinal(modifiers)) {
                    Integer id = null;
                    try {
                        // A null receiver is valid because the field is static.
                        id = (Integer)f.get(null);
                        namesById.put(id, f.getName());

                    } catch (IllegalAccessException e) {
                        // A field that cannot be read is logged and left out of namesById, so
                        // nameOf returns null for it.
                        CommonUtils2.logDebug("Can't get value of market data field " + f.getName()
                                + " due IllegalAccessException");
                    }
                }
            }
        }
    }

    public MarketField(Integer value, String name) {
        super(value, name);
        // Registering here makes a later instance with the same value replace the earlier one in
        // the lookup.
        instancesById.put(value, this);
    }

    /**
     * Returns the registered instance for id. An unknown id creates and registers a
     * "dynamic_field_<id>" instance, so a second call returns that same object. This never returns
     * null.
     */
    public static MarketField forId(Integer id) {
        MarketField result = instancesById.get(id);
        if (result == null) {
            result = new MarketField(id, "dynamic_field_" + id);
        }
        return result;
    }

    // Returns true when the two id collections differ
    public static boolean sameIdSets(final Collection<Integer> set1, final Collection<Integer> set2) {
        // Two empty or null collections count as equal.
        if (CommonUtils2.isEmptyCollection(set1) && CommonUtils2.isEmptyCollection(set2)) {
            return false;
        }

        // Exactly one side empty means they differ.
        if (CommonUtils2.isEmptyCollection(set1) ^ CommonUtils2.isEmptyCollection(set2)) {
            return true;
        }

        // Different sizes always differ. With equal sizes, mutual containment decides, so
        // duplicates are not counted: [1,1,2] and [1,2,2] compare as equal.
        if (set1.size() != set2.size()) {
            return true;
        }

        return !((set1.containsAll(set2)) && (set2.containsAll(set1)));
    }

    /**
     * Follows the same rule as sameIdSets: true means the item sets differ.
     */
    public static boolean sameFieldIds(final FlagSet set1, final FlagSet set2) {
        return sameIdSets(set1.getItems(), set2.getItems());
    }

    /**
     * Returns null for ids with no constant, including dynamic ids from forId.
     */
    public static String nameOf(int id) {
        return namesById.get(id);
    }

    public int nextOrdinal() {
        return (instanceCount++);
    }

}
