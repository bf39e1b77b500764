package orders;

import static app.text.tags.FixTags.*;

import java.util.ArrayList;
import java.util.List;

import control.AllowedFeatures;

import app.message.FixFieldMap;
import app.message.MessageProxy;

import org.json.JSONObject;

import app.text.tags.FixTag;
import app.text.tags.FixTags.FixTagDescription;

import util.CommonUtils;

import utils.CommonUtils2;

/**
 * Registry of order fields mapped to FIX tags; each field can read its tag from an incoming
 * message and build it from an order request.
 */
public class OrderFields3 {
	/**
	 * Shared mutable static list with no locking; the order of registration is the order fields
	 * are read and written.
	 */
	public static final List<AbstractOrderField> fields = new ArrayList<>();

	/**
	 * Duplicates are not checked, so registering the same field twice makes it be read and written
	 * twice.
	 */
	public static void registerField(AbstractOrderField ofi) {
		fields.add(ofi);
	}

	/**
	 * Copies into the message only those registered fields whose tag is present in the parsed map;
	 * absent tags are skipped rather than added empty.
	 */
	public static void readMessageFields(final MessageProxy _msgProxy, OrderSubmitMessage _orderRequestMsg) {
		FixFieldMap fixMap = _msgProxy.getParsedMessage();
		for (int i = 0, size = fields.size(); i < size; i++) {
			AbstractOrderField ofi = fields.get(i);
			FixTagDescription field = ofi.getField();
			if (field.hasIn(fixMap)) {
				_orderRequestMsg.addField(field.readFrom(fixMap));
			}
		}
	}

	/**
	 * An allocation strategy request replaces the whole field set: only the allocation strategy
	 * flag is written and no other registered field is sent.
	 */
	public static void writeOrderFields(OrderRequest2 _origReq, OrderSubmitMessage _orderRequestMsg) {
		if (_origReq.hasAllocationStrategy()) {
			_orderRequestMsg.addField(Order_Allocation_Strategy.create(true));
		} else {
			for (int i = 0, size = fields.size(); i < size; i++) {
				AbstractOrderField _ofi = fields.get(i);
				FixTag fixField = _ofi.createValue(_origReq);
				// A null from createValue means the field is omitted for this request, so each
				// field decides its own absence.
				if (fixField != null) {
					_orderRequestMsg.addField(fixField);
				}
			}
		}
	}

	public static final AbstractOrderField conidex = new AbstractOrderField("conidex", Conidex) {
		public FixTag createValue(OrderRequest2 _r) {
			return Conidex.create(_r.getConidex());
		}
	};

	public static final AbstractOrderField swapConidex = new AbstractOrderField("swap_conidex", SwapConidex) {
		public FixTag createValue(OrderRequest2 _r) {
			return SwapConidex.create(_r.getSwapConidex());
		}
	};

	public static final AbstractOrderField side = new AbstractOrderField("side", Side) {
		public FixTag createValue(OrderRequest2 _r) {
			return Side.create(_r.getSide());
		}
	};

	public static final AbstractOrderField account = new AbstractOrderField("account", Account) {
		public FixTag createValue(OrderRequest2 _r) {
			return Account.create(_r.getAccount());
		}
	};

	/**
	 * Size and cash quantity share getSize(); exactly one of the two tags is produced, chosen by
	 * isCashQuantity().
	 */
	public static final AbstractOrderField size = new AbstractOrderField("size", Size) {
		public FixTag createValue(OrderRequest2 _r) {
			return _r.isCashQuantity() ? null : Size.createFrom(_r.getSize());
		}
	};

	/**
	 * Counterpart of size: the same getSize() value goes out as a cash quantity only when
	 * isCashQuantity() is true.
	 */
	public static final AbstractOrderField cashQuantity = new AbstractOrderField("cash quantity", CashQty) {
		public FixTag createValue(OrderRequest2 r) {
			return r.isCashQuantity() ? CashQty.createFrom(r.getSize()) : null;
		}
	};

	public static final AbstractOrderField tif = new AbstractOrderField("tif", Tif) {
		public FixTag createValue(OrderRequest2 _r) {
			return Tif.create(_r.getTif());
		}
	};

	public static final AbstractOrderField type = new AbstractOrderField("type", Type) {
		public FixTag createValue(OrderRequest2 _r) {
			return Type.create(_r.getOrderType());
		}
	};

	public static final AbstractOrderField displaySize = new AbstractOrderField("display size", DisplaySize) {
		public FixTag createValue(OrderRequest2 _r) {
			return DisplaySize.createNumber(CommonUtils2.toLong(_r.getDisplaySize()));
		}
	};

	public static final AbstractOrderField limitPrice = new AbstractOrderField("limit price", LimitPrice) {
		public FixTag createValue(OrderRequest2 _r) {
			return LimitPrice.createDecimal(_r.getLimitPrice());
		}
	};

