/*
 * Captures one contract description from a parsed field map: each scalar field is read through its
 * tag at construction and kept. buildComboLegs copies every recognised field of the same map into
 * a separate message. Only extraInfo stays mutable after construction.
 */
package app.contract3;

import app.message.FixFieldMap;
import app.message.FixMessage;
import app.text.tags.FixTag;
import app.text.tags.FixTags;

import java.util.Set;

public class ContractDescription {
	
	public final int conId;
	public final SecType secType;
	public final String symbol;
	public final String description;
	public String extraInfo;
	public final String secondaryInfo;
	public final String longDescription;
	public final String tradingHours;
	public final FixMessage comboLegs;
	public final String listingExchange;
	public final String marketDataAvailability;
	
	public ContractDescription(FixFieldMap parsedMessage) {
		super();
		this.conId = FixTags.conIdTag.readValue( parsedMessage );
		this.secType = SecType.fromCode( String.valueOf( FixTags.typeTag.readFrom2( parsedMessage ) ) );
		this.extraInfo = FixTags.extraInfoTag.readFrom2( parsedMessage );
		this.description = FixTags.descriptionTag.readFrom2( parsedMessage );
		this.longDescription = FixTags.longDescriptionTag.readFrom2( parsedMessage );
		this.listingExchange = FixTags.listingExchangeTag.readFrom2( parsedMessage );
		this.marketDataAvailability = FixTags.marketDataTag.readFrom2( parsedMessage );
		this.symbol = FixTags.symbolTag.readFrom2( parsedMessage );
		this.secondaryInfo = FixTags.secondaryInfoTag.readFrom2( parsedMessage );
		this.tradingHours = FixTags.tradingHoursTag.readFrom2( parsedMessage );
		this.comboLegs = buildComboLegs( parsedMessage );
	}
	
	/**
	 * Walks every key of the map, not just leg fields. Each id that resolveTag knows is parsed
	 * from its string value and added to a message with an empty type; unknown ids and values that
	 * parse to null are skipped. An empty map gives a message with no fields, and field order
	 * follows the map's key iteration.
	 */
	public static FixMessage buildComboLegs(FixFieldMap msg) {
		FixMessage legs = new FixMessage("");
		for( Integer fieldId: (Set<Integer>) msg.keySet() ) {
			String fieldValue = msg.getStringByKey( fieldId );
			FixTags.FixTagDescription td = FixTags.resolveTag(fieldId);
			if (td == null) continue;
			
			FixTag fx = td.parseValue( fieldValue );
			if ( fx != null ) {
				legs.addField( fx );
			}
		}
		return legs;
	}
	
	public int getConId() {
		return conId;
	}
	
	public String getExtraInfo() {
		return extraInfo;
	}
	
    public String getSecondaryInfo() {
        return secondaryInfo;
    }
	
	public String getDescription() {
		return description;
	}
	
	public String getLongDescription() {
		return longDescription;
	}
	
	public String getTradingHours() {
        return tradingHours;
    }
	
	public FixMessage getComboLegs() {
		return comboLegs;
	}
	
	public String getListingExchange() {
		return listingExchange;
	}
	
	public String getMarketDataAvailability() {
		return marketDataAvailability;
	}
	
	public SecType getSecType() {
		return secType;
	}

	public String getSymbol() {
		return symbol;
	}
	
	/**
	 * Lists only a subset of the fields; extraInfo, secondary info, trading hours and the copied
	 * legs are left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ContractDescription[conid=").append( this.conId );
		sb.append(", secType=").append( this.secType );
		sb.append(", symbol=").append( this.symbol );
		sb.append(", description=").append( this.description );
		sb.append(", description2=").append( this.longDescription );
		sb.append(", listingExchange=").append( this.listingExchange );
		sb.append(", marketDataAvailability=").append( this.marketDataAvailability );
		sb.append("]");
		return sb.toString();
	}

}
