/*
 * Holds a contract key that is either a plain id and symbol or a combo whose legs are nested keys,
 * and converts between the two forms. The string constructor may strip a SMART marker, then
 * derives the id, symbol and CF tag through the static parsers. When the key has further ';'
 * sections, it reads trading class, combo type and a ','-separated leg list, each leg built by
 * ComboLeg from "key/ratio". serialize writes the same ';' and ',' layout back. equals and
 * hashCode compare the id plus the case-folded symbol and key, so parsed and built instances can
 * be matched.
 */
package app.contract3;

import utils.StringUtils;
import app.text.DelimitedTokenizer;
import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.List;

public class ComboContract {
    
    /**
     * Sentinel whose id, Integer.MAX_VALUE, is also what parseConId returns on failure and what
     * hasConId treats as no id; isNullOrUnset checks for it.
     */
    public static final ComboContract UNSET = new ComboContract(Integer.MAX_VALUE, null);
    
    public final String uniqueKey;
    public final String symbol;
    public final String tradingClass;
    public final String comboType;
    /**
     * Created on the first getLegs call; hasLegs reads the field directly so it does not allocate
     * an empty list.
     */
    public List<ComboLeg> legs;
    public final int conId;
    /**
     * Set by the string constructor from extractCfTag; it is null when the key has no ":CF:", and
     * the id constructor leaves it null.
     */
    public String cfTag;
    
    public ComboContract(int conId, String symbol) {
        this.conId = conId;
        this.symbol = symbol;
        this.uniqueKey = StringUtils.formatIdWithSuffix(conId, symbol);
        this.tradingClass = null;
        this.comboType = null;
        this.cfTag = null;
    }
    
    /**
     * Writes "key;tradingClass;comboType;legs". Each leg is its contract's id-and-symbol key, a
     * '/', and the ratio, with '+' before positive values; legs are joined by ','. A null class or
     * type becomes an empty section. Example: legs with ratios 2 and -1 end as
     * "<leg1>/+2,<leg2>/-1", and a ratio of 0 is written as "0". A contract without legs still
     * ends with ';' and gets an empty leg list created through getLegs.
     */
    public static String serialize(ComboContract contract) {
        StringBuilder sb = new StringBuilder( StringUtils.formatIdWithSuffix( contract.getConId(), contract.getSymbol() ) );
        sb.append( ";" );
        sb.append( CommonUtils2.nullToEmpty( contract.getTradingClass() ) );
        sb.append( ";" );
        sb.append( CommonUtils2.nullToEmpty( contract.getComboType() ) );
        sb.append( ";" );
        List<ComboLeg> legs = contract.getLegs();
        for( int i = 0; i < legs.size(); i++) {
            ComboLeg cl = legs.get(i);
            ComboContract legContract = cl.getContract();
            sb.append(( i > 0 ? "," : "") )
                .append( StringUtils.formatIdWithSuffix( legContract.getConId(), legContract.getSymbol() ) )
                .append('/')
                .append( cl.getRatio() > 0 ? '+' + String.valueOf( cl.getRatio() ) : String.valueOf( cl.getRatio() ));
        }
        return sb.toString();
    }
    
    public static boolean isNullOrUnset(ComboContract contract) {
        return contract == null || CommonUtils2.equalObjects(contract, ComboContract.UNSET);
    }
    
    public ComboContract(String uniqueKey) {
        this(uniqueKey, true);
    }
    
    /**
     * The one-argument constructor, which legs and conidEx also go through, always strips; pass
     * false to keep the key unchanged for id, symbol and equals.
     */
    public ComboContract(String uniqueKey, boolean stripSmart) {
    	
        this.uniqueKey = stripSmart 
        		? stripSmart(uniqueKey) 
        		: uniqueKey;
        
        this.conId = parseConId(this.uniqueKey);
        this.symbol = extractAccount(this.uniqueKey);
        // Takes the key as given rather than the stripped one, so a CF tag is found even where
        // stripping changed the key.
        this.cfTag = extractCfTag(uniqueKey);
        
        DelimitedTokenizer sT = new DelimitedTokenizer(this.uniqueKey, ";", true);
        // The first ';' section is the id-and-symbol part already parsed above; only a key with
        // further sections is read as a combo.
        sT.nextToken();
        if (sT.hasMoreTokens() ) {
            this.tradingClass = sT.nextToken();
            this.comboType = sT.nextToken();
            String slegs = sT.nextToken();
            // A missing leg section is read as empty, giving no legs; each token passed to
            // ComboLeg must contain '/', or ComboLeg throws.
            DelimitedTokenizer stok = new DelimitedTokenizer( CommonUtils2.nullToEmpty( slegs ), "," );
            while (stok.hasMoreTokens()) {
                String token = stok.nextToken();
                ComboLeg comboLeg = new ComboLeg( token );
                getLegs().add(comboLeg);
            }
        } else {
            this.tradingClass = null;
            this.comboType = null;
        }
    }
    
