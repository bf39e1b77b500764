/*
 * Holds contract details decoded from a response. fromResponse reads each tag, passes most values
 * through the thirteen-argument constructor, then sets conidEx, the security type code and the
 * commission flag directly. The constructor turns a non-empty history period string into a
 * CapabilityRegistry derived from the global one. getAvailableChartPeriods later joins names from
 * that registry, or from the global one, for the stored industry name and caches the result. Most
 * fields are public and several have setters, so values can change after construction.
 */
package app.contract3;

import app.chart.model.CapabilityRegistry;
import app.message.MessageProxy;
import utils.CommonUtils2;
import app.text.tags.FixTags;
import control.Control;
import history.ChartPeriods;

public class ContractDetails {
    
    public String description;
    public String underlying;
    public String companyName;
    public String listingExchange;
    /**
     * Cache filled by getAvailableChartPeriods; it stays null until that getter computes a value.
     */
    public String availableChartPeriods;
    /**
     * Filled from the type tag by fromResponse, and used as the key by getAvailableChartPeriods.
     */
    public String industryName;
    /**
     * Null when the response carried no history periods, in which case the global registry is used
     * instead.
     */
    public CapabilityRegistry historyPeriods;
    public String stockType;
    public String notes;
    public String tradingHours;
    public String liquidHours;
    public String category;
    public String subcategory;
    public boolean liquid; 
    public boolean commissionFree;
    public ComboContract conidEx;
    public String secTypeCode;
    
    public ContractDetails() {
    }
    
    public static ContractDetails fromResponse(MessageProxy resp) {
        String description = FixTags.textTag.readFrom2( resp.getParsedMessage() );
        String underlying = FixTags.symbolTag.readFrom2( resp.getParsedMessage() );
        String companyName = FixTags.companyNameTag.readFrom2( resp.getParsedMessage() );
        String listingExchange = FixTags.listingExchangeTag.readFrom2( resp.getParsedMessage() );
        String historyPeriods = FixTags.historyPeriodsTag.readFrom2( resp.getParsedMessage() );
        // The type tag is passed in the industry position of the constructor, so it ends up in
        // industryName.
        String industry = FixTags.typeTag.readFrom2( resp.getParsedMessage() );
        String stockType = FixTags.stockTypeTag.readFrom2( resp.getParsedMessage() );
        String notes = FixTags.notesTag.readFrom2( resp.getParsedMessage() );
        String category = FixTags.categoryTag.readFrom2( resp.getParsedMessage() );
        String subcategory = FixTags.subcategoryTag.readFrom2( resp.getParsedMessage() );
        String tradingHours = FixTags.tradingHoursDetailsTag.readFrom2( resp.getParsedMessage() );
        String liquidHours = FixTags.liquidHoursTag.readFrom2( resp.getParsedMessage() );
        Boolean liquid = FixTags.liquidTag.readValue( resp.getParsedMessage() );
        String conidEx = FixTags.CONIDEX.readFrom2( resp.getParsedMessage() );
        ContractDetails details = new ContractDetails(description, underlying,
        						   companyName, listingExchange,
        						   industry, historyPeriods,
        						   stockType, notes,
        						   category, subcategory,
        						   tradingHours, liquidHours,
        						   liquid
        						   );
        // A present conidEx string is parsed as a ComboContract, which strips SMART; an absent one
        // leaves the field null.
        details.conidEx = conidEx != null ? new ComboContract(conidEx) : null;
        details.secTypeCode = FixTags.SEC_TYPE.readFrom2( resp.getParsedMessage() );
        // Only a value equal to Boolean.TRUE sets the flag; a missing or false tag leaves it
        // false.
        details.commissionFree = Boolean.TRUE.equals(FixTags.ZERO_COMMISSION.readValue( resp.getParsedMessage() ));
        return details;
    }
    
    /**
     * Fills the remaining descriptive fields with null; liquid becomes false through the null
     * check in the main constructor.
     */
    public ContractDetails(String description, String underlying, 
    						String companyName, String listingExchange,
    						String industryName, String historyPeriods) {
        this(description, underlying, 
        	 companyName, listingExchange,
			 industryName, historyPeriods,
			 null, null,
		  	 null, null,
			 null, null,
			 null);
    }
    