	public static final AbstractOrderField stopPrice = new AbstractOrderField("stop price", StopPrice) {
		public FixTag createValue(OrderRequest2 _r) {
			// A stop price that fails isValidDouble is sent as null instead of the raw number, so
			// an invalid value goes out as a null stop price.
			return StopPrice
					.createDecimal(_r.getStopPrice() != null && CommonUtils2.isValidDouble(_r.getStopPrice().doubleValue()) ? _r.getStopPrice() : null);
		}
	};

	public static final AbstractOrderField offsetAmount = new AbstractOrderField("offset amount", OffsetAmount) {
		public FixTag createValue(OrderRequest2 _r) {
			return OffsetAmount.createDecimal(_r.getOffsetAmount());
		}
	};

	public static final AbstractOrderField offsetPercent = new AbstractOrderField("offset percent", OffsetPercent) {
		public FixTag createValue(OrderRequest2 _r) {
			return OffsetPercent.createDecimal(_r.getOffsetPercent());
		}
	};

	public static final AbstractOrderField trailingAmount = new AbstractOrderField("trailing amount", TrailingAmount) {
		public FixTag createValue(OrderRequest2 _r) {
			return TrailingAmount.createDecimal(_r.getTrailingAmount());
		}
	};

	public static final AbstractOrderField trailingAmountUnit = new AbstractOrderField("trailing amount unit",
			TrailingAmountUnit) {
		public FixTag createValue(OrderRequest2 _r) {
			return TrailingAmountUnit.create(_r.getTrailingAmountUnit());
		}
	};

	public static final AbstractOrderField startTime = new AbstractOrderField("start time", StartTime) {
		public FixTag createValue(OrderRequest2 _r) {
			return StartTime.create(_r.getStartTime());
		}
	};

	public static final AbstractOrderField endTime = new AbstractOrderField("end time", EndTime) {
		public FixTag createValue(OrderRequest2 _r) {
			return EndTime.create(_r.getEndTime());
		}
	};

	public static final AbstractOrderField outsideRth = new AbstractOrderField("outside_rth", OutsideRth) {
		public FixTag createValue(OrderRequest2 _r) {
			return OutsideRth.createFrom(_r.getOutsideRth());
		}
	};
	
	public static final AbstractOrderField optionAcct = new AbstractOrderField("option_acct", OptionAcct) {
		public FixTag createValue(OrderRequest2 _r) {
			return OptionAcct.create(_r.getOptionAcct());
		}
	};
	
	public static final AbstractOrderField localOrderId = new AbstractOrderField("local order id", Local_Order_Id) {
		public FixTag createValue(OrderRequest2 _r) {
			return Local_Order_Id.create(_r.getLocalOrderId());
		}
	};
	
	public static final AbstractOrderField parentOrderId = new AbstractOrderField("parent order id", Parent_Order_Id) {
		public FixTag createValue(OrderRequest2 _r) {
			return Parent_Order_Id.create(_r.getParentOrderId());
		}
	};
	
	public static final AbstractOrderField toolId = new AbstractOrderField("tool id", Tool_Id) {
		public FixTag createValue(OrderRequest2 _r) {
			return Tool_Id.create(_r.getToolId());
		}
	};
	
	public static final AbstractOrderField orderId = new AbstractOrderField("order id", Order_id) {
		public FixTag createValue(OrderRequest2 _r) {
			return Order_id.createNumber(_r.getOrderId());
		}
	};
	
	public static final AbstractOrderField modifyChildren = new AbstractOrderField("modify_children", ModifyChildren) {
		public FixTag createValue(OrderRequest2 _r) {
			return ModifyChildren.createFrom(_r.getModifyChildren());
		}
	};

	/**
	 * Packs two booleans into one numeric tag; for example, the extra attribute flag set on an
	 * advanced-token order with limit Double.MAX_VALUE gives flags 3.
	 */
	public static final AbstractOrderField orderExtraAttributes = new AbstractOrderField("order extra attributes",
			OrderExtraAttributes) {
		public FixTag createValue(OrderRequest2 _r) {
			// bit 1: extra attribute flag, bit 2: limit price at Double.MAX_VALUE for this order type
			Long flags = 0L;
			// A null extra attribute flag counts as false.
			if (_r.getExtraAttributeFlag() != null && _r.getExtraAttributeFlag()) {
				flags |= 1L;
			}
			// Bit 2 is considered only for the advanced-token order type; the same limit price on
			// other types sets nothing.
			if (CommonUtils.equalStrings(_r.getOrderType(), OrderTypeToken.advancedTokens.getCode())) {
				if (_r.getLimitPrice() != null && _r.getLimitPrice().doubleValue() == Double.MAX_VALUE) {
					flags |= 2L;
				}
			}
			// Zero flags become null, so the tag is left out rather than sent as 0.
			return OrderExtraAttributes.createNumber(flags > 0 ? flags : null);
		};
	};

	public static final AbstractOrderField limitPriceOffset = new AbstractOrderField("limit price offset", LimitPriceOffset) {
		public FixTag createValue(OrderRequest2 _r) {
			return LimitPriceOffset.createDecimal(_r.getLimitPriceOffset());
		}
	};