    //CF MESSAGE: 8a000002:0:CF:12345678
    public static String extractCfTag(String uniqueKey) {
        // Only keys containing ":CF:" give a non-null result. Everything from the first '@' on is
        // dropped before the search, so "12:CF:99@X" yields "99". A key whose only ":CF:" lies
        // after the '@' yields the empty string rather than null.
        if( !CommonUtils2.isEmptyText(uniqueKey)  && uniqueKey.indexOf(":CF:") != -1) {
            int cm = uniqueKey.indexOf('@');
            String uniqueKey2 = cm >= 0 ? uniqueKey.substring(0, cm) : uniqueKey;
            int cfStart = uniqueKey2.indexOf(":CF:");
            return cfStart >= 0 ? uniqueKey2.substring(cfStart + 4) : "";
        } else {
            return null;
        }
    }

    // removes "SMART" together with the character preceding it
    public static String stripSmart(String connid) {
        String smartUpcase = "smart".toUpperCase();
        int smartIndex = connid.toUpperCase().indexOf(smartUpcase);
        if (smartIndex > 0) {
            connid = connid.replace(connid.substring(smartIndex - 1, smartIndex + 5), "");
        }
        return connid;
    }
    
    /**
     * Returns Integer.MAX_VALUE for an empty key, for a key with no leading digits and for a
     * number outside int range. Text up to and including the first '#' is skipped, then the
     * leading digits, with an optional leading '-', are parsed. Example: "#-42@X" becomes "-42@X",
     * collects "-42" and returns -42, while "-" alone fails to parse and gives MAX_VALUE.
     */
    public static int parseConId(String uniqueKey) {
        if ( CommonUtils2.isEmptyText( uniqueKey ) ) {
            return Integer.MAX_VALUE;
        }
        int hash = uniqueKey.indexOf("#");
        if (hash >= 0 && hash < uniqueKey.length()) {
            uniqueKey = uniqueKey.substring(hash + 1);
        }
        StringBuilder contractId = new StringBuilder();
        int len = uniqueKey.length();
        for( int i = 0; i < len; i++ )
        {
            char chr = uniqueKey.charAt(i);
            if ( Character.isDigit(chr) || (i == 0 && chr == '-') )
                contractId.append(chr);
            else
                break;
        }
        try {
            return Integer.parseInt(contractId.toString());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Copies the characters after the first '@'; if the key contains ';' anywhere, copying stops
     * at the next ';' after the '@', otherwise it runs to the end. Example: "123@ABC;T;C;L" gives
     * "ABC". An empty key or one without '@' gives an empty string.
     */
    public static String extractAccount(String uniqueKey) {
        if (CommonUtils2.isEmptyText(uniqueKey)) {
            return "";
        }
        int atIndex = uniqueKey.indexOf('@');
        if (atIndex == -1) {
            return "";
        }
        StringBuilder symbol = new StringBuilder();
        int stopchar = 65535;
        if (uniqueKey.contains(";")) {
            stopchar = 59;
        }
        while ((++atIndex < uniqueKey.length()) && (stopchar != uniqueKey.charAt(atIndex))) {
            symbol.append(uniqueKey.charAt(atIndex));
        }
        return symbol.toString();
    }
    
    public String getTradingClass() {
		return tradingClass;
	}
    
    public String getUniqueKey() {
        return uniqueKey;
    }
    
    public int getConId() {
		return conId;
	}

    public String getSymbol() {
        return symbol;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        ComboContract that = (ComboContract) o;

        if( getConId() != that.conId) return false;
        if( !CommonUtils2.nullToEmpty( this.symbol ).equalsIgnoreCase( CommonUtils2.nullToEmpty(that.symbol )) ) return false;
        if( !CommonUtils2.nullToEmpty( this.uniqueKey ).equalsIgnoreCase( CommonUtils2.nullToEmpty(that.uniqueKey )) ) return false;
        
        return true;
    }

    /**
     * Returns the first leg whose contract matches under equals, or null; calling it creates the
     * leg list if it is absent.
     */
    public ComboLeg findLeg(ComboContract contract) {
        List<ComboContract.ComboLeg> legs = getLegs();
        for (ComboLeg leg : legs) {
            if (leg.getContract().equals(contract)) {
                return leg;
            }
        }
        return null;
    }

    public boolean hasLegs() {
        return legs != null && legs.size() > 0;
    }

    public boolean hasCfTag() {
        return CommonUtils2.isNotEmpty(cfTag);
    } 
    
    /**
     * This uses case-insensitive string hashes, matching equals, which ignores case.
     */
    @Override
    public int hashCode() {
        int result = getConId();
        // Null and empty strings both contribute 0, matching equals, which treats null as empty.
        result = 31 * result + (CommonUtils2.isNotEmpty(symbol) ? caseInsensitiveHash(symbol) : 0);
        result = 31 * result + (CommonUtils2.isNotEmpty(uniqueKey) ? caseInsensitiveHash(uniqueKey) : 0);
        return result;
    }

    /**
     * Upper- then lower-casing each char makes strings that equalsIgnoreCase treats as equal hash
     * alike; for example, "abc" and "ABC" give the same value.
     */
    static int caseInsensitiveHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    public boolean isOvernight() {
        return CommonUtils2.equalStrings(symbol, "OVERNIGHT");
    }
    
    /**
     * Matches legs by id alone, ignoring symbol and key; a null argument gives false.
     */
    public boolean hasLegWithConId(final ComboContract contract) {
        if (contract == null) return false;
        List<ComboLeg> legs = getLegs();
        for(ComboLeg leg : legs) {
            if (contract.getConId() == leg.getContract().getConId()) return true;
        }
        return false;
    }
    
    public boolean hasConId() {
        // Integer.MAX_VALUE is what parseConId returns when no id could be read.
        return getConId() != Integer.MAX_VALUE;
    }

    public List<ComboLeg> getLegs() {
        if( legs == null ) {
            this.legs = new ArrayList<>();
        }
        return legs;
    }
    
    public String getComboType() {
        return comboType;
    }
    
    @Override
    public String toString() {
        return uniqueKey;
    }
    
    public static class ComboLeg {
        
        public final ComboContract contract;
        public final int ratio;
        
        /**
         * Expects "legKey/ratio". The part before the first '/' is parsed as a contract with SMART
         * stripping, and the rest as an int, with a leading '+' also accepted. An unreadable ratio
         * is logged and stored as Integer.MAX_VALUE. A token without '/' makes substring throw
         * StringIndexOutOfBoundsException.
         */
        public ComboLeg(String uniqueKey) {
            int slash = uniqueKey.indexOf('/');
            String uKey2 = uniqueKey.substring(0, slash);
            contract = new ComboContract(uKey2);
            String s = uniqueKey.substring(slash + 1);
            int ratioIn = 0;
            try {
                ratioIn = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                if (s.startsWith("+")) {
                    try {
                        ratioIn = Integer.parseInt(s.substring(1));
                    } catch (NumberFormatException e2) {
                        CommonUtils2.logErrorWithCause("Wrong COMBO leg ratio format " + uniqueKey, e2);
                        ratioIn = Integer.MAX_VALUE;
                    }
                } else {
                    CommonUtils2.logErrorMessage("Wrong COMBO leg ratio format " + uniqueKey);
                    ratioIn = Integer.MAX_VALUE;
                }
            }
            this.ratio = ratioIn;
        }

        public ComboLeg(ComboContract contract, int ratio) {
            this.contract = contract;
            this.ratio = ratio;
        }

        public ComboContract getContract() {
            return contract;
        }

        public int getRatio() {
            return ratio;
        }

    }

}