    public ContractDetails(String description, String underlying, 
    						String companyName, String listingExchange,
    						String industry, String historyPeriods,
    						String stockType, String notes,
    						String category, String subcategory,
    						String tradingHours, String liquidHours,
    						Boolean liquid
    					   ) 
    {
        this.description = description;
        this.underlying = underlying;
        this.companyName = companyName;
        this.listingExchange = listingExchange;
        this.industryName = industry;
        // An empty period string keeps historyPeriods null rather than building a registry from
        // it.
        this.historyPeriods = CommonUtils2.isEmptyText(historyPeriods) ? null : new CapabilityRegistry(Control.getInstance().getCapabilityRegistry(), historyPeriods);
        this.stockType = stockType;
        this.notes = notes;
        this.category = category;
        this.subcategory = subcategory;
        this.tradingHours = tradingHours;
        this.liquidHours = liquidHours;
        // A null flag becomes false, so the primitive field is always set.
        this.liquid = liquid == null ? false : liquid;
    }

	/**
	 * Computes only when nothing is cached and industryName is non-empty, and an empty result is
	 * recomputed on the next call. A non-empty cached value is not refreshed by a later
	 * setIndustryName. Example: with industryName set and no history periods, names come from the
	 * global registry joined by ChartPeriods.SEPARATOR.
	 */
	public String getAvailableChartPeriods() {
        if (CommonUtils2.isEmptyText(availableChartPeriods)) {
            if (!CommonUtils2.isEmptyText(industryName) /* we can calculate only when we have such information */) {
                CapabilityRegistry tree = historyPeriods != null ? historyPeriods : Control.getInstance().getCapabilityRegistry();
                availableChartPeriods = tree.joinNames(industryName, ChartPeriods.SEPARATOR);
            }
        }
        return availableChartPeriods;
    }

    public String getNotes() {
        return notes;
    }


    public String getCompanyName() {
        return companyName;
    }

    
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

    public String getTradingHours() {
        return tradingHours;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

	public void setDescription(String description) {
		this.description = description;
	}

    public String getSubcategory() {
        return subcategory;
    }

    public String getStockType() {
        return stockType;
    }

	public String getListingExchange() {
		return listingExchange;
	}
	
	public void setListingExchange(String listingExchange) {
		this.listingExchange = listingExchange;
	}

	public void setIndustryName(String industryName) {
		this.industryName = industryName;
	}

    public String getLiquidHours() {
        return liquidHours;
    }
    
    public String getUnderlying() {
		return underlying;
	}
    
    /** The symbol the contract is shown under: the symbol of the details, else that of its conidEx. */
    public String getDisplaySymbol() {
        if (!CommonUtils2.isEmptyText(underlying)) {
            return underlying;
        }
        return conidEx != null ? conidEx.getSymbol() : null;
    }

    public ComboContract getConidEx() {
        return conidEx;
    }

    public String getSecTypeCode() {
        return secTypeCode;
    }

    /**
     * Returns the same field as getUnderlying.
     */
    public String getUnderlying2() {
        return underlying;
    }

    public void setUnderlying(String underlying) {
		this.underlying = underlying;
	}
    
    public void setLiquid(boolean liquid) {
		this.liquid = liquid;
	}
    
    public boolean isCommissionFree() {
        return commissionFree;
    }

    public boolean isLiquid() {
		return liquid;
	}
    
	@Override
	public String toString() {
	    // availableChartPeriods shows the cached value, which stays null until
	    // getAvailableChartPeriods has computed it.
	    StringBuilder sb = new StringBuilder("ContractDetails[");
	    sb.append("description=").append( description );
	    sb.append(", underlying=").append( underlying );
	    sb.append(", companyName=").append( companyName );
	    sb.append(", listingExchange=").append( listingExchange );
	    sb.append(", availableChartPeriods=").append( availableChartPeriods );
	    sb.append( "]");
	    return sb.toString();
	}

}