	public static final AbstractOrderField allocationMethod = new AbstractOrderField("allocation method", AllocationMethod) {
		public FixTag createValue(OrderRequest2 _r) {
			return AllocationMethod.create(_r.getAllocationMethod());
		}
	};

	public static final AbstractOrderField allocationPctChange = new AbstractOrderField("allocation pct. change", AllocationPctChange) {
		public FixTag createValue(OrderRequest2 _r) {
			return AllocationPctChange.createDecimal(_r.getAllocationPctChange());
		}
	};

	public static final AbstractOrderField orderOrigin = new AbstractOrderField("order_origin", OrderOriginSecond) {
		public FixTag createValue(OrderRequest2 _r) {
			return OrderOriginSecond.create(_r.getOrderOrigin());
		}
	};

	public static final AbstractOrderField muniComplianceStr = new AbstractOrderField("muni_compliance_str", MuniComplianceStr) {
		public FixTag createValue(OrderRequest2 _r) {
			return MuniComplianceStr.create(_r.getMuniComplianceStr());
		}
	};

	public static final AbstractOrderField decisionMaker = new AbstractOrderField("decision_maker", DecisionMaker) {
		public FixTag createValue(OrderRequest2 _r) {
			return DecisionMaker.create(_r.getDecisionMaker());
		}
	};
	
	public static final AbstractOrderField usePriceManagementAlgo = new AbstractOrderField("use_price_management_algo", UsePriceManagementAlgo) {
		public FixTag createValue(OrderRequest2 _r) {
		  // When the price algo feature is not allowed the tag is never sent, whatever the request
		  // holds.
		  if (AllowedFeatures.PRICE_ALGO_ATTRIBUTE.isAllowed()) {
		    return UsePriceManagementAlgo.createFrom(_r.usePriceManagementAlgo());
		  } else {
		    return null;
		  }
		}
	};

  /** Cash quantity */
  public static final AbstractOrderField cashQuantityValue = new AbstractOrderField("cash_quantity_value", CashQuantityValue) {
    public FixTag createValue(OrderRequest2 _r) {
      return CashQuantityValue.createDecimal(_r.getCashQuantityValue());
    }
  };

  /** Conversion order flag */
  public static final AbstractOrderField conversionOrder = new AbstractOrderField("conversion_order", ConversionOrder) {
    public FixTag createValue(OrderRequest2 _r) {
      return ConversionOrder.createFrom(_r.getConversionOrder());
    }
  };
  
  public static final AbstractOrderField manualOrderTime = new AbstractOrderField("manual_order_time", ManualOrderTime) {
    public FixTag createValue(OrderRequest2 _r) {
      // Null check comes before createNumber so an unset time yields no tag.
      return _r.getManualOrderTime() == null ? null : ManualOrderTime.createNumber(_r.getManualOrderTime());
    }
  };
  
  public static final AbstractOrderField hasManualTimeUi = new AbstractOrderField("has_manual_time_ui", HasManualTimeUi) {
    public FixTag createValue(OrderRequest2 _r) {
      return HasManualTimeUi.createFrom(_r.getHasManualTimeUi());
    }
  };
  
  public static final AbstractOrderField manualOrderCancelTime = new AbstractOrderField("manual_order_cancel_time", ManualOrderCancelTime) {
    public FixTag createValue(OrderRequest2 _r) {
      return _r.getManualOrderCancelTime() == null ? null : ManualOrderCancelTime.createNumber(_r.getManualOrderCancelTime());
    }
  };
  
  public static final AbstractOrderField algoStrategy = new AbstractOrderField("algo_strategy", AlgoStrategy) {
      public FixTag createValue(OrderRequest2 _r) {
          // Empty or blank-text strategies yield no tag instead of an empty value.
          return CommonUtils.isEmptyText( _r.getAlgoStrategy() )
                  ? null
                  : AlgoStrategy.create( _r.getAlgoStrategy() );
      }
  };

  public static final AbstractOrderField algoStrategyParams = new AbstractOrderField("algo_strategy_params", AlgoStrategyParams) {
      public FixTag createValue(OrderRequest2 _r) {
          return CommonUtils.isEmptyText( _r.getAlgoStrategyParams() )
                  ? null
                  : AlgoStrategyParams.create( _r.getAlgoStrategyParams() );
      }
  };

  public static final AbstractOrderField costsStats = new AbstractOrderField("costs stats", CostsStats) {
    public FixTag createValue(OrderRequest2 _r) {
      return CostsStats.createNumber(_r.getCostsStats());
    }
  };

  public static final AbstractOrderField jsonPayload = new AbstractOrderField("json_payload", JsonPayload) {
    public FixTag createValue(OrderRequest2 _r) {
      JSONObject jObj = _r.getJsonPayload();
      // The JSON object is serialized with toString(); a missing payload is passed on as null.
      return JsonPayload.create(jObj != null ? jObj.toString() : null);
    }
  };
}
