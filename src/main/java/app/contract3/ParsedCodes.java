/*
 * Sorts the ';'-separated parts of a code string into five slots by asking QuoteInfoPermissions
 * which kind each part is, and compares instances slot by slot.
 */
package app.contract3;

import app.snapshot.QuoteInfoPermissions;

import java.util.Objects;

public class ParsedCodes {

    public String codeOne;
    public String codeTwo;
    public String codeThree;
    public String codeFour;
    public String codeFive;

    /**
     * Each part is tested against the five predicates in a fixed order and goes to the first slot
     * that accepts it. Parts that no predicate accepts are dropped, a later part of the same kind
     * overwrites an earlier one, and unfilled slots stay null. A null string throws
     * NullPointerException at split.
     */
    public ParsedCodes(String parsedCode) {
        String[] cs = parsedCode.split(";");
        for (String c : cs) {
            if(QuoteInfoPermissions.getInstance().isTradingPermissions(c)) {
                codeOne = c;
            } else if(QuoteInfoPermissions.getInstance().isMarketData(c)) {
                codeTwo = c;
            } else if(QuoteInfoPermissions.getInstance().isShortAvailability(c)) {
                codeThree = c;
            } else if(QuoteInfoPermissions.getInstance().isMarginInfo(c)) {
                codeFour = c;
            } else if(QuoteInfoPermissions.getInstance().isBelreLia(c)) {
                codeFive = c;
            }
        }
    }

    public String getCodeFive() {
        return codeFive;
    }

    public String getCodeFour() {
        return codeFour;
    }

    public String getCodeTwo() {
        return codeTwo;
    }

    public String getCodeThree() {
        return codeThree;
    }

    public String getCodeOne() {
        return codeOne;
    }

    /**
     * hashCode is overridden consistently with equals, so equal instances hash the same in
     * hash-based collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParsedCodes that = (ParsedCodes) o;
        return Objects.equals(codeOne, that.codeOne) && Objects.equals(codeTwo, that.codeTwo) &&
                Objects.equals(codeFour, that.codeFour) && Objects.equals(codeThree, that.codeThree) &&
                Objects.equals(codeFive, that.codeFive);
    }

    /**
     * Hashes the same five slots that equals compares, with null slots allowed.
     */
    @Override
    public int hashCode() {
        return Objects.hash(codeOne, codeTwo, codeThree, codeFour, codeFive);
    }
}
